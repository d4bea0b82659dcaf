package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tv.sybedor.mediaapp_launcher.FileUtilities;

/**
 * Loads the firmware list and files. Every request carries the User-Agent and the decorator's URL
 * parameters.
 */
public class Loader {

    public interface QueryDecorator {
        String addParameters(String url);

        void setFreeSpace(String value);
    }

    public interface FirmwareLoaderListener {
        void onProgress(int percent);
    }

    private final OkHttpClient client;
    private final String userAgent;
    private FirmwareLoaderListener listener;
    private QueryDecorator queryDecorator;

    public Loader(OkHttpClient client, String userAgent) {
        this.client = client;
        this.userAgent = userAgent;
    }

    public void setFirmwareLoaderListener(FirmwareLoaderListener listener) {
        this.listener = listener;
    }

    public void setQueryDecorator(QueryDecorator queryDecorator) {
        this.queryDecorator = queryDecorator;
    }

    /**
     * Returns the body of a successful response, or null for a bad URL, a network failure or an
     * unsuccessful status.
     */
    public byte[] loadData(String url) {
        try (Response response = execute(url)) {
            return response.isSuccessful() ? response.body().bytes() : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Writes the body of a successful response over the file, reporting each percent of progress
     * once when the length is known. The free space where the file goes is sent with the request.
     */
    public boolean loadToFile(String url, File file) {
        if (queryDecorator != null) {
            queryDecorator.setFreeSpace(String.valueOf(file.getParentFile().getFreeSpace()));
        }
        try (Response response = execute(url)) {
            if (!response.isSuccessful()) {
                return false;
            }
            ResponseBody body = response.body();
            long length = body.contentLength();
            int[] reported = {-1};
            return FileUtilities.inputStreamToFile(null, body.byteStream(), file.getPath(), true, null, bytesLoaded -> {
                int percent = length > 0 ? (int) (100L * bytesLoaded / length) : -1;
                if (listener != null && percent != reported[0]) {
                    reported[0] = percent;
                    listener.onProgress(percent);
                }
            });
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    private Response execute(String url) throws IOException {
        if (queryDecorator != null) {
            url = queryDecorator.addParameters(url);
        }
        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", userAgent)
                .build();
        return client.newCall(request).execute();
    }
}
