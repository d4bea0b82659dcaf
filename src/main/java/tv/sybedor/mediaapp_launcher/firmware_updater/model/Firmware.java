/*
 * Holds two file handles, one that toString labels the temp file and one it labels the firmware
 * file, and can delete both or report their state. Either handle may be null, and deleteAll and
 * toString check for that before touching the disk.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.model;

import java.io.File;

public class Firmware {

    private final File realFirmware;
    private final File fileToSaveFirmware;

    public Firmware(File realFirmware, File fileToSaveFirmware) {
        this.realFirmware = realFirmware;
        this.fileToSaveFirmware = fileToSaveFirmware;
    }

    public File getRealFirmware() {
        return realFirmware;
    }

    public File getFileToSaveFirmware() {
        return fileToSaveFirmware;
    }

    /**
     * Null or already missing files are skipped, so a second call does nothing.
     */
    public void deleteAll() {
        if (realFirmware != null && realFirmware.exists()) {
            realFirmware.delete();
        }

        if (fileToSaveFirmware != null && fileToSaveFirmware.exists()) {
            fileToSaveFirmware.delete();
        }
    }

    @Override
    public String toString() {
        // The temp file is reported first, e.g. "temp file state - file is null, firmware file
        // state - path: ..., exists: true".
        return String.format("temp file state - %s, firmware file state - %s", getFileState(fileToSaveFirmware), getFileState(realFirmware));
    }

    private String getFileState(File file) {
        if (file == null) {
            return "file is null";
        } else {
            return String.format("path: %s, exists: %s", file.getPath(), String.valueOf(file.exists()));
        }
    }
}
