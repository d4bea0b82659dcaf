package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.sybedor.mediaapp_launcher.FileUtilities;
import tv.sybedor.mediaapp_launcher.ScreenLog;

/**
 * Keeps the last speed-test list loaded in the files dir, one URL per line, so a later run
 * without the server still has tests.
 */
public class TestsCache {

    private static final String TAG = "TestsCache";
    private static final String FILE_NAME = "speed_tests.txt";

    private final File file;

    public TestsCache(File file) {
        this.file = file;
    }

    public static TestsCache create(Context context) {
        return new TestsCache(new File(context.getFilesDir(), FILE_NAME));
    }

    /**
     * Replaces the list kept; a write error is only logged.
     */
    public void save(List<String> tests) {
        if (!FileUtilities.saveFile(null, file.getPath(), String.join("\n", tests))) {
            ScreenLog.message(TAG, "can't save the tests");
        }
    }

    /**
     * The list kept; empty when there is none.
     */
    public List<String> load() {
        String text = FileUtilities.loadFile(null, file.getPath());
        return text.isEmpty() ? new ArrayList<>() : Arrays.asList(text.split("\n"));
    }
}
