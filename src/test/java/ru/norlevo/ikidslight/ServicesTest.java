/*
 * Tests AppScannerService, which starts MainActivity again when the top task is an app that is not
 * allowed, and AutoUpdateService, which asks the server for a newer version and offers it on the
 * launcher. `setUp` stores a registered profile so each launch reaches the home screen. `tearDown`
 * resets the static BaseActivity flags that tests change, so one test's lock or parent mode does
 * not carry into the next. The scanner is watched through the intents it starts after the main
 * looper's clock moves on, and the top task is set through the ActivityManager shadow.
 */
package ru.norlevo.ikidslight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import ru.norlevo.ikidslight.ScreenElements.menuButton;
import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.activity.MainActivity;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.service.AppScannerService;
import ru.norlevo.ikidslight.service.AutoUpdateService;

/** The app scanner and the auto update. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class ServicesTest {

	@Before
	public void setUp() {
		// The nanoTime suffix keeps each test's address different.
		HelperUtils.setEmail("services" + System.nanoTime() + "@example.org");
		HelperUtils.setParentPass("1234");
		HelperUtils.setName("Kid");
		HelperUtils.setEmailRegistered(true);
	}

	@After
	public void tearDown() {
		BaseActivity.isLocked = false;
		BaseActivity.isRegistrationFoto = false;
		BaseActivity.setParent(false);
	}

	/** Lets the scanner look at the top task (it looks every 500 ms); true if it brought MainActivity back. */
	static boolean scanBringsLauncherBack() {
		// Intents started earlier are drained first, so the next one read can only come from this
		// scan.
		while (shadowOf(Host.app()).getNextStartedActivity() != null) { }
		// 600 ms covers one 500 ms scan tick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent started = shadowOf(Host.app()).getNextStartedActivity();
		if (started == null) return false;
		// The only start accepted is MainActivity.
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		return true;
	}

	static void broadcastScanning(boolean stop) {
		Intent intent = new Intent(AppScannerService.BROADCAST_ACTION);
		// An extra of true stops scanning, and false starts it again.
		intent.putExtra(AppScannerService.BROADCAST_TAG, stop);
		Host.app().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scannerBringsLauncherBackOverNotAllowedApps() {
		Host.launch();
		Host.setTopTask("com.example.game");
		// A game package is brought back from. The camera package that follows is left alone.
		assertTrue(scanBringsLauncherBack());
		Host.setTopTask("com.android.camera");
		assertTrue(!scanBringsLauncherBack());

		// While scanning is stopped, the game is ignored. After the start broadcast, the next tick
		// catches it.
		broadcastScanning(true);
		Host.setTopTask("com.example.game");
		assertTrue(!scanBringsLauncherBack());
		broadcastScanning(false);
		assertTrue(scanBringsLauncherBack());
	}

	@Test
	public void scannerAllowedAppRule() {
		Host.launch();
		AppScannerService scanner = Host.scannerService;
		// `addApp` lets a package through, and `removeApp` takes it back.
		scanner.addApp("com.example.game");
		Host.setTopTask("com.example.game");
		assertTrue("added app", !scanBringsLauncherBack());
		scanner.removeApp("com.example.game");
		assertTrue("removed app", scanBringsLauncherBack());

		// A task whose base app is not allowed is brought back even when its top app is allowed.
		setTask("com.android.camera", "com.example.game");
		assertTrue("allowed app over a not allowed one", scanBringsLauncherBack());

		Host.setTopTask("com.android.camera");
		// While locked, even an allowed app is brought back, unless parent mode is on.
		BaseActivity.isLocked = true;
		assertTrue("allowed app while locked", scanBringsLauncherBack());
		BaseActivity.setParent(true);
		assertTrue("allowed app while locked, parent", !scanBringsLauncherBack());

		// A camera whose task began in the launcher's own package is brought back, unless the
		// registration photo flag is set.
		setTask("com.example.camera", Host.app().getPackageName());
		assertTrue("a camera started from the launcher", scanBringsLauncherBack());
		BaseActivity.isRegistrationFoto = true;
		assertTrue("a camera started from the launcher for the avatar", !scanBringsLauncherBack());
	}

	@Test
	public void scannerWithNoTaskThenDestroyed() {
		Host.launch();
		ActivityManager am = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
		// With no running tasks, the scanner starts nothing.
		shadowOf(am).setTasks(Collections.emptyList());
		assertTrue("no task on top", !scanBringsLauncherBack());
		// stopped, then destroyed: the launcher's start broadcast no longer wakes it
		broadcastScanning(true);
		// After it is stopped and destroyed, the start broadcast no longer makes it scan.
		Host.scannerService.onDestroy();
		Host.setTopTask("com.example.game");
		broadcastScanning(false);
		assertTrue("destroyed", !scanBringsLauncherBack());
	}

	static void setTask(String top, String base) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(top, top + ".Main");
		task.baseActivity = new ComponentName(base, base + ".Main");
		ActivityManager am = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
		// The shadow reports just this one task as running.
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** AutoUpdateService started as the host would; waits for the server's answer to checkUpdate. */
	static void checkUpdate(String answer) throws InterruptedException {
		// Old log lines are cleared so an answer from an earlier check cannot end the wait.
		ShadowLog.clear();
		// The service is created and started with flags 0 and start id 1. The answer then arrives
		// on a background thread.
		Robolectric.buildService(AutoUpdateService.class).create().startCommand(0, 1);
		// The wait ends once a `ServerApiHelper` log line begins with the expected answer.
		MarketTest.waitFor(() -> {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ServerApiHelper"))
				if (item.msg.startsWith(answer)) return true;
			return false;
		});
	}

	/** Parent mode through the menu's parent-mode button and the PIN, then back on the launcher. */
	static void parentModeAndBack(ActivityController<MainActivity> controller) {
		MainActivity main = controller.get();
		// The button is found by its label. Then the four digit buttons enter 1234, the PIN stored
		// in `setUp`.
		for (menuButton b : MarketTest.views(main.getWindow().getDecorView(), menuButton.class, new ArrayList<>()))
			if (MarketTest.text(b, R.id.btn_text).equals("Parent mode")) b.performClick();
		View pin = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		for (int id : new int[] {R.id.oneBtn, R.id.twoBtn, R.id.threeBtn, R.id.fourBtn})
			pin.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Pausing and resuming brings the launcher back to the front, where any update offer would
		// show.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void autoUpdateOffersANewerVersionInParentMode() throws Exception {
		ActivityController<MainActivity> controller = Host.launch();
		// Result 0 means nothing newer is available, so no alert appears.
		checkUpdate("{\"result\":0");
		parentModeAndBack(controller);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Lowering the installed version name makes the server answer with result 1.
		shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName()).versionName = "0.9";
		checkUpdate("{\"result\":1");
		// The offer appears on the next resume.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		// Started intents are drained so the next one read comes from the alert's button.
		while (shadowOf(Host.app()).getNextStartedActivity() != null) { }
		// The positive button opens the update package's address with ACTION_VIEW.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse("http://www.content-store.example/serverapi/store/Content/ikidslight-update.apk"), open.getData());
	}
}
