package tv.sybedor.mediaapp_launcher.backgrounds;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import by.mts.tv_launcher.R;

import java.io.ByteArrayInputStream;
import java.io.File;

import tv.sybedor.mediaapp_launcher.FileUtilities;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MediaAppUpdateSettings;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.common.BaseLoader;

/**
 * The image behind every screen. BACKGROUNDS_URL is a text list of image file names, one a line;
 * each lies in the list's folder (a line "background_1.png" is fetched from
 * http://tv.provider.example/launcher/background_1.png). Listed images not held yet are kept in
 * the files dir's "backgrounds" folder, loaded in list order, and the newest kept one is shown;
 * with none, the default drawable shipped with the app is shown.
 */
public class Background {

    private static final String TAG = "Background";

    private static final String FOLDER_URL = MediaAppUpdateSettings.BACKGROUNDS_URL
            .substring(0, MediaAppUpdateSettings.BACKGROUNDS_URL.lastIndexOf('/') + 1);

    private Activity mActivity;
    private File mDir;
    private ImageView mImage = null;

    public Background(Activity activity) {
        mActivity = activity;
        mDir = new File(activity.getFilesDir(), "backgrounds");
    }

    /**
     * Adds the image as root's first child, so the screens added later stay in front of it.
     */
    public void show(ViewGroup root) {
        mImage = new ImageView(mActivity);
        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(mImage, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showNewest();
    }

    /**
     * Loads on a background thread; only a newly kept image changes what is shown, so a failure
     * keeps the current one.
     */
    public void checkUpdate() {
        new Thread(() -> {
            if (loadNew()) {
                mActivity.runOnUiThread(this::showNewest);
            }
        }, TAG).start();
    }

    private boolean loadNew() {
        LauncherApp app = (LauncherApp) mActivity.getApplication();
        BaseLoader loader = new BaseLoader(app.getHttpClient(), null);
        byte[] list = loader.loadData(MediaAppUpdateSettings.BACKGROUNDS_URL);
        if (list == null) {
            return false;
        }
        mDir.mkdirs();
        boolean loaded = false;
        for (String name : new String(list).split("\n")) {
            name = name.trim();
            File file = new File(mDir, name);
            if (name.isEmpty() || file.exists()) {
                continue;
            }
            byte[] image = loader.loadData(FOLDER_URL + name);
            if (image != null && FileUtilities.inputStreamToFile(mActivity,
                    new ByteArrayInputStream(image), file.getPath(), true, null, null)) {
                ScreenLog.message(TAG, "background loaded: " + name);
                loaded = true;
            }
        }
        return loaded;
    }

    /**
     * The newest is the file kept last; one that does not decode leaves the shown image as it is.
     */
    private void showNewest() {
        File newest = null;
        File[] files = mDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (newest == null || file.lastModified() >= newest.lastModified()) {
                    newest = file;
                }
            }
        }
        Drawable drawable = (newest != null) ? Drawable.createFromPath(newest.getPath()) : null;
        if (drawable != null) {
            mImage.setImageDrawable(drawable);
        } else if (mImage.getDrawable() == null) {
            mImage.setImageResource(R.drawable.background_default);
        }
    }
}
