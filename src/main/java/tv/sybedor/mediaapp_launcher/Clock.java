/*
 * Shows a clock panel, inflated from a layout and added to a given parent view with appear and
 * hide animations, holding hours and minutes refreshed every half second, a blinking colon and a
 * localized date line. The constructor inflates the view and binds fonts, animations and text
 * views. show() runs prepare() once, which loads the colon animations, fills in the time, creates
 * the Handler and starts the refresh loop. The AnimationListener callbacks drive both the colon
 * blink, by swapping two animations, and the view's removal once the hide animation ends.
 * stopUpdate() and resumeUpdate() pause and restart the refresh while the view stays attached.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import by.mts.tv_launcher.R;

import java.util.Calendar;
import java.util.Date;

public class Clock implements Animation.AnimationListener
{
	// Main.
	private Activity mActivity = null;
	/**
	 * Set by show() and cleared only when the view is actually removed, so it stays true while the
	 * hide animation plays.
	 */
	private boolean mIsShown = false;
	private ViewGroup mRoot = null;
	private View mMainView = null;
	private Animation mAppearAnimation = null;
	private Animation mHideAnimation = null;
	private Typeface mFont = null;
	private Typeface mFontThin = null;
	private Typeface mClockFont = null;
	private Typeface mDateFont = null;
	private Typeface mDayFont = null;
	private Typeface mWeekDayFont = null;
	private Typeface mMonthFont = null;

	public Clock(Activity activity, ViewGroup root)
	{
		// Resources.
		mMonthRes = new int[]{ R.string.of_january, R.string.of_february, R.string.of_march, R.string.of_april, R.string.of_may, R.string.of_june,
				R.string.of_july, R.string.of_august, R.string.of_september, R.string.of_october, R.string.of_november, R.string.of_december };

		mActivity = activity;
		LayoutInflater layoutInflater = mActivity.getLayoutInflater();

		if(mMainView == null)
			mMainView = layoutInflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_clock, null);

		mRoot = root;

		// Every step in here is guarded by a null check, so the second call from prepare() reloads
		// nothing.
		loadViewsStateless();
	}

	public void show()
	{
		// A second show() while visible does nothing, so the view is never added twice.
		if(mIsShown)
			return;
		LayoutInflater layoutInflater = mActivity.getLayoutInflater();

		if(mMainView == null)
			mMainView = layoutInflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_clock, null);

		// Runs before addView so the view already shows the current time when it appears.
		prepare();
		mRoot.addView(mMainView);

		if(mAppearAnimation != null)
		{
			mAppearAnimation.setAnimationListener(this);
			mMainView.startAnimation(mAppearAnimation);
		}

		// Listeners are attached here because the colon animations only exist after the first
		// prepare(); clearAnimation drops any blink left from an earlier show before it restarts.
		mColonVisibleAnimation.setAnimationListener(this);
		mColonInvisibleAnimation.setAnimationListener(this);
		mColon.clearAnimation();
		mColon.startAnimation(mColonVisibleAnimation);

		mIsShown = true;
	}

	public void hide()
	{
		if(!mIsShown)
			return;

		// With a hide animation, removal and the reset of mIsShown wait for onAnimationEnd;
		// without one, the view is removed at once.
		if(mHideAnimation != null)
		{
			mHideAnimation.setAnimationListener(this);
			mMainView.startAnimation(mHideAnimation);
		}
		else
		{
			mRoot.removeView(mMainView);
			mIsShown = false;
		}
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		if(animation == mHideAnimation)
		{
			// Removal is posted so it runs after the current animation callback returns rather
			// than during it.
			mRoot.post(
				() ->
				{
					mRoot.removeView(mMainView);
					mIsShown = false;
				}
			);
		}

		// The two colon animations restart each other, so the blink runs as long as the view is
		// shown: visible ends, invisible starts, and so on.
		if(animation == mColonVisibleAnimation)
			mColon.startAnimation(mColonInvisibleAnimation);

		if(animation == mColonInvisibleAnimation)
			mColon.startAnimation(mColonVisibleAnimation);
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	public void resumeUpdate()
	{
		// Before prepare() there is no Handler, so this returns early.
		if(!mIsPrepared)
			return;

		// A non-null runnable means the loop is already running, so a repeated call does not start
		// a second one.
		if(mRunnable != null)
			return;

		mRunnable =
			() ->
			{
				update();
				// The runnable re-posts itself through the field, so removing it in stopUpdate
				// ends the chain.
				mScheduler.postDelayed(mRunnable, 500);
			}
		;

		// The first tick comes 500 ms later; prepare() has already called update() for the initial
		// text.
		mScheduler.postDelayed(mRunnable, 500);
	}

	public void stopUpdate()
	{
		if(!mIsPrepared)
			return;

		if(mRunnable != null)
			mScheduler.removeCallbacks(mRunnable);

		mRunnable = null;
	}

	private void prepare()
	{
		if(mIsPrepared)
			return;

		loadViewsStateless();

		if(mColonVisibleAnimation == null)
			mColonVisibleAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.clock_visible);

		if(mColonInvisibleAnimation == null)
			mColonInvisibleAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.clock_invisible);

		update();

		// Handler() binds to the calling thread's Looper, so show() has to be called on a thread
		// with one, normally the UI thread.
		if(mScheduler == null)
			mScheduler = new Handler();

		// Must be set before resumeUpdate(), which returns early while this flag is false.
		mIsPrepared = true;
		resumeUpdate();
	}

	// Clock.
	private boolean mIsPrepared = false;
	private TextView mHours = null;
	private TextView mColon = null;
	private Animation mColonVisibleAnimation = null;
	private Animation mColonInvisibleAnimation = null;
	private TextView mMinutes = null;
	private TextView mDate = null;
	private TextView mWeekDay = null;
	private TextView mDay = null;
	private TextView mMonth = null;
	/**
	 * Created once in prepare() and kept for the life of the object.
	 */
	private Handler mScheduler = null;
	private Runnable mRunnable = null;
	/**
	 * Indexed by Calendar.MONTH, which is zero-based: index 0 is January and index 11 is December.
	 */
	private int[] mMonthRes = null;

	/**
	 * Typefaces come from the app assets, and each one is loaded at most once.
	 */
	private void loadFonts()
	{
		if(mFont == null)
			mFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Lato-Thin.ttf");
		if(mFontThin == null)
			mFontThin = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Lato-Hairline.ttf");

		// Only three variant ids get a dedicated typeface. Any other variant, or a load that
		// throws, leaves the field null, and loadViewsStateless then uses the fallback fonts.
		if(mClockFont == null)
		{
			try
			{
				if(ApplicationConfig.app == ApplicationConfig.APPLICATION_ALMATV)
					mClockFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
				else if(ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV)
					mClockFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/HelveticaNeue-Thin.ttf");
				else if(ApplicationConfig.app == ApplicationConfig.APPLICATION_CHANNELONE)
					mClockFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
			} catch(Exception ex){}
		}

		if(mDateFont == null)
		{
			try
			{
				if(ApplicationConfig.app == ApplicationConfig.APPLICATION_ALMATV)
					mDateFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
				else if(ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV)
					mDateFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/HelveticaNeue-Thin.ttf");
				else if(ApplicationConfig.app == ApplicationConfig.APPLICATION_CHANNELONE)
					mDateFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
			} catch(Exception ex){}
		}

		if(mDayFont == null)
		{
			try
			{
				if(ApplicationConfig.app == ApplicationConfig.APPLICATION_ALMATV)
					mDayFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
				else if(ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV)
					mDayFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/HelveticaNeue-Thin.ttf");
				else if(ApplicationConfig.app == ApplicationConfig.APPLICATION_CHANNELONE)
					mDayFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
			} catch(Exception ex){}
		}

		if(mWeekDayFont == null)
		{
			try
			{
				if(ApplicationConfig.app == ApplicationConfig.APPLICATION_ALMATV)
					mWeekDayFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
				else if(ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV)
					mWeekDayFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/HelveticaNeue-Thin.ttf");
				else if(ApplicationConfig.app == ApplicationConfig.APPLICATION_CHANNELONE)
					mWeekDayFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
			} catch(Exception ex){}
		}

		if(mMonthFont == null)
		{
			try
			{
				if(ApplicationConfig.app == ApplicationConfig.APPLICATION_ALMATV)
					mMonthFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
				else if(ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV)
					mMonthFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/HelveticaNeue-Thin.ttf");
				else if(ApplicationConfig.app == ApplicationConfig.APPLICATION_CHANNELONE)
					mMonthFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
			} catch(Exception ex){}
		}
	}

	private void loadViewsStateless()
	{
		loadFonts();

		if(mAppearAnimation == null)
			mAppearAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_appear);
		if(mHideAnimation == null)
			mHideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_hide);

		if(mHours == null)
		{
			// Hours, colon and minutes share the clock font; without it they fall back to
			// mFontThin, while the date falls back to mFont.
			mHours = mMainView.findViewById(R.id.Hours);
			if(mClockFont != null)
				mHours.setTypeface(mClockFont);
			else
				mHours.setTypeface(mFontThin);
		}

		if(mColon == null)
		{
			mColon = mMainView.findViewById(R.id.Colon);
			if(mClockFont != null)
				mColon.setTypeface(mClockFont);
			else
				mColon.setTypeface(mFontThin);
		}

		if(mMinutes == null)
		{
			mMinutes = mMainView.findViewById(R.id.Minutes);
			if(mClockFont != null)
				mMinutes.setTypeface(mClockFont);
			else
				mMinutes.setTypeface(mFontThin);
		}

		if(mDate == null)
		{
			mDate = mMainView.findViewById(R.id.Date);

			if(mDateFont != null)
				mDate.setTypeface(mDateFont);
			else
				mDate.setTypeface(mFont);
		}

		if(mWeekDay == null)
		{
			// Each of these three lookups is null-checked, and update() writes only to the views
			// that were found.
			mWeekDay = mMainView.findViewById(View.NO_ID);
			if(mWeekDay != null)
			{
				if(mWeekDayFont != null)
					mWeekDay.setTypeface(mWeekDayFont);
				else
					mWeekDay.setTypeface(mFontThin);
			}
		}

		if(mDay == null)
		{
			mDay = mMainView.findViewById(View.NO_ID);
			if(mDay != null)
			{
				if(mDayFont != null)
					mDay.setTypeface(mDayFont);
				else
					mDay.setTypeface(mFontThin);
			}
		}

		if(mMonth == null)
		{
			mMonth = mMainView.findViewById(View.NO_ID);
			if(mMonth != null)
			{
				if(mMonthFont != null)
					mMonth.setTypeface(mMonthFont);
				else
					mMonth.setTypeface(mFontThin);
			}
		}
	}

	private void update()
	{
		Date currentTime = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentTime);

		// HOUR_OF_DAY runs 0–23, so 9:05 pm gives "21" and "05", and 9:05 am gives "09" and "05".
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);

		if(mHours != null)
			mHours.setText(String.format("%02d", hours));
		if(mMinutes != null)
			mMinutes.setText(String.format("%02d", minutes));

		// The day is not padded, so the 7th shows as "7".
		String day = String.format("%d", calendar.get(Calendar.DAY_OF_MONTH));
		String weekDay = weekDayToString(calendar.get(Calendar.DAY_OF_WEEK));
		String month = monthToString(calendar.get(Calendar.MONTH));
		// With a date view, all three parts go into one line, such as "<weekday>, 7 <month>", and
		// the separate day, weekday and month views are skipped.
		if(mDate != null)
			mDate.setText(String.format("%s, %s %s", weekDay, day, month));
		else
		{
			if(mDay != null)
				mDay.setText(day);
			if(mWeekDay != null)
				mWeekDay.setText(weekDay);
			if(mMonth != null)
				mMonth.setText(month);
		}
	}

	private String weekDayToString(int weekDay)
	{
		// Values outside the seven Calendar constants (Sunday = 1 … Saturday = 7) fall back to
		// Friday.
		int res = R.string.Friday;
		switch(weekDay)
		{
			case Calendar.MONDAY: res = R.string.Monday; break;
			case Calendar.TUESDAY: res = R.string.Tuesday; break;
			case Calendar.WEDNESDAY: res = R.string.Wednesday; break;
			case Calendar.THURSDAY: res = R.string.Thursday; break;
			case Calendar.FRIDAY: res = R.string.Friday; break;
			case Calendar.SATURDAY: res = R.string.Saturday; break;
			case Calendar.SUNDAY: res = R.string.Sunday; break;
		}
		return mActivity.getString(res);
	}

	private String monthToString(int month)
	{
		// An index outside 0–11 falls back to January.
		int res = R.string.of_january;
		if(month >= 0 && month < mMonthRes.length)
			res = mMonthRes[month];

		return mActivity.getString(res);
	}
}
