package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.IRecoverySystem;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.ProviderServer;
import tv.sybedor.mediaapp_launcher.common.FragmentViewManager;

/**
 * Runs the launcher as Android would, against the stand-in provider server on a folder of the
 * test's own. Box facts and installed packages are set before the launcher starts.
 */
public abstract class LauncherTestCase {

    private static final long STEP_MS = 100;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected File serverRoot;
    protected ProviderServer server;
    protected LauncherApp app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private String recoveryCommand;

    @Before
    public void setUpServer() throws IOException {
        // The view stack is process-wide: each test starts with an empty one.
        ReflectionHelpers.setStaticField(FragmentViewManager.class, "manager", null);
        // Frames follow the looper's clock, so the endless subtitle animation doesn't spin.
        ShadowChoreographer.setPaused(true);
        serverRoot = folder.newFolder("server");
        serverFile("timeserver.example/.keep", "");
        server = new ProviderServer(serverRoot, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        setBox("", "unknown");
        // The host's recovery: Robolectric publishes none; this one keeps the command it is given.
        ShadowServiceManager.addBinderService(Context.RECOVERY_SERVICE, IRecoverySystem.class, new IRecoverySystem.Default() {
            @Override
            public boolean setupBcb(String command) {
                System.out.println("recovery: " + command.trim());
                recoveryCommand = command;
                return true;
            }

            @Override
            public boolean allocateSpaceForUpdate(String file) {
                return true;
            }
        });
    }

    /** The last command the box's recovery was given, or null. */
    protected String recoveryCommand() {
        return recoveryCommand;
    }

    @After
    public void tearDownServer() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Puts a file on the stand-in: path is HOST/PATH. */
    protected File serverFile(String path, String content) throws IOException {
        return serverFile(path, content.getBytes("UTF-8"));
    }

    protected File serverFile(String path, byte[] content) throws IOException {
        File file = new File(serverRoot, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /** The stand-in stops answering: connections are refused. */
    protected void stopServer() {
        server.stop();
    }

    protected void setBox(String display, String manufacturer) {
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
    }

    /** Installs a package with a launcher activity. */
    protected void installPackage(String packageName, String label, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /**
     * Starts the launcher: LauncherApp is created again now that the box and its packages are set,
     * then MainActivity comes up.
     */
    protected MainActivity startLauncher() {
        app = (LauncherApp) RuntimeEnvironment.getApplication();
        app.onCreate();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Lets the main looper and real time run together for the given time. */
    protected void runFor(long ms) {
        for (long t = 0; t < ms; t += STEP_MS) {
            step();
        }
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs on its clock. */
    protected void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        for (long t = 0; t < timeoutMs; t += STEP_MS) {
            if (condition.getAsBoolean()) {
                return;
            }
            step();
        }
        if (!condition.getAsBoolean()) {
            fail("timed out waiting for " + what);
        }
    }

    /** A remote key, as MainActivity gets it; the events it posts are handled before returning. */
    protected void pressKey(int keyCode) {
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        step();
    }

    /**
     * The looper's clock moves 100 ms while 25 ms pass for the threads that load in the
     * background.
     */
    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        try {
            Thread.sleep(STEP_MS / 4);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
