package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater;

import android.content.Context;

// SKELETON: issue 5 makes it real.
public class Box213Updater extends BoxUpdater {

    public Box213Updater(Context context) {
        super(context);
    }
}
