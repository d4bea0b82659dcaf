/*
 * Turns PackageManager queries into InstalledApplication values. listAll finds the packages that
 * have a launcher activity, keeps one entry per package, drops system packages when asked and
 * sorts the rest by label; filter removes named packages from such a list; app and mediaapp look
 * up one package; launch starts a package's launch intent. The lists are rebuilt on each call and
 * nothing is cached here.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.sybedor.mediaapp_launcher.MediaAppPackage;
import tv.sybedor.mediaapp_launcher.ScreenLog;

/**
 * Reads the installed applications from the PackageManager.
 */
public class InstalledApplicationsList {

    private static final String TAG = "InstalledApplications";

    /**
     * Returns null when the package is not installed.
     */
    public static InstalledApplication app(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            // A null applicationInfo is handled in create, which then gives an empty package name
            // that also serves as the label.
            return create(packageManager, info.applicationInfo, info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static InstalledApplication mediaapp(Context context) {
        return app(context, MediaAppPackage.PACKAGE);
    }

    /**
     * Starts the package's launch intent; a package without one is only logged.
     */
    public static void launch(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            ScreenLog.message(TAG, "no launch intent for " + packageName);
            return;
        }
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK; with it the launched app also runs in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The packages that have a launcher activity, each once, in label order. System packages are
     * left out unless withSystemApps is set.
     */
    public static List<InstalledApplication> listAll(Context context, boolean withSystemApps) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Keyed by package name, so a package with several launcher activities is listed once,
        // from its first match in query order.
        Map<String, InstalledApplication> apps = new LinkedHashMap<>();
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, 0)) {
            ApplicationInfo info = resolveInfo.activityInfo.applicationInfo;
            if (apps.containsKey(info.packageName)) {
                continue;
            }
            if (!withSystemApps && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            // A package removed between the query and this lookup comes back null and is skipped.
            InstalledApplication app = app(context, info.packageName);
            if (app != null) {
                apps.put(info.packageName, app);
            }
        }
        List<InstalledApplication> result = new ArrayList<>(apps.values());
        // The comparison ignores case, so "apple" sorts before "Banana"; List.sort is stable, so
        // equal labels keep their query order.
        result.sort((a, b) -> a.label().compareToIgnoreCase(b.label()));
        return result;
    }

    /**
     * The list without the given packages.
     */
    public static List<InstalledApplication> filter(List<InstalledApplication> list, String... packages) {
        // An empty packages array excludes nothing and returns a copy of the whole list.
        List<String> excluded = Arrays.asList(packages);
        List<InstalledApplication> result = new ArrayList<>();
        for (InstalledApplication app : list) {
            if (!excluded.contains(app.packageName())) {
                result.add(app);
            }
        }
        return result;
    }

    private static InstalledApplication create(PackageManager packageManager, ApplicationInfo info, int versionCode) {
        // When the system has no label, the package name is used instead, so label() is never null
        // here.
        CharSequence label = info != null ? packageManager.getApplicationLabel(info) : null;
        String packageName = info != null ? info.packageName : "";
        return new InstalledApplication(packageName, label != null ? label.toString() : packageName, versionCode);
    }
}
