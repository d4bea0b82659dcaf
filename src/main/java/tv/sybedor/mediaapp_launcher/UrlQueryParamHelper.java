/*
 * As soon as it is built, it puts the device model, any stored first launch time, the launcher's
 * and media app's version codes and the firmware version into the shared URL parameters. Its
 * update methods later refresh one group at a time, so URLs built through addQuery afterwards
 * carry the new values. The first launch time is kept in the given preferences under a single key.
 */
package tv.sybedor.mediaapp_launcher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;

/**
 * Fills UrlQueryParameters from the box, the installed apps and the stored first launch time.
 */
public class UrlQueryParamHelper {

    private static final String FIRST_LAUNCH_TIME = "first_launch_time";

    public UrlQueryParamHelper(Context context, SharedPreferences preferences) {
        UrlQueryParameters.set(UrlQueryParameters.DEVICE, KnownDevices.getModel().toString());
        // Zero is the default for a missing key, so a time that was never stored leaves the
        // parameter out.
        long firstLaunchTime = preferences.getLong(FIRST_LAUNCH_TIME, 0);
        if (firstLaunchTime > 0) {
            UrlQueryParameters.set(UrlQueryParameters.FIRST_LAUNCH_TIME, String.valueOf(firstLaunchTime));
        }
        updateMediaappParameters(context);
        updateFirmwareParameters(context);
    }

    /**
     * Keeps the first server timestamp seen; later ones leave it unchanged.
     */
    @SuppressLint("ApplySharedPref")
    public void updateFirstLaunchTime(SharedPreferences preferences, long timestamp) {
        // A stored 1500 makes a later call with 1800 return here; with nothing stored, 1800 is
        // saved and published.
        if (timestamp <= 0 || preferences.getLong(FIRST_LAUNCH_TIME, 0) > 0) {
            return;
        }
        // commit() blocks until the value is written, and its boolean result is not checked before
        // the parameter is set.
        preferences.edit().putLong(FIRST_LAUNCH_TIME, timestamp).commit();
        UrlQueryParameters.set(UrlQueryParameters.FIRST_LAUNCH_TIME, String.valueOf(timestamp));
    }

    /**
     * The installed versions of the launcher and the media app; a missing media app drops its
     * parameter.
     */
    public void updateMediaappParameters(Context context) {
        InstalledApplication launcher = InstalledApplicationsList.app(context, context.getPackageName());
        InstalledApplication mediaapp = InstalledApplicationsList.mediaapp(context);
        // A null value removes the key, so an app that is not installed sends no version at all
        // rather than an empty one.
        UrlQueryParameters.set(UrlQueryParameters.LAUNCHER_VERSION,
                launcher != null ? String.valueOf(launcher.versionCode()) : null);
        UrlQueryParameters.set(UrlQueryParameters.MEDIAAPP_VERSION,
                mediaapp != null ? String.valueOf(mediaapp.versionCode()) : null);
    }

    public void updateFirmwareParameters(Context context) {
        UrlQueryParameters.set(UrlQueryParameters.FIRMWARE, String.valueOf(KnownDevices.getFirmwareVersion()));
    }
}
