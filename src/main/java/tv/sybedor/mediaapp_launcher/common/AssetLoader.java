/*
 * Reads files from the app's assets through the AssetManager given at construction, returning them
 * as text, raw bytes or a Drawable, and lists asset folders. I/O errors are swallowed and each
 * method signals failure with a fallback value instead of an exception: an empty string, null, or
 * an empty array.
 */
package tv.sybedor.mediaapp_launcher.common;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tv.sybedor.mediaapp_launcher.FileUtilities;

public class AssetLoader {

    private final AssetManager assetManager;

    public AssetLoader(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    /**
     * Returns "" both for an empty file and for one that cannot be opened or read, so callers
     * cannot tell the two apart.
     */
    public String getStringData(String fileName){
        String result = "";
        try (InputStream inputStream = assetManager.open(fileName);) {
            result = FileUtilities.inputStreamToString(inputStream);
        } catch (IOException ignored) {
        }
        return result;
    }

    @Nullable
    public byte[] getByteData(String fileName){
        // A null or empty name returns null without asking the AssetManager.
        if (fileName == null || fileName.isEmpty()) return null;
        byte[] result = null;
        // The file is copied in 64 KiB chunks, and result is set only after the whole stream is
        // read, so an exception part way through returns null rather than partial bytes.
        byte[] buffer = new byte[64 * 1024];
        try {
            InputStream inputStream = assetManager.open(fileName);
            try(ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();){
                int numRead;
                while((numRead = inputStream.read(buffer)) != -1){
                    byteArrayOutputStream.write(buffer, 0, numRead);
                }

                result = byteArrayOutputStream.toByteArray();
            }finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }catch (Exception ignored){}

        return result;
    }

    @Nullable
    public Drawable createDrawable(String fileName){
        Drawable ret = null;
        try(InputStream inputStream = assetManager.open(fileName);){
            // The source name is passed as null, and the result stays null when the stream cannot
            // be decoded as an image.
            ret = Drawable.createFromStream(inputStream, null);
        } catch (IOException ignored) {
        }
        return ret;
    }

    @NonNull
    public String[] getListAssets(String path){
        String[] strings;
        try {
            strings = assetManager.list(path);
        } catch (IOException e) {
            strings = new String[]{};
        }
        return strings;
    }
}
