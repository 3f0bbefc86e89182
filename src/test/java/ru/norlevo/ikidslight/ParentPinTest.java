/*
 * Robolectric tests of the parent PIN popup, of leaving the launcher for another home app, and of
 * changing the PIN, run against a stub server process. Each test registers a fresh email via
 * RegistrationTest.uniqueEmail, and launchRegistered waits until the app marks it registered. The
 * rest comes from RegistrationTest: typing, clicking, toasts, polling with await and raw server
 * calls. PIN recovery is checked through the mail file the stub writes, found through /proc.
 * Server-side PIN changes are confirmed by polling with awaitServerPin.
 */
package ru.norlevo.ikidslight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.norlevo.ikidslight.RegistrationTest.assertToast;
import static ru.norlevo.ikidslight.RegistrationTest.await;
import static ru.norlevo.ikidslight.RegistrationTest.click;
import static ru.norlevo.ikidslight.RegistrationTest.deleteLast;
import static ru.norlevo.ikidslight.RegistrationTest.field;
import static ru.norlevo.ikidslight.RegistrationTest.server;
import static ru.norlevo.ikidslight.RegistrationTest.type;
import static ru.norlevo.ikidslight.RegistrationTest.typeByRules;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.activity.MainActivity;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.view.ChangePasswordPopup;
import ru.norlevo.ikidslight.view.PasswordPopup;

