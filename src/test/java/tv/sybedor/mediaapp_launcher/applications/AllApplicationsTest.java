/*
 * Tests the All applications grid that MENU opens on Title. It checks the labels and icons of
 * installed apps, launching an app, returning with BACK, hiding apps with a signed filter from the
 * launcher service, the default filter when the server is unreachable, and an app added while the
 * grid is open. addIcon gives each app its own ColorDrawable so the grid's icons can be compared
 * by identity.
 */
package tv.sybedor.mediaapp_launcher.applications;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import by.mts.tv_launcher.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.sybedor.mediaapp_launcher.LauncherTestCase;
import tv.sybedor.mediaapp_launcher.MediaAppPackage;
import tv.sybedor.mediaapp_launcher.common.FragmentViewManager;
import tv.sybedor.mediaapp_launcher.title.Title;
import tv.sybedor.signature_tool.SignatureCreator;

@RunWith(RobolectricTestRunner.class)
public class AllApplicationsTest extends LauncherTestCase {

    private static final String FILTER = "launcher-service.example/launcher/app_filter.txt";

    @Test
    public void showsAppsLaunchesTheSecondAndBackReturnsToTitle() {
        List<Drawable> icons = installApps();
        installPackage(MediaAppPackage.PACKAGE, "TV", 1);
        startLauncher();
        // Waits until Title's text reads TV, the label given to the media app.
        waitFor("ready", 15000, () -> activity.findViewById(R.id.TitleText) != null
                && "TV".contentEquals(((TextView) activity.findViewById(R.id.TitleText)).getText()));
        open();
        // Labels come in alphabetical order, and the media app TV is not among them.
        assertEquals(asList("Alpha", "Beta", "Gamma"), shown());
        for (int i = 0; i < 3; i++) {
            assertSame(icons.get(i), icon(i));
        }
        // RIGHT moves from the first item to the second, so OK launches b.app.
        pressKey(KeyEvent.KEYCODE_DPAD_RIGHT);
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("b.app", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        pressKey(KeyEvent.KEYCODE_BACK);
        assertTrue(FragmentViewManager.getInstance().isItTop(Title.class.getName()));
        // BACK lands on Title with the focus on the subtitle.
        assertTrue(activity.findViewById(R.id.SubtitleText).isFocused());
    }

    @Test
    public void signedFilterHidesAnAppAndABadOrMissingSignatureChangesNothing() throws Exception {
        installApps();
        // Filter and signature match, so b.app is hidden and the filter is saved in the files dir.
        serveFilter("b.app\n", "b.app\n");
        startLauncher();
        File kept = new File(app.getFilesDir(), "app_filter.txt");
        waitFor("filter kept", 5000, () -> kept.length() > 0);
        open();
        assertEquals(asList("Alpha", "Gamma"), shown());
        pressKey(KeyEvent.KEYCODE_BACK);
        // A filter whose text differs from what was signed is ignored, and later so is one with no
        // .sig; the saved filter still hides b.app.
        serveFilter("a.app\n", "b.app\n");
        runFilterTask(app.getAppFilterController());
        open();
        assertEquals(asList("Alpha", "Gamma"), shown());
        pressKey(KeyEvent.KEYCODE_BACK);
        new File(serverRoot, FILTER + ".sig").delete();
        runFilterTask(app.getAppFilterController());
        open();
        assertEquals(asList("Alpha", "Gamma"), shown());
    }

    @Test
    public void defaultFilterAppliesWithTheStandInDown() {
        installApps();
        // com.android.quicksearchbox must be hidden by the default filter even though the server
        // is down.
        installPackage("com.android.quicksearchbox", "Search", 1);
        stopServer();
        startLauncher();
        open();
        assertEquals(asList("Alpha", "Beta", "Gamma"), shown());
    }

    @Test
    public void packageAddedWhileOpenShowsWithItsIconOnReopen() {
        installApps();
        startLauncher();
        open();
        Drawable icon = addIcon("d.app", "Delta");
        // PACKAGE_ADDED arrives while the grid is open; after reopening, Delta is shown in label
        // order with its own icon.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:d.app")));
        pressKey(KeyEvent.KEYCODE_BACK);
        open();
        assertEquals(asList("Alpha", "Beta", "Delta", "Gamma"), shown());
        assertSame(icon, icon(2));
    }

    private List<Drawable> installApps() {
        return asList(addIcon("a.app", "Alpha"), addIcon("b.app", "Beta"), addIcon("c.app", "Gamma"));
    }

    private Drawable addIcon(String packageName, String label) {
        installPackage(packageName, label, 1);
        // The colour comes from the label's hash; what matters is that each app gets a separate
        // object for assertSame.
        Drawable icon = new ColorDrawable(label.hashCode());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(packageName, icon);
        return icon;
    }

    /** Serves the filter with the signature of signedFilter. */
    private void serveFilter(String filter, String signedFilter) throws Exception {
        // The signature is made over signedFilter, then the file is overwritten with filter, so
        // the two differ whenever a test needs a bad signature.
        File file = serverFile(FILTER, signedFilter);
        new SignatureCreator().createSignature(file.getPath(), "stubs/keys/mtstv_private.pk8", file.getPath() + ".sig");
        serverFile(FILTER, filter);
    }

    /** What the APP_FILTER task does, with its I/O thread made the caller's. */
    private void runFilterTask(AppFilterController filter) {
        // Every Schedulers.io() call yields trampoline, so updateAppFilter does its work before
        // returning; reset in finally restores all RxJava hooks even if it throws.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            filter.updateAppFilter(RuntimeEnvironment.getApplication());
        } finally {
            RxJavaPlugins.reset();
        }
    }

    /** MENU on Title, once the screen opened before has gone. */
    private void open() {
        // grid() == null means the previous grid has left the view tree, so MENU goes to Title.
        waitFor("title", 5000, () -> FragmentViewManager.getInstance().isItTop(Title.class.getName()) && grid() == null);
        pressKey(KeyEvent.KEYCODE_MENU);
        runFor(300);
    }

    private ViewGroup grid() {
        return activity.findViewById(R.id.ApplicationsGrid);
    }

    private List<String> shown() {
        List<String> labels = new ArrayList<>();
        // Reads the labels of the grid's children in their order.
        for (int i = 0; i < grid().getChildCount(); i++) {
            labels.add(((TextView) grid().getChildAt(i).findViewById(R.id.ApplicationLabel)).getText().toString());
        }
        return labels;
    }

    private Drawable icon(int index) {
        return ((ImageView) grid().getChildAt(index).findViewById(R.id.ApplicationIcon)).getDrawable();
    }
}
