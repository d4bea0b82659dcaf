package tv.sybedor.mediaapp_launcher.applications;

import android.app.Activity;
import android.content.Context;

import tv.sybedor.mediaapp_launcher.common.AssetLoader;
import tv.sybedor.mediaapp_launcher.common.IBaseLoader;
import tv.sybedor.mediaapp_launcher.network.NetworkStateObserver;
import tv.sybedor.signature_tool.SignatureChecker;

// SKELETON: issue 6 makes it real.
public class AppFilterController {

    public AppFilterController(Settings settings, AssetLoader assetLoader, IBaseLoader apiService, SignatureChecker signatureChecker) {
    }

    public void updateAppFilter(Context context) {
    }

    public void updateAtFirstTime(Activity activity, NetworkStateObserver networkStateObserver) {
    }

    public void releaseResources() {
    }
}
