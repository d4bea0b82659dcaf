package tv.sybedor.mediaapp_launcher;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The launcher's URL parameters, shared by every request. UrlQueryParamHelper fills them; the
 * loaders append them with addQuery.
 */
public class UrlQueryParameters {

    public static final String DEVICE = "device";
    public static final String LAUNCHER_VERSION = "launcher_version";
    public static final String MEDIAAPP_VERSION = "mediaapp_version";
    public static final String FIRMWARE = "firmware";
    public static final String FIRST_LAUNCH_TIME = "first_launch_time";
    public static final String STORAGE_FREE_SPACE = "free_space";

    private static final Map<String, String> parameters = new LinkedHashMap<>();

    public static synchronized void set(String name, String value) {
        if (value == null) {
            parameters.remove(name);
        } else {
            parameters.put(name, value);
        }
    }

    public static void setStorageFreeSpace(String value) {
        set(STORAGE_FREE_SPACE, value);
    }

    /**
     * Appends every parameter held, encoded, after "?" or after the URL's own query. A null URL
     * stays null.
     */
    public static synchronized String addQuery(String url) {
        if (url == null || parameters.isEmpty()) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            builder.append(separator)
                    .append(Uri.encode(entry.getKey()))
                    .append('=')
                    .append(Uri.encode(entry.getValue()));
            separator = '&';
        }
        return builder.toString();
    }
}
