/*
 * Drives the market screen against the server data the app loads. openMarket goes from the home
 * menu to MarketActivity and polls until two categories with three items each are listed. item,
 * openInfo and popup then reach rows and the latest dialog's views. waitFor is the common sync
 * point: it sleeps on the test thread and drains the main looper so results of background loads
 * reach the views. views, text and loaded are static and are reused by other tests.
 */
package ru.norlevo.ikidslight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.norlevo.ikidslight.ScreenElements.FolderButton;
import ru.norlevo.ikidslight.ScreenElements.MarketCategoryView;
import ru.norlevo.ikidslight.ScreenElements.MarketMenuButton;
import ru.norlevo.ikidslight.ScreenElements.menuButton;
import ru.norlevo.ikidslight.activity.FolderActivity;
import ru.norlevo.ikidslight.activity.MainActivity;
import ru.norlevo.ikidslight.activity.MarketActivity;
import ru.norlevo.ikidslight.helper.DownloadFile;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.helper.PackageHelper;
import ru.norlevo.ikidslight.view.NewChangeBackgroundPopup;
import ru.norlevo.ikidslight.view.PasswordPopup;
import ru.norlevo.ikidslight.view.ProgressInfoPopup;

/** The market from the menu, item info, comments, buying items. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class MarketTest {

	@Before
	public void setUp() {
		// nanoTime makes the email differ between tests and runs, so each test registers its own
		// account.
		HelperUtils.setEmail("market" + System.nanoTime() + "@example.org");
		HelperUtils.setParentPass("1234");
		HelperUtils.setName("Kid");
		HelperUtils.setEmailRegistered(true);
	}

	/**
	 * Polls up to 200 times, sleeping 50 ms and then draining the main looper, about ten seconds
	 * in all. A condition already true returns at once. The final assert fails the test if the
	 * condition never became true.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Pre-order walk that adds the root itself when it matches, then every descendant of type T,
	 * to the given list. It returns the same list so calls can be chained.
	 */
	static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v)) out.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
		return out;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * True only when the image holds a BitmapDrawable; null or any other drawable counts as not
	 * loaded.
	 */
	static boolean loaded(View v, int id) {
		return ((ImageView) v.findViewById(id)).getDrawable() instanceof BitmapDrawable;
	}

	/**
	 * Kept so the recreation test can recreate this same market screen.
	 */
	private ActivityController<MarketActivity> marketScreen;

	/** Home, the menu's Market button, MarketActivity, till both categories list their items. */
	private MarketActivity openMarket() throws InterruptedException {
		MainActivity main = Host.launch().get();
		for (menuButton b : views(main.getWindow().getDecorView(), menuButton.class, new ArrayList<>()))
			if (text(b, R.id.btn_text).equals("Market")) b.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Robolectric only records the started intent, so it is resolved through the package
		// manager to check that it targets MarketActivity. The activity is then built by hand from
		// that intent.
		assertEquals(MarketActivity.class.getName(), main.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		marketScreen = Robolectric.buildActivity(MarketActivity.class, intent).setup();
		final MarketActivity market = marketScreen.get();
		// Until the adapters exist, items returns empty lists and the poll keeps going.
		waitFor(() -> categories(market).size() == 2 && items(market, 0).size() == 3 && items(market, 1).size() == 3);
		return market;
	}

	static List<MarketCategoryView> categories(MarketActivity market) {
		return views(market.findViewById(R.id.categoryGamesView), MarketCategoryView.class, new ArrayList<>());
	}

	static List<View> items(MarketActivity market, int category) {
		List<View> out = new ArrayList<>();
		// Rows are built from the adapter with no recycled view rather than read from the grid's
		// children, which exist only after layout. A null adapter yields an empty list.
		GridView grid = categories(market).get(category).findViewById(R.id.applicationsList);
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++)
			out.add(grid.getAdapter().getView(i, null, grid));
		return out;
	}

	static View item(MarketActivity market, int category, String name) {
		for (View v : items(market, category))
			if (text(v, R.id.textView1).equals(name)) return v;
		// If no row has that name, the test fails with the name as its message.
		throw new AssertionError(name);
	}

	static View popup() {
		// Always returns the most recent dialog, so callers must read it right after the click
		// that opened it.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	static View openInfo(MarketActivity market, int category, String name) throws InterruptedException {
		// The click opens the info dialog. The wait ends only when its title shows this item and
		// its main image is a bitmap, so stale details are not read.
		item(market, category, name).performClick();
		final View info = popup();
		waitFor(() -> text(info, R.id.textView1).equals(name) && loaded(info, R.id.imageView2));
		return info;
	}

	@Test
	public void recreatedMarketLeavesNoClockRunning() throws Exception {
		openMarket();
		// its own clock and the one every screen has
		HomeTest.recreateRestartsClocks(marketScreen, 2);
	}

	@Test
	public void marketListsCategoriesAndItems() throws Exception {
		// Marking this package as installed makes the matching market item show Installed instead
		// of a price.
		PackageInfo abc = new PackageInfo();
		abc.packageName = "example.kids.abc";
		shadowOf(Host.app().getPackageManager()).installPackage(abc);
		final MarketActivity market = openMarket();
		assertEquals("Games", text(categories(market).get(0), R.id.textCategoryName));
		assertEquals("Songs, stories and cartoons", text(categories(market).get(1), R.id.textCategoryName));
		View puzzle = item(market, 0, "Puzzle");
		RatingBar rating = puzzle.findViewById(R.id.applicationRating);
		// A rated item shows the rating bar and hides noRating; Paint, checked below, shows the
		// reverse.
		assertEquals(4.5f, rating.getRating(), 0.01);
		assertEquals(View.VISIBLE, rating.getVisibility());
		assertEquals(View.INVISIBLE, puzzle.findViewById(R.id.noRating).getVisibility());
		assertEquals("Free", text(puzzle, R.id.textView4));
		assertEquals("Version 1.2", text(puzzle, R.id.textView2));
		assertEquals("Developer: Kids Studio", text(puzzle, R.id.textView3));
		View paint = item(market, 0, "Paint");
		assertEquals(View.VISIBLE, paint.findViewById(R.id.noRating).getVisibility());
		assertEquals(View.INVISIBLE, paint.findViewById(R.id.applicationRating).getVisibility());
		// Paid items show the price with its currency, and free ones show Free.
		assertEquals("1.99 RUB", text(paint, R.id.textView4));
		assertEquals("Installed", text(item(market, 0, "ABC"), R.id.textView4));
		assertEquals("Lullaby", text(items(market, 1).get(0), R.id.textView1));
		// The icon loads separately, so each poll rebuilds the row until its icon is a bitmap.
		waitFor(() -> loaded(item(market, 0, "Puzzle"), R.id.imageView1));
		assertEquals(48, ((BitmapDrawable) ((ImageView) item(market, 0, "Puzzle").findViewById(R.id.imageView1)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void gridIsTallEnoughForItsRows() throws Exception {
		MarketActivity market = openMarket();
		MarketCategoryView category = categories(market).get(0);
		GridView grid = category.findViewById(R.id.applicationsList);
		// The grid height is rows times 165 plus 10, and three items fill one row, giving 175.
		assertEquals(165 + 10, grid.getLayoutParams().height);
		// Each pair is an item count and its row count, which matches three items per row rounded
		// up. For example, 4 items take 2 rows, so the height is 2 * 165 + 10 = 340, while 0 items
		// give 10.
		int[][] rowsForItems = {{0, 0}, {1, 1}, {3, 1}, {4, 2}, {7, 3}};
		for (int[] c : rowsForItems) {
			// mGamesViews is replaced with blank views, and allGamesAtFolderLoaded recomputes the
			// height from its size.
			category.mGamesViews = new ArrayList<>();
			for (int i = 0; i < c[0]; i++) category.mGamesViews.add(new View(market));
			category.allGamesAtFolderLoaded();
			assertEquals(c[0] + " items", c[1] * 165 + 10, grid.getLayoutParams().height);
		}
	}

	@Test
	public void itemInfoShowsTheServersDetails() throws Exception {
		final View info = openInfo(openMarket(), 0, "Puzzle");
		assertEquals("Put the pieces together to see the picture.", text(info, R.id.textView2));
		assertEquals(4.5f, ((RatingBar) info.findViewById(R.id.applicationRating)).getRating(), 0.01);
		assertEquals(View.INVISIBLE, info.findViewById(R.id.noRating).getVisibility());
		// The screenshots load after the text, so they are awaited separately.
		waitFor(() -> loaded(info, R.id.imageView3) && loaded(info, R.id.imageView4));
		assertNull(((ImageView) info.findViewById(R.id.imageView5)).getDrawable());
	}

	@Test
	public void addedCommentIsListedOnReopening() throws Exception {
		// The timestamp makes the comment text unique, so a row found later must be the one added
		// here.
		final String comment = "Nice pictures " + System.nanoTime();
		View info = openInfo(openMarket(), 0, "Puzzle");
		info.findViewById(R.id.showCommentsButton).performClick();
		final View comments = popup();
		// A non-null adapter marks the comment list as loaded; only after that is the absence
		// check meaningful.
		waitFor(() -> ((ListView) comments.findViewById(R.id.listView)).getAdapter() != null);
		assertTrue(commentRow(comments, comment) == null);
		comments.findViewById(R.id.btnClose).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		info.findViewById(R.id.buttonAddComment).performClick();
		View add = popup();
		((RatingBar) add.findViewById(R.id.ratingBar1)).setRating(4);
		((TextView) add.findViewById(R.id.editText1)).setText(comment);
		// Send is pressed before close, and the comment is then fetched again by reopening the
		// list.
		add.findViewById(R.id.buttonSendComment).performClick();
		add.findViewById(R.id.btnClose).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		info.findViewById(R.id.showCommentsButton).performClick();
		final View reopened = popup();
		// The comment shows only after the server round trip, so the reopened list is polled.
		waitFor(() -> commentRow(reopened, comment) != null);
		View row = commentRow(reopened, comment);
		assertEquals(4f, ((RatingBar) row.findViewById(R.id.applicationRating)).getRating(), 0.01);
		// The mail line must start with the account's email and a space; what follows is not
		// checked.
		assertTrue(text(row, R.id.textUserMail).startsWith(HelperUtils.getEmail() + " "));
	}

	static View commentRow(View comments, String comment) {
		ListView list = comments.findViewById(R.id.listView);
		// Rows are built from the adapter as in items. The method returns null when the adapter is
		// missing or no row has that exact text.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row, R.id.textComment).equals(comment)) return row;
		}
		return null;
	}

	@Test
	public void boughtMusicPlaysAndABoughtAppInstallsFromItsFolder() throws Exception {
		final MarketActivity market = openMarket();
		View info = openInfo(market, 1, "Lullaby");
		info.findViewById(R.id.buttonBuyGame).performClick();
		// These are where the bought song and its icon are expected under external storage.
		final File song = new File(Environment.getExternalStorageDirectory(), "iKids/Music/lullaby.mp3");
		final File icon = new File(Environment.getExternalStorageDirectory(), "iKids/Icons/lullaby.png");
		final List<Intent> started = new ArrayList<>();
		// Started activities are collected inside the poll because getNextStartedActivity removes
		// what it returns.
		waitFor(() -> {
			Intent i = shadowOf(market).getNextStartedActivity();
			if (i != null) started.add(i);
			return !started.isEmpty();
		});
		assertEquals(Intent.ACTION_VIEW, started.get(0).getAction());
		assertEquals("audio/mp3", started.get(0).getType());
		assertEquals(Uri.fromFile(song), started.get(0).getData());
		// Sizes must equal those of the files under stubs/files, relative to the working
		// directory.
		assertEquals(new File("stubs/files/content/lullaby.mp3").length(), song.length());
		assertEquals(new File("stubs/files/icons/lullaby.png").length(), icon.length());
		info.findViewById(R.id.btnClose).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		openInfo(market, 0, "Puzzle").findViewById(R.id.buttonBuyGame).performClick();
		// The purchase counts as done once PackageHelper.getPackage returns a record for this
		// package name and 1.
		waitFor(() -> PackageHelper.getPackage("example.kids.puzzle", 1) != null);

		// A new launch resets static state and builds the home screen again, so the folders are
		// created anew.
		MainActivity main = Host.launch().get();
		// The first GridView in the home tree holds the folders, and its first cell is the folder
		// opened here.
		GridView folders = views(main.getWindow().getDecorView(), GridView.class, new ArrayList<>()).get(0);
		folders.performItemClick(folders.getChildAt(0), 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		FolderActivity folder = Robolectric.buildActivity(FolderActivity.class, open).setup().get();
		List<String> shown = new ArrayList<>();
		for (FolderButton b : views(folder.getWindow().getDecorView(), FolderButton.class, new ArrayList<>()))
			shown.add(b.getLabel());
		assertTrue(shown.toString(), shown.contains("Lullaby"));

		// the app's tile downloads it from the server and asks to install it
		FoldersTest.tap(folder, "example.kids.puzzle");
		// Tapping the app's tile shows a progress popup while the package downloads. An install
		// intent for the archive is started after that.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressInfoPopup);
		final List<Intent> install = new ArrayList<>();
		waitFor(() -> {
			Intent i = shadowOf(folder).getNextStartedActivity();
			if (i != null) install.add(i);
			return !install.isEmpty();
		});
		assertEquals("application/vnd.android.package-archive", install.get(0).getType());
		// The file in the install intent must have the same size as the stub package.
		assertEquals(new File("stubs/files/content/puzzle.apk").length(), new File(install.get(0).getData().getPath()).length());
	}

	/** Cancel on the progress popup while the file loads: the task runs on, cancelled. */
	@Test
	public void aCancelledDownloadIsNeitherStoredNorOpened() {
		MainActivity main = Host.launch().get();
		// The task is built but never executed; cancel(true) before it runs sets its cancelled
		// flag.
		DownloadFile download = new DownloadFile(main, 3, "Lullaby", 1, "lullaby.mp3", "lullaby.png");
		download.cancel(true);
		// doInBackground is called directly on the test thread, so no post-execute step runs. The
		// checks cover only what the background step itself stores or starts.
		ReflectionHelpers.callInstanceMethod(download, "doInBackground", ReflectionHelpers.ClassParameter.from(String[].class,
				new String[] {"http://www.content-store.example/serverapi/store/Content/lullaby.mp3"}));
		assertNull(PackageHelper.getPackage("Lullaby", 1));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** The market's own menu: Parent mode asks the PIN, then the chooser; a screen background from Settings shows. */
	@Test
	public void marketMenuParentModeAndSettingsWorkOverTheMarket() throws Exception {
		MarketActivity market = openMarket();
		List<MarketMenuButton> menu = views(market.getWindow().getDecorView(), MarketMenuButton.class, new ArrayList<>());
		menu.get(MarketMenuButton.MARKET_PARENT_MODE_BTN).performClick();
		Dialog pin = ShadowDialog.getLatestDialog();
		assertTrue(pin instanceof PasswordPopup && pin.isShowing());
		// Four ones are a wrong PIN and raise the incorrect-password toast, and the same dialog
		// then takes the next try.
		ParentPinTest.enterPin(pin, R.id.oneBtn, R.id.oneBtn, R.id.oneBtn, R.id.oneBtn);
		RegistrationTest.assertToast(R.string.password_popup_incorrect_password_text);
		// 1234 matches the parent pass set in setUp, so the chooser intent is started.
		ParentPinTest.enterPin(pin, R.id.oneBtn, R.id.twoBtn, R.id.threeBtn, R.id.fourBtn);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(market).getNextStartedActivity().getAction());

		menu.get(MarketMenuButton.MARKET_SETTINGS_BTN).performClick();
		// Settings opens its popup, whose change-background button opens NewChangeBackgroundPopup.
		ShadowDialog.getLatestDialog().findViewById(R.id.settingsPopupChangeBgBtn).performClick();
		Dialog screen = ShadowDialog.getLatestDialog();
		assertTrue(screen instanceof NewChangeBackgroundPopup);
		screen.findViewById(R.id.back3).performClick();
		screen.findViewById(R.id.changeBgBtn).performClick();
		// The market's root background must have been created from the resource id in the
		// assertion.
		assertEquals(R.drawable.screen_bg4, shadowOf(market.findViewById(R.id.market_main).getBackground()).getCreatedFromResId());
	}
}
