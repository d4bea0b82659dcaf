package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareUpdateItem;

/**
 * Reads the firmware list: a JSON array of items, each naming the box and firmware it updates
 * from and the firmware it leads to.
 */
public class FirmwareUpdatesParser {

    private static final String JSON_BRANDED_MODEL = "branded_model";
    private static final String JSON_MODEL = "model";
    private static final String JSON_FROM_FIRMWARE_VERSION = "from_firmware_version";
    private static final String JSON_LAUNCHER_KEY = "launcher_key";
    private static final String JSON_TO_FIRMWARE_VERSION = "to_firmware_version";
    private static final String JSON_FIRMWARE_FILE = "firmware_file";
    private static final String JSON_FIRMWARE_FILE_MD5 = "firmware_file_md5";
    private static final String JSON_METHOD = "method";
    private static final String JSON_FORCED = "forced";

    /**
     * All-or-nothing, like FirmwareInfo: bad JSON, or an item with a key missing or of the wrong
     * type, gives an empty list.
     */
    public static List<FirmwareUpdateItem> createFromJson(String json) {
        List<FirmwareUpdateItem> items = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject props = array.getJSONObject(i);
                items.add(new FirmwareUpdateItem.Builder()
                        .brandedModel(props.getString(JSON_BRANDED_MODEL))
                        .model(props.getString(JSON_MODEL))
                        .fromFirmwareVersion(props.getInt(JSON_FROM_FIRMWARE_VERSION))
                        .launcherKey(props.getString(JSON_LAUNCHER_KEY))
                        .toFirmwareVersion(props.getInt(JSON_TO_FIRMWARE_VERSION))
                        .firmwareFilePath(props.getString(JSON_FIRMWARE_FILE))
                        .firmwareFileMd5(props.getString(JSON_FIRMWARE_FILE_MD5))
                        .updateMethod(props.getString(JSON_METHOD))
                        .forced(props.getBoolean(JSON_FORCED))
                        .build());
            }
        } catch (JSONException e) {
            items.clear();
        }
        return items;
    }
}
