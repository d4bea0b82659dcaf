/*
 * Robolectric tests drive the firmware update check from the served update list to the reboot into
 * recovery. setUpBox serves the sample list, its signature and the firmware zip, sets the box and
 * installs the media app package. check() starts the launcher, subscribes to the updater's result,
 * triggers the check and waits for an outcome. Each test first replaces one served file or the box
 * state, then asserts the result and which files under the app's files folder remain. The last
 * test calls the platform updater directly and then lets a launcher start clean up.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;
import android.view.KeyEvent;
import android.widget.TextView;

import by.mts.tv_launcher.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import tv.sybedor.mediaapp_launcher.FileUtilities;
import tv.sybedor.mediaapp_launcher.LauncherTestCase;
import tv.sybedor.mediaapp_launcher.MediaAppPackage;
import tv.sybedor.mediaapp_launcher.UrlQueryParameters;
import tv.sybedor.mediaapp_launcher.ask_update.AskUpdate;
import tv.sybedor.mediaapp_launcher.common.FragmentViewManager;
import tv.sybedor.mediaapp_launcher.firmware_updater.common.Result;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.TTK213L20170605Updater;
import tv.sybedor.signature_tool.SignatureCreator;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdaterTest extends LauncherTestCase {

    /**
     * Relative to the working directory; each name below is read from here and served under the
     * same updates.example/firmware/ path.
     */
    private static final String SAMPLE = "stubs/sample/updates.example/firmware/";
    private static final String LIST = "firmware_updates.json";
    private static final String ZIP = "smbox213L-20180301.zip";

    /**
     * Set by the subscription in check(); it stays null until the updater emits, and waitFor polls
     * for that change.
     */
    private Result result;

    @Before
    public void setUpBox() throws IOException {
        // Every test starts from the unchanged sample trio; a test that needs a different file
        // serves it again under the same name after this.
        for (String name : new String[]{LIST, LIST + ".sig", ZIP}) {
            serverFile("updates.example/firmware/" + name, Files.readAllBytes(Paths.get(SAMPLE + name)));
        }
        setBox("smbox213L sunchip 20170605", "Lifestream");
        installPackage(MediaAppPackage.PACKAGE, "TV", 1);
        // Clearing the free-space value means the first test's free_space= assertion can only pass
        // if the check sets it again.
        UrlQueryParameters.setStorageFreeSpace(null);
    }

    private Result check() {
        startLauncher();
        // Subscribing before checkUpdate lets the field receive the result that the check emits.
        app.getFirmwareUpdater().getResult().subscribe(value -> result = value);
        app.getFirmwareUpdater().checkUpdate();
        // This waits up to 20000 ms for a result and returns whatever value is set once the wait
        // ends.
        waitFor("firmware check", 20000, () -> result != null);
        return result;
    }

    private File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    @Test
    public void signedListLeadsToPromptAndRecoveryUpdate() throws IOException {
        assertEquals(Result.READY_TO_UPDATE, check());
        // While it ran, the check put the free storage space into the URL query parameters that
        // setUp had cleared.
        assertTrue(UrlQueryParameters.addQuery("").contains("free_space="));
        waitFor("firmware prompt", 20000, () -> FragmentViewManager.getInstance().isItTop(AskUpdate.class.getName()));
        TextView subtitle = activity.findViewById(R.id.AskUpdateSubtitle);
        assertEquals(activity.getString(R.string.ask_update_subtitle_delay_firmware), subtitle.getText().toString());

        // DPAD_CENTER accepts the prompt, which must write a recovery command naming the canonical
        // update.zip in the files folder and request exactly one reboot, with the reason
        // recovery-update.
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(recoveryCommand().startsWith("--update_package=" + file("update.zip").getCanonicalPath() + "\n"));
        assertEquals(Collections.singletonList("recovery-update"), shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons());
    }

    @Test
    public void largeFirmwareLogsEachPercentOnce() throws IOException {
        // 4,000,000 zero bytes make the download long enough to pass through many percent steps.
        File zip = serverFile("updates.example/firmware/" + ZIP, new byte[4_000_000]);
        // The list keeps its structure but gets the new zip's MD5 in place of that string, and it
        // is then signed again with the private key so that it still verifies.
        File list = serverFile("updates.example/firmware/" + LIST, new String(Files.readAllBytes(Paths.get(SAMPLE + LIST)))
                .replace("ac548456580e022f788ff824dc2b2f57", FileUtilities.calculateMd5Hex(null, zip.getPath())));
        assertTrue(new SignatureCreator().createSignature(list.getPath(), "stubs/keys/mtstv_private.pk8", list.getPath() + ".sig"));
        assertEquals(Result.READY_TO_UPDATE, check());
        List<String> progress = ShadowLog.getLogsForTag(FirmwareUpdater.COMPONENT).stream()
                .map(log -> log.msg).filter(message -> message.startsWith("progress: ")).collect(Collectors.toList());
        // The log has no duplicate progress message if the set and the list are the same size.
        assertEquals(new HashSet<>(progress).size(), progress.size());
        assertEquals("progress: 100", progress.get(progress.size() - 1));
    }

    @Test
    public void listNotMatchingItsSignatureLoadsNothing() throws IOException {
        // Turning every "false" into "true" changes the list's bytes but keeps the old signature,
        // so it no longer verifies.
        serverFile("updates.example/firmware/" + LIST, new String(Files.readAllBytes(Paths.get(SAMPLE + LIST))).replace("false", "true"));
        assertEquals(Result.SIGNATURE_NOT_VALID, check());
        // A rejected list must leave no saved info file, temporary download or final zip behind.
        assertFalse(file("firmware_info.json").exists() || file("update.zip.tmp").exists() || file("update.zip").exists());
    }

    @Test
    public void firmwareWithWrongMd5IsDropped() throws IOException {
        // This body cannot match the MD5 in the signed list, so the downloaded zip is rejected.
        serverFile("updates.example/firmware/" + ZIP, "not the firmware");
        assertEquals(Result.FIRMWARE_MD5_ERROR, check());
        assertFalse(file("firmware_info.json").exists() || file("update.zip.tmp").exists() || file("update.zip").exists());
    }

    @Test
    public void ttkMethodUpdatesOnceReadyAndNextStartDropsFiles() throws IOException {
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        TTK213L20170605Updater ttk = new TTK213L20170605Updater(RuntimeEnvironment.getApplication());
        // onPreLoad gives the firmware locations, and a one-byte real file is written so that
        // onPreUpdate has a package to point recovery at.
        Firmware firmware = ttk.onPreLoad(filesDir);
        Files.write(firmware.getRealFirmware().toPath(), new byte[1]);
        ttk.onPreUpdate();
        assertTrue(recoveryCommand().startsWith("--update_package=" + firmware.getRealFirmware().getCanonicalPath()));

        // the box now runs the saved firmware version
        Files.write(new File(filesDir, "firmware_info.json").toPath(), ("{'firmware_version':20170605,'firmware_file':'f',"
                + "'firmware_file_md5':'m','method':'box213','forced':false}").getBytes());
        // Starting the launcher with an info file whose version the box already runs has to delete
        // the firmware file.
        startLauncher();
        assertFalse(firmware.getRealFirmware().exists());
    }
}
