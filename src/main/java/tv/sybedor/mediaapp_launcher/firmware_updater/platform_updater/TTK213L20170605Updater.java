package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater;

import android.content.Context;

/**
 * The TTK box213L firmware 20170605 method asks no user (FirmwareUpdater.hasUserDialog), so
 * nothing calls onUpdate: the update starts as soon as the file is ready.
 */
public class TTK213L20170605Updater extends BoxUpdater {

    public TTK213L20170605Updater(Context context) {
        super(context);
    }

    @Override
    public void onPreUpdate() {
        super.onPreUpdate();
        onUpdate();
    }
}
