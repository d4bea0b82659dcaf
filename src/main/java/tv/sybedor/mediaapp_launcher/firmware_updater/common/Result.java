package tv.sybedor.mediaapp_launcher.firmware_updater.common;

/**
 * Outcome of a firmware update check, published by FirmwareUpdater.
 */
public enum Result {
    NOT_READY,
    SIGNATURE_NOT_VALID,
    FIRMWARE_UPDATES_EMPTY,
    FIRMWARE_NOT_FOUND_IN_LIST,
    FIRMWARE_INFO_NOT_VALID,
    // the list's item is the one already saved
    FIRMWARE_INFO_CURRENT,
    DOWNLOAD_AGAIN,
    DOWNLOAD_ERROR,
    UPDATE_METHOD_NOT_SUPPORTED,
    FIRMWARE_MD5_ERROR,
    READY_TO_UPDATE
}
