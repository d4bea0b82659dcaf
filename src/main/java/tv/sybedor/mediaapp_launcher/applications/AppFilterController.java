package tv.sybedor.mediaapp_launcher.applications;

import android.app.Activity;
import android.content.Context;

import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.security.NoSuchProviderException;

import tv.sybedor.mediaapp_launcher.FileUtilities;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.common.AssetLoader;
import tv.sybedor.mediaapp_launcher.common.IBaseLoader;
import tv.sybedor.mediaapp_launcher.network.NetworkStateObserver;
import tv.sybedor.signature_tool.SignatureChecker;

/**
 * Keeps the app filter, the list of packages that All applications hides. A downloaded filter
 * replaces the kept one only when its signature checks out with the public key; until one has,
 * the default filter from assets applies.
 */
public class AppFilterController {

    private static final String TAG = "AppFilterController";

    private final Settings settings;
    private final AssetLoader assetLoader;
    private final IBaseLoader apiService;
    private final SignatureChecker signatureChecker;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public AppFilterController(Settings settings, AssetLoader assetLoader, IBaseLoader apiService, SignatureChecker signatureChecker) {
        this.settings = settings;
        this.assetLoader = assetLoader;
        this.apiService = apiService;
        this.signatureChecker = signatureChecker;
    }

    /**
     * Loads the filter and its signature on an I/O thread. Any failure keeps the filter held.
     */
    public void updateAppFilter(Context context) {
        disposables.add(Completable.fromAction(() -> update(context))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {}, e -> ScreenLog.message(TAG, "update failed: " + e)));
    }

    /**
     * Runs the first update once the observer reports a connected network.
     */
    public void updateAtFirstTime(Activity activity, NetworkStateObserver networkStateObserver) {
        Context context = activity.getApplicationContext();
        disposables.add(networkStateObserver.getNetworkState()
                .filter(connected -> connected)
                .take(1)
                .subscribe(connected -> updateAppFilter(context)));
    }

    /**
     * Stops the wait for a network and any update under way. Cleared rather than disposed, so the
     * next activity can start them again on this app-wide object.
     */
    public void releaseResources() {
        disposables.clear();
    }

    /**
     * The packages to hide: the kept filter's, or the default filter's while none is kept.
     */
    public String[] hiddenPackages(Context context) {
        String path = settings.filterFile().getPath();
        String filter = FileUtilities.fileExists(context, path)
                ? FileUtilities.loadFile(context, path)
                : assetLoader.getStringData(settings.defaultFilterAssetName());
        return filter.trim().split("\\s+");
    }

    /**
     * Synchronized because the first-network update and the APP_FILTER task may overlap at start.
     */
    private synchronized void update(Context context) {
        byte[] filter = apiService.loadData(settings.filterUrl());
        byte[] signature = filter != null ? apiService.loadData(settings.signatureUrl()) : null;
        if (signature == null) {
            ScreenLog.message(TAG, "filter or signature not loaded");
            return;
        }
        byte[] key = assetLoader.getByteData(settings.publicKeyAssetName());
        boolean valid;
        try {
            valid = signatureChecker.verifySignature(filter, key, signature);
        } catch (NoSuchProviderException e) {
            valid = false;
        }
        if (!valid) {
            ScreenLog.message(TAG, "filter signature is not valid");
            return;
        }
        FileUtilities.saveFile(context, settings.filterFile().getPath(), new String(filter));
    }
}
