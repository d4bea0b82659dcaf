package tv.sybedor.mediaapp_launcher.applications;

import android.app.Activity;
import android.view.ViewGroup;

import tv.sybedor.mediaapp_launcher.common.IFragmentView;

// SKELETON: issue 6 makes it real.
public class AllApplications implements IFragmentView {

    public AllApplications(Activity activity, String mediaappPackage, ViewGroup root) {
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
