package tv.sybedor.mediaapp_launcher.applications;

import java.io.File;

/**
 * Where the app filter comes from and where it is kept. The filter is a plain text file with one
 * hidden package name per line; its signature is served beside it with ".sig" appended.
 */
public class Settings {

    private static final String FILTER_FILE_NAME = "app_filter.txt";

    private final String url;
    private final File filesDir;
    private final String publicKeyAssetName;

    public Settings(String url, File filesDir, String publicKeyAssetName) {
        this.url = url;
        this.filesDir = filesDir;
        this.publicKeyAssetName = publicKeyAssetName;
    }

    public String filterUrl() {
        return url + "/" + FILTER_FILE_NAME;
    }

    public String signatureUrl() {
        return filterUrl() + ".sig";
    }

    /**
     * The last filter whose signature was good.
     */
    public File filterFile() {
        return new File(filesDir, FILTER_FILE_NAME);
    }

    /**
     * The default filter shipped in assets has the same name as the kept one.
     */
    public String defaultFilterAssetName() {
        return FILTER_FILE_NAME;
    }

    public String publicKeyAssetName() {
        return publicKeyAssetName;
    }
}
