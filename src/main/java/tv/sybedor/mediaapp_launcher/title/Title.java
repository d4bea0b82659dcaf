/*
 * Shows the launcher's title bar: it inflates a layout into a given root group, animates it in and
 * out, and draws one screen setup per view state that it receives from a TitleController. The
 * constructor looks up every child view once. show() adds the layout, starts the controller and
 * subscribes to its view states. hide() undoes this, but the layout is only detached when the hide
 * animation ends. showCurrentState maps each state to a private routine that sets the title,
 * subtitle, applications button, clock and focus. Key and touch input go through a three-value
 * focus field, and presses are forwarded to the controller.
 */
package tv.sybedor.mediaapp_launcher.title;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import by.mts.tv_launcher.R;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.Locale;

import tv.sybedor.mediaapp_launcher.ApplicationConfig;
import tv.sybedor.mediaapp_launcher.Clock;
import tv.sybedor.mediaapp_launcher.FontsProvider;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.common.IFragmentView;

/**
 * The same instance is the root's touch listener and the listener for both window animations, so
 * the callbacks tell events apart by comparing object identity.
 */
public class Title implements IFragmentView, Animation.AnimationListener, View.OnTouchListener {
    // region Private
    private static final int FOCUS_NO = 0;
    private static final int FOCUS_MAIN = 1;
    private static final int FOCUS_APPLICATIONS = 2;
    private Activity mActivity = null;
    private String TAG = getClass().getName();
    /**
     * mIsShown turns false as soon as hide() runs, while mIsAdded stays true until the hide
     * animation has finished and the view has really been removed.
     */
    private boolean mIsShown = false;
    private boolean mIsAdded = false;
    private ViewGroup mRoot = null;
    private View mMainView = null;
    private Animation mAppearAnimation = null;
    private Animation mHideAnimation = null;
    private Typeface mFont = null;
    private Typeface mFontThin = null;
    private Typeface mTitleFont = null;
    private Typeface mSubTitleFont = null;
    private Typeface mApplicationsButtonFont = null;
    private TextView mTitle = null;
    private TextView mTitleTextRight = null;
    private TextView mSubTitle = null;
    private Animation mSubTitleAnimation = null;
    private Animation mSubTitleAnimationLong = null;
    /**
     * Lets update() be called repeatedly without restarting the subtitle animation from its first
     * frame on each call.
     */
    private boolean mIsSubtitleanimationStarted = false;
    private Runnable mLoadingAnimation = null;
    private int mLoadingAnimationIndex = 0;
    private boolean mIsVisibleApplicationsButton = false;
    private Button mApplicationsButton = null;
    private Animation mApplicationsButtonUnfocusAnimation = null;
    private Animation mApplicationsButtonUnfocusStayAnimation = null;
    private boolean mIsClockVisible = false;
    private boolean mIsVisibleSubTitle = false;
    /**
     * Starts at FOCUS_MAIN, so a resume() before any state arrives focuses the subtitle.
     */
    private int mFocus = FOCUS_MAIN;
    /**
     * These three subtitle settings are only stored by switchSubTitle; update() applies them to
     * the view when the title is shown.
     */
    private String mSubTitleString = "";
    private boolean mSubTitleHasAnimation = false;
    private boolean mSubTitleIsAnimationLong = false;

    /**
     * Starts as an empty disposable, so hide() can dispose it without a null check.
     */
    private Disposable mViewStateDisp = Disposables.empty();
    /**
     * Stays null until a LOADING state subscribes to progress; unsubscribe() accepts null.
     */
    private Disposable mLoadingDisp;
    /**
     * Null means that the next state received is always applied; hide() resets it so that a later
     * show() redraws the current state.
     */
    private TitleController.ViewState mCurrentState = null;
    /**
     * Read by the loading runnable on each tick, so clearing it ends the repeating chain on the
     * next tick.
     */
    private boolean mEnableLoadingAnimation = false;
    private Clock mClock;
    private FontsProvider mFontsProvider;
    private TitleController mTitleController;
    // endregion

