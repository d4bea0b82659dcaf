/*
 * Home-screen activity that builds the launcher at start and then turns router commands into
 * screen changes. onCreate registers this activity with the application's icon store, network
 * observer and scheduler, adds six periodic tasks and attaches to the router, so commands reach
 * handleCommand. handleCommand pushes, hides or pops fragment screens on the shared
 * FragmentViewManager stack, or starts other activities and updaters. The askUpdate methods open
 * an update dialog only while Title is the top screen. onDestroy undoes the registrations made in
 * onCreate, and the router must be attached before the first command is posted.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;

import by.mts.tv_launcher.R;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.SpeedTestController;
import tv.sybedor.mediaapp_launcher.about.ui.About;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.AllApplications;
import tv.sybedor.mediaapp_launcher.applications.AppFilterController;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.ask_update.AskUpdate;
import tv.sybedor.mediaapp_launcher.ask_update.AskUpdateController;
import tv.sybedor.mediaapp_launcher.backgrounds.Background;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.FragmentViewManager;
import tv.sybedor.mediaapp_launcher.common.INavigator;
import tv.sybedor.mediaapp_launcher.common.Router;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.sybedor.mediaapp_launcher.network.NetworkStateObserver;
import tv.sybedor.mediaapp_launcher.scheduler.IScheduler;
import tv.sybedor.mediaapp_launcher.scheduler.Task;
import tv.sybedor.mediaapp_launcher.title.Title;
import tv.sybedor.mediaapp_launcher.title.TitleController;

/**
 * It launches and initiates all logic classes
 */
public class MainActivity extends Activity implements INavigator {

    private static final String TAG = "tv.sybedor.mediaapp_launcher.MainActivity";

    /**
     * Process-wide fragment stack; handleCommand fetches the same instance again with getInstance,
     * so both refer to one stack.
     */
    private FragmentViewManager viewManager;

    private IScheduler scheduler;

    /**
     * Container that receives the background and every fragment view created in this class.
     */
    private ViewGroup root;

    private Background background;

    private ViewGroup screenLogPlace;
    private ScreenLog screenLog;

    /**
     * Built once per activity and shared by the Title screen and every AskUpdate dialog opened
     * here.
     */
    private AskUpdateController askUpdateController;

