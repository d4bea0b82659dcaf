package tv.sybedor.mediaapp_launcher.applications;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import by.mts.tv_launcher.R;

import java.util.List;

import tv.sybedor.mediaapp_launcher.FontsProvider;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.IFragmentView;
import tv.sybedor.mediaapp_launcher.common.Router;

/**
 * All applications screen: a grid of the installed launchable apps that the app filter lets
 * through, each with its icon and label. The arrows move the focus, OK launches the focused app,
 * BACK closes the screen and MENU opens About. The list is read when the screen is built, so
 * each opening shows the apps installed then.
 */
public class AllApplications implements IFragmentView, Animation.AnimationListener {

    /**
     * Must match the grid's columnCount in the layout; up and down move by this many items.
     */
    private static final int COLUMNS = 5;

    private Activity mActivity = null;
    private boolean mIsShown = false;
    private boolean mIsAdded = false;
    private ViewGroup mRoot = null;
    private View mMainView = null;
    private ViewGroup mGrid = null;
    private Animation mAppearAnimation = null;
    private Animation mHideAnimation = null;
    private Router mRouter;
    private List<InstalledApplication> mApplications;
    private int mFocus = 0;

    public AllApplications(Activity activity, String mediaappPackage, ViewGroup root) {
        mActivity = activity;
        mRoot = root;
        LauncherApp app = (LauncherApp) activity.getApplication();
        mRouter = app.getRouter();

        // System apps are listed too, since a box ships most of its apps that way; the filter
        // hides the unwanted ones. The launcher itself and the media app, which Title starts, are
        // left out.
        List<InstalledApplication> installed = InstalledApplicationsList.filter(
                InstalledApplicationsList.listAll(activity, true),
                activity.getPackageName(),
                mediaappPackage);
        mApplications = InstalledApplicationsList.filter(installed,
                app.getAppFilterController().hiddenPackages(activity));

        LayoutInflater inflater = mActivity.getLayoutInflater();
        mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_applications, null);
        mGrid = mMainView.findViewById(R.id.ApplicationsGrid);
        Typeface font = app.getFontsProvider().getFont(FontsProvider.FontType.BASE);
        ((TextView) mMainView.findViewById(R.id.ApplicationsTitle)).setTypeface(font);
        ((TextView) mMainView.findViewById(R.id.ApplicationsHint)).setTypeface(font);
        for (InstalledApplication application : mApplications) {
            View item = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_applications_item, mGrid, false);
            Drawable icon = app.getIconStore().getIcon(application.packageName());
            ImageView iconView = item.findViewById(R.id.ApplicationIcon);
            if (icon != null) {
                iconView.setImageDrawable(icon);
            } else {
                iconView.setImageResource(R.drawable.application_icon_placeholder);
            }
            TextView label = item.findViewById(R.id.ApplicationLabel);
            label.setText(application.label());
            label.setTypeface(font);
            // Tinted like Title's button, so the white text stays readable on the focused item.
            item.getBackground().setColorFilter(mActivity.getResources().getColor(R.color.button_focus), PorterDuff.Mode.MULTIPLY);
            item.setOnClickListener(v -> InstalledApplicationsList.launch(mActivity, application.packageName()));
            mGrid.addView(item);
        }

        mAppearAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_appear);
        mHideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_hide);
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
        mMainView.startAnimation(mAppearAnimation);
        mIsShown = true;
    }

    @Override
    public void resume() {
        switchFocus(mFocus);
    }

    @Override
    public void hide() {
        if (!mIsShown)
            return;
        mIsShown = false;
        // The view is detached when the hide animation ends, see onAnimationEnd.
        mHideAnimation.setAnimationListener(this);
        mMainView.startAnimation(mHideAnimation);
    }

    @Override
    public boolean processKeyUp(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return moveFocus(-1);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return moveFocus(1);
            case KeyEvent.KEYCODE_DPAD_UP:
                return moveFocus(-COLUMNS);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return moveFocus(COLUMNS);
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                if (mFocus < mApplications.size()) {
                    InstalledApplicationsList.launch(mActivity, mApplications.get(mFocus).packageName());
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ESCAPE:
                mRouter.putCommand(Command.BACK);
                return true;
            case KeyEvent.KEYCODE_MENU:
                // About is reached from this screen only.
                mRouter.putCommand(Command.ABOUT);
                return true;
        }
        return false;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == mHideAnimation) {
            // Posted so the view is detached after this animation callback has returned.
            mRoot.post(() -> {
                mRoot.removeView(mMainView);
                mIsAdded = false;
            });
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * A move past the first or last item is not consumed and leaves the focus where it is.
     */
    private boolean moveFocus(int step) {
        int focus = mFocus + step;
        if (focus < 0 || focus >= mApplications.size()) {
            return false;
        }
        switchFocus(focus);
        return true;
    }

    /**
     * Only the focused item stays focusable, so the system's own focus search cannot wander to
     * another one.
     */
    private void switchFocus(int focus) {
        View previous = mGrid.getChildAt(mFocus);
        if (previous != null) {
            previous.setFocusable(false);
            previous.setFocusableInTouchMode(false);
        }
        mFocus = focus;
        View item = mGrid.getChildAt(mFocus);
        if (item != null) {
            item.setFocusable(true);
            item.setFocusableInTouchMode(true);
            item.requestFocus();
        }
    }
}
