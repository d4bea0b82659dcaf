/*
 * Holds the process-wide service objects and hands them out to the rest of the launcher through
 * getters. onCreate builds them once in dependency order: the shared OkHttpClient and preferences
 * first, then the objects that take them. It also registers a receiver for package install,
 * remove, change and replace broadcasts. The speed test controller is the only service built
 * lazily, on first request. The getters assume onCreate has already run and return the stored
 * instances.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import okhttp3.OkHttpClient;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.SpeedTestController;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.SpeedTester;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.TestsCache;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.TestsLoader;
import tv.sybedor.mediaapp_launcher.app_updater.LauncherUpdaterHelper;
import tv.sybedor.mediaapp_launcher.app_updater.MediaappUpdaterHelper;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.AppFilterController;
import tv.sybedor.mediaapp_launcher.applications.ApplicationIconStore;
import tv.sybedor.mediaapp_launcher.applications.Settings;
import tv.sybedor.mediaapp_launcher.common.AppUpdateReceiver;
import tv.sybedor.mediaapp_launcher.common.AssetLoader;
import tv.sybedor.mediaapp_launcher.common.BaseLoader;
import tv.sybedor.mediaapp_launcher.common.Router;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.sybedor.mediaapp_launcher.network.NetworkStateObserver;
import tv.sybedor.mediaapp_launcher.scheduler.IScheduler;
import tv.sybedor.mediaapp_launcher.scheduler.Scheduler;
import tv.sybedor.signature_tool.SignatureChecker;

public class LauncherApp extends Application {

    /**
     * Name of the shared preferences file used by getPreferences.
     */
    private static final String LAUNCHER_APP_PREF = "by.mts.tv_launcher_global_pref";

    private OkHttpClient httpClient;
    private FontsProvider fontsProvider;
    private ApplicationIconStore iconStore;
    private SpeedTestController speedTestController;
    private AppFilterController appFilterController;
    private Router router;
    private IScheduler scheduler;
    private Updater launcherUpdater;
    private Updater mediaappUpdater;
    private FirmwareUpdater firmwareUpdater;
    private UrlQueryParamHelper queryParamHelper;
    private AppUpdateReceiver appUpdateReceiver;
    private AssetLoader assetLoader;
    private NetworkStateObserver networkStateObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created first because FirmwareUpdater, BaseLoader and, later, the speed test loader all
        // share this single client.
        httpClient = new OkHttpClient();
        launcherUpdater = LauncherUpdaterHelper.create(this);
        mediaappUpdater = MediaappUpdaterHelper.create(this);
        firmwareUpdater = new FirmwareUpdater(this, httpClient);
        // getPreferences is called here, so the helper gets the same named preferences store that
        // other callers later obtain.
        queryParamHelper = new UrlQueryParamHelper(this, getPreferences());
        appUpdateReceiver = new AppUpdateReceiver();
        // Registered during startup, so package broadcasts are delivered to this receiver for as
        // long as the application object lives.
        registerAppReceiver(appUpdateReceiver);
        router = new Router();
        fontsProvider = new FontsProvider(this);
        scheduler = new Scheduler(this);
        iconStore = new ApplicationIconStore(this);
        // Loads icons right away, so later getIconStore callers receive a store that has already
        // had loadIcons called once.
        iconStore.loadIcons();
        assetLoader = new AssetLoader(getAssets());
        networkStateObserver = new NetworkStateObserver(this);
        // assetLoader must already exist here because AppFilterController takes it along with the
        // loader, checker and settings built on these lines.
        BaseLoader apiService = new BaseLoader(httpClient, null);
        SignatureChecker signatureChecker = new SignatureChecker(null);
        Settings settings = new Settings("http://launcher-service.example/launcher", getFilesDir(), MediaAppUpdateSettings.SIGNATURE_PUBLIC_KEY);
        appFilterController = new AppFilterController(settings, assetLoader, apiService, signatureChecker);
    }

    public FontsProvider getFontsProvider() {
        return fontsProvider;
    }

    public ApplicationIconStore getIconStore() {
        return iconStore;
    }

    /**
     * Built on the first call from the shared client, a cache created for this context and a new
     * tester. It is then stored, so every later call returns the same controller.
     */
    public SpeedTestController getSpeedTestController() {
        if (speedTestController == null) {
            TestsLoader testsLoader = new TestsLoader(httpClient);
            TestsCache testsCache = TestsCache.create(this);
            SpeedTester speedTester = new SpeedTester();
            speedTestController = new SpeedTestController(testsLoader, testsCache, speedTester);
        }
        return speedTestController;
    }

    public AppFilterController getAppFilterController() {
        return appFilterController;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public Router getRouter() {
        return router;
    }

    public IScheduler getScheduler() {
        return scheduler;
    }

    public Updater getLauncherUpdater() {
        return launcherUpdater;
    }

    public Updater getMediaappUpdater() {
        return mediaappUpdater;
    }

    public FirmwareUpdater getFirmwareUpdater() {
        return firmwareUpdater;
    }

    /**
     * Each call asks the context for the same name with MODE_PRIVATE, so all callers read and
     * write one private store.
     */
    public SharedPreferences getPreferences() {
        return getSharedPreferences(LAUNCHER_APP_PREF, MODE_PRIVATE);
    }

    public AppUpdateReceiver getAppUpdateReceiver() {
        return appUpdateReceiver;
    }

    public UrlQueryParamHelper getQueryParamHelper() {
        return queryParamHelper;
    }

    /**
     * Listens for package added, removed, changed and replaced actions on the context this method
     * is called on.
     */
    public void registerAppReceiver(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a "package:" URI as their data, and a filter that declares no
        // data scheme does not match intents that carry data. Without this line the receiver would
        // get none of these actions.
        filter.addDataScheme("package");
        registerReceiver(receiver, filter);
    }

    public AssetLoader getAssetLoader() {
        return assetLoader;
    }

    public NetworkStateObserver getNetworkStateObserver() {
        return networkStateObserver;
    }
}
