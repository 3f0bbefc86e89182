/*
 * Tests SettingsPopup and the popups it opens: the Wi-Fi and Bluetooth switches, volume and
 * brightness, saving the profile with its date checks, the avatar from camera or gallery with or
 * without a crop app, the Wi-Fi network list, the screen, menu and icon backgrounds, and the media
 * button. `homeOf` stores a registered parent and launches MainActivity. `openSettings` presses
 * the menu's Settings button, found by its label, and `open` goes from there to a sub-popup. The
 * avatar tests answer the camera, gallery and crop requests by writing PNGs to the files those
 * intents name and feeding the results back. Native graphics mode gives bitmaps real pixels, so
 * their sizes and `sameAs` checks mean something.
 */
package ru.norlevo.ikidslight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.norlevo.ikidslight.Host.idle;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import ru.norlevo.ikidslight.ScreenElements.AccessPointsListItem;
import ru.norlevo.ikidslight.ScreenElements.FolderButton;
import ru.norlevo.ikidslight.ScreenElements.menuButton;
import ru.norlevo.ikidslight.activity.FolderActivity;
import ru.norlevo.ikidslight.activity.MainActivity;
import ru.norlevo.ikidslight.activity.RegistrationActivity;
import ru.norlevo.ikidslight.data.Category;
import ru.norlevo.ikidslight.helper.BitmapHelper;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.helper.ImageHelper;
import ru.norlevo.ikidslight.helper.PackageHelper;
import ru.norlevo.ikidslight.view.AccessPointsPopup;
import ru.norlevo.ikidslight.view.AvatarSourcePopup;
import ru.norlevo.ikidslight.view.ChangeIconsBackgroundPopup;
import ru.norlevo.ikidslight.view.ChangeMenuBackgroundPopup;
import ru.norlevo.ikidslight.view.InitialStep2Popup;
import ru.norlevo.ikidslight.view.NewChangeBackgroundPopup;
import ru.norlevo.ikidslight.view.SettingsPopup;

