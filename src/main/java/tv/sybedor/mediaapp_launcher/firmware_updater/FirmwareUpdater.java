/*
 * Checks a signed remote update list for a firmware entry matching this device, downloads that
 * firmware and hands installation to a platform-specific BoxUpdater chosen by the method string in
 * the saved firmware info file. checkUpdate starts a CheckUpdate task on the thread pool. Its
 * background step verifies the list, matches the device, loads the files and prepares the updater.
 * Its completion step records the Result, returns the state to idle and emits the Result on the
 * subject. startUpdate later runs whatever updater the last check created. The constructor first
 * cleans up files left by an earlier update through prepare().
 */
package tv.sybedor.mediaapp_launcher.firmware_updater;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

import okhttp3.OkHttpClient;

import tv.sybedor.mediaapp_launcher.FileUtilities;
import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.MediaAppUpdateSettings;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.UrlQueryParameters;
import tv.sybedor.mediaapp_launcher.firmware_updater.common.Result;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareLoader;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareSignatureChecker;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareUpdatesInspector;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareUpdatesParser;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.Loader;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareInfo;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareUpdateItem;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.Box213Updater;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.Box313MAUpdater;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.BoxUpdater;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.TTK213L20170605Updater;
import tv.sybedor.signature_tool.SignatureChecker;

public class FirmwareUpdater {

    public final static String COMPONENT = "FirmwareUpdater";

    private static final String METHOD_BOX213 = "box213";
    private static final String METHOD_BOX313MA = "box313ma";
    private static final String METHOD_TTKBOX213L_20170605_HACK = "ttkbox213L-20170605-hack";
    /**
     * Asset name of the key that getPublicKey reads and hands to the signature checker.
     */
    private static final String PUBLIC_KEY = "mtstv_public.der";

    private String mName = "";
    private String mUpdateUrl = "";
    private String mFirmwareUpdatesUrl = "";
    private String mFirmwareSignatureUrl = "";
    private final Loader mLoader;
    private BoxUpdater mBoxUpdater;

    /**
     * Stays -1 when the device is not a recognized box or its display id has no numeric third
     * token. While it is -1, cleanup of a valid saved info file is skipped.
     */
    private int mInstalledVersion = -1;
    private static final int STATE_IDLE = 1;
    private static final int STATE_CHECKING = 2;
    /**
     * Guarded by this instance's monitor. checkUpdate sets it to STATE_CHECKING and onPostExecute
     * sets it back to STATE_IDLE, so at most one check runs at a time.
     */
    private int mState = STATE_IDLE;
    private float mPrevPrintedPercent = 0.0F;
    private Context mContext = null;

    /**
     * Result of the most recent finished check. It is NOT_READY until the first check completes,
     * and isReadyToUpdate reads it.
     */
    private Result mLastState;

    /**
     * Path of the JSON file that keeps firmware info between checks. hasUserDialog,
     * isForcedUpdate, getFirmwareVersion and the cleanup all read it back from disk.
     */
    public String mFirmwareInfoFilePath;

    /**
     * A BehaviorSubject replays its latest value, so a subscriber that arrives after a check
     * finished still receives that Result.
     */
    private BehaviorSubject<Result> resultSubj = BehaviorSubject.create();
    public Observable<Result> getResult() {
        return resultSubj;
    }

    /**
     * doInBackground runs on a pool thread and does all network and file work. onPostExecute runs
     * on the main thread and publishes the outcome.
     */
    private class CheckUpdate extends AsyncTask<String, String, Result> implements FileUtilities.BytesLoadedListener {

        private FirmwareUpdater mUpdater = null;

        public CheckUpdate(FirmwareUpdater updater) {
            mUpdater = updater;
        }

