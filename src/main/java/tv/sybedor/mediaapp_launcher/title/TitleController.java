/*
 * Runs the launcher's title screen as an event-driven state machine. After START it waits 5 s,
 * then checks time, network and service against a timestamp URL. If the check passes, it moves to
 * READY when the media app is installed, to INSTALL when the updater already holds the current
 * version, or to LOADING to download it. Handlers publish screen states on `viewSubj` and download
 * progress on `loadingSubj`. A 15 s watchdog re-runs the check in CHECK_ENV and READY. Updater
 * results are subscribed only while the state is READY. `start()` must be called before any event
 * flows, and `stop()` disposes the subscriptions it made.
 */
package tv.sybedor.mediaapp_launcher.title;

import android.content.Context;
import android.content.SharedPreferences;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.UrlQueryParamHelper;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.ask_update.AskUpdateController;
import tv.sybedor.mediaapp_launcher.common.AppUpdateReceiver;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.Router;
import tv.sybedor.mediaapp_launcher.envcheck.EnvCheck;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;

public class TitleController extends StateMachine<TitleController.State, TitleController.Event> {

	public enum State {
		IDLE,
		CHECK_ENV,
		LOADING,
		LOADING_ERROR,
		INSTALL,
		READY,
		PAUSE
	}

	public enum Event {
		START,
		STOP,
		WD_TIMER,
		START_CHECK_ENV,
		ENV_CHECK_OK,
		ENV_CHECK_ERROR,
		PRESS_SUBTITLE,
		PRESS_ALL_APPLICATIONS,
		TO_READY_STATE,
		TO_INSTALL_STATE,
		TO_LOADING_STATE,
		TO_CHECK_ENV_STATE,
		MEDIAAPP_UPDATER,
		LAUNCHER_UPDATER,
		FIRMWARE_UPDATER,
		MEDIAAPP_UPDATER_UNCHECKED,
		MEDIAAPP_UPDATER_OK,
		MEDIAAPP_UPDATER_ERROR,
		MEDIAAPP_CHANGED,
		VIEW_DID_SHOW,
		PRESS_MENU_BUT
	}

	public enum ViewState {
		LAUNCHER_START,
		NO_INTERNET,
		NO_SERVICE,
		WRONG_TIME,
		LOADING,
		LOADING_ERROR,
		INSTALL,
		READY,
	}

	/**
	 * After a successful check resets the count, errors 1 to 3 only bump the count and retry (0→1,
	 * 1→2, 2→3). The fourth consecutive error finds the count at 3, which is not below 3, so it
	 * publishes an error screen. Retries continue every 5 s either way.
	 */
	private static final int CHECK_ENV_ATTEMPTS = 3;

	private static final String MEDIAAPP_TIMESTAMP_URL = "/timestamp";

	private static final String TIME_SERVER = "http://timeserver.example";

	/**
	 * Delay between START and the first check, and between each failed check and its retry.
	 */
	private static final long CHECK_ENV_STARTED_VALUE_MS = 5000;

	/**
	 * In `wdTimerHandler`, a new check runs on the first tick that comes more than this long after
	 * the last check. With 15 s ticks, that puts 30 to 45 s between watchdog checks.
	 */
	private static final long CHECK_ENV_READY_STATE_VALUE_MS = 30000;

	private static final long WD_TIMER_PERIOD_MS = 15000;

	/**
	 * Starts at 0, so the first watchdog tick sees a gap far above 30 s and starts a check at
	 * once.
	 */
	private long lastCheckTime = 0;

	private int envCheckErrorCount = 0;

	private LauncherApp launcherApp;
	private AskUpdateController askUpdateController;
	private UrlQueryParamHelper queryParamHelper;

	private BehaviorSubject<ViewState> viewSubj;
	private BehaviorSubject<Integer> loadingSubj;

	private Router router;

	private EnvCheck envCheck;

