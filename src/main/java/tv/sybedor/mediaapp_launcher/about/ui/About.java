/*
 * Shows a full-screen info view inside the given root. On each show it reads the installed version
 * codes and the box's model and firmware, then subscribes to the speed-test controller's results
 * and redraws the results list on every emission until hidden. The view is inflated once in the
 * constructor, and show and hide add it to the root or remove it, both ignoring repeated calls.
 * The back, gamepad B and escape keys all become a BACK command for the router.
 */
package tv.sybedor.mediaapp_launcher.about.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import by.mts.tv_launcher.R;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.List;

import tv.sybedor.mediaapp_launcher.FontsProvider;
import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.SpeedTestController;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.SpeedTester;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.IFragmentView;
import tv.sybedor.mediaapp_launcher.common.Router;

/**
 * About screen: the launcher's and the media app's versions, the box's model and firmware, and
 * the latest speed-test results, followed while shown. BACK closes it.
 */
public class About implements IFragmentView {

    private Activity mActivity = null;
    private ViewGroup mRoot = null;
    private View mMainView = null;
    private boolean mIsShown = false;
    /**
     * Tracks whether mMainView is attached to mRoot; it is set and cleared together with mIsShown.
     */
    private boolean mIsAdded = false;
    private TextView mInfo = null;
    private TextView mSpeedTests = null;
    private Router mRouter;
    private SpeedTestController mSpeedTestController;

    /**
     * Starts empty so hide() can dispose it before any show().
     */
    private Disposable mResultsDisp = Disposables.empty();

    public About(Activity activity, ViewGroup root) {
        mActivity = activity;
        mRoot = root;
        LauncherApp app = (LauncherApp) activity.getApplication();
        mRouter = app.getRouter();
        mSpeedTestController = app.getSpeedTestController();

        mMainView = mActivity.getLayoutInflater().inflate(R.layout.tv_sybedor_mediaapp_launcher_about, null);
        mInfo = mMainView.findViewById(R.id.AboutInfo);
        mSpeedTests = mMainView.findViewById(R.id.AboutSpeedTests);

        // One base font serves the title, the section title and both text views.
        Typeface font = app.getFontsProvider().getFont(FontsProvider.FontType.BASE);
        ((TextView) mMainView.findViewById(R.id.AboutTitle)).setTypeface(font);
        ((TextView) mMainView.findViewById(R.id.AboutSpeedTestsTitle)).setTypeface(font);
        mInfo.setTypeface(font);
        mSpeedTests.setTypeface(font);
    }

    @Override
    public String getTag() {
        return getClass().getName();
    }

    @Override
    public void show() {
        if (mIsShown)
            return;
        if (!mIsAdded) {
            mRoot.addView(mMainView);
            mIsAdded = true;
        }
        mIsShown = true;

        // Read anew on each show, so an install or update since the last show is reflected.
        InstalledApplication launcher = InstalledApplicationsList.app(mActivity, mActivity.getPackageName());
        InstalledApplication mediaapp = InstalledApplicationsList.mediaapp(mActivity);
        mInfo.setText(mActivity.getString(R.string.about_launcher_version, version(launcher)) + "\n"
                + mActivity.getString(R.string.about_mediaapp_version, version(mediaapp)) + "\n"
                + mActivity.getString(R.string.about_model, KnownDevices.getModel().toString()) + "\n"
                + mActivity.getString(R.string.about_firmware, String.valueOf(KnownDevices.getFirmwareVersion())));

        // Set before subscribing: when results already exist, the subject delivers them during
        // subscribe and overwrites this text; otherwise it stays until the first run ends.
        mSpeedTests.setText(R.string.about_speed_tests_none);
        // Results come on the main thread: the latest at once, then each new run's.
        mResultsDisp = mSpeedTestController.getResults().subscribe(this::showResults, e -> {});
    }

    @Override
    public void hide() {
        if (!mIsShown)
            return;
        mIsShown = false;
        mRoot.removeView(mMainView);
        mIsAdded = false;
        // Stops results from reaching the text view while the screen is off; the next show
        // subscribes again.
        mResultsDisp.dispose();
    }

    @Override
    public boolean processKeyUp(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ESCAPE:
                mRouter.putCommand(Command.BACK);
                // True marks the key as handled; any other key returns false and is left to the
                // caller.
                return true;
        }
        return false;
    }

    private String version(InstalledApplication app) {
        // A null app means the package is missing, so the not-installed text replaces the version
        // code.
        return app != null
                ? String.valueOf(app.versionCode())
                : mActivity.getString(R.string.about_not_installed);
    }

    private void showResults(List<SpeedTester.Result> results) {
        // A run over an empty test list publishes an empty list, which shows the same text as
        // having no results.
        if (results.isEmpty()) {
            mSpeedTests.setText(R.string.about_speed_tests_none);
            return;
        }
        StringBuilder text = new StringBuilder();
        for (SpeedTester.Result result : results) {
            // Separators go only between entries, so two results give two lines joined by one
            // newline.
            if (text.length() > 0)
                text.append("\n");
            // A success fills the format with URL, speed, bytes and milliseconds in that order; a
            // failure shows only its URL.
            if (result.success)
                text.append(mActivity.getString(R.string.about_speed_test_result,
                        result.url, result.speedMbps, result.bytes, result.timeMs));
            else
                text.append(mActivity.getString(R.string.about_speed_test_failed, result.url));
        }
        mSpeedTests.setText(text);
    }
}
