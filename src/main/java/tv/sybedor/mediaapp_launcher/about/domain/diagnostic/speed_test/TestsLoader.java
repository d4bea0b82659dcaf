package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import tv.sybedor.mediaapp_launcher.common.BaseLoader;

/**
 * Loads the speed-test list from the provider's server: a text file with one URL to measure per
 * line. The request carries the launcher's query parameters, as BaseLoader adds them.
 */
public class TestsLoader {

    public static final String TESTS_URL = "http://tv.provider.example/launcher/speed_tests.txt";

    private final BaseLoader loader;

    public TestsLoader(OkHttpClient client) {
        loader = new BaseLoader(client, null);
    }

    /**
     * The URLs of the list, blank lines left out; null when the list could not be loaded.
     */
    public List<String> load() {
        byte[] data = loader.loadData(TESTS_URL);
        if (data == null) {
            return null;
        }
        List<String> tests = new ArrayList<>();
        for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
            String test = line.trim();
            if (!test.isEmpty()) {
                tests.add(test);
            }
        }
        return tests;
    }
}
