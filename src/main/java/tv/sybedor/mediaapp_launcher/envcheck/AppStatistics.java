/*
 * Appends a query suffix to a URL that names one randomly picked installed application and the
 * number of applications left after filtering by this app's own package and
 * MediaAppPackage.PACKAGE. Any failure along the way returns the URL unchanged.
 */
package tv.sybedor.mediaapp_launcher.envcheck;

import android.content.Context;

import java.util.List;
import java.util.Random;

import tv.sybedor.mediaapp_launcher.MediaAppPackage;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;

public class AppStatistics {

    /**
     * Filled as base URL, picked package, count. The suffix starts with "&", not "?", so it
     * extends a query the base URL already has: base "u?a=1" with 3 apps gives
     * "u?a=1&installedApplication=<pkg>&numApplications=3".
     */
    private static final String appStatisticsTemplate = "%s" + "&installedApplication=%s" + "&numApplications=%s";

    private final Random random = new Random(System.currentTimeMillis());

    public String addParameters(Context context, String baseUrl) {
        if ((baseUrl == null) || (baseUrl.isEmpty())) {
            return baseUrl;
        }

        try {
            List<InstalledApplication> installedApps = InstalledApplicationsList.listAll(context, false);
            List<InstalledApplication> filteredApps = InstalledApplicationsList.filter(
                    installedApps,
                    context.getPackageName(),
                    MediaAppPackage.PACKAGE
            );

            final int numApplications = filteredApps.size();
            // nextInt(n) yields 0..n-1, so the index is always in range. With an empty filtered
            // list nextInt(0) throws, and the catch below returns baseUrl as is.
            final String installedApplication = filteredApps.get(random.nextInt(numApplications) % numApplications).packageName();

            return String.format(appStatisticsTemplate, baseUrl, installedApplication, numApplications);
        } catch (Exception ignored) {}
        return baseUrl;
    }
}
