/*
 * Contract for fetching a URL as bytes, with null on failure and a settable logger.
 */
package tv.sybedor.mediaapp_launcher.common;

import android.support.annotation.Nullable;

public interface IBaseLoader {

    void setLogger(LogCallback logger);

    @Nullable
    byte[] loadData(String url);

}
