/*
 * Tests the media app and launcher updaters: downloads from the local server with their progress,
 * the prompt asking to update, installs through the system installer or pm, and the rules for the
 * version, the minimum supported version and kept downloads. Private helpers serve an apk with its
 * version files, wait for a subtitle or the prompt, read the installer intent and run one check to
 * its result. Tests use the activity, app and server of LauncherTestCase, so each one sets the box
 * and serves its files before startLauncher or startApp.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.TextView;

import by.mts.tv_launcher.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import tv.sybedor.mediaapp_launcher.app_updater.MediaappUpdaterHelper;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.ask_update.AskUpdate;
import tv.sybedor.mediaapp_launcher.common.FragmentViewManager;
import tv.sybedor.mediaapp_launcher.title.Title;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest extends LauncherTestCase {

    /**
     * Server paths without an extension; serve appends .apk, .apk.version and
     * _min_supported_version_code.txt to them.
     */
    private static final String STB = "tv.provider.example/stb-app/MTSTV_stb";
    private static final String LAUNCHER = "tv.provider.example/launcher/MTSTVLauncher";
    /**
     * Prefix of the content URI handed to the installer; the apk's file name follows it.
     */
    private static final String URI = "content://by.mts.tv_launcher.fileprovider/files/";

    /** FileProvider keeps each authority's files root across tests, whose data dirs differ. */
    @Before
    public void clearFileProviderRoots() {
        // Replacing the private static map with an empty one makes the next URI request build its
        // root from this test's files dir.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @Test
    public void downloadsAndInstallsMissingMediaapp() throws Exception {
        // its install method is su, but the box may not use pm
        setBox("smbox213LA sunchip 20200101", "Lifestream");
        serve(STB, "2", null);
        startLauncher();
        // A CopyOnWriteArrayList, so values can be added by the subscription while the test reads
        // the list.
        List<Integer> progress = new CopyOnWriteArrayList<>();
        app.getMediaappUpdater().getProgress().subscribe(progress::add);
        // 300 ms of looper time so Title's text views exist before the watcher is attached to
        // them.
        runFor(300);
        // Every text Title shows, as LOADING may pass within one step of the looper.
        List<String> shown = new ArrayList<>();
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        };
        ((TextView) activity.findViewById(R.id.TitleText)).addTextChangedListener(watcher);
        ((TextView) activity.findViewById(R.id.SubtitleText)).addTextChangedListener(watcher);
        // The download is done once the subtitle asks to install; by then the title reads 100%.
        waitForSubtitle(R.string.subtitle_install);
        assertEquals("100%", text(R.id.TitleText));
        // The order shown must be 0% first, then the loading subtitle, then the install subtitle.
        // A missing text gives indexOf -1, which fails these checks.
        int loading = shown.indexOf(activity.getString(R.string.subtitle_loading));
        assertTrue(loading > shown.indexOf("0%") && shown.indexOf("0%") >= 0);
        assertTrue(loading < shown.indexOf(activity.getString(R.string.subtitle_install)));
        List<Integer> sorted = new ArrayList<>(progress);
        Collections.sort(sorted);
        // Progress never goes down, as the sorted copy equals the original. It starts at 0, ends
        // at 100 and has more than three values.
        assertEquals(sorted, progress);
        assertTrue(progress.size() > 3 && progress.get(0) == 0 && progress.get(progress.size() - 1) == 100);

        // OK on the install prompt starts ACTION_INSTALL_PACKAGE with the content URI of the
        // downloaded apk.
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(URI + "MTSTV_stb.apk", installerUri());
        waitFor("installing closed", 1000, () -> top(Title.class));
        // Once the installing screen has closed, version 2 is installed and PACKAGE_ADDED is
        // broadcast, which must bring READY's subtitle.
        installPackage(MediaAppPackage.PACKAGE, "TV", 2);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + MediaAppPackage.PACKAGE)));
        waitForSubtitle(R.string.subtitle);
    }

    @Test
    public void failedDownloadIsRetriedWithOk() throws Exception {
        // Nothing is served yet, so the download fails with the internet error; OK after serving
        // the files retries and reaches the install subtitle.
        startLauncher();
        waitForSubtitle(R.string.subtitle_internet_error);
        serve(STB, "2", null);
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        waitForSubtitle(R.string.subtitle_install);
    }

    @Test
    public void asksToUpdateMediaappThenWaitsAfterLater() throws Exception {
        askMediaappUpdate();

        // OK on the prompt installs through the system installer; once the installing screen
        // closes, the prompt is on top again.
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(URI + "MTSTV_stb.apk", installerUri());
        waitFor("installing closed", 1000, () -> top(AskUpdate.class));
        // LEFT moves the focus to the prompt's other button, and OK on it returns to Title; a
        // check run right after must not bring the prompt back within 3 s.
        pressKey(KeyEvent.KEYCODE_DPAD_LEFT);
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor("title", 3000, () -> top(Title.class));

        app.getMediaappUpdater().checkUpdate();
        runFor(3000);
        assertTrue(top(Title.class));
    }

    @Test
    public void askClosesItselfOnceUncoveredWhenTheMediaappChanges() throws Exception {
        // This box installs through SilentInstall, which puts its own screen over the prompt.
        setBox("smbox313MA sunchip 20200101", "Lifestream");
        askMediaappUpdate();
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + MediaAppPackage.PACKAGE));
        installPackage(MediaAppPackage.PACKAGE, "TV", 2);

        // Update puts the installing screen over the prompt; the change closes the prompt, not
        // that screen, once it is uncovered.
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // onReceive is called directly, so the change arrives while SilentInstall is still on top.
        app.getAppUpdateReceiver().onReceive(app, replaced);
        assertTrue(top(SilentInstall.class));
        waitFor("prompt closed", 3000, () -> top(Title.class));
    }

    @Test
    public void asksToUpdateLauncherAndInstallsItWithPm() throws Exception {
        setBox("smbox313MA sunchip 20200101", "Lifestream");
        installPackage(MediaAppPackage.PACKAGE, "TV", 1);
        // Launcher version 21002 with minimum 21002, above the 21001 these tests expect of the
        // installed launcher, so the prompt is the forced one.
        serve(LAUNCHER, "21002", "21002");
        startLauncher();
        waitForSubtitle(R.string.subtitle);
        app.getLauncherUpdater().checkUpdate();
        waitForAsk(R.string.ask_update_title_launcher, R.string.ask_update_subtitle_forced_launcher);
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        // The host has no pm, so the install fails and its screen closes.
        waitFor("install failed", 3000, () -> logged("install failed"));
        // SilentInstall logs the command line it ran, which names the apk saved as
        // MTSTVLauncher.apk in the files dir.
        assertTrue(logged("pm install -r " + new File(app.getFilesDir(), "MTSTVLauncher.apk")));
        // After the failed install the prompt is on top again.
        assertTrue(top(AskUpdate.class));
    }

    @Test
    public void comparesInstalledVersionWithServerAndMinimum() throws Exception {
        serve(STB, "2", "3");
        Updater updater = startApp();
        // installed after the updater was made, as by the launcher itself
        installPackage(MediaAppPackage.PACKAGE, "TV", 2);
        // Installed 2 equals the server's 2, so check reports 2 and keeps no apk. Yet 2 is below
        // the minimum of 3, so the update is forced.
        assertEquals(2, check(updater));
        assertFalse(updater.hasCurrentVersion());
        assertFalse(new File(app.getFilesDir(), "MTSTV_stb.apk").exists());
        assertTrue(updater.isForcedUpdate());
        // Lowering the minimum to the installed version clears the forced flag.
        serverFile(STB + "_min_supported_version_code.txt", "2");
        check(updater);
        assertFalse(updater.isForcedUpdate());
    }

    @Test
    public void keepsOnlyCompleteDownloadsAcrossRestarts() throws Exception {
        serve(STB, "2", null);
        Updater updater = startApp();
        assertEquals(2, check(updater));
        // A helper created anew reads back version 2, so the version is kept in files, not only in
        // the updater.
        assertEquals(2, MediaappUpdaterHelper.create(app).currentVersionCode());
        // the version file is saved and loaded again, and neither leaves it open
        assertEquals(Collections.emptyList(), openFiles());
        // Version 3 is announced but its apk is gone, so the download fails. Neither the updater
        // nor a new helper then reports a current version.
        serverFile(STB + ".apk.version", "3");
        new File(serverRoot, STB + ".apk").delete();
        assertEquals(3, check(updater));
        assertFalse(updater.hasCurrentVersion());
        assertFalse(MediaappUpdaterHelper.create(app).hasCurrentVersion());
    }

    /** The launcher's files that this process holds open, as Linux lists them. */
    private List<Path> openFiles() throws IOException {
        // toRealPath resolves symlinks so the prefix matches the targets of /proc/self/fd, which
        // are real paths.
        Path files = app.getFilesDir().toPath().toRealPath();
        List<Path> open = new ArrayList<>();
        // Each entry of /proc/self/fd is a symlink to whatever that descriptor has open.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    Path target = Files.readSymbolicLink(descriptor);
                    if (target.startsWith(files)) {
                        open.add(target);
                    }
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return open;
    }

    /** Puts an apk of 200 KB, its version and, unless null, the minimum supported version. */
    private void serve(String apk, String version, String minSupported) throws Exception {
        // The apk is 200 000 zero bytes, over which the progress test expects more than three
        // updates.
        serverFile(apk + ".apk", new byte[200_000]);
        serverFile(apk + ".apk.version", version);
        if (minSupported != null) {
            serverFile(apk + "_min_supported_version_code.txt", minSupported);
        }
    }

    private Updater startApp() {
        // Runs LauncherApp.onCreate without starting an activity, so only the updater is
        // exercised.
        app = (LauncherApp) RuntimeEnvironment.getApplication();
        app.onCreate();
        return app.getMediaappUpdater();
    }

    /** Runs a check to its result; a second call meanwhile does nothing. */
    private int check(Updater updater) {
        // After resetResult the result reads 1, which the wait below treats as pending, so the
        // wait only ends on a fresh outcome. While the first checkUpdate runs, the second returns
        // false.
        updater.resetResult();
        assertTrue(updater.checkUpdate());
        assertFalse(updater.checkUpdate());
        waitFor("update check", 10000, () -> updater.getResult().blockingFirst() != 1);
        return updater.getResult().blockingFirst();
    }

    /** Events posted on a key wait behind the next frame, so the looper's clock has to move. */
    private String installerUri() {
        Intent[] intent = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so the array keeps the first
        // non-null one the lambda reads.
        waitFor("installer", 2000, () -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent[0].getAction());
        return intent[0].getDataString();
    }

    /** Media app 1 installed, 2 on the server: in READY its check brings the prompt, mode 1. */
    private void askMediaappUpdate() throws Exception {
        installPackage(MediaAppPackage.PACKAGE, "TV", 1);
        serve(STB, "2", "1");
        startLauncher();
        waitForSubtitle(R.string.subtitle);
        app.getMediaappUpdater().checkUpdate();
        waitForAsk(R.string.ask_update_title, R.string.ask_update_subtitle_delay);
    }

    private void waitForSubtitle(int id) {
        String subtitle = activity.getString(id);
        // Waits up to 20 s of looper time, long enough to cover a download.
        waitFor(subtitle, 20000, () -> subtitle.equals(text(R.id.SubtitleText)));
    }

    private void waitForAsk(int titleId, int subtitleId) {
        waitFor("ask update", 10000, () -> top(AskUpdate.class));
        assertEquals(activity.getString(titleId), text(R.id.AskUpdateTitle));
        assertEquals(activity.getString(subtitleId), text(R.id.AskUpdateSubtitle));
    }

    private static boolean logged(String text) {
        // Searches Robolectric's captured log entries for the tag SilentInstall.
        return ShadowLog.getLogsForTag("SilentInstall").stream().anyMatch(log -> log.msg.contains(text));
    }

    private String text(int id) {
        TextView view = activity.findViewById(id);
        // Returns an empty string rather than null when the view is absent, so the equals checks
        // inside waits never see null.
        return view == null ? "" : view.getText().toString();
    }

    private static boolean top(Class<?> view) {
        return FragmentViewManager.getInstance().isItTop(view.getName());
    }
}
