package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import okhttp3.OkHttpClient;

// SKELETON: issue 5 makes it real.
public class Loader {

    public interface QueryDecorator {
        String addParameters(String url);

        void setFreeSpace(String value);
    }

    public interface FirmwareLoaderListener {
        void onProgress(int percent);
    }

    public Loader(OkHttpClient client, String userAgent) {
    }

    public void setFirmwareLoaderListener(FirmwareLoaderListener listener) {
    }

    public void setQueryDecorator(QueryDecorator queryDecorator) {
    }
}
