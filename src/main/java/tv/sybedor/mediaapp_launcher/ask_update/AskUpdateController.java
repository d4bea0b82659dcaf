/*
 * Decides for each target (media app, launcher, firmware) whether an update prompt is due, and
 * records in SharedPreferences when each prompt was last shown. Every check first needs the
 * matching updater to have its data, then requires the stored time for that target to be older
 * than the interval. AskUpdate calls the save methods when its prompt hides.
 */
package tv.sybedor.mediaapp_launcher.ask_update;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;

public class AskUpdateController {

    /**
     * 1000 * 60 * 60 * 8 is 28,800,000 ms, well inside int range before widening to long; the
     * constructor uses this release value.
     */
    public final static long ASK_UPDATE_INTERVAL_MS_RELEASE = 1000 * 60 * 60 * 8; // ms * s * min * h = 8h
    public final static long ASK_UPDATE_INTERVAL_MS_DEBUG = 1000 * 20; // ms * s = 20s
    private final static String MEDIAAPP_LAST_TIME_UPDATING = "mediaapp_last_time_updating";
    private final static String LAUNCHER_LAST_TIME_UPDATING = "launcher_last_time_updating";
    private final static String FIRMWARE_LAST_TIME_UPDATING = "firmware_last_time_updating";

    private final LauncherApp launcherApp;
    private final SharedPreferences preferences;
    private final Updater mediaappUpdater;
    private final Updater launcherUpdater;
    private final FirmwareUpdater firmwareUpdater;
    private final long updateInterval;

    public AskUpdateController(LauncherApp launcherApp) {
        this.launcherApp = launcherApp;
        preferences = this.launcherApp.getPreferences();
        mediaappUpdater = this.launcherApp.getMediaappUpdater();
        launcherUpdater = this.launcherApp.getLauncherUpdater();
        firmwareUpdater = this.launcherApp.getFirmwareUpdater();
        updateInterval = ASK_UPDATE_INTERVAL_MS_RELEASE;
    }

    /**
     * False when the media app is not installed; otherwise true only if its version code is below
     * the updater's current code and the interval has passed, e.g. installed 100 against current
     * 105.
     */
    public boolean needUpdateMediaapp() {
        if (!mediaappUpdater.hasMinSupportedVersionCode() || !mediaappUpdater.hasCurrentVersion()) {
            return false;
        }
        InstalledApplication installedMediaApp = InstalledApplicationsList.mediaapp(launcherApp);
        if (installedMediaApp != null && (installedMediaApp.versionCode() < mediaappUpdater.currentVersionCode())) {
            return isItTimeToAskUpdate(MEDIAAPP_LAST_TIME_UPDATING, updateInterval);
        }
        return false;
    }

    /**
     * Only updater data and elapsed time decide here; no installed version is compared.
     */
    public boolean needUpdateLauncher() {
        if (!launcherUpdater.hasMinSupportedVersionCode() || !launcherUpdater.hasCurrentVersion()) {
            return false;
        }
        return isItTimeToAskUpdate(LAUNCHER_LAST_TIME_UPDATING, updateInterval);
    }

    public boolean needUpdateFirmware() {
        // Both firmware readiness and a user dialog must be reported, or no prompt is due.
        if (!firmwareUpdater.isReadyToUpdate() || !firmwareUpdater.hasUserDialog()) {
            return false;
        }
        return isItTimeToAskUpdate(FIRMWARE_LAST_TIME_UPDATING, updateInterval);
    }

    public void saveMediaappUpdateTime() {
        setUpdateTime(MEDIAAPP_LAST_TIME_UPDATING, System.currentTimeMillis());
    }

    public void saveLauncherUpdateTime() {
        setUpdateTime(LAUNCHER_LAST_TIME_UPDATING, System.currentTimeMillis());
    }

    public void saveFirmwareUpdateTime() {
        setUpdateTime(FIRMWARE_LAST_TIME_UPDATING, System.currentTimeMillis());
    }

    private boolean isItTimeToAskUpdate(String keyLastTimeUpdating, long updateInterval) {
        long timeNow = System.currentTimeMillis();
        // A missing key reads as 0, so a target never asked before is due at once. Saved at
        // 1,000,000 with the 28,800,000 ms interval, the prompt is due only once now exceeds
        // 29,800,000; equal is not enough.
        long lastTimeUpdating = preferences.getLong(keyLastTimeUpdating, 0);
        return (lastTimeUpdating + updateInterval) < timeNow;
    }

    /**
     * commit() writes synchronously, so the time is stored before hide() returns; the annotation
     * silences lint's advice to use apply().
     */
    @SuppressLint("ApplySharedPref")
    private void setUpdateTime(String key, long time) {
        preferences.edit()
                .putLong(key, time)
                .commit();
    }
}
