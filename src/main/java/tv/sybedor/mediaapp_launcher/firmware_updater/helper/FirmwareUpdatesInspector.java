package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import java.util.List;

import tv.sybedor.mediaapp_launcher.firmware_updater.common.Result;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareUpdateItem;

// SKELETON: issue 5 makes it real.
public class FirmwareUpdatesInspector {

    public FirmwareUpdatesInspector(List<FirmwareUpdateItem> list, FirmwareUpdateItem item, String infoPath) {
    }

    public Result check() {
        return Result.FIRMWARE_NOT_FOUND_IN_LIST;
    }
}
