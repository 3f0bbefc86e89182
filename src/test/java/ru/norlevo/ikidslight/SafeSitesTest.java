/*
 * Tests the parent's white list of sites: its popup list, adding with duplicate and format checks,
 * opening a site in BrowserActivity, and deleting after a confirmation dialog. They also cover the
 * safe browser's WebViewClient, which blocks sites not on the list, and the short-address rule
 * that matching relies on. `openWhiteList` stores a registered profile so the launch goes straight
 * to the home screen, then opens the popup through MainActivity. The other helpers reach the popup
 * through `WhiteListPopup.getInstance()`.
 */
package ru.norlevo.ikidslight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.norlevo.ikidslight.Host.idle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import ru.norlevo.ikidslight.activity.BrowserActivity;
import ru.norlevo.ikidslight.activity.MainActivity;
import ru.norlevo.ikidslight.data.Package;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.helper.PackageHelper;
import ru.norlevo.ikidslight.helper.WebHelper;
import ru.norlevo.ikidslight.view.ObjectFragment;
import ru.norlevo.ikidslight.view.WhiteListPopup;

/** The safe sites list, the safe browser, and the white-list match they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class SafeSitesTest {


	/** Past registration, then the white list as the parent settings' button opens it. */
	private static MainActivity openWhiteList() {
		HelperUtils.setEmail("sites@test.example");
		HelperUtils.setParentPass("1234");
		HelperUtils.setName("Kid");
		// With the registered flag set, the launch shows neither the registration popups nor a
		// retry.
		HelperUtils.setEmailRegistered(true);
		MainActivity main = Host.launch().get();
		main.showWhiteListPopup();
		idle();
		return main;
	}

	private static ListView list() {
		return WhiteListPopup.getInstance().findViewById(R.id.whiteListView);
	}

	private static List<String> listed() {
		// A ListView creates row views only after it is laid out, so without measure and layout it
		// has no children. Only rows that fit in 2000 px are counted.
		ListView lv = list();
		lv.measure(0, 0);
		lv.layout(0, 0, 600, 2000);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++)
			names.add(((TextView) lv.getChildAt(i).findViewById(R.id.site_url)).getText().toString());
		return names;
	}

	private static void addSite(String text) {
		// The add button opens a second dialog. The text is typed and confirmed in that latest
		// dialog.
		WhiteListPopup.getInstance().findViewById(R.id.add_app_popup_add_site_btn).performClick();
		idle();
		ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.add_site_name_text_edit).setText(text);
		ShadowDialog.getLatestDialog().findViewById(R.id.add_site_btn).performClick();
		idle();
	}

	private static String text(int id) {
		return Host.app().getString(id);
	}

	@Test
	public void safeSitesList() {
		MainActivity main = openWhiteList();
		// The two default sites are listed.
		assertTrue(listed().containsAll(List.of("www.deti.fm", "en.wikipedia.org")));
		// a default site typed again is found, though stored in full
		addSite("www.deti.fm");
		assertEquals(text(R.string.add_site_popup_alredy_in_list), ShadowToast.getTextOfLatestToast());
		// Still only two rows, so the duplicate was not added.
		assertEquals(2, listed().size());

		// A name with no domain part is refused, and the add dialog stays open.
		addSite("example");
		assertEquals(text(R.string.add_site_popup_incorrect), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// The site is stored by its short address, keeping the last two host labels.
		addSite("www.kids.example.org");
		// stored and listed by its short address
		assertTrue(listed().contains("example.org"));
		addSite("www.kids.example.org");
		assertEquals(text(R.string.add_site_popup_alredy_in_list), ShadowToast.getTextOfLatestToast());

		int pos = listed().indexOf("example.org");
		// Tapping a row starts the browser with its own action string and the short address as the
		// IN_URL extra.
		list().performItemClick(list().getChildAt(pos), pos, 0);
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals("android.intent.action.BROWSERACTIVITY", browser.getAction());
		assertEquals("example.org", browser.getStringExtra(BrowserActivity.IN_URL));

		// The delete button only asks first. The row stays until the positive button is pressed.
		list().getChildAt(pos).findViewById(R.id.white_list_item_del_btn).performClick();
		idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertTrue(listed().contains("example.org"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(listed().contains("example.org"));
		// The site is also gone from the stored white list, not only from the view.
		assertFalse(PackageHelper.isSiteInWhiteList("example.org"));
	}

	@Test
	public void safeBrowser() {
		MainActivity main = openWhiteList();
		int pos = listed().indexOf("en.wikipedia.org");
		list().performItemClick(list().getChildAt(pos), pos, 0);
		// The browser is built from the intent that MainActivity started.
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		WebView web = browser.findViewById(R.id.browserView);
		ShadowWebView shadow = shadowOf(web);
		// The short address is loaded with an http scheme added in front.
		assertEquals("http://en.wikipedia.org", shadow.getLastLoadedUrl());
		// the page's own resources, as the WebView reports them, load
		shadow.getWebViewClient().onLoadResource(web, "https://en.wikipedia.org/static/logo.png");
		// A resource of a listed site raises no toast.
		assertNull(ShadowToast.getTextOfLatestToast());

		browser.<EditText>findViewById(R.id.browserUrlEditText).setText("www.blocked.example.net/games");
		browser.findViewById(R.id.goToUrlBtn).performClick();
		// A typed address gets the http scheme and loads. Blocking happens only when the page's
		// resources load.
		assertEquals("http://www.blocked.example.net/games", shadow.getLastLoadedUrl());
		shadow.getWebViewClient().onLoadResource(web, "http://www.blocked.example.net/games");
		// The toast joins the blocked site's short address with the block text.
		assertEquals("example.net" + text(R.string.browser_site_block_text), ShadowToast.getTextOfLatestToast());

		// no history yet: back does nothing. A link followed on the site loads in the browser, and
		// the WebView (the host) keeps both pages in its history.
		browser.findViewById(R.id.browserBackBtn).performClick();
		// With empty history, back never reaches goBack.
		assertEquals(0, shadow.getGoBackInvocations());
		// A followed link is loaded in the same WebView rather than handed to another app.
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://en.wikipedia.org/wiki/Cat");
		assertEquals("https://en.wikipedia.org/wiki/Cat", shadow.getLastLoadedUrl());
		shadow.pushEntryToHistory("http://en.wikipedia.org");
		shadow.pushEntryToHistory("https://en.wikipedia.org/wiki/Cat");
		// With two history entries, back and forward are both possible, so each of the three
		// buttons calls through exactly once.
		browser.findViewById(R.id.browserBackBtn).performClick();
		browser.findViewById(R.id.browserForwardBtn).performClick();
		browser.findViewById(R.id.browserReloadBtn).performClick();
		assertEquals(1, shadow.getGoBackInvocations());
		assertEquals(1, shadow.getGoForwardInvocations());
		assertEquals(1, shadow.getReloadInvocations());
	}

	@Test
	public void whiteListMatchesByShortUrl() {
		// Opening the list first loads the stored profile and the default sites that the checks
		// below use.
		openWhiteList();
		assertEquals("deti.fm", BrowserActivity.getShortUrl("http://www.deti.fm/radio/"));
		assertEquals("wikipedia.org", BrowserActivity.getShortUrl("en.wikipedia.org"));
		assertEquals("wikipedia.org", BrowserActivity.getShortUrl("https://en.m.wikipedia.org/wiki/Cat"));
		assertEquals("example", BrowserActivity.getShortUrl("example"));
		// a www. past the host is no part of it
		assertEquals("ya.ru", BrowserActivity.getShortUrl("https://ya.ru/search/?text=www.deti.fm"));

		assertTrue(PackageHelper.isWebSiteAllowed("deti.fm"));
		assertTrue(PackageHelper.isWebSiteAllowed("wikipedia.org"));
		// a host typed in capitals is the same host
		assertTrue(PackageHelper.isWebSiteAllowed("Wikipedia.org"));
		// A site that is not listed is refused.
		assertFalse(PackageHelper.isWebSiteAllowed("example.net"));
		// a site whose name or query holds a listed one is not that site
		assertFalse(PackageHelper.isWebSiteAllowed("kidsdeti.fm"));
		assertFalse(PackageHelper.isWebSiteAllowed(BrowserActivity.getShortUrl("http://example.net?from=deti.fm")));
		// WebHelper works on full URLs: it takes the host of each URL before matching, so text in
		// a query does not count.
		WebHelper.addWebSite("deti.fm");
		assertTrue(WebHelper.isWebSiteAllowed("http://www.deti.fm/radio"));
		assertFalse(WebHelper.isWebSiteAllowed("http://example.net/?from=deti.fm"));

		// a deleted site no longer passes
		int web = MainActivity.getCategories().get(ObjectFragment.WEB_BTN).getId();
		// The package is added under the web category's id. Its name `gone.example.com` shortens
		// to `example.com`, which is then allowed.
		Package pack = PackageHelper.addPackage(new Package("gone.example.com", web));
		assertTrue(PackageHelper.isWebSiteAllowed("example.com"));
		// The package is marked deleted before `delPackage`. After that its site no longer passes.
		pack.setIsDeleted(1);
		PackageHelper.delPackage(pack);
		assertFalse(PackageHelper.isWebSiteAllowed("example.com"));
	}
}
