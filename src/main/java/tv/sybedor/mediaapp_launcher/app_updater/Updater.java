package tv.sybedor.mediaapp_launcher.app_updater;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tv.sybedor.mediaapp_launcher.FileUtilities;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.UrlQueryParameters;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.common.BaseLoader;

/**
 * Keeps the newest apk of one package in the files dir. The server's version code file (a plain
 * integer) names the newest version; one newer than the installed is downloaded and its version
 * code saved beside it, so SilentInstall can install it and a restart still finds it.
 * Results: 1 unchecked, 2 ok, 3 error.
 */
public class Updater {

    public final static String COMPONENT = "Updater";

    private static final int RESULT_UNCHECKED = 1;
    public static final int RESULT_OK = 2;
    public static final int RESULT_ERROR = 3;

    private static final int NO_VERSION = -1;

    /**
     * Stands for the apk's file name in the apk URL.
     */
    private static final String APK_FILE = "%APK_FILE%";

    private final Context context;
    private final OkHttpClient client;
    private final BaseLoader loader;

    private String name = "";
    private String updatedPackage = "";
    private boolean checkMinSupportedVersionCode = false;
    private String minSupportedVersionCodeUrl = "";
    private String apkUrl = "";
    private String apkTargetFile = "";
    private String versionCodeUrl = "";
    private String versionCodeTargetFile = "";

    // Written by the check's background thread and read on the main thread.
    private volatile int installedVersionCode = NO_VERSION;
    private volatile int minSupportedVersionCode = NO_VERSION;
    private volatile int currentVersionCode = NO_VERSION;

    private boolean checking = false;

    /**
     * New subscribers immediately receive the latest result and progress.
     */
    private final BehaviorSubject<Integer> resultSubj = BehaviorSubject.create();
    private final BehaviorSubject<Integer> progressSubj = BehaviorSubject.create();

    private class CheckUpdate extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            ScreenLog.message(COMPONENT, name + ": started update check");
            // The package may have been installed or updated since the updater was created.
            InstalledApplication installed = InstalledApplicationsList.app(context, updatedPackage);
            installedVersionCode = installed != null ? installed.versionCode() : NO_VERSION;
            int serverVersionCode = loadVersionCode(versionCodeUrl);
            if (serverVersionCode == NO_VERSION) {
                return RESULT_ERROR;
            }
            // A missing minimum only leaves the update unforced; the apk is still downloaded.
            if (checkMinSupportedVersionCode) {
                minSupportedVersionCode = loadVersionCode(minSupportedVersionCodeUrl);
            }
            ScreenLog.message(COMPONENT, String.format("%s: installed %d, server %d, min supported %d, downloaded %d",
                    name, installedVersionCode, serverVersionCode, minSupportedVersionCode, currentVersionCode));
            if (serverVersionCode <= installedVersionCode || serverVersionCode == currentVersionCode) {
                return RESULT_OK;
            }

            // The earlier download stops counting first, so a failed one leaves no current version.
            currentVersionCode = NO_VERSION;
            FileUtilities.deleteFile(context, versionCodeTargetFile);
            if (!loadApk() || !FileUtilities.saveFile(context, versionCodeTargetFile, String.valueOf(serverVersionCode))) {
                FileUtilities.deleteFile(context, apkTargetFile);
                return RESULT_ERROR;
            }
            currentVersionCode = serverVersionCode;
            return RESULT_OK;
        }

        @Override
        protected void onPostExecute(Integer result) {
            ScreenLog.message(COMPONENT, name + ": update check finished with the result " + result);
            // Idle before publishing, so a subscriber may start the next check from onNext.
            synchronized (Updater.this) {
                checking = false;
            }
            resultSubj.onNext(result);
        }
    }

    public Updater(Context context) {
        this.context = context;
        client = ((LauncherApp) context.getApplicationContext()).getHttpClient();
        loader = new BaseLoader(client, message -> ScreenLog.message(COMPONENT, message));
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUpdatedPackage(String updatedPackage) {
        this.updatedPackage = updatedPackage;
    }

    public void setCheckMinSupportedVersionCode(boolean check) {
        checkMinSupportedVersionCode = check;
    }

    public void setMinSupportedVersionCodeUrl(String url) {
        minSupportedVersionCodeUrl = url;
    }

    public void setApkUrl(String url) {
        apkUrl = url;
    }

    public void setApkTargetFile(String fileName) {
        apkTargetFile = fileName;
    }

    public void setVersionCodeUrl(String url) {
        versionCodeUrl = url;
    }

    public void setVersionCodeTargetFile(String fileName) {
        versionCodeTargetFile = fileName;
    }

    public void setInstalledVersionCode(int versionCode) {
        installedVersionCode = versionCode;
    }

    /**
     * Takes up what an earlier run downloaded: the apk counts only with its saved version code.
     */
    public void prepare() {
        currentVersionCode = FileUtilities.fileExists(context, apkTargetFile)
                ? parseVersionCode(FileUtilities.loadFile(context, versionCodeTargetFile))
                : NO_VERSION;
        ScreenLog.message(COMPONENT, name + ": downloaded version " + currentVersionCode);
    }

    /**
     * Starts a check in the background; returns false and does nothing while one runs.
     */
    public boolean checkUpdate() {
        synchronized (this) {
            if (checking) {
                return false;
            }
            checking = true;
        }
        new CheckUpdate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    public boolean hasCurrentVersion() {
        return currentVersionCode != NO_VERSION;
    }

    public int currentVersionCode() {
        return currentVersionCode;
    }

    public boolean hasMinSupportedVersionCode() {
        return minSupportedVersionCode != NO_VERSION;
    }

    public boolean isForcedUpdate() {
        return hasMinSupportedVersionCode() && installedVersionCode < minSupportedVersionCode;
    }

    public void resetResult() {
        resultSubj.onNext(RESULT_UNCHECKED);
    }

    public Observable<Integer> getResult() {
        return resultSubj;
    }

    /**
     * The download's progress in percent.
     */
    public Observable<Integer> getProgress() {
        return progressSubj;
    }

    /**
     * The install Intent: the downloaded apk's URI and the package it updates.
     */
    public Intent prepareData() {
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        FileUtilities.setFileUri(context, intent, apkTargetFile);
        intent.putExtra(Intent.EXTRA_PACKAGE_NAME, updatedPackage);
        return intent;
    }

    private int loadVersionCode(String url) {
        byte[] data = loader.loadData(url);
        return data == null ? NO_VERSION : parseVersionCode(new String(data));
    }

    private int parseVersionCode(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return NO_VERSION;
        }
    }

    private boolean loadApk() {
        String url = UrlQueryParameters.addQuery(apkUrl.replace(APK_FILE, apkTargetFile));
        progressSubj.onNext(0);
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                ScreenLog.message(COMPONENT, name + ": apk not loaded, HTTP " + response.code());
                return false;
            }
            long length = body.contentLength();
            return FileUtilities.inputStreamToFile(context, body.byteStream(), apkTargetFile, true, null,
                    bytesLoaded -> progressSubj.onNext(length > 0 ? (int) (100L * bytesLoaded / length) : 0));
        } catch (IOException | IllegalArgumentException e) {
            ScreenLog.message(COMPONENT, name + ": apk not loaded: " + e);
            return false;
        }
    }
}
