/*
 * Checks the language flow. showLanguagesPopup opens LanguagesPopup, and tapping a row either just
 * closes it for the current language or asks to reload. OK stores the language code in the default
 * shared preferences and kills the process. The next Host.launch then applies the stored code to
 * the resources and the default locale.
 */
package ru.norlevo.ikidslight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.norlevo.ikidslight.Host.idle;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Locale;

import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.activity.MainActivity;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.view.DialogPopup;
import ru.norlevo.ikidslight.view.LanguagesPopup;

/** The language is picked in LanguagesPopup, stored, and applied at the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS-w960dp-h540dp-land-mdpi")
public class LanguageTest {


	/**
	 * Reads the stored language code, which is null while none has been saved.
	 */
	private static String stored() {
		return PreferenceManager.getDefaultSharedPreferences(Host.app())
				.getString(BaseActivity.SELECTED_LANGUAGE, null);
	}

	/** Opens the popup as the parent settings' button does and taps the row of the language. */
	private static Dialog pick(MainActivity main, String language) {
		main.showLanguagesPopup();
		idle();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup instanceof LanguagesPopup);
		ListView list = popup.findViewById(R.id.listView);
		// A ListView has child rows only after layout, so it is measured and laid out at 400 by
		// 2000 pixels to create them. Rows beyond that height would not be found.
		list.measure(0, 0);
		list.layout(0, 0, 400, 2000);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.textView)).getText().equals(language)) {
				// The position and id passed are both i. A language that matches no row falls
				// through to the AssertionError.
				list.performItemClick(list.getChildAt(i), i, i);
				idle();
				return popup;
			}
		}
		throw new AssertionError("no row " + language);
	}

	@Test
	public void languageIsStoredAndAppliedAtNextStart() {
		HelperUtils.setEmail("language@test.example");
		HelperUtils.setParentPass("1234");
		HelperUtils.setName("Kid");
		HelperUtils.setEmailRegistered(true);
		ActivityController<MainActivity> first = Host.launch();
		MainActivity main = first.get();

		// the current language only closes the popup
		Dialog popup = pick(main, "English");
		// The en-rUS configuration makes English current, so tapping it closes the popup without a
		// reload question.
		assertFalse(popup.isShowing());
		assertFalse(ShadowDialog.getLatestDialog() instanceof DialogPopup);

		pick(main, "Русский");
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask instanceof DialogPopup);
		assertEquals(main.getString(R.string.reload_dlg_message),
				((TextView) ask.findViewById(R.id.textView)).getText().toString());
		// Nothing is stored until OK is pressed in the reload question.
		assertNull(stored());
		ask.findViewById(R.id.btnOk).performClick();
		idle();
		assertEquals("ru", stored());
		// Confirming kills the app's own process, which the shadow records while the test keeps
		// running.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// Host.launch resets the default locale to US, so the ru asserted below must come from the
		// stored preference.
		first.pause().stop().destroy();
		MainActivity next = Host.launch().get();
		assertEquals("ru", next.getResources().getConfiguration().locale.getLanguage());
		assertEquals("ru", Locale.getDefault().getLanguage());
		// the menu speaks the chosen language
		assertEquals("Камера", ((TextView) next.findViewById(R.id.btn_text)).getText().toString());
	}
}
