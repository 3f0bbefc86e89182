/*
 * Robolectric tests that drive the home and folder screens the way a user would: they tap
 * FolderButtons through their GridView, click menu buttons and enter the PIN, then check the
 * stored packages, categories, statistics and scanner state. setUp stores a registered account
 * with PIN 1234 and installs two fake launcher apps before Host launches the home activity. The
 * helpers at the end find views by name or text in the decor view tree and read private fields by
 * reflection. idle runs after every action so that posted work is done before the asserts.
 */
package ru.norlevo.ikidslight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.norlevo.ikidslight.Host.idle;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.norlevo.ikidslight.ScreenElements.FolderButton;
import ru.norlevo.ikidslight.ScreenElements.menuButton;
import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.activity.FolderActivity;
import ru.norlevo.ikidslight.activity.MainActivity;
import ru.norlevo.ikidslight.activity.VideoActivity;
import ru.norlevo.ikidslight.data.Category;
import ru.norlevo.ikidslight.data.Package;
import ru.norlevo.ikidslight.data.StatisticsValue;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.helper.PackageHelper;
import ru.norlevo.ikidslight.view.AddAppPopup;
import ru.norlevo.ikidslight.view.MusicPlayPopup;
import ru.norlevo.ikidslight.view.NewFolderPopup;
import ru.norlevo.ikidslight.view.ObjectFragment;
import ru.norlevo.ikidslight.view.PasswordPopup;
import ru.norlevo.ikidslight.view.ProgressInfoPopup;
import ru.norlevo.ikidslight.view.RemoveFolderPopup;