	private Disposable envCheckDisp;
	private Disposable timerDisp;
	private Disposable mediaappDisp;
	private Disposable mediaappUpdaterDisp;
	private Disposable launcherUpdaterDisp;
	private Disposable firmwareUpdaterDisp;
	private Disposable appLoadingDisp;
	private Disposable loadingProgressDisp;

	private Updater mediaappUpdater;
	private Updater launcherUpdater;
	private FirmwareUpdater firmwareUpdater;

	private SharedPreferences preferences;

	private AppUpdateReceiver appUpdateReceiver;

	private final IEventHandler<Event> readyStateWithoutServerHandler = event -> {
		viewSubj.onNext(ViewState.READY);
	};

	/**
	 * Shared by START from IDLE, by a retry from LOADING_ERROR, and by READY when the media app
	 * has disappeared. Each of these shows the start screen and schedules a fresh check.
	 */
	private final IEventHandler<Event> startControllerHandler = event -> {
		viewSubj.onNext(ViewState.LAUNCHER_START);
		postEventDelayed(Event.START_CHECK_ENV, CHECK_ENV_STARTED_VALUE_MS);
	};

	private final IEventHandler<Event> envCheckHandler = event -> {
		checkEnvironment();
	};

	/**
	 * Runs in CHECK_ENV after a successful check. It clears the error count and stores the server
	 * timestamp as the first launch time. It then picks the next state by posting a TO_* event,
	 * which the CHECK_ENV transitions map to READY, INSTALL or LOADING.
	 */
	private final IEventHandler<Event> mediaappCheckHandler = event -> {
		envCheckErrorCount = 0;
		long timestamp = envCheck.timestamp();
		queryParamHelper.updateFirstLaunchTime(preferences, timestamp);
		if (isMediaappInstalled()) {
			viewSubj.onNext(ViewState.READY);
			postEvent(Event.TO_READY_STATE);
		} else {
			if (mediaappUpdater.hasCurrentVersion()) {
				viewSubj.onNext(ViewState.INSTALL);
				postEvent(Event.TO_INSTALL_STATE);
			} else {
				viewSubj.onNext(ViewState.LOADING);
				postEvent(Event.TO_LOADING_STATE);
			}
		}
	};

	private final IEventHandler<Event> showMediaappHandler = event -> {
		router.putCommand(Command.MEDIAAPP);
	};

	private final IEventHandler<Event> allApplicationsHandler = event -> {
		router.putCommand(Command.ALL_APPLICATIONS);
	};

