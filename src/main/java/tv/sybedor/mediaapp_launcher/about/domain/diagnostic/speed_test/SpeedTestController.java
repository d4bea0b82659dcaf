package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;

import tv.sybedor.mediaapp_launcher.ScreenLog;

/**
 * The SPEED_TESTS task's work: loads the test list (the cached one when loading fails), measures
 * each test and publishes the results for About.
 */
public class SpeedTestController {

    private static final String TAG = "SpeedTestController";

    private final TestsLoader testsLoader;
    private final TestsCache testsCache;
    private final SpeedTester speedTester;

    /**
     * New subscribers get the latest results first; there are none before the first run ends.
     */
    private final BehaviorSubject<List<SpeedTester.Result>> resultsSubj = BehaviorSubject.create();

    public SpeedTestController(TestsLoader testsLoader, TestsCache testsCache, SpeedTester speedTester) {
        this.testsLoader = testsLoader;
        this.testsCache = testsCache;
        this.speedTester = speedTester;
    }

    /**
     * Runs the tests on a background thread; the results are published on the main thread.
     */
    public void checkUpdate() {
        Single.fromCallable(this::runTests)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resultsSubj::onNext, e -> ScreenLog.message(TAG, "speed test failed: " + e));
    }

    public Observable<List<SpeedTester.Result>> getResults() {
        return resultsSubj;
    }

    private List<SpeedTester.Result> runTests() {
        List<String> tests = testsLoader.load();
        if (tests == null) {
            ScreenLog.message(TAG, "no test list from the server, the cached one is used");
            tests = testsCache.load();
        } else {
            testsCache.save(tests);
        }
        List<SpeedTester.Result> results = new ArrayList<>();
        for (String test : tests) {
            results.add(speedTester.test(test));
        }
        return results;
    }
}