    // region Constructors
    public Title(Activity activity, ViewGroup rootView, TitleController titleController) {
        mActivity = activity;
        mRoot = rootView;
        mRoot.setOnTouchListener(this);
        LauncherApp application = (LauncherApp) activity.getApplication();
        mFontsProvider = application.getFontsProvider();
        // main view
        LayoutInflater inflator = mActivity.getLayoutInflater();

        // A new instance always has a null mMainView, so the layout is inflated here; show()
        // repeats the same check.
        if (mMainView == null) {
            mMainView = inflator.inflate(R.layout.tv_sybedor_mediaapp_launcher_title, null);
        }

        // Must come after inflation, because every child lookup goes through mMainView.
        loadViewsStateless();
        mClock = new Clock(mActivity, rootView);

        mTitleController = titleController;
    }
    // endregion

    // region IFragmentView

    @Override
    public String getTag() {
        return getClass().getName();
    }

    @Override
    public void show() {
        // Repeated calls do nothing, so the controller is not started twice and no second
        // subscription is made.
        if (mIsShown)
            return;
        LayoutInflater inflator = mActivity.getLayoutInflater();

        if (mMainView == null) {
            mMainView = inflator.inflate(R.layout.tv_sybedor_mediaapp_launcher_title, null);
        }
        // Prevents a second addView of the same view while it is still attached from an earlier
        // show.
        if (!mIsAdded) {
            mRoot.addView(mMainView);
            mIsAdded = true;
        }

        // The listener is set again each time; onAnimationEnd uses it to notify the controller
        // once the appear animation completes.
        if (mAppearAnimation != null) {
            mAppearAnimation.setAnimationListener(this);
            mMainView.startAnimation(mAppearAnimation);
        }
        mIsShown = true;

        // mIsClockVisible is set by earlier states, so a re-show brings back the clock if the last
        // state used it.
        if (mIsClockVisible) {
            mClock.show();
        }

        // The controller is started before the subscription is made; errors and completion are
        // swallowed, and either one simply ends delivery.
        mTitleController.start();
        mViewStateDisp = mTitleController.getViewState().subscribe(this::showCurrentState, e->{}, ()->{});
    }

    @Override
    public void resume() {
        // Applies the stored focus again without animations, restoring the focusability that
        // pause() removed from the button.
        switchFocus(mFocus, false);
    }

    @Override
    public void pause() {
        mTitle.setFocusable(false);
        mApplicationsButton.setFocusable(false);
    }

    @Override
    public void hide() {
        if (!mIsShown) return;
        mIsShown = false;

        // With a hide animation, the view is removed in onAnimationEnd; without one, it is removed
        // at once.
        if (mHideAnimation != null) {
            mHideAnimation.setAnimationListener(this);
            mMainView.startAnimation(mHideAnimation);
        }
        else {
            mRoot.removeView(mMainView);
            mIsAdded = false;
        }
        mClock.hide();
        // Cleared so that the first state after the next show() is never skipped as a duplicate.
        mCurrentState = null;
        mTitleController.stop();
        // Stops delivery of view states and progress while hidden; show() subscribes afresh.
        mViewStateDisp.dispose();
        unsubscribe(mLoadingDisp);
    }

    // endregion

    // region Public

    public void showCurrentState(TitleController.ViewState viewState) {
        // Repeated emissions of the same enum value are ignored, so a LOADING state sent twice
        // keeps its running progress subscription.
        if (mCurrentState == viewState)
            return;
        // Progress belongs to LOADING alone, which subscribes afresh, so a late value cannot
        // overwrite another state's title.
        unsubscribe(mLoadingDisp);
        switch (viewState) {
            case LAUNCHER_START:
                launcherStart();
                break;
            case READY:
                ready();
                break;
            case LOADING:
                loadingMediaapp();
                break;
            case LOADING_ERROR:
                loadingError();
                break;
            case INSTALL:
                intallMediaapp();
                break;
            case NO_INTERNET:
                noInternet();
                break;
            case WRONG_TIME:
                wrongTime();
                break;
            case NO_SERVICE:
                noService();
                break;
            default:
                break;
        }
        // Recorded only after the routine has run, so the comparison above checks against what is
        // actually on screen.
        mCurrentState = viewState;
    }

