package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tv.sybedor.mediaapp_launcher.UrlQueryParameters;

/**
 * Measures one speed test: downloads its URL, with the launcher's query parameters, and reports
 * the bytes read, the time taken and the speed. Any failure gives a failed result, not a throw.
 */
public class SpeedTester {

    /**
     * One test's outcome. A failed test has no bytes, time or speed.
     */
    public static class Result {

        public final String url;
        public final boolean success;
        public final long bytes;
        public final long timeMs;
        public final double speedMbps;

        Result(String url, boolean success, long bytes, long timeNs) {
            this.url = url;
            this.success = success;
            this.bytes = bytes;
            this.timeMs = timeNs / 1_000_000;
            // bits per microsecond, i.e. megabits per second
            this.speedMbps = success ? bytes * 8 * 1000.0 / timeNs : 0;
        }
    }

    /**
     * LauncherApp builds the tester without a client, so it has one of its own.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Blocks until the download ends, so it runs off the main thread.
     */
    public Result test(String url) {
        long start = System.nanoTime();
        try {
            Request request = new Request.Builder().url(UrlQueryParameters.addQuery(url)).build();
            try (Response response = client.newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    return new Result(url, false, 0, 0);
                }
                long bytes = 0;
                byte[] buffer = new byte[64 * 1024];
                int numRead;
                InputStream inputStream = body.byteStream();
                while ((numRead = inputStream.read(buffer)) != -1) {
                    bytes += numRead;
                }
                return new Result(url, true, bytes, System.nanoTime() - start);
            }
        } catch (IOException | IllegalArgumentException e) {
            // A bad URL in the list fails like an unreachable one.
            return new Result(url, false, 0, 0);
        }
    }
}
