package ru.norlevo.ikidslight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.norlevo.ikidslight.Host.idle;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import ru.norlevo.ikidslight.ScreenElements.angleTextView;
import ru.norlevo.ikidslight.ScreenElements.statisticsView;
import ru.norlevo.ikidslight.activity.MainActivity;
import ru.norlevo.ikidslight.data.StatisticsValue;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.view.StatisticsOfDay;
import ru.norlevo.ikidslight.view.StatisticsPopup;

/** Play time per day in StatisticsPopup, per app in StatisticsOfDay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StatisticsTest {

	private static final long DAY = 24L * 3600L * 1000L;


	private static void install(String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(Host.app().getPackageManager()).installPackage(info);
	}

	private static Dialog tap(statisticsView graph, int x) {
		long t = SystemClock.uptimeMillis();
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
		idle();
		Dialog day = ShadowDialog.getLatestDialog();
		return day instanceof StatisticsOfDay && day.isShowing() ? day : null;
	}

	private static void close(Dialog day) {
		day.findViewById(R.id.btnClose).performClick();
		idle();
	}

	/** Taps the graph across its width: each day's caption and where it was tapped, in order. */
	private static Map<String, Integer> tapDays(statisticsView graph) {
		Map<String, Integer> days = new LinkedHashMap<>();
		for (int x = 0; x < graph.getWidth(); x += 16) {
			Dialog day = tap(graph, x);
			if (day != null) {
				days.putIfAbsent(((angleTextView) day.findViewById(R.id.textView2)).getText(), x);
				close(day);
			}
		}
		return days;
	}

	private static List<String> rows(Dialog day) {
		ViewGroup list = day.findViewById(R.id.line_info_app);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.textView)).getText() + " "
					+ ((TextView) row.findViewById(R.id.textView2)).getText());
		}
		return rows;
	}

	@Test
	public void playTimePerDayAndPerApp() throws Exception {
		HelperUtils.setEmail("stats@test.example");
		HelperUtils.setParentPass("1234");
		HelperUtils.setName("Kid");
		HelperUtils.setEmailRegistered(true);
		install("com.stats.paint", "Paint");
		install("com.stats.abc", "ABC");
		long now = System.currentTimeMillis();
		Dao<StatisticsValue, Integer> dao = HelperUtils.getDatabaseHelper().getStatisticDao();
		dao.create(new StatisticsValue(1, "com.stats.paint", now - 5 * DAY, 600000));
		dao.create(new StatisticsValue(9, "Internet", now - DAY, 42000));
		dao.create(new StatisticsValue(1, "com.stats.paint", now, 3600000));
		dao.create(new StatisticsValue(1, "com.stats.paint", now, 125000));
		dao.create(new StatisticsValue(3, "com.stats.abc", now, 65000));
		dao.create(new StatisticsValue(9, "Internet", now, 42000));
		dao.create(new StatisticsValue(2, "com.stats.removed", now, 99000));

		MainActivity main = Host.launch().get();
		// west of UTC, where a day's UTC midnight falls on the day before
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-8"));
		try {
			main.showStatisticsPopup();
			idle();
		} finally {
			TimeZone.setDefault(zone);
		}
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup instanceof StatisticsPopup);
		statisticsView graph = (statisticsView) ((ViewGroup) popup.findViewById(R.id.statistics_main)).getChildAt(0);
		// drawn as the screen draws it: the graph places its days when drawn
		graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));

		// a point per day from the first day with play time to today
		Map<String, Integer> days = tapDays(graph);
		List<String> captions = new ArrayList<>(days.keySet());
		assertEquals(6, captions.size());
		SimpleDateFormat utc = new SimpleDateFormat("d.MM");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals("at " + utc.format(now - 5 * DAY), captions.get(0));
		assertEquals("at yesterday", captions.get(4));
		assertEquals("at today", captions.get(5));

		// each day lists its apps, most played first; an app no longer installed is left out
		assertEquals(List.of(), rows(tap(graph, days.get(captions.get(1)))));
		close(ShadowDialog.getLatestDialog());
		assertEquals(List.of("Internet 42 sec"), rows(tap(graph, days.get("at yesterday"))));
		close(ShadowDialog.getLatestDialog());
		assertEquals(List.of("Paint 1 h 2 min 5 sec", "ABC 1 min 5 sec", "Internet 42 sec"),
				rows(tap(graph, days.get("at today"))));
	}
}
