package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import tv.sybedor.mediaapp_launcher.common.LogCallback;
import tv.sybedor.mediaapp_launcher.firmware_updater.common.Result;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;

// SKELETON: issue 5 makes it real.
public class FirmwareLoader {

    public FirmwareLoader(Loader loader, String updateUrl, String infoPath, Firmware firmware, LogCallback logger) {
    }

    public Result start() {
        return Result.NOT_READY;
    }
}
