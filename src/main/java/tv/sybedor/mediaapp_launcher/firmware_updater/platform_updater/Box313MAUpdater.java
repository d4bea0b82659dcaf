package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater;

import android.content.Context;

// SKELETON: issue 5 makes it real.
public class Box313MAUpdater extends BoxUpdater {

    public Box313MAUpdater(Context context) {
        super(context);
    }
}
