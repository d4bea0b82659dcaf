/*
 * Reads an update description from a JSON file into five fields, writes it back in the same form
 * and checks whether it is usable. The defaults (version -1 and empty strings) mark an unset or
 * failed value, so a missing file, a read error or bad JSON gives an instance whose isValid is
 * false, not an exception. saveToFile writes the same five keys that createFromFile requires, so a
 * saved object with non-null strings reads back equal to itself. deleteSavedData removes that file
 * again.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareInfo {

    /**
     * Parsing and serialising share these keys, so renaming one changes the file format in both
     * directions.
     */
    private static final String JSON_FIRMWARE_VERSION = "firmware_version";
    private static final String JSON_FIRMWARE_FILE = "firmware_file";
    private static final String JSON_FIRMWARE_FILE_MD5 = "firmware_file_md5";
    private static final String JSON_METHOD = "method";
    private static final String JSON_FORCED = "forced";

    // only a positive value is valid
    private int firmwareVersion = -1;
    // path to firmware file, empty string is not valid
    private String firmwareFile = "";
    // md5 hash for firmware file, empty string is not valid
    private String firmwareMd5 = "";
    // method to update firmware, empty string is not valid
    private String method = "";
    // whether the firmware update is forced
    private boolean forced = false;

    /**
     * Static factory to create FirmwareInfo instance from file data
     *
     * @param filePath path to file with firmware info data 
     */
    public static FirmwareInfo createFromFile(String filePath) {
        FirmwareInfo firmwareInfo = new FirmwareInfo();
        // A null or empty path, or a file that does not exist, returns the default instance, which
        // isValid rejects.
        if (filePath == null || filePath.isEmpty()) {
            return firmwareInfo;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            return firmwareInfo;
        }
        try (FileReader fileReader = new FileReader(file);
             BufferedReader reader = new BufferedReader(fileReader)) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // Lines are joined without their line breaks, which JSON allows between tokens.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            firmwareInfo = FirmwareInfo.createFromJson(stringBuilder.toString());
        } catch (IOException ignored) { }
        return firmwareInfo;
    }

    private static FirmwareInfo createFromJson(String jsonString) {
        FirmwareInfo firmwareInfo = new FirmwareInfo();
        int firmwareVersionTmp;
        String firmwareFileTmp;
        String firmwareMd5Tmp;
        String methodTmp;
        boolean forcedTmp;
        try {
            // All five keys are required. If any is missing or has the wrong type, the catch
            // resets every value, so a partial record never survives. For example,
            // {"firmware_version":5,"firmware_file":"a","firmware_file_md5":"b","method":"c"}
            // lacks "forced" and gives version -1, not 5.
            JSONObject props = new JSONObject(jsonString);
            firmwareVersionTmp = props.getInt(JSON_FIRMWARE_VERSION);
            firmwareFileTmp = props.getString(JSON_FIRMWARE_FILE);
            firmwareMd5Tmp = props.getString(JSON_FIRMWARE_FILE_MD5);
            methodTmp = props.getString(JSON_METHOD);
            forcedTmp = props.getBoolean(JSON_FORCED);
        } catch (JSONException | NullPointerException e) {
            forcedTmp = false;
            firmwareVersionTmp = -1;
            firmwareFileTmp = "";
            firmwareMd5Tmp = "";
            methodTmp = "";
        }

        firmwareInfo.setFirmwareVersion(firmwareVersionTmp);
        firmwareInfo.setFirmwareFile(firmwareFileTmp);
        firmwareInfo.setFirmwareMd5(firmwareMd5Tmp);
        firmwareInfo.setMethod(methodTmp);
        firmwareInfo.setForced(forcedTmp);
        return firmwareInfo;
    }

    /**
     * The int field is widened to long on return.
     */
    public long firmwareVersion() { return firmwareVersion; }

    public void setFirmwareVersion(int firmwareVersion) { this.firmwareVersion = firmwareVersion; }

    public String firmwareFile() { return firmwareFile; }

    public void setFirmwareFile(String firmwareFile) { this.firmwareFile = firmwareFile; }

    public String firmwareMd5() { return firmwareMd5; }

    public void setFirmwareMd5(String firmwareMd5) { this.firmwareMd5 = firmwareMd5; }

    public String method() { return method; }

    public void setMethod(String method) { this.method = method; }

    public boolean isForced() { return forced; }

    public void setForced(boolean forced) { this.forced = forced; }

    /**
     *
     * @return true when all object fields are valid
     */
    public boolean isValid() {
        // forced plays no part in validity. A version of 0, or any empty string such as method "",
        // makes the object invalid.
        return firmwareVersion > 0 && !firmwareFile.isEmpty() && !firmwareMd5.isEmpty()
                && !method.isEmpty();
    }

    public String toJsonString() {
        String result = "";
        JSONObject props = new JSONObject();
        try {
            props.put(JSON_FIRMWARE_VERSION, firmwareVersion);
            props.put(JSON_FIRMWARE_FILE, firmwareFile);
            props.put(JSON_FIRMWARE_FILE_MD5, firmwareMd5);
            props.put(JSON_METHOD, method);
            props.put(JSON_FORCED, forced);
            // If a put throws, result stays "", and saveToFile then writes an empty file.
            result = props.toString();
        } catch (JSONException ignored) { }
        return result;
    }

    public void saveToFile(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return;
        }

        File targetFile = new File(filePath);
        String data = toJsonString();

        // FileOutputStream truncates an existing file, so the previous contents are replaced.
        // getBytes uses the platform default charset, and failures to open or write are swallowed.
        try (FileOutputStream fileOutputStream = new FileOutputStream(targetFile)) {
            byte[] buffer = data.getBytes();
            fileOutputStream.write(buffer, 0, buffer.length);
        } catch (IOException ignored) { }
    }

    public static void deleteSavedData(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return;
        }

        File targetFile = new File(filePath);
        // A missing file is not an error, and the call simply returns.
        if (targetFile.exists()) {
            targetFile.delete();
        }
    }

    @Override
    public String toString() {
        return "FirmwareInfo{"
                + "firmwareVersion=" + firmwareVersion
                + ", firmwareFile='" + firmwareFile + '\''
                + ", firmwareMd5='" + firmwareMd5 + '\''
                + ", method='" + method + '\''
                + ", forced=" + forced
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        FirmwareInfo that = (FirmwareInfo) o;

        // All five fields are compared, the same five hashed below, and the string comparisons
        // tolerate null on either side.
        if (firmwareVersion != that.firmwareVersion)
            return false;
        if (forced != that.forced)
            return false;
        if (firmwareFile != null ? !firmwareFile.equals(that.firmwareFile) : that.firmwareFile != null)
            return false;
        if (firmwareMd5 != null ? !firmwareMd5.equals(that.firmwareMd5) : that.firmwareMd5 != null)
            return false;
        return method != null ? method.equals(that.method) : that.method == null;
    }

    @Override
    public int hashCode() {
        int result = (int) (firmwareVersion ^ (firmwareVersion >>> 32));
        // Each later field is folded in with the usual multiply-by-31 step, covering the same
        // fields that equals compares.
        result = 31 * result + (firmwareFile != null ? firmwareFile.hashCode() : 0);
        result = 31 * result + (firmwareMd5 != null ? firmwareMd5.hashCode() : 0);
        result = 31 * result + (method != null ? method.hashCode() : 0);
        result = 31 * result + (forced ? 1 : 0);
        return result;
    }
}