    private Router router;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_sybedor_mediaapp_launcher_main);

        // Receive icon updates
        LauncherApp app = (LauncherApp) getApplicationContext();
        // Registered with this activity as context; onDestroy unregisters it, so the two calls
        // must stay paired.
        app.getIconStore().registerReceiver(this);

        // Register network state receivers
        app.getNetworkStateObserver().register(this);

        root = findViewById(R.id.Root);
        screenLogPlace = findViewById(R.id.ScreenLogPlace);
        ScreenLog.message("MainActivity", "Starting log...");

        background = new Background(this);
        // The background is shown into root before any fragment screen is added.
        background.show(root);

        askUpdateController = new AskUpdateController(app);

        viewManager = FragmentViewManager.getInstance();

        scheduler = app.getScheduler();
        // Registration comes before addTasksAndStartAll, which adds tasks to this scheduler and
        // starts them.
        scheduler.register();

        addTasksAndStartAll();

        NetworkStateObserver networkStateObserver = app.getNetworkStateObserver();

        // Initial app filter update
        AppFilterController appFilterController = app.getAppFilterController();
        // First filter run at start, separate from the periodic APP_FILTER task added above.
        appFilterController.updateAtFirstTime(this, networkStateObserver);

        router = app.getRouter();
        // Once attached, commands put on the router are delivered to handleCommand.
        router.attach(this);

        // Only on a fresh start; when the activity is recreated with saved state, Title is not
        // pushed again. The TITLE command is posted on root's queue 200 ms later, so it runs after
        // onCreate has returned.
        if (savedInstanceState == null) {
            root.postDelayed(
                    () -> {
                        router.putCommand(Command.TITLE);
                    }, 200);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // Reacts only when About is the top screen; any other new intent leaves the stack
        // unchanged.
        if (Intent.ACTION_MAIN.equals(action)
                && viewManager.isItTop(About.class.getName())) {
            // Home pressed while About is on top: close it
            router.putCommand(Command.BACK);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases everything acquired in onCreate: filter resources, icon and network receivers,
        // scheduler registration and router attachment.
        super.onDestroy();

        LauncherApp app = (LauncherApp) getApplicationContext();

        AppFilterController appFilterController = app.getAppFilterController();
        appFilterController.releaseResources();

        app.getIconStore().unregisterReceiver(this);
        app.getNetworkStateObserver().unregister(this);

        scheduler.unregister();
        // After detaching, this activity is no longer the router's navigator.
        router.dettach();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every key-up goes to the fragment stack and true is always returned, so Activity's own
        // key-up handling never runs.
        FragmentViewManager.getInstance().onKeyUp(keyCode, event);
        return true;
    }

    @Override
    public void handleCommand(Command command) {
        LauncherApp app = (LauncherApp) getApplicationContext();
        FragmentViewManager viewManager = FragmentViewManager.getInstance();
        switch (command) {
            case TITLE:
                // A new TitleController is made each time TITLE arrives, reusing the activity's
                // shared askUpdateController.
                TitleController titleController = new TitleController(this, askUpdateController);
                viewManager.add(new Title(this, root, titleController));
                break;
            case MEDIAAPP:
                // Starts the media app's package directly; no fragment is pushed.
                InstalledApplicationsList.launch(MainActivity.this, MediaAppPackage.PACKAGE);
                break;
            case ALL_APPLICATIONS:
                viewManager.add(new AllApplications(MainActivity.this, MediaAppPackage.PACKAGE, root));
                break;
            case ABOUT:
                About about = new About(this, root);
                // The current top screen is popped first, then the next one is hidden under About.
                // All tasks are then started for one extra run.
                viewManager.remove();
                viewManager.hideAndAdd(about);
                scheduler.startOneTimeAll();
                break;
            case INSTALL_MEDIAAPP:
            // Installing and updating share one path: the media app updater prepares the intent
            // data that the SilentInstall screen receives.
            case UPDATE_MEDIAAPP: {
                Updater updater = app.getMediaappUpdater();
                Intent data = updater.prepareData();
                viewManager.add(new SilentInstall(this, data, root));
                break;
            }
            case NETWORK_SETTINGS:
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                break;
            case TIME_SETTINGS:
                startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
                break;
            case ASK_UPDATE_MEDIAAPP:
                askUpdateMediaapp();
                break;
            case ASK_UPDATE_LAUNCHER:
                askUpdateLauncher();
                break;
            case ASK_UPDATE_FIRMWARE:
                askUpdateFirmware();
                break;
            case UPDATE_LAUNCHER: {
                Updater updater = app.getLauncherUpdater();
                Intent data = updater.prepareData();
                viewManager.add(new SilentInstall(this, data, root));
                break;
            }
            case UPDATE_FIRMWARE:
                FirmwareUpdater firmwareUpdater = app.getFirmwareUpdater();
                firmwareUpdater.startUpdate(this);
                break;
            case BACK:
                // Pops the top screen of the stack.
                viewManager.remove();
                break;
            case CLOSE_ASK_UPDATE:
                // Closes only when an AskUpdate dialog is on top, so another screen is never
                // popped by this command.
                if (viewManager.isItTop(AskUpdate.class.getName())) {
                    router.putCommand(Command.BACK);
                }
                break;
            case TO_ROOT:
                viewManager.toRoot();
                break;
        }//end of switch
    } //end of handleCommand

    // ============================================================================================
    // Private

    private void addTasksAndStartAll() {
        LauncherApp app = (LauncherApp) getApplicationContext();
        // Periods and offsets come from UpdateTaskSettings fields named in minutes; the ids 1 to 6
        // are distinct per task.
        UpdateTaskSettings settings = new UpdateTaskSettings();

        Updater launcherUpdater = app.getLauncherUpdater();
        Task launcherUpdaterTask = new Task.Builder()
                .id(1)
                .name("LAUNCHER_TASK")
                .period(settings.launcherUpdaterIntervalMinutes)
                .offset(settings.launcherUpdaterOffsetMinutes)
                .taskWork(launcherUpdater::checkUpdate)
                .build();

        Updater mediaappUpdater = app.getMediaappUpdater();
        Task mediaappUpdaterTask = new Task.Builder()
                .id(2)
                .name("MEDIAAPP_TASK")
                .period(settings.mediaappUpdaterIntervalMinutes)
                .offset(settings.mediaappUpdaterOffsetMinutes)
                .taskWork(mediaappUpdater::checkUpdate)
                .build();

        FirmwareUpdater firmwareUpdater = app.getFirmwareUpdater();
        Task firmwareUpdaterTask = new Task.Builder()
                .id(3)
                .name("FIRMWARE_TASK")
                .period(settings.firmwareUpdaterIntervalMinutes)
                .offset(settings.firmwareUpdaterOffsetMinutes)
                .taskWork(firmwareUpdater::checkUpdate)
                .build();

        Task backgroundTask = new Task.Builder()
                .id(4)
                .name("BACKGROUNDS_TASK")
                .period(settings.backgroundUpdaterIntervalMinutes)
                .offset(settings.backgroundUpdaterOffsetMinutes)
                .taskWork(background::checkUpdate)
                .build();

        SpeedTestController speedTestController = app.getSpeedTestController();
        Task speedTestsTask = new Task.Builder()
                .id(5)
                .name("SPEED_TESTS")
                .period(settings.speedTestUpdaterIntervalMinutes)
                .offset(settings.speedTestUpdaterOffsetMinutes)
                .taskWork(speedTestController::checkUpdate)
                .build();

        AppFilterController appFilterController = app.getAppFilterController();
        Task appFilterTask = new Task.Builder()
                .id(6)
                .name("APP_FILTER")
                .period(settings.appFilterUpdaterIntervalMinutes)
                .offset(settings.appFilterUpdaterOffsetMinutes)
                .taskWork(() -> appFilterController.updateAppFilter(getApplicationContext()))
                .build();

        // Six tasks are added, the app filter first, before any of them is started.
        scheduler.addTask(appFilterTask);
        scheduler.addTask(launcherUpdaterTask);
        scheduler.addTask(mediaappUpdaterTask);
        scheduler.addTask(firmwareUpdaterTask);
        scheduler.addTask(backgroundTask);
        scheduler.addTask(speedTestsTask);

        scheduler.startAll();

        // Besides its periodic schedule, the filter task gets one immediate run.
        scheduler.startOneTime(appFilterTask);

        // one minute after start launcher
        root.postDelayed(() -> scheduler.startOneTimeAll(), 60_000);
    }

    private void askUpdateMediaapp() {
        // The dialog may only cover the Title screen; if another screen is on top, the request is
        // dropped.
        if (!viewManager.isItTop(Title.class.getName())) {
            // Title is no longer on top
            return;
        }
        LauncherApp app = (LauncherApp)getApplication();
        Updater updater = app.getMediaappUpdater();
        // Both the minimum supported and the current server version must be known before versions
        // are compared.
        if (!updater.hasMinSupportedVersionCode() || !updater.hasCurrentVersion()) {
            return;
        }
        InstalledApplication mediaapp
            = InstalledApplicationsList.mediaapp(this);
        // A null result means the media app is not installed, so no dialog is shown. Installed
        // versionCode 10 against server 12 opens a dialog; 12 against 12 does not.
        if (mediaapp != null
                && mediaapp.versionCode() < updater.currentVersionCode()) {
            // The forced flag picks between the forced and the delayable dialog mode.
            int type = (updater.isForcedUpdate())
                    ? AskUpdate.MODE_FORCED
                    : AskUpdate.MODE_DELAY;
            AskUpdate fragment = new AskUpdate(this, type, root, askUpdateController);
            // hideAndAdd keeps Title on the stack beneath the dialog, so popping the dialog
            // returns to Title.
            viewManager.hideAndAdd(fragment);
        }
    }

    private void askUpdateLauncher() {
        if (!viewManager.isItTop(Title.class.getName())) {
            return;
        }
        LauncherApp app = (LauncherApp)getApplication();
        Updater updater = app.getLauncherUpdater();
        if (!updater.hasMinSupportedVersionCode() || !updater.hasCurrentVersion()) {
            return;
        }
        InstalledApplication launcherApp
            = InstalledApplicationsList.app(this, getPackageName());
        if (launcherApp != null
                && launcherApp.versionCode() < updater.currentVersionCode()) {
            int type = (updater.isForcedUpdate())
                    ? AskUpdate.MODE_LAUNCHER_FORCED
                    : AskUpdate.MODE_LAUNCHER_DELAY;
            AskUpdate fragment = new AskUpdate(this, type, root, askUpdateController);
            viewManager.hideAndAdd(fragment);
        }
    }

    private void askUpdateFirmware() {
        if (!viewManager.isItTop(Title.class.getName())) {
            return;
        }
        LauncherApp app = (LauncherApp)getApplication();
        FirmwareUpdater updater = app.getFirmwareUpdater();
        // A firmware dialog needs both an update ready to install and a user dialog from the
        // updater.
        if (updater.isReadyToUpdate() && updater.hasUserDialog()) {
            int type = (updater.isForcedUpdate())
                ? AskUpdate.MODE_FIRMWARE_FORCED
                : AskUpdate.MODE_FIRMWARE_DELAY;
            AskUpdate fragment = new AskUpdate(this, type, root, askUpdateController);
            viewManager.hideAndAdd(fragment);
        }
    }
}
