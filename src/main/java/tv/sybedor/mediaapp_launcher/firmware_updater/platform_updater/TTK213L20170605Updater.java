package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater;

import android.content.Context;

// SKELETON: issue 5 makes it real.
public class TTK213L20170605Updater extends BoxUpdater {

    public TTK213L20170605Updater(Context context) {
        super(context);
    }
}