/** The settings popup, the avatar, Wi-Fi networks, backgrounds, the media button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class SettingsTest {

	private static Context app() {
		return Host.app();
	}


	/** A registered parent with a child profile (or none: name null) opens the home screen. */
	private static ActivityController<MainActivity> homeOf(String name) {
		HelperUtils.setEmail("settings7@example.org");
		HelperUtils.setParentPass("1234");
		HelperUtils.setEmailRegistered(true);
		// With a null name no child profile exists, so the launch shows step 2 of registration
		// instead of a bare home screen.
		if (name != null)
			HelperUtils.setName(name);
		return Host.launch();
	}

	private static View find(View root, Class<?> type, String text) {
		// A null text matches any view of the type. Otherwise the view must hold a `btn_text`
		// TextView, and its text must match exactly; the search goes depth-first and the first
		// match wins.
		if (type.isInstance(root) && (text == null
				|| text.contentEquals(((TextView) root.findViewById(R.id.btn_text)).getText())))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), type, text);
				if (v != null)
					return v;
			}
		return null;
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	/** The menu's Settings button on the home screen. */
	private static SettingsPopup openSettings(Activity home) {
		// The label comes from the `menu_buttons` array at the Settings index, so it follows the
		// resources.
		String label = home.getResources().getStringArray(R.array.menu_buttons)[menuButton.SETTINGS_BTN];
		find(home.getWindow().getDecorView(), menuButton.class, label).performClick();
		idle();
		assertTrue(SettingsPopup.getInstance().isShowing());
		return SettingsPopup.getInstance();
	}

	private static Dialog open(Activity home, int button, Class<?> popup) {
		click(openSettings(home), button);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog must be of the expected class and showing.
		assertTrue(popup.isInstance(dialog) && dialog.isShowing());
		return dialog;
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(int res) {
		return app().getString(res);
	}

	private static int system(String name) {
		// -1 stands for a setting that was never written.
		return Settings.System.getInt(app().getContentResolver(), name, -1);
	}

	@Test
	public void settingsSwitchesBarsAndProfile() {
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		// Both radios start off so each switch has a change to show.
		wifi.setWifiEnabled(false);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
		SettingsPopup settings = openSettings(homeOf("Ann").get());
		// The sticky Wi-Fi state that Android hands a new receiver after it registers.
		app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		idle();
		// That first broadcast raises no toast.
		assertNull(toast());

		// The switch turns Wi-Fi on. The state broadcast then brings the toast and enables the
		// switch again.
		click(settings, R.id.wifiSwitcher);
		assertTrue(wifi.isWifiEnabled());
		app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		idle();
		assertEquals(text(R.string.settings_popup_wifi_on_text), toast());
		assertTrue(settings.findViewById(R.id.wifiSwitcher).isEnabled());

		click(settings, R.id.bluetoothSwitcher);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		idle();
		assertEquals(text(R.string.settings_popup_bluetooth_on_text), toast());

		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		// The bar runs from 0 to 100 in whole steps of 100 divided by the maximum volume. With a
		// maximum of 7, for example, the step is 14, so progress 42 maps back to volume 3.
		int step = 100 / audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		((SeekBar) settings.findViewById(R.id.volumeBar)).setProgress(3 * step);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
		((SeekBar) settings.findViewById(R.id.brightnessBar)).setProgress(40);
		// 40 percent of 255 is 102.
		assertEquals(102, system(Settings.System.SCREEN_BRIGHTNESS));
		// Turning automatic brightness on disables the manual bar.
		click(settings, R.id.autoBrightnessCheckBox);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertFalse(settings.findViewById(R.id.brightnessBar).isEnabled());

		((EditText) settings.findViewById(R.id.childName)).setText("Kate");
		// The girl button stores the profile as not male.
		click(settings, R.id.radioButtonChildGirl);
		((EditText) settings.findViewById(R.id.childHobby)).setText("drawing");
		((EditText) settings.findViewById(R.id.childBirthDay)).setText("7");
		((EditText) settings.findViewById(R.id.childBirthMonth)).setText("3");
		((EditText) settings.findViewById(R.id.childBirthYear)).setText("2018");
		click(settings, R.id.btnSaveProfile);
		assertFalse(settings.isShowing());
		assertEquals("Kate", HelperUtils.getName());
		assertFalse(HelperUtils.isMale());
		assertEquals("drawing", HelperUtils.getHobby());
		Calendar born = Calendar.getInstance();
		born.setTimeInMillis(HelperUtils.getBirthDate());
		assertEquals(7, born.get(Calendar.DAY_OF_MONTH));
		assertEquals(Calendar.MARCH, born.get(Calendar.MONTH));
		assertEquals(2018, born.get(Calendar.YEAR));
	}

	/** A bad date keeps the popup open with its message and stores no birth date. */
	@Test
	public void profileDateChecks() {
		SettingsPopup settings = openSettings(homeOf("Ann").get());
		// The rows are 30 February, 29 February of a non-leap year, day 0, month 13, and an empty
		// month. Each should raise the message in its fourth column.
		String[][] bad = { { "30", "2", "2015", text(R.string.settings_popup_incorrect_day_text) },
				{ "29", "2", "2015", text(R.string.settings_popup_incorrect_day_text) },
				{ "0", "5", "2015", text(R.string.settings_popup_incorrect_day_text) },
				{ "1", "13", "2015", text(R.string.settings_popup_incorrect_month_text) },
				{ "1", "", "2015", text(R.string.settings_popup_incorrect_date_text) } };
		for (String[] date : bad) {
			((EditText) settings.findViewById(R.id.childBirthDay)).setText(date[0]);
			((EditText) settings.findViewById(R.id.childBirthMonth)).setText(date[1]);
			((EditText) settings.findViewById(R.id.childBirthYear)).setText(date[2]);
			click(settings, R.id.btnSaveProfile);
			assertEquals(date[3], toast());
			assertTrue(settings.isShowing());
			// Nothing is stored while the checks fail, so the stored birth day stays empty.
			assertEquals("", HelperUtils.getBirthDay());
		}
		((EditText) settings.findViewById(R.id.childBirthDay)).setText("29");
		((EditText) settings.findViewById(R.id.childBirthMonth)).setText("2");
		((EditText) settings.findViewById(R.id.childBirthYear)).setText("2016");
		// 29 February 2016 is a leap day and is accepted.
		click(settings, R.id.btnSaveProfile);
		assertFalse(settings.isShowing());
		assertEquals("29", HelperUtils.getBirthDay());
	}

	/** What the camera or the crop writes to the file it was given: a solid picture of that size. */
	private static void writePicture(Uri uri, int size) throws Exception {
		// The size marks which step wrote the file: 300 for the camera or gallery, 64 for the
		// crop, 100 for a photo with no crop. The avatar's width then shows which one was used.
		Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFF3366CC);
		// The URI must be a file URI, since only its path is used.
		try (FileOutputStream out = new FileOutputStream(uri.getPath())) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Picks a source in the avatar popup; the host's camera or gallery then its crop answer. */
	private static void pickAndCrop(Activity home, int source, Uri galleryPick) throws Exception {
		Dialog chooser = ShadowDialog.getLatestDialog();
		assertTrue(chooser instanceof AvatarSourcePopup);
		click(chooser, source);
		Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
		Intent answer = null;
		// A null gallery pick means the camera. The camera writes to the file named in its
		// request, while the gallery answers with the picked URI.
		if (galleryPick == null) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
			writePicture(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 300);
		} else {
			assertEquals(Intent.ACTION_PICK, request.getAction());
			answer = new Intent().setData(galleryPick);
		}
		// A successful result makes the popup start the crop on the picture.
		shadowOf(home).receiveResult(request, Activity.RESULT_OK, answer);
		Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		writePicture(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 64);
		// a crop that wrote its file may answer with no intent
		shadowOf(home).receiveResult(crop, Activity.RESULT_OK, null);
		idle();
	}

	/** With no app for the crop, the photo taken becomes the avatar as it is. */
	private static void cameraWithoutCropApp(Activity home, Dialog popup) throws Exception {
		click(popup, R.id.btnChangeAvatar);
		click(ShadowDialog.getLatestDialog(), R.id.btnCameraSource);
		Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
		writePicture(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 100);
		// With activity checks on, a start that no activity can handle throws, so the crop finds
		// no app. The photo itself, 100 px wide, then becomes the avatar.
		shadowOf(Host.app()).checkActivities(true);
		shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
		// Checks are turned off again so later starts are not refused.
		shadowOf(Host.app()).checkActivities(false);
		assertEquals(100, avatarWidth(popup));
	}

	private static int avatarWidth(Dialog popup) {
		return ((BitmapDrawable) ((ImageView) popup.findViewById(R.id.childAvatar)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void avatarFromCameraInSettings() throws Exception {
		Activity home = homeOf("Ann").get();
		SettingsPopup settings = openSettings(home);
		click(settings, R.id.btnChangeAvatar);
		pickAndCrop(home, R.id.btnCameraSource, null);
		assertEquals(64, avatarWidth(settings));
		cameraWithoutCropApp(home, settings);
		click(settings, R.id.btnSaveProfile);
		// Saving puts the avatar in a file named avatar.png.
		assertTrue(new File(HelperUtils.getPhoto()).getName().equals("avatar.png"));
	}

	@Test
	public void avatarFromGalleryInRegistrationStep2() throws Exception {
		// The picked picture lives in the app's files directory so the gallery answer can point at
		// it.
		File picked = new File(app().getFilesDir(), "picked.png");
		Activity home = homeOf(null).get();
		InitialStep2Popup step2 = InitialStep2Popup.getInstance();
		assertTrue(step2.isShowing());
		writePicture(Uri.fromFile(picked), 300);
		click(step2, R.id.btnChangeAvatar);
		pickAndCrop(home, R.id.btnGallerySource, Uri.fromFile(picked));
		assertEquals(64, avatarWidth(step2));
		// the picked picture itself stays as it was
		assertEquals(300, ImageHelper.decodeFile(picked).getWidth());
	}

	@Test
	public void avatarInStep2OverRegistrationActivity() throws Exception {
		// Only the stored profile is wanted here; the launched home screen is not used.
		homeOf("Ann");
		RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		InitialStep2Popup.showPopup(reg); // as its step 2 shows after registering
		InitialStep2Popup step2 = InitialStep2Popup.getInstance();
		click(step2, R.id.btnChangeAvatar);
		pickAndCrop(reg, R.id.btnCameraSource, null);
		assertEquals(64, avatarWidth(step2));
		// The camera requests go out through RegistrationActivity, the activity under step 2.
		cameraWithoutCropApp(reg, step2);
	}

	private static ScanResult scan(String ssid, String caps, int level) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		// The BSSID is built from the signal level, so scans with different levels get different
		// BSSIDs; for example -80 ends in 90.
		result.BSSID = "02:00:00:00:00:" + (10 + Math.abs(level));
		result.capabilities = caps;
		result.level = level;
		// 2412 MHz is Wi-Fi channel 1.
		result.frequency = 2412;
		return result;
	}

	private static List<AccessPointsListItem> rows(Dialog popup) {
		GridView grid = (GridView) popup.findViewById(R.id.accessPointsListView);
		List<AccessPointsListItem> rows = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			rows.add((AccessPointsListItem) grid.getAdapter().getView(i, null, grid));
		return rows;
	}

	private static Dialog accessPoints(ScanResult... results) {
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setScanResults(Arrays.asList(results));
		Dialog popup = open(homeOf("Ann").get(), R.id.btnAccessPoints, AccessPointsPopup.class);
		idle();
		return popup;
	}

	@Test
	public void accessPointsConnect() {
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		Dialog popup = accessPoints(scan("Home", "[WPA2-PSK-CCMP][ESS]", -80),
				scan("Cafe", "[ESS]", -60), scan("Home", "[WPA2-PSK-CCMP][ESS]", -40));
		GridView grid = (GridView) popup.findViewById(R.id.accessPointsListView);
		assertEquals(2, grid.getChildCount());
		AccessPointsListItem cafe = (AccessPointsListItem) grid.getChildAt(0);
		AccessPointsListItem home = (AccessPointsListItem) grid.getChildAt(1);
		assertEquals("Cafe", cafe.getScanResult().SSID);
		assertEquals(-40, home.getScanResult().level);

		// An open network connects at once. It adds a configuration with no key management,
		// enables it, and shows the connecting state.
		cafe.performClick();
		List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
		assertEquals(1, networks.size());
		assertEquals("\"Cafe\"", networks.get(0).SSID);
		assertTrue(networks.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertEquals(networks.get(0).networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
		assertEquals(text(R.string.access_point_item_state_connecting),
				((TextView) cafe.findViewById(R.id.accessPointState)).getText().toString());

		// A secured network opens the password panel and names the network.
		home.performClick();
		View ask = popup.findViewById(R.id.accessPointPassPopup);
		assertEquals(View.VISIBLE, ask.getVisibility());
		assertEquals("Home", ((TextView) popup.findViewById(R.id.wifiPassPopupNetName)).getText().toString());
		// With an empty password, connect does nothing: the panel stays and no network is added.
		click(popup, R.id.btnWifiPassConnect);
		assertEquals(View.VISIBLE, ask.getVisibility());
		assertEquals(1, wifi.getConfiguredNetworks().size());
		((EditText) popup.findViewById(R.id.wifiPassEditText)).setText("secret12");
		click(popup, R.id.btnWifiPassConnect);
		assertEquals(View.GONE, ask.getVisibility());
		networks = wifi.getConfiguredNetworks();
		assertEquals(2, networks.size());
		// The order of configured networks is not assumed.
		WifiConfiguration added = networks.get(0).SSID.equals("\"Home\"") ? networks.get(0) : networks.get(1);
		// The key is stored in quotes, as the SSID is.
		assertEquals("\"secret12\"", added.preSharedKey);
		assertEquals(added.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
	}

	/** One row per SSID, the strongest one, whatever the order of the scan. */
	@Test
	public void accessPointsOnePerSsidStrongest() {
		Dialog popup = accessPoints(scan("A", "[ESS]", -30), scan("B", "[ESS]", -90),
				scan("A", "[ESS]", -70), scan("A", "[ESS]", -50), scan("B", "[ESS]", -20), scan("C", "[ESS]", -60));
		List<AccessPointsListItem> rows = rows(popup);
		assertEquals(3, rows.size());
		assertEquals("A", rows.get(0).getScanResult().SSID);
		assertEquals(-30, rows.get(0).getScanResult().level);
		assertEquals(-20, rows.get(1).getScanResult().level);
		assertEquals("C", rows.get(2).getScanResult().SSID);
		popup.onBackPressed(); // back closes the list like its close button
		assertFalse(popup.isShowing());
	}

	private static Bitmap bitmapOf(View view) {
		return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
	}

	@Test
	public void backgroundsStoredAndShownOnHome() {
		ActivityController<MainActivity> controller = homeOf("Ann");
		MainActivity home = controller.get();
		// A folder category is added so the icon background has a tile to show. The finally block
		// removes it so other tests do not see it.
		Category blocks = new Category("Blocks", "3");
		PackageHelper.addCategory(blocks);
		home.addFolder(blocks);
		idle();
		try {
			Dialog screen = open(home, R.id.settingsPopupChangeBgBtn, NewChangeBackgroundPopup.class);
			// Thumbnail `back3` shows the fourth screen picture, `screen_bg4`. Applying it stores
			// number 3 and sets the home background.
			click(screen, R.id.back3);
			click(screen, R.id.changeBgBtn);
			assertEquals(3, HelperUtils.getBackgroundNumber());
			assertEquals(R.drawable.screen_bg4,
					shadowOf(home.findViewById(R.id.baseBgImageView).getBackground()).getCreatedFromResId());

			Bitmap menuBefore = bitmapOf(home.findViewById(R.id.imageMenuBackground));
			Dialog menu = open(home, R.id.settingsPopupChangeMenuBgBtn, ChangeMenuBackgroundPopup.class);
			click(menu, R.id.back2);
			click(menu, R.id.changeBgBtn);
			assertEquals(2, HelperUtils.getMenuBackgroundNumber());
			Bitmap menuAfter = bitmapOf(home.findViewById(R.id.imageMenuBackground));
			// The menu picture changes and equals what the helper builds for the stored number.
			assertFalse(menuAfter.sameAs(menuBefore));
			assertTrue(menuAfter.sameAs(HelperUtils.getMenuBackgroundBitmap(home.getResources())));

			Dialog icons = open(home, R.id.settingsPopupChangeIconsBgBtn, ChangeIconsBackgroundPopup.class);
			click(icons, R.id.back5);
			// After `back5` is tapped, `back6` previews icon background 4 at index 0.
			assertTrue(bitmapOf(icons.findViewById(R.id.back6)).sameAs(
					HelperUtils.getIconsBackgroundBitmap(home.getResources(), 4, 0)));
			click(icons, R.id.changeBgBtn);
			assertEquals(4, HelperUtils.getIconsBackgroundNumber());
			// The folder tiles are built again when the home screen comes back.
			controller.pause().resume();
			idle();
			FolderButton tile = (FolderButton) find(home.getWindow().getDecorView(), FolderButton.class, "Blocks");
			// The tile's picture is icon background 4 combined with the folder background number
			// derived from category id 3.
			assertTrue(bitmapOf(tile.findViewById(R.id.img_btn)).sameAs(HelperUtils.getIconsBackgroundBitmap(
					home.getResources(), 4, MainActivity.getBaseFolderBGNum("3"))));
			// a folder's dark red background is its red one at two thirds, as the other dark ones
			Bitmap red = Bitmap.createBitmap(new int[] {Color.rgb(210, 90, 30)}, 1, 1, Bitmap.Config.ARGB_8888);
			// Two thirds of 210, 90 and 30 give 140, 60 and 20.
			assertEquals(Color.rgb(140, 60, 20), BitmapHelper.ChangeBitmapColor(red, BitmapHelper.TO_DARK_RED).getPixel(0, 0));
		} finally {
			// The folder is removed even when an assertion fails.
			home.removeFolder(MainActivity.getCategories().indexOf(blocks));
		}
	}

	/** Thumbnails show every choice but the selected one; a tap selects the choice it shows. */
	@Test
	public void backgroundThumbnailsMapToChoices() {
		int[] screens = { R.drawable.screen_bg1, R.drawable.screen_bg2, R.drawable.screen_bg3,
				R.drawable.screen_bg4, R.drawable.screen_bg5, R.drawable.fon1, R.drawable.fon2,
				R.drawable.fon3, R.drawable.fon4 };
		int[] thumbs = { R.id.back1, R.id.back2, R.id.back3, R.id.back4, R.id.back5, R.id.back6,
				R.id.back7, R.id.back8 };
		HelperUtils.setBackgroundNumber(3);
		Activity home = homeOf("Ann").get();
		Dialog popup = open(home, R.id.settingsPopupChangeBgBtn, NewChangeBackgroundPopup.class);
		// Tap -1 only checks the starting state. Each tap then changes the previewed choice but
		// not the stored one.
		for (int tap : new int[] { -1, 3, 2, 7, 0 }) {
			int selected = 3;
			if (tap >= 0) {
				int shown = shadowOf(((ImageView) popup.findViewById(thumbs[tap])).getDrawable()).getCreatedFromResId();
				click(popup, thumbs[tap]);
				// The walk starts at 3 and wraps through all 9 pictures until it finds the one
				// shown. For example, after the preview moves to picture 4, thumbnail 2 shows
				// picture 2, and the walk goes 3, 4 … 8, 0, 1, 2.
				while (screens[selected] != shown)
					selected = (selected + 1) % screens.length;
			}
			assertEquals(screens[selected], shadowOf(popup.findViewById(R.id.changeBackroundPopupBg).getBackground()).getCreatedFromResId());
			// Thumbnails list every choice in order except the selected one. Those before it keep
			// their index, and those after shift up by one.
			for (int i = 0; i < thumbs.length; i++)
				assertEquals(screens[i < selected ? i : i + 1],
						shadowOf(((ImageView) popup.findViewById(thumbs[i])).getDrawable()).getCreatedFromResId());
		}
		// Without the apply button, the stored number stays 3.
		assertEquals(3, HelperUtils.getBackgroundNumber());

		HelperUtils.setMenuBackgroundNumber(3);
		Dialog menu = open(home, R.id.settingsPopupChangeMenuBgBtn, ChangeMenuBackgroundPopup.class);
		Bitmap shown = bitmapOf(menu.findViewById(R.id.back4));
		click(menu, R.id.back4);
		// The preview takes the colour of the tapped thumbnail.
		int color = bitmapOf(menu.findViewById(R.id.imageView1)).getPixel(0, 0);
		assertEquals(shown.getPixel(0, 0), color);
		click(menu, R.id.changeBgBtn);
		assertEquals(4, HelperUtils.getMenuBackgroundNumber());
	}

	/** One press of a media button: key down, then key up. */
	private static List<SettingsPopup> pressMediaButton() {
		// Key down and key up are sent as separate ordered broadcasts, with looper idling after
		// each.
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			app().sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)), null);
			idle();
		}
		List<SettingsPopup> shown = new ArrayList<>();
		// The shown-dialog list can hold the same popup more than once. Duplicates and closed
		// dialogs are dropped.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof SettingsPopup && d.isShowing() && !shown.contains(d)) shown.add((SettingsPopup) d);
		return shown;
	}

	@Test
	public void mediaButtonOpensOneSettingsPopupOnTheScreenShown() {
		ActivityController<MainActivity> home = homeOf("Ann");
		assertNull(ShadowDialog.getLatestDialog());
		List<SettingsPopup> shown = pressMediaButton();
		assertEquals(1, shown.size());
		// The popup belongs to the activity shown, here the home screen.
		assertEquals(home.get(), ((ContextWrapper) shown.get(0).getContext()).getBaseContext());
		click(shown.get(0), R.id.btnSettingsClose);
		assertFalse(shown.get(0).isShowing());

		// in a folder, over the paused home screen
		FoldersTest.tap(home.get(), "My apps");
		// The home screen is paused and stopped, and the folder started from it becomes the screen
		// shown.
		home.pause().stop();
		Activity folder = Robolectric.buildActivity(FolderActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
		shown = pressMediaButton();
		assertEquals(1, shown.size());
		// The second press opens a single popup, and it is on the folder, not on the home screen
		// underneath.
		assertEquals(folder, ((ContextWrapper) shown.get(0).getContext()).getBaseContext());
	}
}
