package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import java.util.List;

import tv.sybedor.mediaapp_launcher.firmware_updater.common.Result;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareInfo;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareUpdateItem;

/**
 * Finds this box's item in the firmware list and keeps the FirmwareInfo it leads to in the info
 * file.
 */
public class FirmwareUpdatesInspector {

    private final List<FirmwareUpdateItem> list;
    private final FirmwareUpdateItem item;
    private final String infoPath;

    public FirmwareUpdatesInspector(List<FirmwareUpdateItem> list, FirmwareUpdateItem item, String infoPath) {
        this.list = list;
        this.item = item;
        this.infoPath = infoPath;
    }

    /**
     * Items match by FirmwareUpdateItem.equals. An info that differs from the saved one replaces
     * it and gives DOWNLOAD_AGAIN, so files of the old one are not reused.
     */
    public Result check() {
        int index = list.indexOf(item);
        if (index < 0) {
            return Result.FIRMWARE_NOT_FOUND_IN_LIST;
        }

        FirmwareUpdateItem found = list.get(index);
        FirmwareInfo info = new FirmwareInfo();
        info.setFirmwareVersion(found.getToFirmwareVersion());
        info.setFirmwareFile(found.getFirmwareFilePath());
        info.setFirmwareMd5(found.getFirmwareFileMd5());
        info.setMethod(found.getUpdateMethod());
        info.setForced(found.isForced());
        if (!info.isValid()) {
            return Result.FIRMWARE_INFO_NOT_VALID;
        }

        if (info.equals(FirmwareInfo.createFromFile(infoPath))) {
            return Result.FIRMWARE_INFO_CURRENT;
        }
        info.saveToFile(infoPath);
        return Result.DOWNLOAD_AGAIN;
    }
}