        @Override
        protected Result doInBackground(String... params) {
            String component = mName.equals("") ? "" : mName + " ";

            long datetime = (Calendar.getInstance().getTimeInMillis()) / 1000;
            ScreenLog.message(COMPONENT, String.format(component + "Started update check at %d...", datetime));

            // The checker gets the list URL, the signature URL, the shared loader and the bundled
            // key.
            FirmwareSignatureChecker firmwareSignatureChecker = new FirmwareSignatureChecker.Builder()
                    .loader(mLoader)
                    .signatureChecker(new SignatureChecker(message -> {}))
                    .versionFileUrl(mFirmwareUpdatesUrl)
                    .signatureFileUrl(mFirmwareSignatureUrl)
                    .publicKey(getPublicKey())
                    .build();

            // Nothing below runs unless the check passes. The list parsed next comes from the
            // bytes the checker itself downloaded, so the parsed data is the same data that was
            // verified.
            if (!firmwareSignatureChecker.check()) {
                ScreenLog.message(COMPONENT, "firmware signature is not valid");
                return Result.SIGNATURE_NOT_VALID;
            }

            List<FirmwareUpdateItem> updateList = FirmwareUpdatesParser.createFromJson(new String(firmwareSignatureChecker.getDownloadedData()));
            if (updateList.isEmpty()) {
                return Result.FIRMWARE_UPDATES_EMPTY;
            }

            // Describes this device and launcher so the inspector can look it up in the parsed
            // list.
            FirmwareUpdateItem item = new FirmwareUpdateItem.Builder()
                    .brandedModel(KnownDevices.getBrandedModel())
                    .model(KnownDevices.getModel().toString())
                    .fromFirmwareVersion(KnownDevices.getFirmwareVersion())
                    .launcherKey(MediaAppUpdateSettings.LAUNCHER_KEY)
                    .build();
            // The inspector receives the info file path, and that file is read right after, so the
            // method used below comes from it.
            FirmwareUpdatesInspector inspector = new FirmwareUpdatesInspector(updateList, item, mFirmwareInfoFilePath);
            Result result = inspector.check();

            // Every other inspector result, DOWNLOAD_AGAIN included, continues on to loading.
            if ((result == Result.FIRMWARE_NOT_FOUND_IN_LIST) || (result == Result.FIRMWARE_INFO_NOT_VALID)) {
                return result;
            }

            FirmwareInfo info = FirmwareInfo.createFromFile(mFirmwareInfoFilePath);
            // Also stored in the field that startUpdate uses. A null, empty or unknown method
            // gives null here.
            mBoxUpdater = createBoxUpdater(mContext, info.method());
            if (mBoxUpdater == null) {
                return Result.UPDATE_METHOD_NOT_SUPPORTED;
            }

            Firmware firmware = mBoxUpdater.onPreLoad(mContext.getFilesDir());
            ScreenLog.message(COMPONENT, firmware.toString());

            // Existing files are discarded so the loader fetches everything again.
            if (result == Result.DOWNLOAD_AGAIN) {
                firmware.deleteAll();
            }

            FirmwareLoader firmwareLoader = new FirmwareLoader(mLoader, mUpdateUrl, mFirmwareInfoFilePath, firmware, message -> ScreenLog.message(COMPONENT, message));
            result = firmwareLoader.start();

            // On a checksum mismatch, both the saved info and the files are removed, so the next
            // check starts from nothing.
            if (result == Result.FIRMWARE_MD5_ERROR) {
                FirmwareInfo.deleteSavedData(mFirmwareInfoFilePath);
                firmware.deleteAll();
                return result;
            }

            // Only a ready result prepares the updater. Any other loader result is returned
            // untouched.
            if (result == Result.READY_TO_UPDATE) {
                ScreenLog.message(COMPONENT, "prepare box updater");
                mBoxUpdater.onPreUpdate();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            String component = mName.equals("") ? "" : mName + " ";
            ScreenLog.message(COMPONENT, component + String.format("Update check finished with the result: %s", result.toString()));
            mLastState = result;
            // mUpdater is the outer instance, so this takes the same lock as checkUpdate and
            // isChecking.
            synchronized (mUpdater) {
                mState = STATE_IDLE;
            }

            // Emitted after the state is back to idle, so a subscriber may call checkUpdate again
            // right away.
            resultSubj.onNext(result);
        }

        @Override
        public void OnBytesLoaded(int percentage) {
            // Logs only on a rise of more than 5 points over the last printed value. From 0, a 5
            // is skipped and a 6 is logged; the next log then needs more than 11.
            float percentageFloat = percentage;
            if (percentageFloat > (mPrevPrintedPercent + 5.0F)) {
                String component = mName.equals("") ? "" : mName + " ";
                ScreenLog.message(COMPONENT, String.format(component + "Loading firmware: %d%%", percentage));
                mPrevPrintedPercent = percentageFloat;
            }
        }
    }

