/*
 * Receives one line of log text at a time, such as FirmwareLoader's progress messages.
 */
package tv.sybedor.mediaapp_launcher.common;

public interface LogCallback {

    void onLog(String text);
}
