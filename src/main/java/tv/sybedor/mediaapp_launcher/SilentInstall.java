package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import by.mts.tv_launcher.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.FragmentViewManager;
import tv.sybedor.mediaapp_launcher.common.IFragmentView;
import tv.sybedor.mediaapp_launcher.common.Router;

/**
 * The "installing…" screen. It installs the apk of the Intent from Updater.prepareData() by the
 * box's install method, or by the package installer where KnownDevices allows no pm, and closes
 * when the install is done or failed; the result goes to the log. The package installer gets the
 * Intent itself; the pm methods install the apk from the files dir.
 */
public class SilentInstall implements IFragmentView {

    private static final String TAG = "SilentInstall";

    private Activity mActivity = null;
    private ViewGroup mRoot = null;
    private View mMainView = null;
    private Intent mData = null;
    private Router mRouter = null;
    private boolean mIsShown = false;

    public SilentInstall(Activity activity, Intent data, ViewGroup root) {
        mActivity = activity;
        mData = data;
        mRoot = root;
        LauncherApp app = (LauncherApp) activity.getApplication();
        mRouter = app.getRouter();
        mMainView = activity.getLayoutInflater().inflate(R.layout.tv_sybedor_mediaapp_launcher_silent_install, null);
        TextView title = mMainView.findViewById(R.id.SilentInstallTitle);
        title.setTypeface(app.getFontsProvider().getFont(FontsProvider.FontType.BASE));
    }

    @Override
    public String getTag() {
        return getClass().getName();
    }

    @Override
    public void show() {
        if (mIsShown)
            return;
        mRoot.addView(mMainView);
        mIsShown = true;
        install();
    }

    @Override
    public void hide() {
        if (!mIsShown)
            return;
        mIsShown = false;
        mRoot.removeView(mMainView);
    }

    @Override
    public boolean processKeyUp(int keyCode) {
        return false;
    }

    private void install() {
        // A box that may not use pm gets the package installer, whatever its install method.
        KnownDevices.AppInstallMethod method = KnownDevices.canUsePMInstall()
                ? KnownDevices.getAppInstallMethod() : KnownDevices.AppInstallMethod.PACKAGE_INSTALLER;
        ScreenLog.message(TAG, "installing " + mData.getStringExtra(Intent.EXTRA_PACKAGE_NAME) + " by " + method);
        if (method == KnownDevices.AppInstallMethod.PACKAGE_INSTALLER) {
            String result = "installer started";
            try {
                mActivity.startActivity(mData);
            } catch (ActivityNotFoundException e) {
                result = "install failed: " + e;
            }
            // The system installer goes on by itself, so this screen is done once it is started.
            // Closing is posted: show() runs while the view manager is still adding this view.
            final String message = result;
            mRoot.post(() -> close(message));
            return;
        }
        // The Intent's URI names the apk in the files dir, where pm reads it.
        String path = new File(mActivity.getFilesDir(), mData.getData().getLastPathSegment()).getPath();
        boolean withSu = method == KnownDevices.AppInstallMethod.PM_INSTALL_WITH_SU;
        new Thread(() -> {
            String message = pmInstall(path, withSu) ? "install done" : "install failed";
            mRoot.post(() -> close(message));
        }, TAG).start();
    }

    /**
     * Runs "pm install -r" on the apk, through su or by itself; pm prints "Success" when done.
     */
    private boolean pmInstall(String path, boolean withSu) {
        String command = "pm install -r " + path;
        ProcessBuilder builder = withSu ? new ProcessBuilder("su") : new ProcessBuilder(command.split(" "));
        try {
            Process process = builder.redirectErrorStream(true).start();
            try (OutputStream input = process.getOutputStream()) {
                if (withSu) {
                    input.write((command + "\nexit\n").getBytes());
                }
            }
            String output = FileUtilities.inputStreamToString(process.getInputStream()).trim();
            int code = process.waitFor();
            ScreenLog.message(TAG, String.format("%s: %s (exit code %d)", command, output, code));
            return code == 0 && output.contains("Success");
        } catch (IOException | InterruptedException e) {
            ScreenLog.message(TAG, command + " failed: " + e);
            return false;
        }
    }

    private void close(String result) {
        ScreenLog.message(TAG, result);
        // Only this screen is closed, not one that has covered it meanwhile.
        if (FragmentViewManager.getInstance().isItTop(getTag())) {
            mRouter.putCommand(Command.BACK);
        }
    }
}
