package tv.sybedor.mediaapp_launcher;

import android.util.Log;

/**
 * The launcher's log. Messages go to the Android log under the given tag.
 */
public class ScreenLog {

    public static void message(String tag, String text) {
        Log.i(tag, text);
    }
}
