package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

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
        try (FileOutputStream output = new FileOutputStream(file)) {
            for (String test : tests) {
                output.write((test + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            ScreenLog.message(TAG, "can't save the tests: " + e);
        }
    }

    /**
     * The list kept; empty when there is none.
     */
    public List<String> load() {
        List<String> tests = new ArrayList<>();
        if (!file.exists()) {
            return tests;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                tests.add(line);
            }
        } catch (IOException e) {
            ScreenLog.message(TAG, "can't read the tests: " + e);
        }
        return tests;
    }
}
