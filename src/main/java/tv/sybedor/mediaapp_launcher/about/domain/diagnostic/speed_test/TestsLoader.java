package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import okhttp3.OkHttpClient;

// SKELETON: issue 7 makes it real.
public class TestsLoader {

    public TestsLoader(OkHttpClient client) {
    }
}
