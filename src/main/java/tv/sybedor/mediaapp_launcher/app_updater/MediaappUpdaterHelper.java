/*
 * Builds an Updater for the separate media application. It follows the launcher helper's URL
 * pattern but uses its own server root, its own file names and the package in
 * MediaAppPackage.PACKAGE. The Updater is configured and prepare() is called before the installed
 * version is looked up. That app may be missing, so its version code is set only when
 * InstalledApplicationsList.mediaapp finds it.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.content.Context;

import tv.sybedor.mediaapp_launcher.MediaAppPackage;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;

public class MediaappUpdaterHelper {
    private static final String MEDIAAPP_UPDATER_NAME = "MEDIAAPP UPDATER";
    private static final String MEDIAAPP_UPDATE_SERVER = "http://tv.provider.example/stb-app";

    private static final String MEDIAAPP_MIN_SUPPORTED_VERSION_CODE_URL = "/MTSTV_stb_min_supported_version_code.txt";
    /**
     * As in the launcher helper, the APK path is the raw %APK_FILE% token and is not expanded
     * here.
     */
    private static final String MEDIAAPP_APK_URL = "/%APK_FILE%";
    private static final String MEDIAAPP_APK_TARGET_FILE = "MTSTV_stb.apk";
    private static final String MEDIAAPP_VERSION_CODE_URL = "/MTSTV_stb.apk.version";
    private static final String MEDIAAPP_VERSION_CODE_TARGET_FILE = "MTSTV_std.apk.version";

    public static Updater create(Context context) {
        String minSupportedVersionCodeUrl = MEDIAAPP_UPDATE_SERVER + MEDIAAPP_MIN_SUPPORTED_VERSION_CODE_URL;
        String apkUrl = MEDIAAPP_UPDATE_SERVER + MEDIAAPP_APK_URL;
        String versionCodeUrl = MEDIAAPP_UPDATE_SERVER + MEDIAAPP_VERSION_CODE_URL;

        Updater updater = new Updater(context);
        updater.setName(MEDIAAPP_UPDATER_NAME);
        updater.setUpdatedPackage(MediaAppPackage.PACKAGE);
        // Проверяем минимальную версию сборки, с которой совместимо обновление
        updater.setCheckMinSupportedVersionCode(true);
        updater.setMinSupportedVersionCodeUrl(minSupportedVersionCodeUrl);
        updater.setApkUrl(apkUrl);
        updater.setApkTargetFile(MEDIAAPP_APK_TARGET_FILE);
        updater.setVersionCodeUrl(versionCodeUrl);
        updater.setVersionCodeTargetFile(MEDIAAPP_VERSION_CODE_TARGET_FILE);

        // Проверяем, установлено ли стороннее приложение
        // если да - задаем версию
        updater.prepare();
        InstalledApplication mediaapp = InstalledApplicationsList.mediaapp(context);
        // When the media app is not installed, mediaapp is null and setInstalledVersionCode is
        // never called. The Updater then keeps whatever installed version it held after prepare().
        if(mediaapp != null) {
            updater.setInstalledVersionCode(mediaapp.versionCode());
        }
        return updater;
    }

}
