package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import java.util.ArrayList;
import java.util.List;

import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareUpdateItem;

// SKELETON: issue 5 makes it real.
public class FirmwareUpdatesParser {

    public static List<FirmwareUpdateItem> createFromJson(String json) {
        return new ArrayList<>();
    }
}
