package tv.sybedor.mediaapp_launcher.envcheck;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.UrlQueryParameters;

/**
 * Environment check: asks the time server for its timestamp (Unix seconds, as plain text) and
 * compares it with the box clock. Results: 1 ok, 2 wrong time, 3 no internet (the server can't be
 * reached), 4 no service (an answer without a usable timestamp).
 */
public class EnvCheck {

    public static final int RESULT_OK = 1;
    public static final int RESULT_WRONG_TIME = 2;
    public static final int RESULT_NO_INTERNET = 3;
    public static final int RESULT_NO_SERVICE = 4;

    private static final String TAG = "EnvCheck";

    /**
     * A box clock further than this from the server's time is wrong.
     */
    private static final long MAX_TIME_DIFFERENCE_MS = 60 * 60 * 1000;

    private final Context context;
    private final String url;
    private final OkHttpClient client;
    private final AppStatistics appStatistics = new AppStatistics();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PublishSubject<Integer> resultSubj = PublishSubject.create();

    private volatile int result = 0;
    private volatile long timestamp = 0;

    public EnvCheck(Context context, String url) {
        this.context = context.getApplicationContext();
        this.url = url;
        client = ((LauncherApp) this.context).getHttpClient();
    }

    /**
     * Asks the server on a background thread; the result is published on the main thread.
     */
    public void check() {
        new Thread(() -> {
            int checkResult = request();
            mainHandler.post(() -> {
                result = checkResult;
                ScreenLog.message(TAG, "env check result: " + checkResult);
                resultSubj.onNext(checkResult);
            });
        }, TAG).start();
    }

    public Observable<Integer> getResult() {
        return resultSubj;
    }

    public int result() {
        return result;
    }

    /**
     * The server's time of the last good check, in Unix seconds.
     */
    public long timestamp() {
        return timestamp;
    }

    private int request() {
        // The statistics go after the launcher's query parameters.
        String requestUrl = appStatistics.addParameters(context, UrlQueryParameters.addQuery(url));
        Request request = new Request.Builder().url(requestUrl).build();
        String body;
        try (Response response = client.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            if (!response.isSuccessful() || responseBody == null) {
                return RESULT_NO_SERVICE;
            }
            body = responseBody.string().trim();
        } catch (IOException e) {
            return RESULT_NO_INTERNET;
        }
        long serverTime;
        try {
            serverTime = Long.parseLong(body);
        } catch (NumberFormatException e) {
            return RESULT_NO_SERVICE;
        }
        if (serverTime <= 0) {
            return RESULT_NO_SERVICE;
        }
        if (Math.abs(System.currentTimeMillis() - serverTime * 1000) > MAX_TIME_DIFFERENCE_MS) {
            return RESULT_WRONG_TIME;
        }
        timestamp = serverTime;
        return RESULT_OK;
    }
}
