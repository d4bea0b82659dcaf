package tv.sybedor.mediaapp_launcher.applications;

import java.io.File;

// SKELETON: issue 6 makes it real.
public class Settings {

    public Settings(String url, File filesDir, String publicKeyAssetName) {
    }
}
