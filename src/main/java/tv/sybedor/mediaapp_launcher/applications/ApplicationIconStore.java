package tv.sybedor.mediaapp_launcher.applications;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

import tv.sybedor.mediaapp_launcher.LauncherApp;

/**
 * The launchable apps' icons by package name, read once at start and then kept in step with the
 * package broadcasts while an activity has the receiver registered. Used on the main thread only.
 */
public class ApplicationIconStore {

    private final Context context;
    private final Map<String, Drawable> icons = new HashMap<>();

    /**
     * Every package event re-reads that package's icon, which drops it once the package is gone.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getData() != null) {
                loadIcon(intent.getData().getSchemeSpecificPart());
            }
        }
    };

    public ApplicationIconStore(Context context) {
        this.context = context;
    }

    public void loadIcons() {
        icons.clear();
        for (InstalledApplication app : InstalledApplicationsList.listAll(context, true)) {
            loadIcon(app.packageName());
        }
    }

    /**
     * Null when the store has no icon for the package.
     */
    public Drawable getIcon(String packageName) {
        return icons.get(packageName);
    }

    /**
     * Listens to the package broadcasts, with the filter LauncherApp uses for its own receiver.
     */
    public void registerReceiver(Activity activity) {
        ((LauncherApp) activity.getApplication()).registerAppReceiver(receiver);
    }

    public void unregisterReceiver(Activity activity) {
        activity.getApplication().unregisterReceiver(receiver);
    }

    private void loadIcon(String packageName) {
        try {
            icons.put(packageName, context.getPackageManager().getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            icons.remove(packageName);
        }
    }
}
