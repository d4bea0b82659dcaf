package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater;

import android.content.Context;

/**
 * The box213 method: the common recovery update after the user's consent.
 */
public class Box213Updater extends BoxUpdater {

    public Box213Updater(Context context) {
        super(context);
    }
}
