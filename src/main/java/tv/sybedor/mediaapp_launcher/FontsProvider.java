/*
 * Maps each FontType to a font file under the app's assets and builds Typeface objects on demand,
 * caching them by path so later requests for the same file reuse the first result. getFont does
 * the lookup and caching, and createFont does the loading. Types without a path, empty paths and
 * failed loads all fall back to Typeface.DEFAULT.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontsProvider {

    public enum FontType {
        BASE, BASE_THIN, REGULAR
    }

    private AssetManager assetManager;
    private Map<FontType, String> fontPathMap;
    private Map<String, Typeface> typefaceMap;

    public FontsProvider(Context context) {
        assetManager = context.getAssets();
        fontPathMap = new HashMap<>();
        typefaceMap = new HashMap<>();
        fontPathMap.put(FontType.BASE, "fonts/Lato-Thin.ttf");
        fontPathMap.put(FontType.BASE_THIN, "fonts/Lato-Hairline.ttf");
        fontPathMap.put(FontType.REGULAR, "fonts/Lato_Regular.ttf");
    }

    public Typeface getFont(FontType type) {
        if (fontPathMap.containsKey(type)) {
            String path = fontPathMap.get(type);
            Typeface tf;
            // The cache is keyed by path, not by type, so two types pointing at the same file
            // would share one Typeface. A failed load is cached as DEFAULT, so that path is not
            // retried.
            if (typefaceMap.containsKey(path)) {
                tf = typefaceMap.get(path);
            } else {
                tf = createFont(assetManager, path);
                typefaceMap.put(path, tf);
            }
            return tf;
        }
        return Typeface.DEFAULT;
    }

    private Typeface createFont(AssetManager assetManager, String path) {
        Typeface result;
        // Guards the path before it reaches the asset manager.
        if (path == null || path.isEmpty()) {
            result = Typeface.DEFAULT;
        } else {
            try {
                result = Typeface.createFromAsset(assetManager, path);
            } catch (RuntimeException e) {
                result = Typeface.DEFAULT;
            }
        }
        return result;
    }
}
