/*
 * Tests the About screen, reached by pressing MENU twice on Title. It checks the info text
 * (launcher and media app versions, box and firmware) and the speed tests, which download each URL
 * listed in speed_tests.txt and show Mbit/s and the byte count. Other tests cover BACK returning
 * to Title, a list fetched before being used when the server's list is gone (a missing file shows
 * as failed), and a HOME intent closing About but keeping Title.
 */
package tv.sybedor.mediaapp_launcher.about;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import by.mts.tv_launcher.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.sybedor.mediaapp_launcher.LauncherTestCase;
import tv.sybedor.mediaapp_launcher.MediaAppPackage;
import tv.sybedor.mediaapp_launcher.about.ui.About;
import tv.sybedor.mediaapp_launcher.common.FragmentViewManager;
import tv.sybedor.mediaapp_launcher.title.Title;

@RunWith(RobolectricTestRunner.class)
public class AboutTest extends LauncherTestCase {

    private static final String DIR = "tv.provider.example/launcher/";
    private static final String ONE = "http://tv.provider.example/speed/one.bin";
    private static final String TWO = "http://tv.provider.example/speed/two.bin";

    private void serveTests() throws Exception {
        // Two URLs, one per line with a trailing newline; their files are 20 000 and 30 000 bytes,
        // so each result can be matched by its size.
        serverFile(DIR + "speed_tests.txt", ONE + "\n" + TWO + "\n");
        serverFile("tv.provider.example/speed/one.bin", new byte[20000]);
        serverFile("tv.provider.example/speed/two.bin", new byte[30000]);
    }

    private boolean isTop(Class<?> view) {
        return FragmentViewManager.getInstance().isItTop(view.getName());
    }

    private String results() {
        TextView text = activity.findViewById(R.id.AboutSpeedTests);
        return text == null ? "" : text.getText().toString();
    }

    /** MENU on Title opens All applications, MENU there opens About. */
    private void openAbout() {
        pressKey(KeyEvent.KEYCODE_MENU);
        pressKey(KeyEvent.KEYCODE_MENU);
    }

    @Test
    public void showsSpeedOfEachTestAndBackReturns() throws Exception {
        serveTests();
        setBox("smbox213L sunchip 20170605", "Lifestream");
        installPackage(MediaAppPackage.PACKAGE, "TV", 7);
        startLauncher();
        // 600 ms lets Title appear before MENU is pressed.
        runFor(600);
        openAbout();
        assertTrue(isTop(About.class));
        String info = ((TextView) activity.findViewById(R.id.AboutInfo)).getText().toString();
        // 21001 is the launcher version and 7 the media app installed above; BOX213L and 20170605
        // are expected for this box string.
        for (String fact : new String[] {"version: 21001", "version: 7", "BOX213L", "20170605"}) {
            assertTrue(info, info.contains(fact));
        }
        waitFor("both speeds", 20000, () -> results().contains(ONE + ": ")
                && results().contains(TWO + ": "));
        // (?s) lets .* span the lines of the results; the line must show a number with digits,
        // dots or commas, then Mbit/s and the exact byte count.
        assertTrue(results(), results().matches("(?s).*one.bin: [0-9.,]+ Mbit/s \\(20000 bytes.*"));
        assertTrue(results(), results().matches("(?s).*two.bin: [0-9.,]+ Mbit/s \\(30000 bytes.*"));
        pressKey(KeyEvent.KEYCODE_BACK);
        assertTrue(isTop(Title.class));
    }

    @Test
    public void cachedListRunsWhenListIsGoneAndMissingFileFails() throws Exception {
        serveTests();
        startLauncher();
        runFor(600);
        openAbout();
        waitFor("first run", 20000, () -> results().contains("(30000 bytes in"));
        pressKey(KeyEvent.KEYCODE_BACK);
        // With the list and the second file gone, About runs both URLs from the list kept after
        // the first run, and only two.bin fails.
        new File(serverRoot, DIR + "speed_tests.txt").delete();
        new File(serverRoot, "tv.provider.example/speed/two.bin").delete();
        openAbout();
        waitFor("second run", 20000, () -> results().contains(TWO + ": failed"));
        assertTrue(results().contains(ONE + ": "));
        assertTrue(results().contains("(20000 bytes in"));
    }

    @Test
    public void homeClosesOnlyAbout() throws Exception {
        startLauncher();
        runFor(600);
        // HOME reaches the running activity as an ACTION_MAIN intent; with Title on top it changes
        // nothing.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertTrue(isTop(Title.class));
        openAbout();
        assertTrue(isTop(About.class));
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertFalse(isTop(About.class));
        assertTrue(isTop(Title.class));
    }
}