    public void forceFocusMain() {
        if (mFocus != FOCUS_MAIN)
            switchFocus(FOCUS_MAIN);
    }

    /**
     * INVISIBLE keeps the layout space of both title views, so the rest of the bar does not shift.
     */
    public void setIsVisibleTitle(boolean visible) {
        if (visible) {
            mTitle.setVisibility(View.VISIBLE);
            mTitleTextRight.setVisibility(View.VISIBLE);
        } else {
            mTitle.setVisibility(View.INVISIBLE);
            mTitleTextRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both overloads are no-ops if the title view was not found.
     */
    public void setTitle(String text) {
        if (mTitle != null) {
            mTitle.setText(text);
        }
    }

    public void setTitle(int resourse_id) {
        if (mTitle != null) {
            mTitle.setText(resourse_id);
        }
    }

    public void setTitleRightText(String text) {
        if (mTitleTextRight != null) {
            mTitleTextRight.setText(text);
        }
    }

    public void setIsVisibleSubTitle(boolean visible) {
        mIsVisibleSubTitle = visible;
        update();
    }

    /**
     * The hidden button uses GONE, and focus moves back to the subtitle so that focus never rests
     * on a missing button.
     */
    public void setIsVisibleApplicationsButton(boolean visible) {
        mIsVisibleApplicationsButton = visible;
        if (mIsVisibleApplicationsButton)
            mApplicationsButton.setVisibility(View.VISIBLE);
        else
            mApplicationsButton.setVisibility(View.GONE);
        if (!mIsVisibleApplicationsButton && mFocus == FOCUS_APPLICATIONS)
            switchFocus(FOCUS_MAIN);
    }

    /**
     * Resolves the resource id to text and delegates to the string overload.
     */
    public void switchSubTitle(int resourse_id, boolean withAnimation, boolean animationDurationIsLong) {
        switchSubTitle(mActivity.getString(resourse_id), withAnimation, animationDurationIsLong);
    }

    /**
     * A change of duration clears the started flag so update() starts the other animation. For
     * example, going from long to short calls setupTitleAnimation(false), while new text with the
     * same duration leaves the running animation alone.
     */
    public void switchSubTitle(String subTitleString, boolean withAnimation, boolean animationDurationIsLong) {
        boolean animationDurationIsChanged = (mSubTitleIsAnimationLong != animationDurationIsLong);
        mSubTitleString = subTitleString;
        mSubTitleHasAnimation = withAnimation;
        mSubTitleIsAnimationLong = animationDurationIsLong;
        if (animationDurationIsChanged)
            mIsSubtitleanimationStarted = false;
        update();
    }

    /**
     * Does nothing while hidden; the stored subtitle settings take effect on the next call made
     * while shown.
     */
    public void update() {
        if (!mIsShown) return;

        // The subtitle is hidden whenever the applications button holds focus, whatever
        // mIsVisibleSubTitle says.
        if (mIsVisibleSubTitle && mFocus != FOCUS_APPLICATIONS) {
            mSubTitle.setVisibility(View.VISIBLE);
            if (mSubTitleHasAnimation) {
                if (!mIsSubtitleanimationStarted) {
                    setupTitleAnimation(mSubTitleIsAnimationLong);
                    mIsSubtitleanimationStarted = true;
                }
            } else {
                mSubTitle.clearAnimation();
                mIsSubtitleanimationStarted = false;
            }
            // The text is set on every call, even when the animation is not restarted.
            mSubTitle.setText(mSubTitleString);
        } else {
            mSubTitle.clearAnimation();
            mIsSubtitleanimationStarted = false;
            mSubTitle.setVisibility(View.INVISIBLE);
        }
    }

    // endregion

    // region Animation.AnimationListener

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The controller is told the title is visible only once the appear animation has finished.
        if (animation == mAppearAnimation) {
            mTitleController.viewDidShow();
        }

        if (animation == mHideAnimation) {
            // Removal is posted to the root, so the view is detached after this callback returns
            // rather than while its own animation is still finishing.
            mRoot.post(() -> {
                mRoot.removeView(mMainView);
                mIsAdded = false;
            });
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    // endregion

    // region onTouchListener

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the finger-up event is handled; down and move events return false and pass through.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }

        // A press is forwarded only when the touched view's id equals the applications button's
        // id.
        if (v.getId() == mApplicationsButton.getId()) {
            mTitleController.pressAllApplications();
            return true;
        }
        return false;
    }

    // endregion

    // region processKeyUp

    @Override
    public boolean processKeyUp(int keyCode) {

        // Returns true only for keys it handled; the caller can still process anything that
        // returns false.
        switch (keyCode) {
            // MENU opens all applications whatever holds focus, even with the button hidden.
            case KeyEvent.KEYCODE_MENU:
                mTitleController.pressAllApplications();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                // Confirm keys act on the focused element; with FOCUS_NO they fall through and
                // return false.
                if (mFocus == FOCUS_MAIN) {
                    // subtitle
                    mTitleController.pressSubTitle();
                    return true;
                } else if (mFocus == FOCUS_APPLICATIONS) {
                    // all apps
                    mTitleController.pressAllApplications();
                    return true;
                }
                break;

            // Back-type keys move focus back to the subtitle but still return false, so the caller
            // also receives them.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ESCAPE:
                if (mFocus != FOCUS_MAIN)
                    switchFocus(FOCUS_MAIN);
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Moving down is allowed only if the button is visible, which keeps focus off a
                // GONE view.
                if (mFocus == FOCUS_MAIN && mIsVisibleApplicationsButton) {
                    switchFocus(FOCUS_APPLICATIONS);
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                if (mFocus == FOCUS_APPLICATIONS) {
                    switchFocus(FOCUS_MAIN);
                    return true;
                }
                break;
        }

        return false;
    }

    // endregion

    // region Private

    private void switchFocus(int focus) {
        switchFocus(focus, true);
    }
    /**
     * Logs the change, then takes focusability and focus away from the old target before
     * requesting focus on the new one, so the two views never compete.
     */
    private void switchFocus(int focus, boolean withAnimation) {
        ScreenLog.message("Title",String.format("Title switching focus %s -> %s", focusToString(mFocus), focusToString(focus)));
        mFocus = focus;
        if (mFocus == FOCUS_MAIN) {
            mApplicationsButton.setFocusable(false);
            mApplicationsButton.setFocusableInTouchMode(false);
            mApplicationsButton.clearFocus();

            mSubTitle.setFocusable(true);
            mSubTitle.setFocusableInTouchMode(true);
            mSubTitle.requestFocus();
            // The main focus makes the subtitle visible even if mIsVisibleSubTitle is false; a
            // later update() may hide it again.
            mSubTitle.setVisibility(View.VISIBLE);

            // resume() passes false here, so restoring focus does not replay the button's unfocus
            // animation or restart the subtitle animation.
            if (withAnimation) {
                mApplicationsButton.startAnimation(mApplicationsButtonUnfocusAnimation);
                setupTitleAnimation(mSubTitleIsAnimationLong);
            }
        } else if (mFocus == FOCUS_APPLICATIONS) {
            mSubTitle.setFocusable(false);
            mSubTitle.setFocusableInTouchMode(false);
            mSubTitle.clearFocus();
            mSubTitle.clearAnimation();
            mSubTitle.setVisibility(View.INVISIBLE);

            mApplicationsButton.setFocusable(true);
            mApplicationsButton.setFocusableInTouchMode(true);
            mApplicationsButton.requestFocus();
            mApplicationsButton.clearAnimation();
            mApplicationsButton.setVisibility(View.VISIBLE);

        } else if (mFocus == FOCUS_NO) {

            mSubTitle.setFocusable(false);
            mSubTitle.setFocusableInTouchMode(false);
            mSubTitle.clearFocus();
            mSubTitle.clearAnimation();
            mSubTitle.setVisibility(View.INVISIBLE);

            mApplicationsButton.setFocusable(false);
            mApplicationsButton.setFocusableInTouchMode(false);
            mApplicationsButton.clearFocus();
            mApplicationsButton.clearAnimation();
            mApplicationsButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Picks the long or short subtitle animation loaded in loadViewsStateless.
     */
    private void setupTitleAnimation(boolean isLong) {
        if (isLong)
            mSubTitle.startAnimation(mSubTitleAnimationLong);
        else
            mSubTitle.startAnimation(mSubTitleAnimation);
    }

    /**
     * The two base fonts are always loaded. The title, subtitle and button fonts depend on
     * ApplicationConfig.app, and any failure is swallowed so they stay null. loadViewsStateless
     * then falls back to mFont, and only one configuration sets a button font.
     */
    private void loadFonts() {
        if (mFont == null) {
            mFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/" + "Lato-Thin.ttf");
        }
        if (mFontThin == null) {
            mFontThin = Typeface.createFromAsset(mActivity.getAssets(), "fonts/" + "Lato-Hairline.ttf");
        }

        if (mTitleFont == null) {
            try {
                if (ApplicationConfig.app == ApplicationConfig.APPLICATION_ALMATV)
                    mTitleFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/" + "museosans_regular.ttf");
                else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV)
                    mTitleFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/" + "truth_light.ttf");
                else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_CHANNELONE)
                    mTitleFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/" + "museosans_regular.ttf");
            } catch (Exception e) {
            }
        }
        if (mSubTitleFont == null) {
            try {
                if (ApplicationConfig.app == ApplicationConfig.APPLICATION_ALMATV)
                    mSubTitleFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/" + "museosans_regular.ttf");
                else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV)
                    mSubTitleFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/" + "HelveticaNeue-Light.ttf");
                else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_CHANNELONE)
                    mSubTitleFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/" + "museosans_regular.ttf");
            } catch (Exception e) {
            }
        }
        if (mApplicationsButtonFont == null) {
            try {
                if (ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV)
                    mApplicationsButtonFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/" + "HelveticaNeue-Light.ttf");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each member is created only while it is still null, so a repeat call keeps existing views
     * and animations. The short-animation reset near the end, however, runs on every call.
     */
    private void loadViewsStateless() {

        loadFonts();

        if (mAppearAnimation == null)
            mAppearAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_appear);
        if (mHideAnimation == null)
            mHideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_hide);

        if (mTitle == null) {
            mTitle = mMainView.findViewById(R.id.TitleText);
            if (mTitleFont != null)
                mTitle.setTypeface(mTitleFont);
            else
                mTitle.setTypeface(mFont);
        }

        if (mTitleTextRight == null) {
            mTitleTextRight = mMainView.findViewById(R.id.TitleTextRight);
            if (mTitleTextRight != null) {
                if (mTitleFont != null)
                    mTitleTextRight.setTypeface(mTitleFont);
                else
                    mTitleTextRight.setTypeface(mFont);
            }
        }

        if (mSubTitle == null) {
            mSubTitle = mMainView.findViewById(R.id.SubtitleText);
            if (mSubTitleFont != null)
                mSubTitle.setTypeface(mSubTitleFont);
            else
                mSubTitle.setTypeface(mFont);
        }
        if (mSubTitleAnimation == null) {
            mSubTitleAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.subtitle);
        }
        if (mSubTitleAnimationLong == null) {
            mSubTitleAnimationLong = AnimationUtils.loadAnimation(mActivity, R.anim.subtitle_long);
        }
        // Resets to the short duration and starts it on the subtitle, matching the default that
        // switchSubTitle compares against.
        mSubTitleIsAnimationLong = false;
        setupTitleAnimation(mSubTitleIsAnimationLong);

        if (mApplicationsButton == null) {
            mApplicationsButton = mMainView.findViewById(R.id.ApplicationsButton);
            if (mApplicationsButtonFont != null)
                mApplicationsButton.setTypeface(mApplicationsButtonFont);
            else
                mApplicationsButton.setTypeface(mFont);

            // Multiplies the button background by the button_focus colour; this runs only on the
            // first lookup, so the tint is applied once.
            mApplicationsButton.getBackground().setColorFilter(mActivity.getResources().getColor(R.color.button_focus), PorterDuff.Mode.MULTIPLY);
        }
        if (mApplicationsButtonUnfocusAnimation == null) {
            mApplicationsButtonUnfocusAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus);
        }
        if (mApplicationsButtonUnfocusStayAnimation == null) {
            mApplicationsButtonUnfocusStayAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus_stay);
        }

        // Subtitle and button clicks reach the same controller calls as the confirm keys in
        // processKeyUp.
        if (mSubTitle != null) {
            mSubTitle.setOnClickListener(v -> {
                mTitleController.pressSubTitle();
            });
        }

        if (mApplicationsButton != null) {
            mApplicationsButton.setOnClickListener(v -> {
                mTitleController.pressAllApplications();
            });
        }

        // The runnable re-posts itself every 500 ms while loading is enabled, moving the index
        // forward and showing the matching text. Once disabled, it clears the text and stops
        // re-posting.
        if (mLoadingAnimation == null) {
            mLoadingAnimation = () -> {
                if (mTitleTextRight == null)
                    return;
                if (mEnableLoadingAnimation) {
                    // The index is incremented before lookup, so after a reset to 0 the first tick
                    // shows the text for index 1.
                    mLoadingAnimationIndex++;
                    int stringId = loadingAnimationTextIndexToStringId(mLoadingAnimationIndex);
                    mTitleTextRight.setText(stringId);
                } else {
                    mTitleTextRight.setText("");
                }
                if (mEnableLoadingAnimation && mLoadingAnimation != null)
                    mTitleTextRight.postDelayed(mLoadingAnimation, 500);
            };
        }
    }

    // LAUNCHER START STATE
    public void launcherStart() {
        // The start state shows a loading title with no focus and runs the text animation on the
        // right-hand view.
        setTitle(R.string.title_loading);
        switchFocus(FOCUS_NO);
        startLoadingAnimation();
    }

    // READY STATE
    public void ready() {
        // Focus is set before the visibility calls; the subtitle is animated with the long
        // duration, and the clock becomes visible.
        switchFocus(FOCUS_MAIN);
        setTitle(R.string.title);
        switchSubTitle(R.string.subtitle, true, true);
        stopLoadingAnimation();
        setIsVisibleTitle(true);
        setIsVisibleSubTitle(true);
        setIsVisibleApplicationsButton(true);
        mIsClockVisible = true;
        mClock.show();
    }

    //LOADING STATE
    private void loadingMediaapp(){
        // The title starts at "0%" and the progress subscription below replaces it with each value
        // received.
        setTitle(loadingProgress(0));
        // The loading subtitle is static, and the applications button is hidden in this state.
        switchSubTitle(R.string.subtitle_loading, false, true);
        stopLoadingAnimation();
        switchFocus(FOCUS_MAIN);
        setIsVisibleTitle(true);
        setIsVisibleSubTitle(true);
        setIsVisibleApplicationsButton(false);
        mIsClockVisible = true;
        mClock.show();

        // Kept so that showCurrentState and hide() can dispose it; showCurrentState always
        // disposes the old one before this runs.
        mLoadingDisp = mTitleController.getLoadingProgress()
                .subscribe(integer -> setTitle(loadingProgress(integer)), e->{}, ()->{});
    }

    //LOADING ERROR STATE
    private void loadingError(){
        setTitle(R.string.title);
        switchSubTitle(R.string.subtitle_internet_error, true, true);
        stopLoadingAnimation();
        switchFocus(FOCUS_MAIN);
        setIsVisibleTitle(true);
        setIsVisibleSubTitle(true);
        setIsVisibleApplicationsButton(true);
        mIsClockVisible = true;
        mClock.show();
    }

    private void intallMediaapp(){
        // Install shows a full "100%"; showCurrentState has dropped the progress subscription.
        setTitle(loadingProgress(100));
        switchSubTitle(R.string.subtitle_install, true, true);
        stopLoadingAnimation();
        switchFocus(FOCUS_MAIN);
        setIsVisibleTitle(true);
        setIsVisibleSubTitle(true);
        setIsVisibleApplicationsButton(true);
        mIsClockVisible = true;
        mClock.show();
    }

    //NO INTERNET STATE
    private void noInternet(){
        errorState(R.string.title_error_internet, R.string.subtitle_error_internet);
    }

    //WRONG TIME STATE
    private void wrongTime(){
        // Unlike the other error states, the clock is shown here as well; errorState itself leaves
        // the clock as the previous state left it.
        errorState(R.string.title_error_time, R.string.subtitle_error_time);
        mIsClockVisible = true;
        mClock.show();
    }

    private void noService(){
        errorState(R.string.title_error_service, R.string.subtitle_error_service);
    }

    //ERROR state
    private void errorState(int titleStringId, int subTitleStrinId){
        // Shared by the three error states: a long animated subtitle, no loading animation,
        // subtitle focus and a visible button.
        setTitle(titleStringId);
        switchSubTitle(subTitleStrinId, true,  true);
        stopLoadingAnimation();
        switchFocus(FOCUS_MAIN);
        setIsVisibleTitle(true);
        setIsVisibleSubTitle(true);
        setIsVisibleApplicationsButton(true);
    }


    //LOADING pm apps animation string id
    private int loadingAnimationTextIndexToStringId(int index) {
        // Cycles through four strings as the index climbs, for example index 5 gives mod 1 and the
        // first animated string; with the non-negative index used here the final else is not
        // reached.
        int result = 0;
        int mod = index % 4;

        if (mod == 0)
            result = R.string.pm_install_animated_0;
        else if (mod == 1)
            result = R.string.pm_install_animated_1;
        else if (mod == 2)
            result = R.string.pm_install_animated_2;
        else if (mod == 3)
            result = R.string.pm_install_animated_3;
        else
            result = R.string.pm_install_animated_1;

        return result;
    }


    private void startLoadingAnimation() {
        // Returns early so that a second call cannot start a second self-posting chain alongside
        // the first.
        if (mEnableLoadingAnimation) {
            return;
        }
        mEnableLoadingAnimation = true;
        // Reset so each new start begins its cycle at the same string.
        mLoadingAnimationIndex = 0;
        if (mTitleTextRight != null)
            mTitleTextRight.post(mLoadingAnimation);
    }

    private void stopLoadingAnimation() {
        // Only clears the flag and the text; any runnable already posted sees the flag on its next
        // tick and stops.
        mEnableLoadingAnimation = false;
        if (mTitleTextRight != null)
            mTitleTextRight.setText("");
    }

    /**
     * Formats with the default locale, for example 42 becomes "42%", where "%%" yields the literal
     * percent sign.
     */
    private String loadingProgress(int progress){
        return String.format(Locale.getDefault(), "%d%%", progress);
    }

    /**
     * Tolerates a null or already disposed subscription, so a state change and hide() can call it
     * without knowing whether loading ran.
     */
    private void unsubscribe(Disposable disposable){
        if(disposable != null && !disposable.isDisposed()){
            disposable.dispose();
        }
    }

    /**
     * Returns an empty string for any value other than the three focus constants.
     */
    private String focusToString(int focus){
        String text = "";
        switch (focus){
            case FOCUS_MAIN:
                text = "FOCUS_MAIN";
                break;
            case FOCUS_APPLICATIONS:
                text = "FOCUS_APPLICATIONS";
                break;
            case FOCUS_NO:
                text = "FOCUS_NO";
                break;
        }
        return text;
    }

    // endregion


}
