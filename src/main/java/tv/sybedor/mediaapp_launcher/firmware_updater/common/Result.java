package tv.sybedor.mediaapp_launcher.firmware_updater.common;

// SKELETON: issue 5 makes it real.
public enum Result {
    NOT_READY,
    SIGNATURE_NOT_VALID,
    FIRMWARE_UPDATES_EMPTY,
    FIRMWARE_NOT_FOUND_IN_LIST,
    FIRMWARE_INFO_NOT_VALID,
    DOWNLOAD_AGAIN,
    UPDATE_METHOD_NOT_SUPPORTED,
    FIRMWARE_MD5_ERROR,
    READY_TO_UPDATE
}