/** Folders, apps and content items, from the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class FoldersTest {
	static final String PUZZLE = "com.kidsgames.puzzle"; // in def_packages' games
	static final String MEMORY = "com.kidsgames.memory"; // in def_packages' games
	static final String DRAWING = "com.example.drawing"; // in no default list

	/**
	 * homeController lets tests drive the home lifecycle; folderController is set by startFolder
	 * for the folder screen that was opened last.
	 */
	ActivityController<MainActivity> homeController;
	ActivityController<FolderActivity> folderController;
	MainActivity home;

	@Before
	public void setUp() throws Exception {
		// This field is static, so it is cleared to keep one test's selected folder out of the
		// next.
		ObjectFragment.mCurrentCategoryButton = null;
		HelperUtils.setEmail("folders@example.test");
		HelperUtils.setEmailRegistered(true);
		// The PIN matches the four buttons that enterPin presses.
		HelperUtils.setParentPass("1234");
		HelperUtils.setName("Kid");
		// Only PUZZLE and DRAWING are installed before launch; MEMORY stays missing so a test can
		// install it later.
		install(PUZZLE);
		install(DRAWING);
		homeController = Host.launch();
		home = homeController.get();
	}

	@Test
	public void openFolderLaunchAppAndRecordItsTime() throws Exception {
		FolderActivity folder = openFolder("Games");
		// The folder shows only default apps that are installed: PUZZLE is both; MEMORY is a
		// default but not installed; DRAWING is installed but not a default.
		assertTrue(shown(folder, PUZZLE));
		assertFalse(shown(folder, MEMORY));
		assertFalse(shown(folder, DRAWING));

		tap(folder, PUZZLE);
		assertEquals(PUZZLE, shadowOf(folder).getNextStartedActivity().getPackage());
		assertEquals(PUZZLE, HelperUtils.getStartPackageName());
		Thread.sleep(200); // played for a while
		// Coming back through restart and resume makes the folder record the play time, and the
		// 200 ms sleep gives that time its lower bound.
		folderController.pause().stop().restart().start().resume();

		List<StatisticsValue> rows = HelperUtils.getDatabaseHelper().getStatisticDao().queryForAll();
		assertEquals(1, rows.size());
		assertEquals(PUZZLE, rows.get(0).getPackage_name());
		assertEquals(MainActivity.getCategory(1).getId(), rows.get(0).getCategory_id());
		assertTrue(rows.get(0).getPlayed() >= 200 && rows.get(0).getPlayed() < 60000);
		// The start record is cleared once its time has been saved.
		assertEquals("", HelperUtils.getStartPackageName());
	}

	@Test
	public void lockedFolderOpensAfterThePin() throws Exception {
		Category games = MainActivity.getCategory(1);
		// A zero max time locks the folder. updateCategory stores it and updateFolders rebuilds
		// the home buttons with it.
		games.setMaxTime(0);
		PackageHelper.updateCategory(games);
		MainActivity.updateFolders(home);
		install(MEMORY); // installed after the first start: the folder adds it as a default

		tap(home, "Games");
		assertTrue(ShadowDialog.getLatestDialog() instanceof PasswordPopup);
		// Nothing starts until the PIN is entered.
		assertNull(shadowOf(home).peekNextStartedActivity());
		enterPin();
		FolderActivity folder = startFolder();
		assertTrue(shown(folder, PUZZLE));
		assertTrue(shown(folder, MEMORY));
	}

	@Test
	public void folderLockIntervalIsInMilliseconds() {
		FolderButton button = new FolderButton(home, MainActivity.getCategory(1));
		Calendar now = Calendar.getInstance();
		button.setMaxMinutes(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 30);
		// A window that ends 30 minutes from now gives 30 × 60000 = 1,800,000 ms.
		assertEquals(30 * 60000, button.getLockInterval());
		button.setMaxMinutes(0);
		// A window that has already ended gives 0, not a negative interval.
		assertEquals(0, button.getLockInterval());
	}

	@Test
	public void addFolder() {
		// This menu entry opens the new-folder popup once the PIN is entered.
		tapMenu(home, R.string.menu_base_5);
		enterPin();
		NewFolderPopup popup = (NewFolderPopup) ShadowDialog.getLatestDialog();
		TextView name = popup.findViewById(R.id.new_folder_name_text_edit);
		name.setText("abc");
		click(popup.findViewById(R.id.new_folder_create_btn));
		// A three-letter name is rejected as too short.
		assertEquals(home.getString(R.string.new_folder_popup_short_folder_name), ShadowToast.getTextOfLatestToast());
		name.setText("games");
		click(popup.findViewById(R.id.new_folder_create_btn));
		// "games" is rejected as an existing folder even though the stored name is "Games".
		assertEquals(home.getString(R.string.new_folder_popup_folder_alredy_exist), ShadowToast.getTextOfLatestToast());
		// None of the rejected names was stored; the ten folders the app starts with remain.
		assertEquals(10, MainActivity.getCategories().size());

		name.setText("Animals");
		click(popup.findViewById(R.id.new_folder_create_btn));
		assertFalse(popup.isShowing());
		// The new folder is appended at index 10.
		Category animals = PackageHelper.getCategoryList().get(10);
		assertEquals("Animals", animals.getName());
		int colour = Integer.parseInt(animals.getImg());
		// The img field holds a colour number as text, from 0 to 21.
		assertTrue(colour >= 0 && colour < 22);
		ViewPager pager = home.findViewById(R.id.pager);
		// The eleventh folder opens a second page, and the pager moves to it.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertTrue(shown(home, "Animals"));
	}

	@Test
	public void keyboardMovesTheNewFolderPopup() {
		HelperUtils.setParentPass("****"); // no PIN: the action runs at once
		tapMenu(home, R.string.menu_base_5);
		View panel = ShadowDialog.getLatestDialog().findViewById(R.id.popup_bg_layout);
		float y = panel.getY();
		home.sendBroadcast(new Intent(HelperUtils.KEYBOARD_SHOW));
		idle();
		// idle delivers the broadcast; the panel rises by 100 px when the keyboard shows and
		// returns to where it was when the keyboard hides.
		assertEquals(y - 100, panel.getY(), 0.1);
		home.sendBroadcast(new Intent(HelperUtils.KEYBOARD_HIDE));
		idle();
		assertEquals(y, panel.getY(), 0.1);
	}

	@Test
	public void addAppToFolder() throws Exception {
		FolderActivity folder = openFolder("Games");
		// This menu entry opens the add-app popup once the PIN is entered.
		tapMenu(folder, R.string.folder_add_btn_text);
		enterPin();
		AddAppPopup popup = (AddAppPopup) ShadowDialog.getLatestDialog();
		GridView grid = popup.findViewById(R.id.appListGridView);
		int position = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// The fake packages have no label of their own, so each tile's label is the package
			// name. PUZZLE is already in the folder and is not offered.
			String pkg = ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.appName)).getText().toString();
			assertFalse(pkg.equals(PUZZLE));
			if (pkg.equals(DRAWING)) position = i;
		}
		int count = grid.getAdapter().getCount();
		// A null view is enough, because the grid's item listener works from the position.
		grid.performItemClick(null, position, position);
		idle();

		// The chosen app leaves the list and appears in the stored folder, in the scanner
		// service's list and on the folder screen.
		assertEquals(count - 1, grid.getAdapter().getCount());
		assertTrue(names(PackageHelper.getAllowedPackageList(FolderActivity.getCategory())).contains(DRAWING));
		assertTrue(scannerApps().contains(DRAWING));
		assertTrue(shown(folder, DRAWING));
	}

	@Test
	public void removeFoldersAndApps() throws Exception {
		for (int i = 0; i < 11; i++) {
			// Each folder is added both to the database and to the open screen, giving 21 in
			// total.
			Category cat = new Category("Folder " + i, "5");
			PackageHelper.addCategory(cat);
			home.addFolder(cat);
		}
		int first = MainActivity.getCategory(10).getId();
		// DRAWING is placed in Folder 0, so its removal can be shown to clear that folder's
		// packages.
		PackageHelper.addPackage(new Package(DRAWING, first));
		homeController.pause().resume(); // pages built anew split at FOLDER_NUM_ON_SCREEN
		idle();
		ViewPager pager = home.findViewById(R.id.pager);
		// 21 folders fill three pages.
		assertEquals(3, pager.getAdapter().getCount());

		// Folder 0 is the first folder on the second page.
		pager.setCurrentItem(1, false);
		idle();
		remove(home, "Folder 0");
		assertEquals(20, MainActivity.getCategories().size());
		assertEquals(2, pager.getAdapter().getCount()); // "Folder 10" moved up, the last page went
		assertEquals("Folder 10", MainActivity.getCategory(19).getName());
		// Removing the folder also removes its packages and its stored category row.
		assertTrue(PackageHelper.getAllowedPackageList(first).isEmpty());
		assertTrue(PackageHelper.getCategoryList().stream().noneMatch(c -> c.getName().equals("Folder 0")));

		pager.setCurrentItem(0, false);
		idle();
		remove(home, "Games");
		// Games survives the same removal steps: it stays at index 1 and the stored count does not
		// change.
		assertEquals("Games", MainActivity.getCategory(1).getName());
		assertEquals(20, PackageHelper.getCategoryList().size());

		FolderActivity folder = openFolder("Games");
		remove(folder, PUZZLE);
		// Removing an app from a folder marks its row as deleted instead of removing it; the app
		// is also hidden and taken out of the scanner list.
		assertEquals(1, (int) PackageHelper.getPackage(PUZZLE, FolderActivity.getCategory()).getIsDeleted());
		assertFalse(shown(folder, PUZZLE));
		assertFalse(scannerApps().contains(PUZZLE));
	}

	@Test
	public void contentItems() throws Exception {
		int video = MainActivity.getCategory(4).getId();
		String url = "http://www.content-store.example/serverapi/store/Content/puzzle.apk";
		// The Video folder gets three items: a video file, a music file and an app with a download
		// URL.
		PackageHelper.addPackage(new Package("cartoon.mp4", video, "", "Cartoon", "/sdcard/iKids/Video/cartoon.mp4", 2));
		PackageHelper.addPackage(new Package("lullaby.mp3", video, "", "Lullaby", "/sdcard/iKids/Music/lullaby.mp3", 3));
		PackageHelper.addPackage(new Package("example.kids.puzzle", video, "mai_ru_64x64", "Puzzle", url));
		// The music file gets a duration of 60 s and no preparation delay, so it can start at
		// once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/iKids/Music/lullaby.mp3"),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		FolderActivity folder = openFolder("Video");

		tap(folder, "cartoon.mp4");
		Intent intent = shadowOf(folder).getNextStartedActivity();
		// The video screen is built from the intent the folder started and plays the given path.
		VideoActivity player = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		VideoView view = player.findViewById(R.id.videoView);
		assertEquals("/sdcard/iKids/Video/cartoon.mp4", shadowOf(view).getVideoURIString());

		tap(folder, "lullaby.mp3");
		Dialog music = ShadowDialog.getLatestDialog();
		assertTrue(music instanceof MusicPlayPopup);
		// Reads the popup's private player. Pause toggles between paused and playing, and close
		// releases the player and shuts the popup.
		ShadowMediaPlayer media = Shadow.extract(getField(music, "mMediaPlayer"));
		assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
		click(music.findViewById(R.id.btnPause));
		assertEquals(ShadowMediaPlayer.State.PAUSED, media.getState());
		click(music.findViewById(R.id.btnPause));
		assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
		click(music.findViewById(R.id.btnClose));
		assertEquals(ShadowMediaPlayer.State.END, media.getState());
		assertFalse(music.isShowing());

		tap(folder, "example.kids.puzzle");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressInfoPopup);
		Intent install = null;
		// The download runs off the main thread, so the test polls up to 200 times at 50 ms, about
		// 10 s, first for the install intent and then for the progress popup to close.
		for (int i = 0; i < 200 && (install = shadowOf(folder).getNextStartedActivity()) == null; i++) {
			Thread.sleep(50);
			idle();
		}
		for (int i = 0; i < 200 && progress.isShowing(); i++) {
			Thread.sleep(50);
			idle();
		}
		// The started intent opens a non-empty downloaded file as an APK to install.
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new java.io.File(install.getData().getPath()).length() > 0);
		assertFalse(progress.isShowing());
	}

	/** A grid's recycled button is the folder of its own position, not renamed for another. */
	@Test
	public void recycledFolderButtonKeepsItsFolder() {
		FolderButton games = find(home.getWindow().getDecorView(), "Games");
		GridView grid = (GridView) games.getParent();
		FolderButton first = (FolderButton) grid.getChildAt(0);
		// Giving the first button as the reuse view for Games' position returns the Games button
		// itself, and the first button keeps its own name.
		assertSame(games, grid.getAdapter().getView(grid.getPositionForView(games), first, grid));
		assertEquals("My apps", first.getName());
	}

	/** A stream plays once loaded, without holding the screen; a file that fails is not started. */
	@Test
	public void musicStartsOnceLoaded() throws Exception {
		int music = MainActivity.getCategory(5).getId();
		PackageHelper.addPackage(new Package("radio.mp3", music, "", "Radio", "http://radio.example/kids.mp3", 3));
		PackageHelper.addPackage(new Package("lost.mp3", music, "", "Lost", "/sdcard/iKids/Music/lost.mp3", 3));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio.example/kids.mp3"),
				new ShadowMediaPlayer.MediaInfo(60000, 3000));
		// setDataSource on this path throws, so the player never leaves IDLE.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/iKids/Music/lost.mp3"), new IOException("no file"));
		// EMULATE makes calls made in a wrong state act as a real player would instead of
		// throwing.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		FolderActivity folder = openFolder("Music");

		tap(folder, "radio.mp3");
		Dialog popup = ShadowDialog.getLatestDialog();
		ShadowMediaPlayer media = Shadow.extract(getField(popup, "mMediaPlayer"));
		// Preparation is still pending while the screen stays usable.
		assertEquals(ShadowMediaPlayer.State.PREPARING, media.getState());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
		click(popup.findViewById(R.id.btnClose));

		tap(folder, "lost.mp3");
		media = Shadow.extract(getField(ShadowDialog.getLatestDialog(), "mMediaPlayer"));
		assertEquals(ShadowMediaPlayer.State.IDLE, media.getState());
	}

	// --- the user's taps, as the views take them

	FolderActivity openFolder(String name) {
		tap(home, name);
		return startFolder();
	}

	FolderActivity startFolder() {
		Intent intent = shadowOf(home).getNextStartedActivity();
		// The folder screen is built from the started intent and given window focus, which the
		// folder screen needs before the checks run.
		assertEquals("android.intent.action.FOLDERACTIVITY", intent.getAction());
		folderController = Robolectric.buildActivity(FolderActivity.class, intent).setup().windowFocusChanged(true);
		idle();
		return folderController.get();
	}

	static void tap(BaseActivity activity, String name) {
		FolderButton button = find(activity.getWindow().getDecorView(), name);
		GridView grid = (GridView) button.getParent();
		int position = grid.getPositionForView(button);
		// Clicking the item at the button's position goes through the grid's item listener, just
		// as a real tap does.
		grid.performItemClick(button, position, position);
		idle();
	}

	static void remove(BaseActivity activity, String name) {
		// held well past the long-press time, then lifted: only the popup shows, nothing opens
		Host.press(find(activity.getWindow().getDecorView(), name), ViewConfiguration.getLongPressTimeout() * 3);
		assertNull(shadowOf(activity).getNextStartedActivity());
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup instanceof RemoveFolderPopup && popup.isShowing());
		click(popup.findViewById(R.id.del_folder_del_btn));
		enterPin();
	}

	static void tapMenu(BaseActivity activity, int text) {
		View button = findText(activity.getWindow().getDecorView(), activity.getString(text));
		while (!(button instanceof menuButton)) button = (View) button.getParent();
		click(button);
	}

	static PasswordPopup enterPin() {
		PasswordPopup pin = (PasswordPopup) ShadowDialog.getLatestDialog();
		// Presses 1, 2, 3 and 4 on the latest dialog, which must be the PIN popup.
		for (int id : new int[] {R.id.oneBtn, R.id.twoBtn, R.id.threeBtn, R.id.fourBtn})
			click(pin.findViewById(id));
		return pin;
	}

	static void click(View view) {
		view.performClick();
		// idle runs after the click so posted work is done before the caller checks.
		idle();
	}


	static boolean shown(BaseActivity activity, String name) {
		idle();
		return find(activity.getWindow().getDecorView(), name) != null;
	}

	static FolderButton find(View view, String name) {
		// A depth-first search that returns the first button with that name, shown or not.
		if (view instanceof FolderButton && ((FolderButton) view).getName().equals(name))
			return (FolderButton) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				FolderButton found = find(((ViewGroup) view).getChildAt(i), name);
				if (found != null) return found;
			}
		return null;
	}

	static View findText(View view, String text) {
		// Only TextViews that are shown count, so hidden views with the same text are skipped.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown())
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	// --- the host's part and the app's inner state

	static void install(String pkg) throws Exception {
		// Registers a fake package with a MAIN/LAUNCHER activity named after it plus ".Main", so
		// launcher queries list it.
		ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		pm.installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
	}

	static List<String> names(List<Package> packs) {
		// Keeps the names of packages not marked as deleted.
		return packs.stream().filter(p -> p.getIsDeleted() == 0).map(Package::getName).collect(java.util.stream.Collectors.toList());
	}

	@SuppressWarnings("unchecked")
	static List<String> scannerApps() throws Exception {
		// Reads the allowedApps list of the running scanner service that Host holds.
		return (List<String>) getField(Host.scannerService, "allowedApps");
	}

	static Object getField(Object owner, String name) throws Exception {
		// getDeclaredField looks only in the object's own class, and setAccessible opens private
		// fields.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
