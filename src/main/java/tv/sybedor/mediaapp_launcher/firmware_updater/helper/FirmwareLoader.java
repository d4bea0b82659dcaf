package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import java.io.File;

import tv.sybedor.mediaapp_launcher.FileUtilities;
import tv.sybedor.mediaapp_launcher.common.LogCallback;
import tv.sybedor.mediaapp_launcher.firmware_updater.common.Result;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareInfo;

/**
 * Loads the firmware file the saved FirmwareInfo names and checks it against the info's MD5.
 */
public class FirmwareLoader {

    private final Loader loader;
    private final String updateUrl;
    private final String infoPath;
    private final Firmware firmware;
    private final LogCallback logger;

    public FirmwareLoader(Loader loader, String updateUrl, String infoPath, Firmware firmware, LogCallback logger) {
        this.loader = loader;
        this.updateUrl = updateUrl;
        this.infoPath = infoPath;
        this.firmware = firmware;
        this.logger = logger;
    }

    /**
     * The file is loaded into the file to save to and moved to the real firmware file only once
     * its MD5 matches. A real firmware file that already matches is not loaded again.
     */
    public Result start() {
        FirmwareInfo info = FirmwareInfo.createFromFile(infoPath);
        if (hasInfoMd5(firmware.getRealFirmware(), info)) {
            logger.onLog("firmware file is already loaded");
            return Result.READY_TO_UPDATE;
        }

        String url = updateUrl + "/" + info.firmwareFile();
        logger.onLog("loading " + url);
        File fileToSave = firmware.getFileToSaveFirmware();
        if (!loader.loadToFile(url, fileToSave)) {
            return Result.DOWNLOAD_ERROR;
        }
        if (!hasInfoMd5(fileToSave, info)) {
            logger.onLog("firmware file md5 does not match");
            return Result.FIRMWARE_MD5_ERROR;
        }
        if (!FileUtilities.move(fileToSave, firmware.getRealFirmware())) {
            return Result.DOWNLOAD_ERROR;
        }
        return Result.READY_TO_UPDATE;
    }

    private boolean hasInfoMd5(File file, FirmwareInfo info) {
        return FileUtilities.calculateMd5Hex(null, file.getPath()).equals(info.firmwareMd5());
    }
}
