package ru.norlevo.ikidslight.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import ru.norlevo.ikidslight.Host;
import ru.norlevo.ikidslight.ScreenElements.FolderButton;
import ru.norlevo.ikidslight.activity.MainActivity;

/** The time rules TimeService and the folder locks rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelperUtilsTest {

	private static Calendar at(int hour, int minute) {
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, minute);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		return time;
	}

	private static void range(int min, int max) {
		HelperUtils.setMinMinute(min, null);
		HelperUtils.setMaxMinute(max, null);
	}

	@Test
	public void formatsMinutesAsHoursAndMinutes() {
		assertEquals("10:05", HelperUtils.formatMinutesToTime(605));
		assertEquals("0:45", HelperUtils.formatMinutesToTime(45));
		assertEquals("24:00", HelperUtils.formatMinutesToTime(1440));
	}

	@Test
	public void theWholeDayIsAllowedUntilARangeIsSet() {
		assertFalse(HelperUtils.isTimeLocked(at(0, 0)));
		assertFalse(HelperUtils.isTimeLocked(at(23, 59)));
		assertEquals(0, HelperUtils.getNightTime());
	}

	@Test
	public void lockedOutsideTheDayRangeWithTheTimeToItsStart() {
		range(8 * 60, 20 * 60);
		assertTrue(HelperUtils.isTimeLocked(at(7, 59)));
		assertFalse(HelperUtils.isTimeLocked(at(8, 0)));
		assertFalse(HelperUtils.isTimeLocked(at(19, 59)));
		assertTrue(HelperUtils.isTimeLocked(at(20, 0)));
		// before the range: to its start today; after it: to its start tomorrow
		assertEquals(90, HelperUtils.getLockedTime(at(6, 30)));
		assertEquals(4 * 60 + 8 * 60, HelperUtils.getLockedTime(at(20, 0)));
		assertEquals(12 * 60, HelperUtils.getNightTime());
	}

	@Test
	public void accessTimeRunsToTheEndOfTheRange() {
		range(8 * 60, 20 * 60);
		assertEquals(90 * 60000L, HelperUtils.getAccessTime(at(18, 30)));
		Calendar withSeconds = at(19, 59);
		withSeconds.set(Calendar.SECOND, 30);
		assertEquals(30000L, HelperUtils.getAccessTime(withSeconds));
	}

	@Test
	public void aFolderIsLockedOutsideItsOwnWindow() {
		HelperUtils.setEmail("rules@kids.example");
		HelperUtils.setName("Ann");
		HelperUtils.setEmailRegistered(true);
		FolderButton folder = new FolderButton(Host.launch().get(), MainActivity.getCategory(0));
		Calendar now = Calendar.getInstance();
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		folder.setMinMinutes(0);
		folder.setMaxMinutes(1440);
		assertFalse(HelperUtils.isFolderLockedTime(folder));
		folder.setMaxMinutes(minute);
		assertTrue(HelperUtils.isFolderLockedTime(folder));
		folder.setMinMinutes(minute + 1);
		folder.setMaxMinutes(1440);
		assertEquals(minute + 1 < 1440, HelperUtils.isFolderLockedTime(folder));
	}
}
