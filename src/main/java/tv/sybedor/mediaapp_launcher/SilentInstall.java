package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import tv.sybedor.mediaapp_launcher.common.IFragmentView;

// SKELETON: issue 4 makes it real.
public class SilentInstall implements IFragmentView {

    public SilentInstall(Activity activity, Intent data, ViewGroup root) {
    }

    @Override
    public String getTag() {
        return getClass().getName();
    }

    @Override
    public void show() {
    }

    @Override
    public void hide() {
    }

    @Override
    public boolean processKeyUp(int keyCode) {
        return false;
    }
}
