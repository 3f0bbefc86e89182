package ru.norlevo.ikidslight;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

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
	public static TimeService timeService;
	public static AppScannerService scannerService;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app on top, as the scanner's ActivityManager reports it. */
	public static void setTopTask(String packageName) {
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
		Locale.setDefault(Locale.US);
		try {
			set(MainActivity.class, "mCategories", null);
			set(MainActivity.class, "mCurrentPage", 0);
			set(BaseActivity.class, "isParent", false);
			set(BaseActivity.class, "isParentMode", false);
			set(BaseActivity.class, "isLocked", false);
			set(BaseActivity.class, "needUpdate", false);
			set(BaseActivity.class, "isRegistrationFoto", false);
			set(BaseActivity.class, "isSettingsFoto", false);
			set(MainActivity.class, "isScannerStoped", false);
			set(BaseActivity.class, "mUnlockTime", Calendar.getInstance());
			((List<?>) get(BaseActivity.class, "mPackNamesToScanner")).clear();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static Object get(Class<?> type, String name) throws ReflectiveOperationException {
		return field(type, name).get(null);
	}

	private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
		field(type, name).set(null, value);
	}

	public static void startServices() {
		reset();
		setTopTask(app().getPackageName());
		timeService = Robolectric.setupService(TimeService.class);
		scannerService = Robolectric.setupService(AppScannerService.class);
		bind(HelperUtils.getServiceIntent(), timeService);
		bind(HelperUtils.getScannerIntent(), scannerService);
		Intent started;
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

	public static ActivityController<MainActivity> launch() {
		startServices();
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}
}
