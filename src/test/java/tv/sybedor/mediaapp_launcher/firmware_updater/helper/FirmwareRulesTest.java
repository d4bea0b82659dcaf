/*
 * Plain JUnit tests cover the firmware rules below the updater. One test covers how the inspector
 * handles a single-item list, and how the parser treats a list with one malformed item. The other
 * covers when the loader keeps an existing file and when it must download. TemporaryFolder gives
 * each test a fresh folder, so firmware_info.json is absent at the start.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.OkHttpClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tv.sybedor.mediaapp_launcher.FileUtilities;
import tv.sybedor.mediaapp_launcher.firmware_updater.common.Result;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareInfo;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareUpdateItem;

public class FirmwareRulesTest {

    /**
     * Single-quoted JSON for one list item; inspect() fills in the from-version (%d) and the MD5
     * (%s).
     */
    private static final String ITEM = "{'branded_model':'smbox213L','model':'BOX213L','from_firmware_version':%d,"
            + "'launcher_key':'default','to_firmware_version':20180301,'firmware_file':'f.zip',"
            + "'firmware_file_md5':'%s','method':'box213','forced':true}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The box matches ITEM on branded model, model and launcher key, so the from-version alone
     * decides whether the item applies.
     */
    private final FirmwareUpdateItem box = new FirmwareUpdateItem.Builder().brandedModel("smbox213L")
            .model("BOX213L").fromFirmwareVersion(20170605).launcherKey("default").build();

    /**
     * Each call builds a new one-item list and a new inspector, so the saved info file at infoPath
     * is the only state shared between calls.
     */
    private Result inspect(int fromVersion, String md5, String infoPath) {
        String json = "[" + String.format(ITEM, fromVersion, md5) + "]";
        return new FirmwareUpdatesInspector(FirmwareUpdatesParser.createFromJson(json), box, infoPath).check();
    }

    @Test
    public void inspectorSavesOnlyAChangedItemForThisBox() throws IOException {
        String infoPath = folder.getRoot() + "/firmware_info.json";
        // From 20170101 does not match the box's 20170605; an empty MD5 makes the item invalid;
        // the first valid item is new, so it is saved with forced true and must be downloaded.
        assertEquals(Result.FIRMWARE_NOT_FOUND_IN_LIST, inspect(20170101, "aa", infoPath));
        assertEquals(Result.FIRMWARE_INFO_NOT_VALID, inspect(20170605, "", infoPath));
        assertEquals(Result.DOWNLOAD_AGAIN, inspect(20170605, "aa", infoPath));
        assertTrue(FirmwareInfo.createFromFile(infoPath).isForced());
        // The same item again matches the saved info, while an MD5 of bb counts as a change, which
        // is saved and downloaded again.
        assertEquals(Result.FIRMWARE_INFO_CURRENT, inspect(20170605, "aa", infoPath));
        assertEquals(Result.DOWNLOAD_AGAIN, inspect(20170605, "bb", infoPath));
        assertEquals("bb", FirmwareInfo.createFromFile(infoPath).firmwareMd5());
        // one bad item empties the whole list
        String json = "[" + String.format(ITEM, 20170605, "aa") + ", {'model':'BOX213L'}]";
        assertTrue(FirmwareUpdatesParser.createFromJson(json).isEmpty());
    }

    @Test
    public void loaderKeepsAMatchingFileAndReportsAFailedDownload() throws IOException {
        // The real file's MD5 is written into the saved info, so the loader sees a file that is
        // already complete.
        File real = folder.newFile("update.zip");
        Files.write(real.toPath(), "firmware".getBytes());
        FirmwareInfo info = new FirmwareInfo();
        info.setFirmwareMd5(FileUtilities.calculateMd5Hex(null, real.getPath()));
        String infoPath = folder.getRoot() + "/firmware_info.json";
        info.saveToFile(infoPath);
        // nothing answers there, so only a file kept without loading is ready
        FirmwareLoader loader = new FirmwareLoader(new Loader(new OkHttpClient(), "test"), "http://127.0.0.1:1",
                infoPath, new Firmware(real, new File(folder.getRoot(), "update.zip.tmp")), text -> {});
        // The file matches the saved MD5, so start() reports ready without reaching the
        // unanswering address.
        assertEquals(Result.READY_TO_UPDATE, loader.start());

        // New content breaks the MD5 match, so the loader must download, and the failed connection
        // to port 1 returns DOWNLOAD_ERROR.
        Files.write(real.toPath(), "other firmware".getBytes());
        assertEquals(Result.DOWNLOAD_ERROR, loader.start());
    }
}
