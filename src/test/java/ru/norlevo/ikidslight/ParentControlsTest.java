/*
 * Robolectric tests of the parent controls: the time-limit settings popup, the night lock and its
 * PIN unlock, per-folder access times, how TimeService picks a lock reason, and the nearest-time
 * dialog at the range ends. Each test starts from a user with PIN 1234 that setUp stores through
 * HelperUtils, launches MainActivity through Host, and opens popups with PasswordPopup plus pin().
 * Seek bars are driven by synthetic touches placed from each bar's own geometry. Results are read
 * back from HelperUtils and PackageHelper, from the unlock time of the shared Host.timeService,
 * and from its scheduled mLockTask. That service's timer is cancelled after every test.
 */
package ru.norlevo.ikidslight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.norlevo.ikidslight.Host.idle;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import ru.norlevo.ikidslight.ScreenElements.FolderButton;
import ru.norlevo.ikidslight.ScreenElements.RangeSeekBar;
import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.activity.MainActivity;
import ru.norlevo.ikidslight.data.Category;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.helper.PackageHelper;
import ru.norlevo.ikidslight.view.DirAccessSettingsPopup;
import ru.norlevo.ikidslight.view.ParentSettingsPopup;
import ru.norlevo.ikidslight.view.PasswordPopup;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class ParentControlsTest {

	/**
	 * Gives each test a registered user whose PIN is 1234, which is the sequence pin() presses.
	 */
	@Before
	public void setUp() {
		HelperUtils.setEmail("parent6a@example.org");
		HelperUtils.setParentPass("1234");
		HelperUtils.setName("Kid");
		HelperUtils.setEmailRegistered(true);
	}

	/**
	 * Host.timeService is shared, so its timer is cancelled through reflection to keep its
	 * scheduled tasks from firing during later tests.
	 */
	@After
	public void stopServiceTimer() {
		((Timer) ReflectionHelpers.getField(Host.timeService, "mTimer")).cancel();
	}

	/**
	 * Minutes since local midnight, the unit HelperUtils uses for the range ends; for example
	 * 14:37 gives 14 * 60 + 37 = 877.
	 */
	private static int minuteNow() {
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
	}


	/**
	 * Presses 1, 2, 3, 4 to match the PIN from setUp, then idles the main looper so the popup that
	 * follows is showing.
	 */
	private static void pin(Dialog popup) {
		for (int id : new int[] { R.id.oneBtn, R.id.twoBtn, R.id.threeBtn, R.id.fourBtn })
			popup.findViewById(id).performClick();
		idle();
	}

	/**
	 * Sends a single event at x on the view's vertical middle, with down time 0 and no meta state.
	 */
	private static void touch(View v, int action, float x) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, v.getHeight() / 2f, 0));
	}

	@Test
	public void parentSettingsStoreTimesAndUpdateTimeService() throws Exception {
		// Starts from a 90 minute session, and stores French so the flag check has a known
		// language.
		HelperUtils.setMaxSessionTime(90, null);
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("SELECTED_LANGUAGE", "fr").commit();
		long started = System.currentTimeMillis();
		MainActivity activity = Host.launch().get();
		PasswordPopup.showPopup(activity, PasswordPopup.PARENT_SETINGS);
		pin(ShadowDialog.getLatestDialog());
		Dialog p = ShadowDialog.getLatestDialog();
		assertTrue(p instanceof ParentSettingsPopup);
		assertEquals("Build 1.0", text(p, R.id.build_version));
		ImageView flag = (ImageView) p.findViewById(R.id.imgFlag);
		assertEquals(R.drawable.flag_french, shadowOf(((BitmapDrawable) flag.getDrawable()).getBitmap()).getCreatedFromResId());

		// session 90 -> 45 through its long-press dialog (the bar's own 2 s timer)
		SeekBar session = (SeekBar) p.findViewById(R.id.maxSessionTimeSeekBar);
		// Holds the thumb down and polls up to 60 times 100 ms (6 s), idling each time so the
		// bar's delayed long-press action can run on the main looper.
		touch(session, MotionEvent.ACTION_DOWN, seekX(session, 5));
		View offsets = p.findViewById(R.id.dialogInParentSettings);
		for (int i = 0; i < 60 && offsets.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals(View.VISIBLE, offsets.getVisibility());
		// While the offsets dialog is open the bar is disabled.
		assertTrue(!session.isEnabled());
		touch(session, MotionEvent.ACTION_UP, seekX(session, 5));
		// 90 - 30 - 15 = 45 minutes, shown as 0:45.
		p.findViewById(R.id.minus30MinBtn).performClick();
		p.findViewById(R.id.minus15MinBtn).performClick();
		assertEquals("0:45", text(p, R.id.maxSessionTimeInfoText));
		p.findViewById(R.id.timeDialogInParentSettingsBgBtn).performClick();
		assertEquals(View.GONE, offsets.getVisibility());

		// pause 15 -> 30 by a tap on the bar
		SeekBar pause = (SeekBar) p.findViewById(R.id.minPauseTimeSeekBar);
		// A plain tap at progress 2 gives 0:30.
		touch(pause, MotionEvent.ACTION_DOWN, seekX(pause, 2));
		touch(pause, MotionEvent.ACTION_UP, seekX(pause, 2));
		assertEquals("0:30", text(p, R.id.minPauseInfoText));
		// a touch the popup takes back (cancel) opens no long-press dialog later
		touch(pause, MotionEvent.ACTION_DOWN, seekX(pause, 2));
		touch(pause, MotionEvent.ACTION_CANCEL, seekX(pause, 2));
		Thread.sleep(2300);
		idle();
		assertEquals(View.GONE, offsets.getVisibility());

		// range: drag both thumbs, then the nearest-time dialog puts the start on 8:00
		RangeSeekBar<?> range = find(p.findViewById(R.id.parentLayout), RangeSeekBar.class, null);
		// Steps are quarter hours: start 0 -> 31 gives 31 * 15 = 465 min = 7:45, and end 96 -> 80
		// gives 1200 min = 20:00.
		drag(range, 0, 31);
		drag(range, 96, 80);
		assertEquals("7:45", text(p, R.id.minRangeTimeInfoText));
		assertEquals("20:00", text(p, R.id.maxRangeTimeInfoText));
		// A long press on the start thumb offers the quarter hours around 7:45; the third button
		// gives 8:00, which is 480 minutes.
		assertEquals("7:30 7:45 8:00 8:15", nearest(p, range, 31));
		p.findViewById(R.id.nearestTimeBtn3).performClick();
		assertEquals(View.GONE, p.findViewById(R.id.nearestTimeDialogInParentSettings).getVisibility());
		assertEquals("8:00", text(p, R.id.minRangeTimeInfoText));

		// Saving closes the popup and stores 45, 30, 480 and 1200.
		p.findViewById(R.id.btnTimeSettingsSave).performClick();
		idle();
		assertTrue(!p.isShowing());
		assertEquals(45, HelperUtils.getMaxSessionTime());
		assertEquals(30, HelperUtils.getMaxPauseTime());
		assertEquals(480, HelperUtils.getMinMinute());
		assertEquals(1200, HelperUtils.getMaxMinute());
		// TimeService took the new times: a session of 45 + 30 min pause from its start, or, when
		// the range is over (or ends within the session), the lock lasts until 8:00.
		Calendar now = Calendar.getInstance();
		// The next 8:00, moved to tomorrow once today's has passed.
		Calendar next8 = (Calendar) now.clone();
		next8.set(Calendar.HOUR_OF_DAY, 8);
		next8.set(Calendar.MINUTE, 0);
		next8.set(Calendar.SECOND, 0);
		if (!next8.after(now))
			next8.add(Calendar.DAY_OF_MONTH, 1);
		// started approximates the session start, so sessionLeft is what remains of the 45
		// minutes. If the range is open now and lasts at least that long, unlocking falls at start
		// + 45 + 30 = 75 minutes; otherwise it falls at the next 8:00. One minute of tolerance is
		// allowed.
		long sessionLeft = started + 45 * 60000L - now.getTimeInMillis();
		long expected = !HelperUtils.isTimeLocked(now) && HelperUtils.getAccessTime(now) >= sessionLeft
				? started + 75 * 60000L : next8.getTimeInMillis();
		assertEquals(expected, Host.timeService.getUnlockTime(), 60000);
	}

	@Test
	public void nightLockShowsReasonAndCountdownUntilParentUnlocks() throws Exception {
		// the allowed range ended a minute ago
		HelperUtils.setMaxMinute(Math.max(minuteNow() - 1, 0), null);
		ActivityController<MainActivity> launcher = Host.launch();
		// Launching has already sent the lock intent with its reason.
		Intent lock = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(MainActivity.IN_NIGHT_TIME_LIMIT, lock.getIntExtra(MainActivity.IN_STOP_ISSUE, 0));
		// CLEAR_TOP on the launcher: Android finishes a standard activity and starts it again with
		// the intent; a single-task one only gets the intent
		if (Host.app().getPackageManager().getActivityInfo(lock.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_MULTIPLE) {
			launcher.pause().stop().destroy();
			launcher = Robolectric.buildActivity(MainActivity.class, lock).setup();
		} else
			launcher.newIntent(lock);
		// Focus plus idle makes the activity show the PasswordPopup for the lock.
		MainActivity activity = launcher.windowFocusChanged(true).get();
		idle();
		Dialog p = ShadowDialog.getLatestDialog();
		assertTrue(p instanceof PasswordPopup && p.isShowing());
		// The block-issue button shows the reason text and the countdown clock.
		p.findViewById(R.id.pass_popup_block_issue_btn).performClick();
		assertEquals(activity.getString(R.string.time_block_night_time_message), text(p, R.id.blockIssueTextView));
		TextView clock = (TextView) p.findViewById(R.id.textClock);
		assertEquals(View.VISIBLE, clock.getVisibility());
		String shown = clock.getText().toString();
		// 61 s of looper time forces at least one minute tick, so the HH:MM text must change.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		assertTrue(shown.matches("\\d\\d:\\d\\d") && !shown.equals(clock.getText().toString()));
		// After the PIN the popup lists unlock durations; item 1 leads to a relock 30 minutes
		// later, as the next assertions check.
		pin(p);
		ListView times = (ListView) p.findViewById(R.id.timeListView);
		assertEquals(View.VISIBLE, times.getVisibility());
		times.performItemClick(null, 1, 0);
		idle();
		assertTrue(!p.isShowing());
		assertTrue(!activity.isLocked());
		// The relock task is read by reflection and run directly instead of waiting half an hour.
		TimerTask relock = ReflectionHelpers.getField(Host.timeService, "mLockTask");
		assertEquals(System.currentTimeMillis() + 30 * 60000L, relock.scheduledExecutionTime(), 5000);
		relock.run(); // half an hour later
		assertEquals(MainActivity.IN_PARENT_MODE_LIMIT, shadowOf(Host.app()).getNextStartedActivity().getIntExtra(MainActivity.IN_STOP_ISSUE, 0));
	}

	@Test
	public void folderTimesAreStoredAndLockTheFolder() throws Exception {
		MainActivity activity = Host.launch().get();
		// a folder the user made earlier, as NewFolderPopup makes it
		Category own = new Category("Cartoons", BaseActivity.getRandomeFolderBG());
		PackageHelper.addCategory(own);
		activity.addFolder(own);
		idle();
		// Index of the current quarter hour; for example 877 / 15 = 58, so the end becomes 58 * 15
		// = 870 = 14:30.
		int end = minuteNow() / 15;
		Dialog d = null;
		View games = null;
		// The first pass closes the popup unsaved, so on the second pass Games must show 24:00
		// again before the same drag.
		for (int open = 0; open < 2; open++) { // the first time closed unsaved
			if (d != null)
				d.findViewById(R.id.btnDirAccessSettingsClose).performClick();
			PasswordPopup.showPopup(activity, PasswordPopup.PARENT_SETINGS);
			pin(ShadowDialog.getLatestDialog());
			ShadowDialog.getLatestDialog().findViewById(R.id.btnDirAccess).performClick();
			idle();
			d = ShadowDialog.getLatestDialog();
			assertTrue(d instanceof DirAccessSettingsPopup);
			// Row 1 of the list is Games (category_base_2), which matches category index 1 checked
			// after saving.
			games = ((ListView) d.findViewById(R.id.dirSettingsListView)).getChildAt(1);
			assertEquals(activity.getString(R.string.category_base_2), text(games, R.id.dirLabel));
			assertEquals("24:00", text(games, R.id.dirAccessMaxRangeTimeInfoText));
			// Games: open until the last quarter hour before now
			drag(find(games, RangeSeekBar.class, null), 96, end);
			assertEquals(HelperUtils.formatMinutesToTime(end * 15), text(games, R.id.dirAccessMaxRangeTimeInfoText));
		}
		ListView list = (ListView) d.findViewById(R.id.dirSettingsListView);
		// the user-made folder is listed with its colour
		list.setSelection(10);
		idle();
		View cartoons = list.getChildAt(10 - list.getFirstVisiblePosition());
		assertEquals("Cartoons", text(cartoons, R.id.dirLabel));
		assertTrue(((ImageView) cartoons.findViewById(R.id.dirIcon)).getDrawable() instanceof BitmapDrawable);
		d.findViewById(R.id.btnDirRangeSettingsSave).performClick();
		idle();
		assertTrue(!d.isShowing());
		// Only Games changed; category 0 keeps the full day of 1440 minutes (24:00).
		assertEquals(end * 15, PackageHelper.getCategoryList().get(1).getMaxTime());
		assertEquals(1440, PackageHelper.getCategoryList().get(0).getMaxTime());

		// My apps opens, Games asks for the PIN
		tap(find(activity.getWindow().getDecorView(), FolderButton.class, activity.getString(R.string.category_base_1)));
		assertEquals("android.intent.action.FOLDERACTIVITY", shadowOf(Host.app()).getNextStartedActivity().getAction());
		tap(find(activity.getWindow().getDecorView(), FolderButton.class, activity.getString(R.string.category_base_2)));
		Dialog pass = ShadowDialog.getLatestDialog();
		assertTrue(pass instanceof PasswordPopup && pass.isShowing());
		assertEquals(null, shadowOf(Host.app()).getNextStartedActivity());
	}

	@Test
	public void timeServiceChoosesNightSessionOrPauseLock() throws Exception {
		// the device's clock is set to a time zone where it is about noon: the full-day cases need
		// a quarter hour before midnight
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d",
				12 - Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY))));
		try {
			chooseLocks();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private void chooseLocks() throws Exception {
		Calendar midnight = Calendar.getInstance();
		// On a lenient Calendar, hour 24 rolls over to 0:00 of the next day.
		midnight.set(Calendar.HOUR_OF_DAY, 24);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		Host.startServices();
		long started = System.currentTimeMillis();
		Thread.sleep(5);
		// night: the range ended a minute ago; locked until it starts again
		assertEquals(MainActivity.IN_NIGHT_TIME_LIMIT, lock(60, 15, Math.max(minuteNow() - 1, 0)));
		Calendar c = Calendar.getInstance();
		assertEquals(c.getTimeInMillis() + HelperUtils.getLockedTime(c) * 60000L, Host.timeService.getUnlockTime(), 2000);
		// session over: the pause follows
		assertEquals(MainActivity.IN_SESSION_TIME_LIMIT, lock(0, 1, 1440));
		assertEquals(System.currentTimeMillis() + 60000, Host.timeService.getUnlockTime(), 2000);
		// session over, but the pause would outlast the range: locked until the next day's start
		assertEquals(MainActivity.IN_DAY_TIME_LIMIT, lock(0, 15, minuteNow() + 1));
		assertEquals(midnight.getTimeInMillis(), Host.timeService.getUnlockTime(), 1000);
		// session running: locks at its end, for the pause
		assertEquals(0, lock(15, 1, 1440));
		assertEquals(started + 16 * 60000L, Host.timeService.getUnlockTime(), 2000);
		TimerTask sessionEnd = ReflectionHelpers.getField(Host.timeService, "mLockTask");
		assertEquals(started + 15 * 60000L, sessionEnd.scheduledExecutionTime(), 2000);
		// session running past the range end: locks when the range ends, until the next day
		assertEquals(0, lock(60, 1, minuteNow() + 1));
		assertEquals(midnight.getTimeInMillis(), Host.timeService.getUnlockTime(), 1000);
	}

	/** Stores the times (range from 0:00), lets TimeService choose, returns the reason sent now, if any. */
	private static int lock(int session, int pause, int maxMinute) {
		HelperUtils.setMaxSessionTime(session, null);
		HelperUtils.setMaxPauseTime(pause, null);
		HelperUtils.setMaxMinute(maxMinute, null);
		Host.timeService.update();
		// Taking the started intent consumes it, so each call sees only the reason that its own
		// update sent.
		Intent sent = shadowOf(Host.app()).getNextStartedActivity();
		return sent == null ? 0 : sent.getIntExtra(MainActivity.IN_STOP_ISSUE, 0);
	}

	@Test
	public void nearestTimesAtTheRangeEnds() {
		MainActivity activity = Host.launch().get();
		activity.showParentSettingsPopup();
		idle();
		Dialog p = ShadowDialog.getLatestDialog();
		RangeSeekBar<?> range = find(p.findViewById(R.id.parentLayout), RangeSeekBar.class, null);
		// At the day's edges the four offered times stop at 0:00 and 24:00 instead of centring on
		// the thumb, and a pick moves the thumb that was pressed.
		assertEquals("0:00 0:15 0:30 0:45", nearest(p, range, 0));
		p.findViewById(R.id.nearestTimeBtn2).performClick();
		assertEquals("0:15", text(p, R.id.minRangeTimeInfoText));
		assertEquals("0:00 0:15 0:30 0:45", nearest(p, range, 1));
		p.findViewById(R.id.nearestTimeBtn1).performClick();
		assertEquals("0:00", text(p, R.id.minRangeTimeInfoText));
		assertEquals("23:15 23:30 23:45 24:00", nearest(p, range, 96));
		p.findViewById(R.id.nearestTimeBtn3).performClick();
		assertEquals("23:45", text(p, R.id.maxRangeTimeInfoText));
		assertEquals("23:15 23:30 23:45 24:00", nearest(p, range, 95));
		p.findViewById(R.id.nearestTimeBtn4).performClick();
		assertEquals("24:00", text(p, R.id.maxRangeTimeInfoText));
		assertEquals(View.GONE, p.findViewById(R.id.nearestTimeDialogInParentSettings).getVisibility());
	}

	/** Long-presses the thumb at the step and returns the four times the dialog offers. */
	private static String nearest(Dialog p, RangeSeekBar<?> range, int step) {
		touch(range, MotionEvent.ACTION_DOWN, thumbX(range, step));
		// One second of looper time passes the long-press delay before the finger lifts.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		touch(range, MotionEvent.ACTION_UP, thumbX(range, step));
		assertEquals(View.VISIBLE, p.findViewById(R.id.nearestTimeDialogInParentSettings).getVisibility());
		return text(p, R.id.nearestTimeBtn1) + " " + text(p, R.id.nearestTimeBtn2) + " "
				+ text(p, R.id.nearestTimeBtn3) + " " + text(p, R.id.nearestTimeBtn4);
	}

	private static void tap(View item) {
		// A folder cell is clicked through its GridView with its own position, the same path a tap
		// takes.
		GridView grid = (GridView) item.getParent();
		grid.performItemClick(item, grid.getPositionForView(item), 0);
		idle();
	}

	/** The first view of the type under v (a folder: with that label). */
	private static <T extends View> T find(View v, Class<T> type, String label) {
		// A non-null label casts the view to FolderButton, so a label is only valid when type is
		// FolderButton; the search goes depth first.
		if (type.isInstance(v) && (label == null || ((FolderButton) v).getLabel().equals(label)))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type, label);
			if (found != null)
				return found;
		}
		return null;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static float seekX(SeekBar bar, int progress) {
		// Left padding plus the fraction of the track; for example with width 400, padding 16 on
		// each side and max 10, progress 5 gives 16 + 368 * 5 / 10 = 200.
		return bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
	}

	private static float thumbX(RangeSeekBar<?> bar, int step) {
		// Takes a 12 dp inset at each end and 96 quarter-hour steps; at mdpi r = 12, so step 48 on
		// a 600 px bar is 12 + 0.5 * 576 = 300.
		float r = 12 * bar.getResources().getDisplayMetrics().density;
		return r + step / 96f * (bar.getWidth() - 2 * r);
	}

	private static void drag(RangeSeekBar<?> bar, int from, int to) {
		touch(bar, MotionEvent.ACTION_DOWN, thumbX(bar, from));
		// A move to the middle first takes the finger past the touch slop, so the bar treats the
		// gesture as a drag.
		touch(bar, MotionEvent.ACTION_MOVE, thumbX(bar, 48)); // past the touch slop first
		touch(bar, MotionEvent.ACTION_MOVE, thumbX(bar, to));
		touch(bar, MotionEvent.ACTION_UP, thumbX(bar, to));
	}
}
