/*
 * Robolectric tests that drive first-run registration through the popup, through
 * RegistrationActivity, and again on a later start. The helpers type one character at a time so
 * the PIN fields' text watchers see each keystroke. `click` runs a view's click and then idles the
 * main looper, and `await` polls a flag while letting background work post back. Stored state is
 * read back through HelperUtils. Registration is checked against the stub server with `server`,
 * and each test gets its own address from `uniqueEmail` so tests and repeated runs never share an
 * account.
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
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.function.BooleanSupplier;

import ru.norlevo.ikidslight.activity.MainActivity;
import ru.norlevo.ikidslight.activity.RegistrationActivity;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.view.InitialStep2Popup;
import ru.norlevo.ikidslight.view.PasswordPopup;
import ru.norlevo.ikidslight.view.RegistrationPopup;

/** First-run registration, its retry on a later start, RegistrationActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class RegistrationTest {


	/** Waits (about 10 s at most) for the server's answer to reach the app. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 200 rounds of 50 ms, about 10 s in all. After each sleep, `idle` runs any
		// callbacks that background work has posted to the main looper, so the flag can change
		// between checks.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		// The test fails here if the flag is still false after the last round. If it was true from
		// the start, no sleep happens at all.
		assertTrue(done.getAsBoolean());
	}

	/** The stub server's own answer to a request. */
	static String server(String query) throws Exception {
		// The query is appended as it is, without URL encoding, so callers pass the method name
		// and its `&`-joined parameters already formed.
		try (InputStream in = new URL("http://api.example/serverapi/index.php?method=" + query).openStream()) {
			// The whole body is read and decoded as UTF-8, and try-with-resources closes the
			// stream.
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	static String uniqueEmail(String name) {
		// The nanoTime suffix gives a different address on every call, so no two tests or runs
		// register the same email.
		return name + System.nanoTime() + "@mail.example";
	}

	static void type(EditText field, String chars) {
		// One `append` per character fires the field's text watcher once per keystroke, as real
		// typing would. A single `setText` would hand the watcher the whole string as one change.
		for (char c : chars.toCharArray()) {
			field.append(String.valueOf(c));
		}
	}

	static void click(Object owner, int id) {
		// The owner must be a Dialog or an Activity. Anything else fails the cast, and an id
		// missing from the owner gives a null view.
		View v = owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((Activity) owner).findViewById(id);
		v.performClick();
		// Idling runs the work the click posted before the caller asserts on it.
		idle();
	}

	static void deleteLast(EditText field) {
		// The field must not be empty. With length 0 the range starts at -1 and `delete` throws.
		field.getText().delete(field.length() - 1, field.length());
	}

	/** The masked text of n digits: stars 12 apart, padded with spaces up to the fourth. */
	static String mask(int n) {
		// Traced: n=1 gives a star and 12 spaces (length 13). n=2 drops the last space and adds a
		// star plus 12 spaces (length 25), and n=3 gives length 37. n=4 adds no padding, so it is
		// also 37 long, with stars at 0, 12, 24 and 36. n=0 gives an empty string.
		String s = "";
		for (int i = 0; i < n; i++) {
			// Cutting the last character before adding a star keeps stars 12 apart. The padding
			// after the first three stars leaves room for the next one.
			s = (i == 0 ? "*" : s.substring(0, s.length() - 1) + "*") + (i < 3 ? "            " : "");
		}
		return s;
	}

	/**
	 * Enters 1239 into an empty PIN field by the watcher's rules: a digit is kept, a non-digit
	 * and a fifth digit are dropped, delete takes the last digit.
	 */
	static void typeByRules(EditText field) {
		type(field, "1");
		assertEquals(mask(1), field.getText().toString());
		// A letter leaves the masked text unchanged.
		type(field, "a");
		assertEquals(mask(1), field.getText().toString());
		type(field, "234");
		assertEquals(mask(4), field.getText().toString());
		// A fifth digit is dropped, and the text stays at four stars.
		type(field, "5");
		assertEquals(mask(4), field.getText().toString());
		// Deleting the last character of the masked text removes one stored digit, which leaves
		// 123 behind.
		deleteLast(field);
		assertEquals(mask(3), field.getText().toString());
		// The 9 replaces the deleted 5, so the stored PIN is 1239.
		type(field, "9");
		assertEquals(mask(4), field.getText().toString());
	}

	static EditText field(Dialog d, int id) {
		// The cast fails if the id names a view that is not an EditText.
		return (EditText) d.findViewById(id);
	}

	static void assertToast(int resId) {
		// Only the latest toast is compared, so each step must raise a message that differs from
		// the one before it.
		assertEquals(Host.app().getString(resId), ShadowToast.getTextOfLatestToast());
	}

	/** Fills and saves step 2, the child's profile. */
	static void saveProfile(Dialog step2, String name, String month) {
		// Day 7 and year 2018 are fixed. Only the month varies, so callers can reach the month
		// check.
		field(step2, R.id.childName).setText(name);
		field(step2, R.id.childBirthDay).setText("7");
		field(step2, R.id.childBirthMonth).setText(month);
		field(step2, R.id.childBirthYear).setText("2018");
		click(step2, R.id.btnSaveProfile);
	}

	/** The menu button of the home screen with this text. */
	static View menuButton(View view, String text) {
		// A depth-first search returns the first menu button whose `btn_text` label equals the
		// text exactly, or null when none matches.
		if (view instanceof ru.norlevo.ikidslight.ScreenElements.menuButton
				&& text.equals(((TextView) view.findViewById(R.id.btn_text)).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = menuButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void firstRunRegistersEmailPinAndProfile() throws Exception {
		// With nothing stored, launching leaves the registration popup as the latest dialog.
		Host.launch();
		Dialog reg = ShadowDialog.getLatestDialog();
		assertTrue(reg instanceof RegistrationPopup && reg.isShowing());
		// the title is light on the popup's dark panel
		assertEquals(Color.WHITE, ((TextView) reg.findViewById(R.id.regTitle)).getCurrentTextColor());

		// An address that is not valid raises its toast, and the same popup stays as the latest
		// dialog.
		field(reg, R.id.regEmail).setText("abc");
		click(reg, R.id.regBtn);
		assertToast(R.string.reg_pass_email_not_valid);
		assertTrue(ShadowDialog.getLatestDialog() == reg);

		String email = uniqueEmail("first");
		field(reg, R.id.regEmail).setText(email);
		EditText pass1 = field(reg, R.id.regPass1), pass2 = field(reg, R.id.regPass2);
		// Three digits are too short a PIN.
		type(pass1, "123");
		click(reg, R.id.regBtn);
		assertToast(R.string.reg_pass_to_short);

		// The field is deleted back to empty, checking the mask at each step: 3 digits give
		// mask(2), then mask(1), then an empty string.
		for (int i = 3; i > 0; i--) {
			deleteLast(pass1);
			assertEquals(mask(i - 1), pass1.getText().toString());
		}
		typeByRules(pass1);
		// 1235 against 1239 fails the match check, and nothing is stored yet, so the email is
		// still null.
		type(pass2, "1235");
		click(reg, R.id.regBtn);
		assertToast(R.string.reg_pass_not_equals);
		assertNull(HelperUtils.getEmail());

		// Swapping the last digit makes both PINs 1239. The save then stores the email and PIN and
		// replaces the popup with step 2.
		deleteLast(pass2);
		type(pass2, "9");
		click(reg, R.id.regBtn);
		assertEquals(email, HelperUtils.getEmail());
		assertEquals("1239", HelperUtils.getParentPass());
		assertFalse(reg.isShowing());
		Dialog step2 = ShadowDialog.getLatestDialog();
		assertTrue(step2 instanceof InitialStep2Popup && step2.isShowing());

		// Month 13 is refused, and the step stays open.
		saveProfile(step2, "Kid", "13");
		assertToast(R.string.settings_popup_incorrect_month_text);
		assertTrue(step2.isShowing());
		field(step2, R.id.childBirthMonth).setText("3");
		// Day 0 with a valid month is refused too, and the birth date stays at 0.
		field(step2, R.id.childBirthDay).setText("0");
		click(step2, R.id.btnSaveProfile);
		assertToast(R.string.settings_popup_incorrect_day_text);
		assertEquals(0, HelperUtils.getBirthDate());
		assertTrue(step2.isShowing());

		saveProfile(step2, "Kid", "3");
		assertFalse(step2.isShowing());
		assertEquals("Kid", HelperUtils.getName());
		// GregorianCalendar months count from 0, so Calendar.MARCH matches the typed month 3. Both
		// sides use the default time zone.
		assertEquals(new GregorianCalendar(2018, Calendar.MARCH, 7).getTimeInMillis(), HelperUtils.getBirthDate());
		// The server call runs in the background, so the test waits until the registered flag is
		// set.
		await(HelperUtils::isEmailRegistered);
		// The test takes result 1, for a change from PIN 1239 to itself, as proof that the server
		// holds this email with that PIN.
		assertEquals("{\"result\":1}", server("changePass&email=" + email + "&oldpass=1239&newpass=1239"));
	}

	@Test
	public void noPinSwitchStoresStarsAndActionsRunWithoutAsking() {
		MainActivity main = Host.launch().get();
		Dialog reg = ShadowDialog.getLatestDialog();
		field(reg, R.id.regEmail).setText(uniqueEmail("nopin"));
		// The first PIN field gets focus before the switch is pressed.
		field(reg, R.id.regPass1).requestFocus();
		// The switch turns the PIN off, and registering then stores four stars as the parent PIN.
		click(reg, R.id.passwordSwitcher);
		click(reg, R.id.regBtn);
		assertEquals("****", HelperUtils.getParentPass());
		Dialog step2 = ShadowDialog.getLatestDialog();
		assertTrue(step2 instanceof InitialStep2Popup);
		saveProfile(step2, "Kid", "3");

		// With a stars PIN, this menu button acts at once. No PasswordPopup appears; instead a
		// chooser wrapping a home-category intent is started.
		menuButton(main.getWindow().getDecorView(), Host.app().getString(R.string.menu_base_4)).performClick();
		idle();
		assertFalse(ShadowDialog.getLatestDialog() instanceof PasswordPopup);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent home = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void laterStartRetriesUnregisteredEmail() throws Exception {
		String email = uniqueEmail("retry");
		// Everything is stored except the registered flag, so the launch skips the popups and only
		// retries the server registration.
		HelperUtils.setEmail(email);
		HelperUtils.setParentPass("4321");
		HelperUtils.setName("Tom & Jerry");
		HelperUtils.setBirthDate(new GregorianCalendar(2018, Calendar.MARCH, 7).getTimeInMillis());
		Host.launch();
		// No dialog is shown at all on this start.
		assertNull(ShadowDialog.getLatestDialog());
		await(HelperUtils::isEmailRegistered);
		assertEquals("{\"result\":1}", server("changePass&email=" + email + "&oldpass=4321&newpass=4321"));
		// the name reaches the server whole
		server("sendPass2Mail&email=" + email);
		// The name contains an ampersand, so it arrives whole only if the app encodes it when
		// sending.
		assertTrue(new String(Files.readAllBytes(ParentPinTest.mailOf(email)), "UTF-8").contains("Hello, Tom & Jerry's parent"));
	}

	@Test
	public void registrationActivityRegistersAndShowsStep2() throws Exception {
		MainActivity main = Host.launch().get();
		// The intent must resolve through the package manager to RegistrationActivity.
		RegistrationActivity.showRegistrationActivity(main);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(),
				Host.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		// The activity is built from the started intent, as the system would build it.
		RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
		// At first the registration form is visible and the profile part is hidden.
		assertTrue(activity.findViewById(R.id.regBtn).isShown());
		assertFalse(activity.findViewById(R.id.btnSaveProfile).isShown());

		String email = uniqueEmail("activity");
		((EditText) activity.findViewById(R.id.regEmail)).setText(email);
		typeByRules((EditText) activity.findViewById(R.id.regPass1));
		// 123 against 1239 fails, and step 2 does not open.
		type((EditText) activity.findViewById(R.id.regPass2), "123");
		click(activity, R.id.regBtn);
		assertToast(R.string.reg_pass_not_equals);
		assertFalse(ShadowDialog.getLatestDialog() instanceof InitialStep2Popup);

		// Appending 9 makes the second field 1239, which matches the first.
		type((EditText) activity.findViewById(R.id.regPass2), "9");
		click(activity, R.id.regBtn);
		assertEquals(email, HelperUtils.getEmail());
		assertEquals("1239", HelperUtils.getParentPass());
		// On success the same activity hides the form, shows its profile part, and opens
		// InitialStep2Popup over itself.
		assertFalse(activity.findViewById(R.id.regBtn).isShown());
		assertTrue(activity.findViewById(R.id.btnSaveProfile).isShown());
		Dialog step2 = ShadowDialog.getLatestDialog();
		assertTrue(step2 instanceof InitialStep2Popup);
		await(HelperUtils::isEmailRegistered);
		assertEquals("{\"result\":1}", server("changePass&email=" + email + "&oldpass=1239&newpass=1239"));

		// Change avatar over the activity: the camera request goes out through the activity
		click(step2, R.id.btnChangeAvatar);
		// The camera request is looked for on the activity, not on MainActivity.
		click(ShadowDialog.getLatestDialog(), R.id.btnCameraSource);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		saveProfile(step2, "Kid", "3");
		// Saving the profile finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