	/**
	 * Used in CHECK_ENV, and in READY, where the transition also moves to CHECK_ENV. READY
	 * registers no ENV_CHECK_OK transition, so only failures from watchdog checks change the state
	 * there.
	 */
	private final IEventHandler<Event> errorHandler = event -> {
		postEventDelayed(Event.START_CHECK_ENV, CHECK_ENV_STARTED_VALUE_MS);
		if (envCheckErrorCount < CHECK_ENV_ATTEMPTS) {
			envCheckErrorCount++;
		} else {
			switch (envCheck.result()) {
				case EnvCheck.RESULT_WRONG_TIME:
					viewSubj.onNext(ViewState.WRONG_TIME);
					break;
				case EnvCheck.RESULT_NO_INTERNET:
					viewSubj.onNext(ViewState.NO_INTERNET);
					break;
				case EnvCheck.RESULT_NO_SERVICE:
					viewSubj.onNext(ViewState.NO_SERVICE);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Pressing the subtitle during CHECK_ENV acts on the last result. For time or network errors
	 * it opens the matching settings. For no service it drops any pending check and schedules one
	 * 5 s out, so only one check is queued.
	 */
	private final IEventHandler<Event> fixErrorHandler = event -> {
		switch (envCheck.result()) {
			case EnvCheck.RESULT_WRONG_TIME:
				router.putCommand(Command.TIME_SETTINGS);
				break;
			case EnvCheck.RESULT_NO_INTERNET:
				router.putCommand(Command.NETWORK_SETTINGS);
				break;
			case EnvCheck.RESULT_NO_SERVICE:
				viewSubj.onNext(ViewState.LAUNCHER_START);
				removeEvents(Event.START_CHECK_ENV);
				postEventDelayed(Event.START_CHECK_ENV, CHECK_ENV_STARTED_VALUE_MS);
				break;
			default:
				break;
		}
	};

	/**
	 * The updater handlers ask the user only when `askUpdateController` reports that an update is
	 * needed. They refresh the query parameters first.
	 */
	private final IEventHandler<Event> mediaappUpdaterHandler = event -> {
		if (askUpdateController.needUpdateMediaapp()) {
			queryParamHelper.updateMediaappParameters(launcherApp);
			router.putCommand(Command.ASK_UPDATE_MEDIAAPP);
		}
	};

	private final IEventHandler<Event> launcherUpdaterHandler = event -> {
		if (askUpdateController.needUpdateLauncher()) {
			queryParamHelper.updateMediaappParameters(launcherApp);
			router.putCommand(Command.ASK_UPDATE_LAUNCHER);
		}
	};

	private final IEventHandler<Event> firmwareUpdaterHandler = event -> {
		if (askUpdateController.needUpdateFirmware()) {
			queryParamHelper.updateFirmwareParameters(launcherApp);
			router.putCommand(Command.ASK_UPDATE_FIRMWARE);
		}
	};

	/**
	 * A gap of zero or less means the clock did not advance or went backwards. The baseline is
	 * reset instead of checking. Example: a check at t with ticks at t+1, t+16 and t+31 s gives
	 * gaps of 1, 16 and 31 s, so only the third tick checks.
	 */
	private final IEventHandler<Event> wdTimerHandler = event -> {
		long value = System.currentTimeMillis() - lastCheckTime;
		if (value <= 0) {
			lastCheckTime = System.currentTimeMillis();
		} else if (value > CHECK_ENV_READY_STATE_VALUE_MS) {
			checkEnvironment();
		}
	};

	/**
	 * Handler of the CHECK_ENV→LOADING transition. Result values map to OK, ERROR or UNCHECKED
	 * events, and LOADING registers no UNCHECKED transition. Progress is sampled every 500 ms on
	 * the computation scheduler and delivered on the main thread.
	 */
	private final IEventHandler<Event> startLoadingHandler = event -> {
		viewSubj.onNext(ViewState.LOADING);
		mediaappUpdater.resetResult();
		unsubscribe(appLoadingDisp);
		appLoadingDisp = mediaappUpdater.getResult()
			.map(value -> {
				switch (value) {
					case Updater.RESULT_OK:
						return Event.MEDIAAPP_UPDATER_OK;
					case Updater.RESULT_ERROR:
						return Event.MEDIAAPP_UPDATER_ERROR;
					default:
						return Event.MEDIAAPP_UPDATER_UNCHECKED;
				}
			})
			.subscribe(result -> {
				postEvent(result);
			}, error -> {}, () -> {});
		unsubscribe(loadingProgressDisp);
		loadingProgressDisp = mediaappUpdater.getProgress()
			.sample(500, TimeUnit.MILLISECONDS, Schedulers.computation())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(value -> {
				loadingSubj.onNext(value);
			});
		// Called last, after both subscriptions are in place.
		mediaappUpdater.checkUpdate();
	};

	/**
	 * Runs on LOADING→INSTALL and ends the download subscriptions. Views holding the old progress
	 * subject receive its completion and must call `getLoadingProgress()` again.
	 */
	private final IEventHandler<Event> finishLoadingHandler = event -> {
		unsubscribe(appLoadingDisp);
		unsubscribe(loadingProgressDisp);
		loadingSubj.onComplete();
		// A later loading reports on a fresh subject, as a completed one drops every value.
		loadingSubj = BehaviorSubject.create();
	};

	/**
	 * An OK result leads to INSTALL only if the updater now holds the current version. Otherwise
	 * the state stays LOADING.
	 */
	private final IEventHandler<Event> loadingProgressHandler = event -> {
		if (mediaappUpdater.hasCurrentVersion()) {
			viewSubj.onNext(ViewState.INSTALL);
			postEvent(Event.TO_INSTALL_STATE);
		}
	};

	private final IEventHandler<Event> loadingErrorHandler = event -> {
		viewSubj.onNext(ViewState.LOADING_ERROR);
	};

	private final IEventHandler<Event> startInstallingHandler = event -> {
		if (mediaappUpdater.hasCurrentVersion()) {
			router.putCommand(Command.INSTALL_MEDIAAPP);
		}
	};

	private final IEventHandler<Event> checkMediaappHandler = event -> {
		if (isMediaappInstalled()) {
			viewSubj.onNext(ViewState.READY);
			postEvent(Event.TO_READY_STATE);
		}
	};

	private final IEventHandler<Event> loadingTimerHandler = event -> {};

	/**
	 * Polls installation on every watchdog tick in INSTALL, alongside the MEDIAAPP_CHANGED path in
	 * `checkMediaappHandler`.
	 */
	private final IEventHandler<Event> installTimerHandler = event -> {
		if (isMediaappInstalled()) {
			viewSubj.onNext(ViewState.READY);
			postEvent(Event.TO_READY_STATE);
		}
	};

	/**
	 * In READY, if the media app is no longer installed, this goes back to CHECK_ENV through
	 * `startControllerHandler`.
	 */
	private final IEventHandler<Event> recheckMediaappHandler = event -> {
		if (!isMediaappInstalled()) {
			postEvent(Event.TO_CHECK_ENV_STATE);
		}
	};

	/**
	 * Runs the three update prompts in sequence whenever the view reports it is shown in READY.
	 */
	private final IEventHandler<Event> viewDidShowHandler = event -> {
		mediaappUpdaterHandler.handleEvent(event);
		launcherUpdaterHandler.handleEvent(event);
		firmwareUpdaterHandler.handleEvent(event);
	};

	/**
	 * The cast requires that the context's application object is a LauncherApp. Only the
	 * transition table and the IDLE state are set here; no event is processed until `start()`.
	 */
	public TitleController(Context context, AskUpdateController askUpdateController) {
		launcherApp = (LauncherApp) context.getApplicationContext();
		this.askUpdateController = askUpdateController;
		queryParamHelper = launcherApp.getQueryParamHelper();
		viewSubj = BehaviorSubject.create();
		loadingSubj = BehaviorSubject.create();
		router = launcherApp.getRouter();
		envCheck = new EnvCheck(context, TIME_SERVER + MEDIAAPP_TIMESTAMP_URL);
		mediaappUpdater = launcherApp.getMediaappUpdater();
		launcherUpdater = launcherApp.getLauncherUpdater();
		firmwareUpdater = launcherApp.getFirmwareUpdater();
		preferences = launcherApp.getPreferences();
		appUpdateReceiver = launcherApp.getAppUpdateReceiver();
		lastCheckTime = 0;
		initStateMachineWithServer();
		setCurrentState(State.IDLE);
	}

	@Override
	public void start() {
		super.start();
		postEvent(Event.START);
		// Env results are handled directly rather than queued. Any value other than RESULT_OK
		// counts as an error. This subscription exists before the first check, because START only
		// schedules that check 5 s later.
		envCheckDisp = envCheck.getResult()
			.map(value -> value == EnvCheck.RESULT_OK ? Event.ENV_CHECK_OK : Event.ENV_CHECK_ERROR)
			.subscribe(this::handleEvent, error -> {}, () -> {});
		// Event.WD_TIMER is posted to the queue on each tick, with the first tick 15 s after
		// `start()`.
		timerDisp = Observable.interval(WD_TIMER_PERIOD_MS, TimeUnit.MILLISECONDS)
			.map(value -> Event.WD_TIMER)
			.subscribe(this::postEvent, error -> {}, () -> {});
		// Any change report from the app update receiver becomes MEDIAAPP_CHANGED. Only INSTALL
		// and READY register a transition for it.
		mediaappDisp = appUpdateReceiver.getChanges()
			.subscribe(report -> {
				postEvent(Event.MEDIAAPP_CHANGED);
			}, error -> {}, () -> {});
	}

	@Override
	public void stop() {
		super.stop();
		postEvent(Event.STOP);
		unsubscribe(envCheckDisp);
		unsubscribe(timerDisp);
		unsubscribe(mediaappDisp);
	}

	/**
	 * Updater result subscriptions are made on entering READY and disposed whenever the new state
	 * is anything else.
	 */
	@Override
	public void stateChanged(State oldState, State newState) {
		if (newState == State.READY) {
			subscribeToUpdaters();
		} else {
			unsubscribeFromUpdaters();
		}
	}

	/**
	 * As a BehaviorSubject, a new subscriber at once receives the latest view state.
	 */
	public Observable<ViewState> getViewState() {
		return viewSubj;
	}

	/**
	 * Returns the subject current at the time of the call, which is replaced after each finished
	 * loading.
	 */
	public Observable<Integer> getLoadingProgress() {
		return loadingSubj;
	}

	public void pressSubTitle() {
		postEvent(Event.PRESS_SUBTITLE);
	}

	public void pressAllApplications() {
		postEvent(Event.PRESS_ALL_APPLICATIONS);
	}

	public void viewDidShow() {
		postEvent(Event.VIEW_DID_SHOW);
	}

	@SuppressWarnings("unused")
	private void initStateMachineWithoutServer() {
		addState(State.IDLE, Event.START, State.READY, readyStateWithoutServerHandler);
		addState(State.READY, Event.PRESS_SUBTITLE, State.READY, showMediaappHandler);
		addState(State.READY, Event.PRESS_ALL_APPLICATIONS, State.READY, allApplicationsHandler);
		addState(State.READY, Event.STOP, State.IDLE, null);
	}

	/**
	 * Each `addState` call registers, in order, the source state, the triggering event, the target
	 * state and an optional handler.
	 */
	private void initStateMachineWithServer() {
		// IDLE
		addState(State.IDLE, Event.START, State.CHECK_ENV, startControllerHandler);

		// CHECK_ENV
		addState(State.CHECK_ENV, Event.START_CHECK_ENV, State.CHECK_ENV, envCheckHandler);
		addState(State.CHECK_ENV, Event.ENV_CHECK_OK, State.CHECK_ENV, mediaappCheckHandler);
		addState(State.CHECK_ENV, Event.ENV_CHECK_ERROR, State.CHECK_ENV, errorHandler);
		addState(State.CHECK_ENV, Event.WD_TIMER, State.CHECK_ENV, wdTimerHandler);
		addState(State.CHECK_ENV, Event.PRESS_SUBTITLE, State.CHECK_ENV, fixErrorHandler);
		addState(State.CHECK_ENV, Event.PRESS_ALL_APPLICATIONS, State.CHECK_ENV, allApplicationsHandler);
		addState(State.CHECK_ENV, Event.TO_READY_STATE, State.READY, null);
		addState(State.CHECK_ENV, Event.TO_INSTALL_STATE, State.INSTALL, null);
		addState(State.CHECK_ENV, Event.TO_LOADING_STATE, State.LOADING, startLoadingHandler);

		// LOADING
		addState(State.LOADING, Event.WD_TIMER, State.LOADING, loadingTimerHandler);
		addState(State.LOADING, Event.MEDIAAPP_UPDATER_OK, State.LOADING, loadingProgressHandler);
		addState(State.LOADING, Event.MEDIAAPP_UPDATER_ERROR, State.LOADING_ERROR, loadingErrorHandler);
		addState(State.LOADING, Event.TO_INSTALL_STATE, State.INSTALL, finishLoadingHandler);

		// LOADING ERROR
		addState(State.LOADING_ERROR, Event.PRESS_SUBTITLE, State.CHECK_ENV, startControllerHandler);
		addState(State.LOADING_ERROR, Event.PRESS_ALL_APPLICATIONS, State.LOADING_ERROR, allApplicationsHandler);

		// INSTALL
		addState(State.INSTALL, Event.PRESS_SUBTITLE, State.INSTALL, startInstallingHandler);
		addState(State.INSTALL, Event.PRESS_ALL_APPLICATIONS, State.INSTALL, allApplicationsHandler);
		addState(State.INSTALL, Event.WD_TIMER, State.INSTALL, installTimerHandler);
		addState(State.INSTALL, Event.MEDIAAPP_CHANGED, State.INSTALL, checkMediaappHandler);
		addState(State.INSTALL, Event.TO_READY_STATE, State.READY, null);

		// READY
		addState(State.READY, Event.PRESS_SUBTITLE, State.READY, showMediaappHandler);
		addState(State.READY, Event.PRESS_ALL_APPLICATIONS, State.READY, allApplicationsHandler);
		addState(State.READY, Event.WD_TIMER, State.READY, wdTimerHandler);
		addState(State.READY, Event.MEDIAAPP_UPDATER, State.READY, mediaappUpdaterHandler);
		addState(State.READY, Event.LAUNCHER_UPDATER, State.READY, launcherUpdaterHandler);
		addState(State.READY, Event.FIRMWARE_UPDATER, State.READY, firmwareUpdaterHandler);
		addState(State.READY, Event.ENV_CHECK_ERROR, State.CHECK_ENV, errorHandler);
		addState(State.READY, Event.MEDIAAPP_CHANGED, State.READY, recheckMediaappHandler);
		addState(State.READY, Event.TO_CHECK_ENV_STATE, State.CHECK_ENV, startControllerHandler);
		addState(State.READY, Event.VIEW_DID_SHOW, State.READY, viewDidShowHandler);
	}

	/**
	 * Installed means the installed-applications lookup returns a non-null entry for the media
	 * app.
	 */
	private boolean isMediaappInstalled() {
		return InstalledApplicationsList.mediaapp(launcherApp) != null;
	}

	private void unsubscribeFromUpdaters() {
		unsubscribe(mediaappUpdaterDisp);
		unsubscribe(launcherUpdaterDisp);
		unsubscribe(firmwareUpdaterDisp);
	}

	/**
	 * Any result value from an updater posts its event. The READY handlers then decide through
	 * `askUpdateController` whether to prompt.
	 */
	private void subscribeToUpdaters() {
		mediaappUpdaterDisp = mediaappUpdater.getResult()
			.subscribe(value -> postEvent(Event.MEDIAAPP_UPDATER), error -> {}, () -> {});
		launcherUpdaterDisp = launcherUpdater.getResult()
			.subscribe(value -> postEvent(Event.LAUNCHER_UPDATER), error -> {}, () -> {});
		firmwareUpdaterDisp = firmwareUpdater.getResult()
				.subscribe(value -> postEvent(Event.FIRMWARE_UPDATER), error -> {}, () -> {});
	}

	/**
	 * Handles null and already-disposed references, so it can run before a subscription ever
	 * exists.
	 */
	private void unsubscribe(Disposable disposable) {
		if (disposable != null && !disposable.isDisposed()) {
			disposable.dispose();
		}
	}

	/**
	 * Records the time before the check starts, so the watchdog measures gaps from the start of
	 * the last check.
	 */
	private void checkEnvironment() {
		lastCheckTime = System.currentTimeMillis();
		envCheck.check();
	}

}
