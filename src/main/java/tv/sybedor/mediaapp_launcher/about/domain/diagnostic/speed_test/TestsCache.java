package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import android.content.Context;

// SKELETON: issue 7 makes it real.
public class TestsCache {

    public static TestsCache create(Context context) {
        return new TestsCache();
    }
}
