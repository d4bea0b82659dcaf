/*
 * Downloads a URL into a byte array with OkHttp. loadData first passes the URL through
 * UrlQueryParameters.addQuery, builds a request that carries a fixed User-Agent header, runs it
 * synchronously on the calling thread and buffers the body of a successful response. Every failure
 * path returns null, so callers only check for null.
 */
package tv.sybedor.mediaapp_launcher.common;

import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tv.sybedor.mediaapp_launcher.UrlQueryParameters;

public class BaseLoader implements IBaseLoader {

    private final OkHttpClient client;

    private LogCallback logger;

    private static final String userAgent = "lifestream:android_stb_launcher";

    public BaseLoader(OkHttpClient client, LogCallback logger) {
        this.client = client;

        setLogger(logger);
    }

    @Override
    public void setLogger(LogCallback logger) {
        // A null logger is replaced by an empty lambda so loadData can log without null checks.
        this.logger = logger != null?logger : str -> {};
    }

    @Override
    @Nullable
    public byte[] loadData(String url){
        ResponseBody body;
        Response response;
        Request request;
        try{
            url = UrlQueryParameters.addQuery(url);
            request = getRequestBuilder().url(url).build();
        } catch (IllegalArgumentException | NullPointerException ex){
            logger.onLog("bad request: " + ex);
            return null;
        }

        try {
            // execute() blocks until the response arrives, so on Android this cannot run on the
            // main thread.
            response = client.newCall(request).execute();
        } catch (IOException e) {
            return null;
        }

        body = response.body();
        // A non-2xx status or a missing body falls through to closing the response and returning
        // null.
        if (response.isSuccessful() && body != null){
            byte[] buffer;
            byte[] result = null;
            // try-with-resources closes the body stream; because result is set only after the
            // loop, a read error returns null rather than partial data.
            try(ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(); InputStream inputStream = body.byteStream()){
                buffer = new byte[64 * 1024];
                int numRead;
                while ((numRead = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, numRead);
                }
                //возвращаем данные массив байт
                result = byteArrayOutputStream.toByteArray();
            }catch(NullPointerException | IOException e){
            }
            return result;

        }
        response.close();
        return null;

    }

    private Request.Builder getRequestBuilder(){
        Request.Builder ret = new Request.Builder();
        ret.addHeader("User-Agent", userAgent);
        return ret;
    }
}
