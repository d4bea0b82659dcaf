/*
 * Compile-time settings for the update system: feature switches, a signature key file name and the
 * base addresses for time, media app, launcher, firmware and background downloads. The relative
 * version paths and target file names are kept apart from the server bases, one pair for the media
 * app and one for the launcher. getFirmwareServer builds the firmware address for a given key from
 * the firmware base. Since every field is a static final constant, changing a value takes a
 * rebuild.
 */
package tv.sybedor.mediaapp_launcher;

public class MediaAppUpdateSettings {

    // An internet access
    public static final boolean HAS_SERVER = true;

    // Firmware updates
    public static final boolean HAS_FIRMWARE_UPDATES = true;

    public static final String BUILD_TYPE = "DISTR";

    public static final String SIGNATURE_PUBLIC_KEY = "mtstv_public.der";

    public static final String TIME_SERVER
            = "http://tv.provider.example";

    public static final String MEDIAAPP_UPDATE_SERVER
            = "http://tv.provider.example/stb-app";

    public static final String MEDIAAPP_VERSION_CODE_URL
            = "/MTSTV_stb.apk.version";

    public static final String MEDIAAPP_MIN_SUPPORTED_VERSION_CODE_URL
            = "/MTSTV_stb_min_supported_version_code.txt";

    public static final String MEDIAAPP_APK_TARGET_FILE
            = "MTSTV_stb.apk";

    public static final String MEDIAAPP_VERSION_CODE_TARGET_FILE
            = "MTSTV_std.apk.version";

    public static final String LAUNCHER_UPDATE_SERVER
            = "http://tv.provider.example/launcher";

    public static final String LAUNCHER_VERSION_CODE_URL
            = "/MTSTVLauncher.apk.version";

    public static final String LAUNCHER_MIN_SUPPORTED_VERSION_CODE_URL
            = "/MTSTVLauncher_min_supported_version_code.txt";

    public static final String LAUNCHER_APK_TARGET_FILE
            = "MTSTVLauncher.apk";

    public static final String LAUNCHER_VERSION_CODE_TARGET_FILE
            = "MTSTVLauncher.apk.version";

    public final static String LAUNCHER_KEY
            = "default";

    public static final String FIRMWARE_UPDATE_SERVER
            = "http://tv.provider.example/firmware";

    public static final String BACKGROUNDS_URL
            = "http://tv.provider.example/launcher/backgrounds";

    public static final String FRONTEND_SERVER = "";

    /**
     * With key "abc" the result is FIRMWARE_UPDATE_SERVER + "/abc". A null or empty key, or an
     * empty base, returns the base unchanged, so no lone slash is ever appended.
     */
    public static String getFirmwareServer(String key) {
        return (isEmpty(key) || isEmpty(FIRMWARE_UPDATE_SERVER))
                ? FIRMWARE_UPDATE_SERVER
                : FIRMWARE_UPDATE_SERVER + "/" + key;
    }

    private static boolean isEmpty(String value) {
        // Null counts as empty, so callers may pass a missing key without a null check.
        return value == null || value.length() == 0;
    }
}
