/*
 * Robolectric tests of the launcher screen in a 960x540 landscape configuration. Each test starts
 * the host services and MainActivity through Host.launch, then inspects the view tree, started
 * activities, dialogs and the main looper. An account is marked as registered before every test.
 * The clock helpers clocks and recreateRestartsClocks are shared with MarketTest, which recreates
 * its own screen with them.
 */
package ru.norlevo.ikidslight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.norlevo.ikidslight.ScreenElements.FolderButton;
import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.activity.MainActivity;
import ru.norlevo.ikidslight.helper.HelperUtils;

/** The home screen, the trial, and back on home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class HomeTest {

	/**
	 * Runs before every test and stores account details plus the registered flag through
	 * HelperUtils.
	 */
	@Before
	public void registered() {
		HelperUtils.setEmail("home@kids.example");
		HelperUtils.setParentPass("1234");
		HelperUtils.setName("Ann");
		HelperUtils.setEmailRegistered(true);
	}

	/**
	 * Depth-first walk that records each FolderButton's btn_text label. It does not descend into a
	 * FolderButton, so only the button's own label is taken, and views that are neither kind are
	 * skipped.
	 */
	private static void collect(View view, List<String> names) {
		if (view instanceof FolderButton) {
			names.add(((TextView) view.findViewById(R.id.btn_text)).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), names);
		}
	}

	@Test
	public void launcherShowsTheDefaultFoldersMenuAndClock() {
		MainActivity activity = Host.launch().get();
		List<String> names = new ArrayList<>();
		collect(activity.findViewById(R.id.pager), names);
		String[] defaults = activity.getResources().getStringArray(R.array.def_category);
		for (String name : defaults)
			assertTrue(name + " shown", names.contains(name));
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		LinearLayout dots = (LinearLayout) activity.findViewById(R.id.pages_counter);
		// There must be one page-indicator child per adapter page, so three pages need three
		// children in pages_counter.
		assertEquals(pager.getAdapter().getCount(), dots.getChildCount());
		// the menu row shows every button but the first and the last
		String[] menu = activity.getResources().getStringArray(R.array.menu_buttons);
		List<String> texts = new ArrayList<>();
		collectTexts(activity.getWindow().getDecorView(), texts);
		// The loop runs from index 1 to length minus 2, so with five menu entries it checks
		// entries 1, 2 and 3. The first entry is not checked either way.
		for (int i = 1; i < menu.length - 1; i++)
			assertTrue(menu[i] + " in the menu", texts.contains(menu[i]));
		assertFalse(texts.contains(menu[menu.length - 1]));
		// The clock text must be one or two digits, a colon and two digits, such as 9:05 or 14:30,
		// with no suffix after them.
		assertTrue(((TextView) activity.findViewById(R.id.time_view)).getText().toString().matches("\\d{1,2}:\\d\\d"));
		// The exit button must be absent here; the trial test below expects it to be present.
		assertNull(activity.findViewById(R.id.btnExit));
	}

	/**
	 * Works like collect, but records the text of every TextView, including its subclasses, and
	 * does not look inside them.
	 */
	private static void collectTexts(View view, List<String> texts) {
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	@Test
	public void afterTheTrialTheOverlayCoversThePageAndExitFinishes() {
		// Stores a trial timestamp one second before now. With it, the launched screen is expected
		// to show exit and buy buttons and to refuse taps.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
				.putLong(BaseActivity.TRIAL_PERIOD, System.currentTimeMillis() - 1000).commit();
		MainActivity activity = Host.launch().get();
		// a folder or a menu button beside the box takes no tap
		View page = activity.getWindow().getDecorView();
		// A zero-millisecond press sends down and up through the root view at the button's centre,
		// so whatever lies on top at that point receives the touch.
		Host.press(MarketTest.views(page, FolderButton.class, new ArrayList<>()).get(0), 0);
		Host.press(MarketTest.views(page, ru.norlevo.ikidslight.ScreenElements.menuButton.class, new ArrayList<>()).get(0), 0);
		// Neither press may start an activity or open a dialog.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());
		View exit = activity.findViewById(R.id.btnExit);
		assertNotNull(activity.findViewById(R.id.btnBuy));
		exit.performClick();
		// Draining the main looper lets any work posted by the click run before isFinishing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	/** The clock threads (CountDownRunner) running now. */
	static Set<Thread> clocks() {
		// Scans the stack of every live JVM thread and keeps those with any frame whose class name
		// ends in $CountDownRunner. A thread therefore counts only while it is inside that runner.
		Set<Thread> set = new HashSet<>();
		Thread.getAllStackTraces().forEach((t, stack) -> {
			for (StackTraceElement e : stack)
				if (e.getClassName().endsWith("$CountDownRunner")) set.add(t);
		});
		return set;
	}

	/** The screen recreated (as on rotation) starts its n clocks anew, and the old screen's end. */
	static void recreateRestartsClocks(ActivityController<?> screen, int n) throws InterruptedException {
		// started begins empty, so for a positive n the loop always polls at least once.
		Set<Thread> old = clocks(), now = old, started = new HashSet<>();
		screen.recreate();
		// Polls up to 100 times at 20 ms each, about two seconds, until exactly n threads are new
		// and the total equals the count before recreation. For example, with one clock before,
		// the loop ends once the old thread has stopped and one new thread runs.
		for (int i = 0; i < 100 && (started.size() != n || now.size() != old.size()); i++) {
			Thread.sleep(20);
			now = clocks();
			started = new HashSet<>(now);
			started.removeAll(old);
		}
		assertEquals(n, started.size());
		assertEquals(old.size(), now.size());
	}

	@Test
	public void recreatedHomeLeavesNoClockRunning() throws InterruptedException {
		recreateRestartsClocks(Host.launch(), 1);
	}

	/** Low, then charged again: the fill is scaled from the full image again. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void batteryFillAfterALowLevel() {
		// NATIVE graphics mode gives bitmaps real pixel data, which the getPixel comparison below
		// needs.
		MainActivity activity = Host.launch().get();
		for (int level : new int[] {10, 80}) {
			// Level 10 is sent first, then 80. Idling after each one delivers the broadcast before
			// the next is sent.
			activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
			Host.idle();
		}
		Bitmap fill = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.battery_progress)).getDrawable()).getBitmap();
		Bitmap full = BitmapFactory.decodeResource(activity.getResources(), R.drawable.battary_progress);
		// Integer arithmetic gives 80 * 22 = 1760 and 1760 / 100 = 17, so the fill bitmap must be
		// 17 pixels wide.
		assertEquals(80 * 22 / 100, fill.getWidth());
		// The left-edge middle pixel must match the resource image, so the 80 percent fill must
		// not have been cut from the earlier 10 percent bitmap.
		assertEquals(full.getPixel(0, full.getHeight() / 2), fill.getPixel(0, fill.getHeight() / 2));
	}

	@Test
	public void backOnHomeKeepsTheLauncher() {
		MainActivity activity = Host.launch().get();
		// Back on the home screen must not finish the activity, even after queued work has run.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
	}
}