    /**
     * Maps a method string from the info file to its updater, or returns null for null, empty or
     * unrecognized values.
     */
    private BoxUpdater createBoxUpdater(Context context, String rule) {
        if ((rule == null) || (rule.isEmpty())) {
            return null;
        }

        switch (rule) {
            case METHOD_BOX213: {
                return new Box213Updater(context);
            }
            case METHOD_BOX313MA: {
                return new Box313MAUpdater(context);
            }
            case METHOD_TTKBOX213L_20170605_HACK: {
                return new TTK213L20170605Updater(context);
            }
            default: {
                return null;
            }
        }
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * The installed version is read before prepare(), because the cleanup compares the saved
     * firmware version against it. The list URL is derived from the update URL, and the signature
     * URL is the list URL plus ".sig".
     */
    public FirmwareUpdater(Context context, OkHttpClient okHttpClient) {
        mContext = context;

        mName = "FIRMWARE UPDATER";
        mInstalledVersion = getInstalledFirmwareVersion();
        mUpdateUrl = "http://updates.example/firmware";
        mFirmwareUpdatesUrl = mUpdateUrl + "/firmware_updates.json";
        mFirmwareSignatureUrl = mFirmwareUpdatesUrl + ".sig";
        mFirmwareInfoFilePath = context.getFilesDir().getPath() + "/firmware_info.json";

        // Every request the loader makes passes through the decorator, which adds the shared
        // UrlQueryParameters query and forwards the free-space value to it.
        mLoader = new Loader(okHttpClient, "vendor:android_stb_launcher");
        mLoader.setFirmwareLoaderListener(progress -> ScreenLog.message(COMPONENT, String.format("progress: %d", progress)));
        mLoader.setQueryDecorator(new Loader.QueryDecorator() {
            @Override
            public String addParameters(String url) {
                return UrlQueryParameters.addQuery(url);
            }

            @Override
            public void setFreeSpace(String value) {
                UrlQueryParameters.setStorageFreeSpace(value);
            }
        });

        mLastState = Result.NOT_READY;

        prepare();
    }

    public void prepare() {
        ScreenLog.message(COMPONENT, "prepare firmware updater");
        deleteFirmwareFileAfterUpdating();
    }

    /**
     * The test and the set happen in one synchronized block, so two callers can never both start a
     * task. It returns false when a check is already running.
     */
    public boolean checkUpdate() {
        synchronized (this) {
            if (mState == STATE_CHECKING) {
                return false;
            }

            mState = STATE_CHECKING;
        }

        new CheckUpdate(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    public boolean isChecking() {
        synchronized (this) {
            return mState == STATE_CHECKING;
        }
    }

    /**
     * Runs the updater created by the latest check, whatever that check returned, and does nothing
     * if no check has created one.
     */
    public void startUpdate(Activity context) {
        String component = mName.equals("") ? "" : mName + " ";
        ScreenLog.message(COMPONENT, component + "start update");
        if (mBoxUpdater != null) {
            mBoxUpdater.onUpdate();
        }
    }

    /**
     * Reads the info file on each call. Only METHOD_TTKBOX213L_20170605_HACK returns false.
     */
    public boolean hasUserDialog() {
        String updateMethod = FirmwareInfo.createFromFile(mFirmwareInfoFilePath).method();
        switch (updateMethod) {
            case METHOD_TTKBOX213L_20170605_HACK: {
                return false;
            }
            default: {
                return true;
            }
        }
    }

    public boolean isReadyToUpdate() {
        return mLastState == Result.READY_TO_UPDATE;
    }

    public boolean isForcedUpdate() {
        return FirmwareInfo.createFromFile(mFirmwareInfoFilePath).isForced();
    }

    public long getFirmwareVersion() {
        return FirmwareInfo.createFromFile(mFirmwareInfoFilePath).firmwareVersion();
    }

    /**
     * With valid info and a known installed version, onPostUpdate runs only if the saved version
     * equals the installed one, that is, after the update took effect.
     */
    private void deleteFirmwareFileAfterUpdating() {
        FirmwareInfo firmwareInfo = FirmwareInfo.createFromFile(mFirmwareInfoFilePath);
        // Valid info with an unknown installed version falls through both branches and leaves
        // everything in place.
        if (firmwareInfo.isValid() && (mInstalledVersion != -1)) {
            if (firmwareInfo.firmwareVersion() == mInstalledVersion) {
                BoxUpdater boxUpdater = createBoxUpdater(mContext, firmwareInfo.method());
                if (boxUpdater == null) {
                    return;
                }
                boxUpdater.onPostUpdate();
            }
        } else if (!firmwareInfo.isValid()) {
            // FirmwareInfo не валиден и требуется очистка файлов прошивки
            // проходимся по всем доступным методам и вызываем onPostUpdate()
            for (String method: new String[]{METHOD_TTKBOX213L_20170605_HACK, METHOD_BOX213, METHOD_BOX313MA}) {
                BoxUpdater boxUpdater = createBoxUpdater(mContext, method);
                if (boxUpdater == null) {
                    continue;
                }
                boxUpdater.onPostUpdate();
            }
        }
    }

    /**
     * Returns -1 for any device that none of the KnownDevices checks accept. For a display id "A B
     * 42", parts[2] is "42" and the result is 42. Fewer than three tokens or a non-numeric token
     * also give -1.
     */
    private int getInstalledFirmwareVersion() {
        boolean isBox = KnownDevices.isSmotreshkaBox() || KnownDevices.isMTSBox() || KnownDevices.isTTKBox() || KnownDevices.isVirginBox();
        if (!isBox) {
            return -1;
        }

        // the firmware version is the third space-separated token of the build display id
        String[] parts = Build.DISPLAY.split(" ");
        if (parts.length < 3) {
            return -1;
        }

        int firmwareVersion;
        try {
            firmwareVersion = Integer.parseInt(parts[2].trim());
        } catch (Exception e) {
            return -1;
        }

        return firmwareVersion;
    }

    /**
     * Returns null if the asset cannot be opened or read. The stream is closed by
     * try-with-resources either way.
     */
    private byte[] getPublicKey() {
        byte[] result = null;

        try (InputStream inputStream = mContext.getAssets().open(PUBLIC_KEY)) {
            result = FileUtilities.inputStreamToBytes(inputStream);
        } catch (IOException ignored) {}

        return result;
    }
}
