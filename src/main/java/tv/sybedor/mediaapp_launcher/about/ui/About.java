package tv.sybedor.mediaapp_launcher.about.ui;

import android.app.Activity;
import android.view.ViewGroup;

import tv.sybedor.mediaapp_launcher.common.IFragmentView;

// SKELETON: issue 7 makes it real.
public class About implements IFragmentView {

    public About(Activity activity, ViewGroup root) {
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
