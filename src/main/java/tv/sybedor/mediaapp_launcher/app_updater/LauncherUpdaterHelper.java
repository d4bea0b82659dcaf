/*
 * Builds an Updater that checks for and fetches updates to the launcher from one update server.
 * create() joins the server root with three relative paths to form the minimum-supported-version,
 * APK and version-code URLs. It gives these and the local target file names to a new Updater,
 * calls prepare(), and then records the installed version as the version code of the package this
 * code runs in.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.content.Context;

import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;

public class LauncherUpdaterHelper {
    private static final String LAUNCHER_UPDATER_NAME = "LAUNCHER_UPDATER";
    /**
     * Root that each relative path below is appended to; every path starts with "/", so plain
     * concatenation gives a full URL.
     */
    private static final String LAUNCHER_UPDATE_SERVER = "http://tv.provider.example/launcher";

    private static final String LAUNCHER_MIN_SUPPORTED_VERSION_CODE_URL = "/MTSTVLauncher_min_supported_version_code.txt";
    /**
     * This path is the literal %APK_FILE% token; nothing in this class replaces it.
     */
    private static final String LAUNCHER_APK_URL = "/%APK_FILE%";
    private static final String LAUNCHER_APK_TARGET_FILE = "MTSTVLauncher.apk";
    private static final String LAUNCHER_VERSION_CODE_URL = "/MTSTVLauncher.apk.version";
    private static final String LAUNCHER_VERSION_CODE_TARGET_FILE = "MTSTVLauncher.apk.version";

    public static Updater create(Context context) {
        String minSupportedVersionCodeUrl = LAUNCHER_UPDATE_SERVER + LAUNCHER_MIN_SUPPORTED_VERSION_CODE_URL;
        String apkUrl = LAUNCHER_UPDATE_SERVER + LAUNCHER_APK_URL;
        String versionCodeUrl = LAUNCHER_UPDATE_SERVER + LAUNCHER_VERSION_CODE_URL;

        Updater updater = new Updater(context);
        updater.setName(LAUNCHER_UPDATER_NAME);
        updater.setUpdatedPackage("by.mts.tv_launcher");
        // Проверяем минимальную версию сборки, с которой совместимо обновление
        updater.setCheckMinSupportedVersionCode(true);
        updater.setMinSupportedVersionCodeUrl(minSupportedVersionCodeUrl);
        updater.setApkUrl(apkUrl);
        updater.setApkTargetFile(LAUNCHER_APK_TARGET_FILE);
        updater.setVersionCodeUrl(versionCodeUrl);
        updater.setVersionCodeTargetFile(LAUNCHER_VERSION_CODE_TARGET_FILE);
        updater.prepare();
        // This is set only after prepare(). The version comes from context.getPackageName(), the
        // running app's own package, not from the package named in setUpdatedPackage.
        updater.setInstalledVersionCode(InstalledApplicationsList.app(context, context.getPackageName()).versionCode());
        return updater;
    }

}
