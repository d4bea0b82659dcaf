/*
 * Shows an update prompt over a root view in one of six modes, which pick the target (media app,
 * launcher or firmware), the texts and whether a Delay button joins the Update button. show()
 * fills texts and buttons through prepare(), attaches the view, plays the appear animation and
 * subscribes to app changes. hide() takes focus off the buttons, plays the hide animation (whose
 * end detaches the view), drops the subscription and stores the prompt time through
 * AskUpdateController. User choices leave only as router commands: the mode's update command for
 * Update, BACK for Delay. A change in the installed media app version closes the prompt with
 * CLOSE_ASK_UPDATE.
 */
package tv.sybedor.mediaapp_launcher.ask_update;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import by.mts.tv_launcher.R;

import io.reactivex.disposables.Disposable;

import tv.sybedor.mediaapp_launcher.FontsProvider;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.common.AppUpdateReceiver;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.IFragmentView;
import tv.sybedor.mediaapp_launcher.common.Router;

public class AskUpdate implements IFragmentView, Animation.AnimationListener, View.OnClickListener
{
    private Activity mActivity = null;

    /**
     * Focus states used by switchFocus; FOCUS_NO means neither button holds focus, as after
     * hide().
     */
    private static final int FOCUS_NO  = 0;
    private static final int FOCUS_UPDATE = 1;
    private static final int FOCUS_DELAY = 2;

    /**
     * mIsShown guards show() and hide() against repeat calls, while mIsAdded tracks whether
     * mMainView is attached to mRoot, which stays true after hide() until the hide animation ends.
     */
    private boolean mIsShown = false;
    private boolean mIsAdded = false;
    private ViewGroup mRoot = null;
    private View mMainView = null;
    private Animation mAppearAnimation = null;
    private Animation mHideAnimation = null;

    /**
     * Odd modes offer Delay and Update, even modes only Update; each pair selects the media app,
     * the launcher or the firmware as target.
     */
    public static final int MODE_DELAY = 1;
    public static final int MODE_FORCED = 2;
    public static final int MODE_LAUNCHER_DELAY = 3;
    public static final int MODE_LAUNCHER_FORCED = 4;
    public static final int MODE_FIRMWARE_DELAY = 5;
    public static final int MODE_FIRMWARE_FORCED = 6;
    int mMode = MODE_DELAY;

    private FontsProvider mFontsProvider = null;
    private Typeface mFont = null;
    private Typeface mFontThin = null;

    private TextView mTitle = null;
    private TextView mSubtitle = null;

    private ViewGroup mButtonsPlace = null;

    /**
     * mButtonsView1 holds the single Update button of forced modes and mButtonsView2 holds Delay
     * and Update for delayed modes; mButtonsView is the one prepare() placed into mButtonsPlace.
     */
    private View mButtonsView1 = null;
    private View mButtonsView2 = null;
    private View mButtonsView = null;

    private Button mDelayButton = null;
    private Animation mDelayButtonUnfocusAnimation = null;
    private Animation mDelayButtonUnfocusStayAnimation = null;

    private Button mUpdateButton = null;
    private Animation mUpdateButtonUnfocusAnimation = null;
    private Animation mUpdateButtonUnfocusStayAnimation = null;

    private int mFocus = FOCUS_NO;
    /**
     * Version code of the media app when this prompt was built, -1 when it was not installed;
     * handleChanges compares new readings against it.
     */
    private int mMediaappVersion = -1;
    /**
     * Set once a change of the media app closes its prompt. A close sent while another screen
     * covers the prompt is dropped, so resume() sends it again.
     */
    private boolean mOutdated = false;

    private Router mRouter;
    private AppUpdateReceiver mAppUpdateReceiver;
    private Disposable mAppUpdateDisp;

    private AskUpdateController mAskUpdateController;

    /**
     * Creates the reusable views, fonts and animations up front so show() only fills them, and
     * snapshots the media app version for later comparison.
     */
    public AskUpdate(Activity activity, int mode, ViewGroup root, AskUpdateController askUpdateController) {
        mActivity = activity;
        mMode = mode;
        mRoot = root;

        LauncherApp launcherApp = (LauncherApp)mActivity.getApplication();
        mRouter = launcherApp.getRouter();
        mFontsProvider = launcherApp.getFontsProvider();

        LayoutInflater inflater = mActivity.getLayoutInflater();
        if (mMainView == null) {
            mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_ask_update, null);
        }

