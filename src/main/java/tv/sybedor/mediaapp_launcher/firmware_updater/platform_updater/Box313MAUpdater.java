package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater;

import android.content.Context;

/**
 * The box313ma method: the common recovery update after the user's consent.
 */
public class Box313MAUpdater extends BoxUpdater {

    public Box313MAUpdater(Context context) {
        super(context);
    }
}
