package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater;

import android.content.Context;
import android.os.RecoverySystem;

import java.io.File;
import java.io.IOException;

import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;

/**
 * Puts a loaded firmware file on the box through Android's recovery. The file is loaded into a
 * temporary file beside it and moved in place once checked.
 */
public abstract class BoxUpdater {

    private static final String FIRMWARE_FILE = "update.zip";
    private static final String FIRMWARE_TEMP_FILE = "update.zip.tmp";

    protected final Context context;

    private Firmware firmware;

    protected BoxUpdater(Context context) {
        this.context = context;
    }

    public Firmware onPreLoad(File filesDir) {
        firmware = new Firmware(new File(filesDir, FIRMWARE_FILE), new File(filesDir, FIRMWARE_TEMP_FILE));
        return firmware;
    }

    /**
     * The file sits in the app's private folder: it is made readable for the system services
     * that hand it to recovery.
     */
    public void onPreUpdate() {
        firmware.getRealFirmware().setReadable(true, false);
    }

    /**
     * Reboots the box into recovery to install the file; it returns only when that fails.
     */
    public void onUpdate() {
        try {
            RecoverySystem.installPackage(context, firmware.getRealFirmware());
        } catch (IOException e) {
            ScreenLog.message(FirmwareUpdater.COMPONENT, "install firmware failed: " + e);
        }
    }

    /**
     * Runs on a new updater once the box has the new firmware, so the files are found again
     * from the files dir.
     */
    public void onPostUpdate() {
        onPreLoad(context.getFilesDir()).deleteAll();
    }
}