/** The parent PIN popup, leaving the launcher, changing the PIN. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class ParentPinTest {

	/** A later start of a user whose profile the server now holds. */
	static MainActivity launchRegistered(String email, String pin) throws Exception {
		// Unlike ParentControlsTest, this does not set the registered flag, so it waits until the
		// app sets it itself.
		HelperUtils.setEmail(email);
		HelperUtils.setParentPass(pin);
		HelperUtils.setName("Kid");
		MainActivity main = Host.launch().get();
		await(HelperUtils::isEmailRegistered);
		return main;
	}

	/** The mail the stub server writes, under the folder it runs in. */
	static Path mailOf(String email) throws Exception {
		// Takes the first process whose command line contains StubServer.java; get() throws if
		// there is none. /proc/<pid>/cwd resolves to its working directory, so this only works on
		// Linux.
		long pid = ProcessHandle.allProcesses()
				.filter(p -> p.info().commandLine().orElse("").contains("StubServer.java"))
				.findFirst().get().pid();
		return Paths.get("/proc/" + pid + "/cwd").toRealPath().resolve("stubs/mail/" + email + ".txt");
	}

	static void enterPin(Dialog popup, int... buttons) {
		for (int id : buttons) {
			// Buttons are clicked in the given order.
			click(popup, id);
		}
	}

	@Test
	public void parentModeAsksPinRecoversItThenStopsScanningAndOpensChooser() throws Exception {
		String email = RegistrationTest.uniqueEmail("pin");
		MainActivity main = launchRegistered(email, "1234");
		RegistrationTest.menuButton(main.getWindow().getDecorView(), main.getString(R.string.menu_base_4)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup instanceof PasswordPopup && popup.isShowing());
		View recovery = popup.findViewById(R.id.recoveryBtn);
		// Recovery stays hidden until a wrong PIN has been entered.
		assertFalse(recovery.isShown());

		enterPin(popup, R.id.oneBtn, R.id.oneBtn, R.id.oneBtn, R.id.oneBtn);
		assertToast(R.string.password_popup_incorrect_password_text);
		assertTrue(recovery.isShown());
		assertTrue(popup.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());

		Path mail = mailOf(email);
		// The old mail is deleted so that await waits for the new one.
		Files.deleteIfExists(mail);
		click(popup, R.id.recoveryBtn);
		await(() -> Files.exists(mail));
		assertTrue(new String(Files.readAllBytes(mail), "UTF-8").contains("PIN is: 1234"));

		// The right PIN closes the popup and opens a chooser wrapping a HOME intent.
		enterPin(popup, R.id.oneBtn, R.id.twoBtn, R.id.threeBtn, R.id.fourBtn);
		assertFalse(popup.isShowing());
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent home = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

		// With another app on top, two seconds pass without anything being started.
		Host.setTopTask("com.example.other");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void changePinChecksOldAndNewThenStoresAndSendsIt() throws Exception {
		String email = RegistrationTest.uniqueEmail("change");
		MainActivity main = launchRegistered(email, "1239");
		Dialog popup = changePopup(main);
		assertTrue(popup instanceof ChangePasswordPopup && popup.isShowing());

		// The stored PIN is 1239, so 1234 is rejected. The switcher is toggled for this save and
		// toggled back afterwards, and the old field is cleared.
		type(field(popup, R.id.OldPassEditText), "1234");
		click(popup, R.id.passwordSwitcher);
		click(popup, R.id.regBtn);
		assertToast(R.string.pass_change_old_pass_incorrect);
		assertEquals("", field(popup, R.id.OldPassEditText).getText().toString());
		click(popup, R.id.passwordSwitcher);

		typeByRules(field(popup, R.id.OldPassEditText));
		// type appends, so "56" is too short and adding "78" later gives 5678.
		type(field(popup, R.id.newPass1TextView), "56");
		click(popup, R.id.regBtn);
		assertToast(R.string.pass_change_new_pass_too_short);

		type(field(popup, R.id.newPass1TextView), "78");
		type(field(popup, R.id.newPass2TextView), "5670");
		click(popup, R.id.regBtn);
		assertToast(R.string.pass_change_new_pass_not_identical);
		// The failed attempts leave the stored PIN unchanged.
		assertEquals("1239", HelperUtils.getParentPass());

		// 5670 becomes 5678 to match the first field.
		deleteLast(field(popup, R.id.newPass2TextView));
		type(field(popup, R.id.newPass2TextView), "8");
		click(popup, R.id.regBtn);
		assertFalse(popup.isShowing());
		assertEquals("5678", HelperUtils.getParentPass());
		awaitServerPin(email, "5678");

		// no PIN, then back to a PIN with no old one to type
		popup = changePopup(main);
		type(field(popup, R.id.OldPassEditText), "5678");
		click(popup, R.id.passwordSwitcher);
		click(popup, R.id.regBtn);
		// With the switcher toggled, saving stores **** and the server holds the same.
		assertEquals("****", HelperUtils.getParentPass());
		awaitServerPin(email, "****");
		popup = changePopup(main);
		// With **** stored, no old PIN is typed.
		type(field(popup, R.id.newPass1TextView), "4321");
		type(field(popup, R.id.newPass2TextView), "4321");
		click(popup, R.id.regBtn);
		assertFalse(popup.isShowing());
		assertEquals("4321", HelperUtils.getParentPass());
		awaitServerPin(email, "4321");
	}

	@Test
	public void backActionWithPinLeavesNoParentMode() throws Exception {
		MainActivity main = launchRegistered(RegistrationTest.uniqueEmail("back"), "1234");
		// The right PIN on the back action closes the popup without entering parent mode.
		PasswordPopup.showPopup(main, PasswordPopup.BACK_PRESSED);
		enterPin(ShadowDialog.getLatestDialog(), R.id.oneBtn, R.id.twoBtn, R.id.threeBtn, R.id.fourBtn);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(BaseActivity.isParent());
	}

	private static Dialog changePopup(MainActivity main) {
		main.showChangePassPopup();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Waits till the server holds this PIN: a change from it to itself is accepted. */
	private static void awaitServerPin(String email, String pin) throws Exception {
		await(() -> {
			try {
				// The server answers a result of 1 only when oldpass matches; errors count as not
				// yet.
				return server("changePass&email=" + email + "&oldpass=" + pin + "&newpass=" + pin).equals("{\"result\":1}");
			} catch (Exception e) {
				return false;
			}
		});
	}
}
