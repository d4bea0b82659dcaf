package tv.sybedor.mediaapp_launcher.backgrounds;

import android.app.Activity;
import android.view.ViewGroup;

// SKELETON: issue 8 makes it real.
public class Background {

    public Background(Activity activity) {
    }

    public void show(ViewGroup root) {
    }

    public void checkUpdate() {
    }
}
