/*
 * Holds one installed package's name, label and version code as fixed values;
 * InstalledApplicationsList builds them, using the package name as label when the system gives
 * none.
 */
package tv.sybedor.mediaapp_launcher.applications;

/**
 * One installed package as the launcher sees it.
 */
public class InstalledApplication {

    private final String packageName;
    private final String label;
    private final int versionCode;

    public InstalledApplication(String packageName, String label, int versionCode) {
        this.packageName = packageName;
        this.label = label;
        this.versionCode = versionCode;
    }

    public String packageName() {
        return packageName;
    }

    public String label() {
        return label;
    }

    public int versionCode() {
        return versionCode;
    }
}
