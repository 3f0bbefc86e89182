/*
 * Plays the host system for the tests. launch resets the app's static fields, creates TimeService
 * and AppScannerService, hands their binders to the shadow application for the intents the app
 * binds with, and runs the scanner's queued start command. It then builds MainActivity from the
 * launcher intent. The services are kept in static fields so tests can reach them, and each launch
 * replaces them; press sends a touch pair through the root view with looper time between.
 */
package ru.norlevo.ikidslight;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.activity.MainActivity;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.service.AppScannerService;
import ru.norlevo.ikidslight.service.TimeService;

/**
 * The host's part, as Android would do it: creates the services the app binds to and starts,
 * reports the running tasks and launches MainActivity through the manifest's launcher intent.
 */
public class Host {
	/**
	 * Replaced by every startServices call, so tests see the services of the latest launch.
	 */
	public static TimeService timeService;
	public static AppScannerService scannerService;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app on top, as the scanner's ActivityManager reports it. */
	public static void setTopTask(String packageName) {
		// Only one running task is reported, whose top and base activity are a component named
		// after the package with ".Main" appended.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		task.baseActivity = task.topActivity;
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		tasks.add(task);
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(tasks);
	}

	/** A new test is a new process: the app's static state starts anew, as its database does. */
	public static void reset() {
		// The app can change the default locale, as LanguageTest expects, so every start first
		// returns it to US.
		Locale.setDefault(Locale.US);
		// Fields are set by name, so renaming one in the app makes ReflectionHelpers fail here at
		// run time.
		ReflectionHelpers.setStaticField(MainActivity.class, "mCategories", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "mCurrentPage", 0);
		ReflectionHelpers.setStaticField(BaseActivity.class, "isParent", false);
		ReflectionHelpers.setStaticField(BaseActivity.class, "isParentMode", false);
		ReflectionHelpers.setStaticField(BaseActivity.class, "isLocked", false);
		ReflectionHelpers.setStaticField(BaseActivity.class, "needUpdate", false);
		ReflectionHelpers.setStaticField(BaseActivity.class, "isRegistrationFoto", false);
		ReflectionHelpers.setStaticField(BaseActivity.class, "isSettingsFoto", false);
		ReflectionHelpers.setStaticField(MainActivity.class, "isScannerStoped", false);
		// mUnlockTime gets a fresh Calendar holding the current time.
		ReflectionHelpers.setStaticField(BaseActivity.class, "mUnlockTime", Calendar.getInstance());
		((List<?>) ReflectionHelpers.getStaticField(BaseActivity.class, "mPackNamesToScanner")).clear();
	}

	public static void startServices() {
		// Static state is reset and the app's own package is reported on top before the services
		// are created and started.
		reset();
		setTopTask(app().getPackageName());
		timeService = Robolectric.setupService(TimeService.class);
		scannerService = Robolectric.setupService(AppScannerService.class);
		// Registers each service's binder for the intent HelperUtils builds, so a bindService call
		// with that intent connects to these instances.
		bind(HelperUtils.getServiceIntent(), timeService);
		bind(HelperUtils.getScannerIntent(), scannerService);
		Intent started;
		// Drains every queued startService intent. Only the scanner's is delivered, with start id
		// 1; the others are dropped.
		while ((started = shadowOf(app()).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(AppScannerService.class.getName())) {
				scannerService.onStartCommand(started, 0, 1);
			}
		}
	}

	private static void bind(Intent intent, Service service) {
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
				intent.getComponent(), service.onBind(intent));
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** A finger put on the screen at the middle of view, held for millis, then lifted. */
	public static void press(View view, long millis) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Computes the centre of the view in window coordinates; a 100x40 view at (200, 300) gives
		// (250, 320).
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// Dispatching at the root rather than at the view lets whatever lies on top at that point,
		// such as an overlay, take the touch.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advances main-looper time by the hold so timers due within it fire. With 0, only tasks
		// already due run.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// A further second lets click handling posted after the up event run.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
	}

	public static ActivityController<MainActivity> launch() {
		// Each launch resets static state and recreates the services, so a second launch in one
		// test starts afresh.
		startServices();
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// setup() drives the activity through create, start, resume and visible. Window focus is
		// then given, and queued main-looper work runs before the controller is returned.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
		ShadowLooper.idleMainLooper();
		return controller;
	}
}