        loadViewsStateless();

        mAppUpdateReceiver = launcherApp.getAppUpdateReceiver();

        InstalledApplication installedMediaapp = InstalledApplicationsList.mediaapp(activity);
        mMediaappVersion = (installedMediaapp != null) ? installedMediaapp.versionCode() : -1;

        mAskUpdateController = askUpdateController;
    }

    @Override
    public String getTag() {
        // Every instance returns the same tag, the class name.
        return getClass().getName();
    }

    @Override
    public void show() {
        // A second show() while shown does nothing, which also prevents a second subscription to
        // app changes.
        if (mIsShown)
            return;

        LayoutInflater inflater = mActivity.getLayoutInflater();
        if (mMainView == null) {
            mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_ask_update, null);
        }

        prepare();

        // Adding a view that already has a parent throws, so the flag keeps the view from being
        // added while it is still attached.
        if(!mIsAdded) {
            mRoot.addView(mMainView);
            mIsAdded = true;
        }

        if (mAppearAnimation != null){
            mAppearAnimation.setAnimationListener(this);
            mMainView.startAnimation(mAppearAnimation);
        }

        // Every emitted change runs handleChanges; errors and completion are ignored. The
        // subscription lives until hide() disposes it.
        mAppUpdateDisp = mAppUpdateReceiver.getChanges().subscribe(
                applicationsChangesList -> handleChanges(),
                throwable -> {},
                () -> {}
        );

        mIsShown = true;
    }

    @Override
    public void resume() {
        // mOutdated is set only by close() in media app modes, so only those prompts resend the
        // close when they come back on top.
        if (mOutdated) {
            mRouter.putCommand(Command.CLOSE_ASK_UPDATE);
        }
    }

    @Override
    public void hide() {
        if (!mIsShown)
            return;
        mIsShown = false;

        // Switching to FOCUS_NO plays the unfocus animation on whichever button had focus and
        // resets mFocus, so the next prepare() starts from a clean state.
        switchFocus(FOCUS_NO);

        // With a hide animation the view stays attached until onAnimationEnd removes it; without
        // one it is detached at once.
        if (mHideAnimation != null){
            mHideAnimation.setAnimationListener(this);
            mMainView.startAnimation(mHideAnimation);
        } else {
            mRoot.removeView(mMainView);
            mIsAdded = false;
        }

        if (mAppUpdateDisp != null && !mAppUpdateDisp.isDisposed()) {
            mAppUpdateDisp.dispose();
        }

        // The time is stored on every hide, whether the user updated, delayed or the prompt was
        // closed by an app change, so the controller waits its interval before asking again.
        saveAskUpdateTime();
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public  void onAnimationEnd(Animation animation) {
        // Only the hide animation detaches the view; the removal is posted so it runs after this
        // animation callback has returned.
        if (animation == mHideAnimation){
            mRoot.post(() -> {
                mRoot.removeView(mMainView);
                mIsAdded = false;
            });
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onClick(View v) {
        // Both button layouts have their own Update id and both map to the mode's command; Delay
        // exists only in the two-button layout and maps to BACK.
        if (v.getId() == R.id.AskUpdate1Update ||
            v.getId() == R.id.AskUpdate2Update)
        {
            Command command = modeToRouterCommand(mMode);
            if (command != null) {
                mRouter.putCommand(command);
            }
        }
        else if (v.getId() == R.id.AskUpdate2Delay) {
            mRouter.putCommand(Command.BACK);
        }
    }

    @Override
    public boolean processKeyUp(int keyCode) {
        // Returns true when the key was consumed. Left and right move focus only in delayed modes,
        // with Delay left of Update. Confirm keys act on the focused button. In delayed modes back
        // first moves focus from Update to Delay and a second press sends BACK; in forced modes
        // back is not consumed here.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if(IsDelayedMode(mMode) && mFocus == FOCUS_UPDATE){
                    switchFocus(FOCUS_DELAY);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(IsDelayedMode(mMode) && mFocus == FOCUS_DELAY){
                    switchFocus(FOCUS_UPDATE);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // With no command for the mode the key falls through to return false.
                if (mFocus == FOCUS_UPDATE) {
                    Command command = modeToRouterCommand(mMode);
                    if (command != null) {
                        mRouter.putCommand(command);
                        return true;
                    }
                }
                else if (mFocus == FOCUS_DELAY){
                    mRouter.putCommand(Command.BACK);
                    return true;
                }
            break;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:
                if (IsDelayedMode(mMode)) {
                    if (mFocus == FOCUS_UPDATE) {
                        switchFocus(FOCUS_DELAY);
                        return true;
                    }
                    else if (mFocus == FOCUS_DELAY){
                        mRouter.putCommand(Command.BACK);
                        return true;
                    }
                }
            break;
            default:
            break;
        }
        return false;
    }

    /**
     * loadViewsStateless runs first because it detaches the previous mButtonsView, which must
     * still be set at that point; only then is the buttons view chosen anew for the current mode.
     */
    private void prepare() {
        loadViewsStateless();

        mButtonsView = null;
        mDelayButton = null;
        mUpdateButton = null;

        if (IsDelayedMode(mMode)) {
            mButtonsView = mButtonsView2;
        }
        else if (IsForcedMode(mMode)) {
            mButtonsView = mButtonsView1;
        }

        if (mButtonsView != null) {
            if (IsDelayedMode(mMode)) {
                mDelayButton = mButtonsView.findViewById(R.id.AskUpdate2Delay);
                mDelayButton.setTypeface(mFont);
                mDelayButton.setOnClickListener(this);

                mUpdateButton = mButtonsView.findViewById(R.id.AskUpdate2Update);
                mUpdateButton.setTypeface(mFont);
                mUpdateButton.setOnClickListener(this);

                if (mMode == MODE_DELAY) {
                    ScreenLog.message("AskUpdate", "AskUpdate mode == MODE_DELAY");
                }
                else if (mMode == MODE_LAUNCHER_DELAY) {
                    ScreenLog.message("AskUpdate", "AskUpdate mode == MODE_LAUNCHER_DELAY");
                }
                else if (mMode == MODE_FIRMWARE_DELAY) {
                    ScreenLog.message("AskUpdate", "AskUpdate mode == MODE_FIRMWARE_DELAY");
                }
            } else if (IsForcedMode(mMode)) {
                mUpdateButton = mButtonsView.findViewById(R.id.AskUpdate1Update);
                mUpdateButton.setTypeface(mFont);
                mUpdateButton.setOnClickListener(this);

                if (mMode == MODE_FORCED) {
                    ScreenLog.message("AskUpdate", "AskUpdate mode == MODE_FORCED");
                } else if (mMode == MODE_LAUNCHER_FORCED) {
                    ScreenLog.message("AskUpdate", "AskUpdate mode == MODE_LAUNCHER_FORCED");
                } else if (mMode == MODE_FIRMWARE_FORCED) {
                    ScreenLog.message("AskUpdate", "AskUpdate mode == MODE_FIRMWARE_FORCED");
                }
            }
            // The buttons view added here is detached again at the start of the next prepare().
            mButtonsPlace.addView(mButtonsView);
        }

        if (mDelayButton != null){
            // MULTIPLY tints the button background by the button_focus color.
            mDelayButton.getBackground().setColorFilter(mActivity.getResources().getColor(R.color.button_focus), PorterDuff.Mode.MULTIPLY);
        }
        if (mUpdateButton != null) {
            mUpdateButton.getBackground().setColorFilter(mActivity.getResources().getColor(R.color.button_focus), PorterDuff.Mode.MULTIPLY);
        }

        // The title depends only on the target group, the subtitle below on the exact mode; an
        // unknown mode gets empty texts.
        if (IsApplicationMode(mMode)) {
            mTitle.setText(mActivity.getString(R.string.ask_update_title));
        } else if (IsLauncherMode(mMode)) {
            mTitle.setText(mActivity.getString(R.string.ask_update_title_launcher));
        } else if (IsFirmwareMode(mMode)) {
            mTitle.setText(mActivity.getString(R.string.ask_update_title_firmware));
        } else {
            mTitle.setText("");
        }

        if (mMode == MODE_DELAY) {
            mSubtitle.setText(mActivity.getString(R.string.ask_update_subtitle_delay));
        }
        else if (mMode == MODE_LAUNCHER_DELAY) {
            mSubtitle.setText(mActivity.getString(R.string.ask_update_subtitle_delay_launcher));
        }
        else if (mMode == MODE_FIRMWARE_DELAY) {
            mSubtitle.setText(mActivity.getString(R.string.ask_update_subtitle_delay_firmware));
        }
        else if (mMode == MODE_FORCED) {
            mSubtitle.setText(mActivity.getString(R.string.ask_update_subtitle_forced));
        }
        else if (mMode == MODE_LAUNCHER_FORCED) {
            mSubtitle.setText(mActivity.getString(R.string.ask_update_subtitle_forced_launcher));
        }
        else if (mMode == MODE_FIRMWARE_FORCED) {
            mSubtitle.setText(mActivity.getString(R.string.ask_update_subtitle_forced_firmware));
        }
        else {
            mSubtitle.setText("");
        }

        // Focus is placed last, once the buttons for this mode are set; every show starts with
        // Update focused.
        switchFocus(FOCUS_UPDATE);
    }

    /**
     * Each font is fetched only once and then cached in its field.
     */
    private void loadFonts() {
        if (mFont == null)
            mFont = mFontsProvider.getFont(FontsProvider.FontType.BASE);
        if (mFontThin == null)
            mFontThin = mFontsProvider.getFont(FontsProvider.FontType.BASE_THIN);
    }

    /**
     * Each resource is loaded or looked up only while its field is null, so repeated calls from
     * the constructor and prepare() reuse them; detaching the current buttons view is the only
     * step done on every call.
     */
    private void loadViewsStateless() {
        loadFonts();

        if (mAppearAnimation == null)
            mAppearAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_appear);
        if (mHideAnimation == null){
            mHideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_hide);
        }

        if (mTitle == null) {
            mTitle = mMainView.findViewById(R.id.AskUpdateTitle);
            mTitle.setTypeface(mFont);
        }

        if (mSubtitle == null) {
            mSubtitle = mMainView.findViewById(R.id.AskUpdateSubtitle);
            mSubtitle.setTypeface(mFont);
        }

        if (mButtonsPlace != null && mButtonsView != null) {
            mButtonsPlace.removeView(mButtonsView);
        }
        if (mButtonsPlace == null) {
            mButtonsPlace = mMainView.findViewById(R.id.AskUpdateButtonsPlace);
        }

        LayoutInflater inflater = mActivity.getLayoutInflater();
        if (mButtonsView1 == null) {
            mButtonsView1 = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_ask_update_buttons_1, null);
        }
        if (mButtonsView2 == null) {
            mButtonsView2 = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_ask_update_buttons_2, null);
        }

        // Each button gets its own unfocus animation objects so both can run at the same time, as
        // when leaving FOCUS_NO.
        if (mDelayButtonUnfocusAnimation == null){
            mDelayButtonUnfocusAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus);
        }
        if (mDelayButtonUnfocusStayAnimation== null){
            mDelayButtonUnfocusStayAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus_stay);
        }

        if (mUpdateButtonUnfocusAnimation == null){
            mUpdateButtonUnfocusAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus);
        }
        if (mUpdateButtonUnfocusStayAnimation== null){
            mUpdateButtonUnfocusStayAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus_stay);
        }
    }

    /**
     * Takes focus off the button of the current state, then gives it to the button of the new
     * state. From FOCUS_NO both buttons get the unfocus stay animation; from FOCUS_UPDATE to
     * FOCUS_DELAY only Update plays the unfocus animation and Delay is focused with its animation
     * cleared. The new target's button must exist, so FOCUS_DELAY is asked only in delayed modes.
     */
    private void switchFocus(int focus){
        if (mFocus == FOCUS_NO) {
            if (mUpdateButton != null) {
                mUpdateButton.setFocusable(false);
                mUpdateButton.setFocusableInTouchMode(false);
                mUpdateButton.clearFocus();
                mUpdateButton.startAnimation(mUpdateButtonUnfocusStayAnimation);
            }

            if (mDelayButton != null){
                mDelayButton.setFocusable(false);
                mDelayButton.setFocusableInTouchMode(false);
                mDelayButton.clearFocus();
                mDelayButton.startAnimation(mDelayButtonUnfocusStayAnimation);
            }
        }

        if (mFocus == FOCUS_UPDATE) {
            if (mUpdateButton != null) {
                mUpdateButton.setFocusable(false);
                mUpdateButton.setFocusableInTouchMode(false);
                mUpdateButton.clearFocus();
                mUpdateButton.startAnimation(mUpdateButtonUnfocusAnimation);
            }
        }

        if (mFocus == FOCUS_DELAY) {
            if (mDelayButton != null){
                mDelayButton.setFocusable(false);
                mDelayButton.setFocusableInTouchMode(false);
                mDelayButton.clearFocus();
                mDelayButton.startAnimation(mDelayButtonUnfocusAnimation);
            }
        }

        mFocus = focus;

        if (mFocus == FOCUS_UPDATE) {
            mUpdateButton.setFocusable(true);
            mUpdateButton.setFocusableInTouchMode(true);
            mUpdateButton.requestFocus();
            mUpdateButton.clearAnimation();
        }
        if (mFocus == FOCUS_DELAY) {
            mDelayButton.setFocusable(true);
            mDelayButton.setFocusableInTouchMode(true);
            mDelayButton.requestFocus();
            mDelayButton.clearAnimation();
        }
    }

    /**
     * Each known mode belongs to exactly one of the three target groups and to exactly one of
     * delayed or forced.
     */
    public static boolean IsApplicationMode(int mode)
    {
        return (mode == MODE_DELAY || mode == MODE_FORCED);
    }

    public static boolean IsLauncherMode(int mode)
    {
        return (mode == MODE_LAUNCHER_DELAY || mode == MODE_LAUNCHER_FORCED);
    }

    public static boolean IsFirmwareMode(int mode)
    {
        return (mode == MODE_FIRMWARE_DELAY || mode == MODE_FIRMWARE_FORCED);
    }

    public static boolean IsDelayedMode(int mode) {
        return (mode == MODE_DELAY || mode == MODE_LAUNCHER_DELAY || mode == MODE_FIRMWARE_DELAY);
    }

    public static boolean IsForcedMode(int mode) {
        return (mode == MODE_FORCED || mode == MODE_LAUNCHER_FORCED || mode == MODE_FIRMWARE_FORCED);
    }

    /**
     * Unknown modes map to null, and callers then send no command.
     */
    private Command modeToRouterCommand(int mode) {
        switch (mode) {
            case AskUpdate.MODE_DELAY:
            case AskUpdate.MODE_FORCED:
                return Command.UPDATE_MEDIAAPP;
            case AskUpdate.MODE_LAUNCHER_DELAY:
            case AskUpdate.MODE_LAUNCHER_FORCED:
                return Command.UPDATE_LAUNCHER;
            case AskUpdate.MODE_FIRMWARE_DELAY:
            case AskUpdate.MODE_FIRMWARE_FORCED:
                return Command.UPDATE_FIRMWARE;
            default:
                return null;
        }
    }

    // Closes the dialog when the media app was removed, newly installed or upgraded
    private void handleChanges() {
        // A missing media app reads as version -1. Built with 120, a change to 125 closes the
        // prompt, a change to 110 does not; built with -1, any install with a positive code closes
        // it; built with 120, removal closes it.
        InstalledApplication installedMediaapp = InstalledApplicationsList.mediaapp(mActivity);
        int installedMediaappVersion = (installedMediaapp != null) ? installedMediaapp.versionCode() : -1;
        if (mMediaappVersion != -1 && installedMediaappVersion == -1) {
            close();
        }
        else if (mMediaappVersion == -1 && installedMediaappVersion > 0) {
            close();
        }
        else if (mMediaappVersion < installedMediaappVersion) {
            close();
        }
    }

    /**
     * May run on every qualifying change while subscribed, so the close command can be sent more
     * than once.
     */
    private void close() {
        // Launcher and firmware prompts close only while on top, as a change is not theirs.
        mOutdated = IsApplicationMode(mMode);
        mRouter.putCommand(Command.CLOSE_ASK_UPDATE);
    }

    private void saveAskUpdateTime() {
        // One stored time per target; an unknown mode stores nothing.
        switch (mMode) {
            case AskUpdate.MODE_DELAY:
            case AskUpdate.MODE_FORCED:
                mAskUpdateController.saveMediaappUpdateTime();
                break;
            case AskUpdate.MODE_LAUNCHER_DELAY:
            case AskUpdate.MODE_LAUNCHER_FORCED:
                mAskUpdateController.saveLauncherUpdateTime();
                break;
            case AskUpdate.MODE_FIRMWARE_DELAY:
            case AskUpdate.MODE_FIRMWARE_FORCED:
                mAskUpdateController.saveFirmwareUpdateTime();
                break;
        }
    }
}
