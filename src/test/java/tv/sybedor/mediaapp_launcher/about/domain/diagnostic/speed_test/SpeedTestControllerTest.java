package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.sybedor.mediaapp_launcher.LauncherTestCase;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestControllerTest extends LauncherTestCase {

    private List<SpeedTester.Result> run() {
        SpeedTestController controller = new SpeedTestController(new TestsLoader(new OkHttpClient()),
                TestsCache.create(RuntimeEnvironment.getApplication()), new SpeedTester());
        List<SpeedTester.Result> results = new ArrayList<>();
        controller.getResults().subscribe(results::addAll);
        controller.checkUpdate();
        waitFor("results", 20000, () -> !results.isEmpty());
        return results;
    }

    @Test
    public void laterControllerWithoutServerRunsTheCachedList() throws Exception {
        serverFile("tv.provider.example/launcher/speed_tests.txt", "http://tv.provider.example/a\n\n");
        serverFile("tv.provider.example/a", "12345");
        assertEquals(5, run().get(0).bytes);
        stopServer();
        List<SpeedTester.Result> results = run();
        assertEquals(1, results.size());
        assertEquals("http://tv.provider.example/a", results.get(0).url);
        assertFalse(results.get(0).success);
    }
}
