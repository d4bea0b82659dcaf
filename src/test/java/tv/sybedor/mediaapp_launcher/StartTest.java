/*
 * Drives the launcher's start path end to end with LauncherTestCase's helpers: installed packages,
 * files on the local server, key presses and waits. Each test starts the launcher and watches
 * Title's texts: LOADING, then READY when the media app is installed, or an error title for a
 * wrong clock, a reply that isn't a timestamp or an unreachable server. Tests also check which
 * settings screen OK opens for each error. One test reads the check request's query to pin the
 * launcher's parameters and the app statistics.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import by.mts.tv_launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.sybedor.mediaapp_launcher.common.FragmentViewManager;
import tv.sybedor.mediaapp_launcher.title.Title;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends LauncherTestCase {

    /**
     * Returns null when the view isn't in the hierarchy, which lets the first test assert that
     * Title has not appeared yet.
     */
    private String text(int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void startsToTitleAndReadyWhenTheMediaappIsInstalled() {
        installPackage(MediaAppPackage.PACKAGE, "TV", 1);
        startLauncher();
        assertNull("Title waits 200 ms", activity.findViewById(R.id.TitleText));
        waitFor("Title", 1000, () -> activity.getString(R.string.title_loading).equals(text(R.id.TitleText)));
        assertTrue(FragmentViewManager.getInstance().isItTop(Title.class.getName()));

        // READY: the title and subtitle switch to their final strings, the applications button is
        // visible, and the clock shows hours and a date that contains a comma and a space.
        waitFor("READY", 10000, () -> activity.getString(R.string.title).equals(text(R.id.TitleText)));
        assertEquals(activity.getString(R.string.subtitle), text(R.id.SubtitleText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ApplicationsButton).getVisibility());
        assertTrue(activity.findViewById(R.id.Hours).isShown());
        assertTrue(text(R.id.Date).contains(", "));

        // With the media app installed, OK on READY starts an activity of MediaAppPackage.PACKAGE.
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaAppPackage.PACKAGE, launched.getComponent().getPackageName());
    }

    @Test
    public void repeatedCheckFailuresShowTheErrorAndOkOpensItsSettings() throws Exception {
        // The box clock is a day off the server's.
        serverFile("timeserver.example/timestamp", String.valueOf(System.currentTimeMillis() / 1000 - 86400));
        startLauncher();
        // Three failures are retried quietly; the fourth shows the error.
        waitFor("four checks", 30000, () -> activity.getString(R.string.title_error_time).equals(text(R.id.TitleText)));
        // OK on the time error opens the system date settings.
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(android.provider.Settings.ACTION_DATE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // A clock that's right again brings the media app's download, as it isn't installed.
        serverFile("tv.provider.example/stb-app/MTSTV_stb.apk", new byte[1000]);
        // The apk and its version are served before the timestamp is corrected, so the check that
        // passes next finds the media app's download available, and the install subtitle appears.
        serverFile("tv.provider.example/stb-app/MTSTV_stb.apk.version", "2");
        // Seconds since the epoch, the same unit as the value one day (86400 s) off above.
        serverFile("timeserver.example/timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        waitFor("INSTALL", 10000, () -> activity.getString(R.string.subtitle_install).equals(text(R.id.SubtitleText)));
    }

    @Test
    public void requestsCarryTheLauncherParametersAndTheCheckTheAppStatistics() {
        // For this box string the check is expected to carry BOX213L as the device and 20170605 as
        // the firmware.
        setBox("smbox213L sunchip 20170605", "Lifestream");
        installPackage(MediaAppPackage.PACKAGE, "TV", 1);
        installPackage("com.example.chess", "Chess", 1);
        startLauncher();
        waitFor("environment check", 10000, () -> server.requests().stream().anyMatch(url -> url.contains("/timestamp")));
        // Only the first /timestamp request is parsed; its parameters are then read by name.
        Uri check = Uri.parse(server.requests().stream().filter(url -> url.contains("/timestamp")).findFirst().get());
        assertEquals("BOX213L", check.getQueryParameter(UrlQueryParameters.DEVICE));
        assertEquals("21001", check.getQueryParameter(UrlQueryParameters.LAUNCHER_VERSION));
        assertEquals("1", check.getQueryParameter(UrlQueryParameters.MEDIAAPP_VERSION));
        assertEquals("20170605", check.getQueryParameter(UrlQueryParameters.FIRMWARE));
        // Of the two installed packages only com.example.chess is reported, so the media app
        // itself counts neither in installedApplication nor in numApplications.
        assertEquals("com.example.chess", check.getQueryParameter("installedApplication"));
        assertEquals("1", check.getQueryParameter("numApplications"));
    }

    @Test
    public void aServiceWithoutTimestampIsRetriedOnOkAndAnUnreachableOneOpensNetworkSettings() throws Exception {
        // An HTML body instead of a number must give the service error, which differs from the
        // time error.
        serverFile("timeserver.example/timestamp", "<html>maintenance</html>");
        startLauncher();
        waitFor("no service", 30000, () -> activity.getString(R.string.title_error_service).equals(text(R.id.TitleText)));
        // OK on the service error starts a new check, so LOADING returns, and it opens no
        // activity.
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor("a new check", 1000, () -> activity.getString(R.string.title_loading).equals(text(R.id.TitleText)));
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the server stopped the next check fails with the internet error, and OK on that
        // error opens the Wi-Fi settings.
        stopServer();
        waitFor("no internet", 10000, () -> activity.getString(R.string.title_error_internet).equals(text(R.id.TitleText)));
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
