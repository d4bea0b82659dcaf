/*
 * Holds fixed timing values for six scheduled tasks, each with one interval and one first-run
 * offset. Every field is final and set inline, so each instance carries the same numbers.
 */
package tv.sybedor.mediaapp_launcher;

/**
 * Period and first-run offset of each scheduled task, in minutes.
 */
public class UpdateTaskSettings {

    /**
     * The offsets step by one minute, from 2 to 7, while the intervals are 60, 120 or 240 minutes.
     */
    public final int launcherUpdaterIntervalMinutes = 60;
    public final int launcherUpdaterOffsetMinutes = 2;

    public final int mediaappUpdaterIntervalMinutes = 60;
    public final int mediaappUpdaterOffsetMinutes = 3;

    public final int firmwareUpdaterIntervalMinutes = 120;
    public final int firmwareUpdaterOffsetMinutes = 4;

    public final int backgroundUpdaterIntervalMinutes = 240;
    public final int backgroundUpdaterOffsetMinutes = 5;

    public final int speedTestUpdaterIntervalMinutes = 240;
    public final int speedTestUpdaterOffsetMinutes = 6;

    public final int appFilterUpdaterIntervalMinutes = 240;
    public final int appFilterUpdaterOffsetMinutes = 7;
}
