/*
 * Robolectric tests drive MainActivity through its real views and the WebView's shadow. Each test
 * starts from a freshly set-up activity and finds the title bar and bottom nav bar by child
 * position. It feeds the WebViewClient hand-built requests to check which URLs stay in the WebView
 * and which leave as browsable ACTION_VIEW intents. Dialogs, toasts, shared preferences, started
 * activities and saved instance state are read back through shadows to check the directory search,
 * starring, the more menu, the file chooser and back navigation.
 */
package com.zallazo.prophub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * A directory page of the site, keyed by its path when starred; the error, star and recreation
   * tests use it as the on-site URL the app should reload, store or restore.
   */
  static final String RULES = "https://site.example/prop-hub/rules/";
  ActivityController<MainActivity> controller;
  MainActivity app;
  WebViewClient client;

  /**
   * setup() runs create, start and resume, so the load of HOME has already been requested; the
   * client is read once here, so it stays the original one even after a test swaps app.web.
   */
  @Before public void launch() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    app = controller.get();
    client = shadowOf(app.web).getWebViewClient();
  }

  /**
   * The content frame's first child is the activity's own layout; its child 0 is the title bar and
   * its last child the nav bar, so reordering that layout breaks every helper below.
   */
  ViewGroup root() { return (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0); }
  TextView nav(int i) { ViewGroup bar = (ViewGroup) root().getChildAt(root().getChildCount() - 1); return (TextView) bar.getChildAt(i); }
  /**
   * Only the URL and the main-frame flag vary; the other answers are fixed so the client sees a
   * user-initiated GET that is not a redirect.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
  /** URL of the next activity started with ACTION_VIEW and BROWSABLE, or null if none. */
  String viewed() {
    // getNextStartedActivity removes the intent from the shadow's queue, so each call sees the
    // next one, and null proves that nothing further was started.
    Intent i = shadowOf(app).getNextStartedActivity();
    if (i == null) return null;
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
    return i.getDataString();
  }

  @Test public void launchShowsTitleBarNavAndLoadsHome() {
    ViewGroup title = (ViewGroup) root().getChildAt(0);
    assertEquals(R.drawable.trading_logo, shadowOf(((ImageView) title.getChildAt(0)).getDrawable()).getCreatedFromResId());
    assertEquals("Prop Hub", ((TextView) title.getChildAt(1)).getText().toString());
    String[] labels = {"خانه", "فهرست", "☆ ذخیره", "بیشتر"};
    for (int i = 0; i < 4; i++) assertEquals(labels[i], nav(i).getText().toString());
    assertEquals(MainActivity.HOME, shadowOf(app.web).getLastLoadedUrl());
  }

  @Test public void onlyOnSiteHttpsMainFrameLinksStayInTheWebView() {
    // Host matching ignores case, accepts a www prefix and the explicit default port 443; a
    // sub-frame request is never intercepted, whatever its host.
    for (String u : new String[] {"https://site.example/a", "https://WWW.site.example:443/b"}) assertFalse(client.shouldOverrideUrlLoading(app.web, request(u, true)));
    assertFalse(client.shouldOverrideUrlLoading(app.web, request("https://ads.example/frame", false)));
    // Each URL breaks exactly one rule (plain http, another host, user info, a non-default port)
    // and must leave through a browsable view intent carrying the unchanged URL.
    for (String u : new String[] {"http://site.example/a", "https://other.example/a", "https://me@site.example/a", "https://site.example:8443/a"}) {
      assertTrue(client.shouldOverrideUrlLoading(app.web, request(u, true)));
      assertEquals(u, viewed());
    }
    // Downloads are not fetched in the WebView; their URL goes out the same way as an external
    // link.
    shadowOf(app.web).getDownloadListener().onDownloadStart("https://site.example/file.pdf", "agent", "attachment", "application/pdf", 10);
    assertEquals("https://site.example/file.pdf", viewed());
  }

  @Test public void externalPassesOnlyKnownSchemesAndToastsWhenNoAppOpensThem() {
    client.shouldOverrideUrlLoading(app.web, request("tel:+98211234", true));
    assertEquals("tel:+98211234", viewed());
    client.shouldOverrideUrlLoading(app.web, request("intent://x#Intent;end", true));
    assertNull(viewed());
    assertEquals("این نوع پیوند پشتیبانی نمی‌شود", ShadowToast.getTextOfLatestToast());
    // From here, startActivity throws when no activity resolves the intent, and the app is
    // expected to catch that and show the second toast.
    shadowOf(app.getApplication()).checkActivities(true);
    client.shouldOverrideUrlLoading(app.web, request("https://other.example/", true));
    assertEquals("برنامه‌ای برای باز کردن پیوند پیدا نشد", ShadowToast.getTextOfLatestToast());
  }

  @Test public void errorOverlayShowsForMainFrameAndActsOnLastOnSiteUrl() {
    // RULES is recorded as the last on-site URL; the later off-site page start must not replace
    // it, so retry and open-in-browser below both act on RULES.
    client.onPageStarted(app.web, RULES, null);
    client.onPageStarted(app.web, "https://other.example/", null);
    // A failed sub-resource (not main frame) must leave the overlay hidden; only the main-frame
    // error shows it.
    client.onReceivedError(app.web, request(RULES + "style.css", false), null);
    assertEquals(View.GONE, app.error.getVisibility());
    client.onReceivedError(app.web, request("https://other.example/", true), null);
    assertEquals(View.VISIBLE, app.error.getVisibility());
    // Child 1 of the overlay retries by loading the URL, child 2 opens it outside; these are
    // positions, not ids.
    app.error.getChildAt(1).performClick();
    assertEquals(RULES, shadowOf(app.web).getLastLoadedUrl());
    app.error.getChildAt(2).performClick();
    assertEquals(RULES, viewed());
    // Starting any new page hides the overlay again.
    client.onPageStarted(app.web, RULES, null);
    assertEquals(View.GONE, app.error.getVisibility());
  }

  /**
   * Nav item 1 opens the directory dialog, whose custom view holds the search box, the
   * starred-only checkbox and the list, in that order.
   */
  ViewGroup openDirectory() {
    nav(1).performClick();
    return (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
  }
  /**
   * Each row's text is the adapter item's toString, title and section joined by a newline as
   * asserted below.
   */
  List<String> rows(ListView list) {
    List<String> out = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(list.getAdapter().getItem(i).toString());
    return out;
  }

  @Test public void directorySearchesThroughNormFiltersStarredAndOpensRows() {
    ViewGroup boxes = openDirectory();
    EditText search = (EditText) boxes.getChildAt(0);
    ListView list = (ListView) boxes.getChildAt(2);
    assertEquals(4, rows(list).size());
    // Queries are normalized before matching: a case-changed Latin query and Persian queries typed
    // without spaces or joiners, or with other letter forms, each still find exactly one row.
    search.setText("PROPhub");
    assertEquals(List.of("معرفی Prop Hub\nراهنما"), rows(list));
    search.setText("حسابكاربري");
    assertEquals(List.of("پلن‌های حساب\nحساب کاربری"), rows(list));
    search.setText("پرسشهای");
    assertEquals(List.of("پرسش‌های متداول\nپشتیبانی"), rows(list));
    // No match leaves a single placeholder row; clicking it loads HOME.
    search.setText("zzz");
    assertEquals(List.of("موردی پیدا نشد"), rows(list));
    list.performItemClick(null, 0, 0);
    assertEquals(MainActivity.HOME, shadowOf(app.web).getLastLoadedUrl());
    // Stars live in app.saved under the page path; with the box checked only starred rows show,
    // marked with a star, and clicking one loads its URL and dismisses the dialog.
    app.saved.edit().putBoolean("/prop-hub/rules/", true).apply();
    search.setText("");
    ((CheckBox) boxes.getChildAt(1)).setChecked(true);
    assertEquals(List.of("★ قوانین چالش\nقوانین"), rows(list));
    list.performItemClick(null, 0, 0);
    assertEquals(RULES, shadowOf(app.web).getLastLoadedUrl());
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test public void starStoresDirectoryPagesOnly() {
    app.web.loadUrl(RULES);
    nav(2).performClick();
    // The "stars" preferences file read here is the one app.saved writes to; a second click
    // removes the key entirely rather than storing false.
    assertTrue(app.getSharedPreferences("stars", Activity.MODE_PRIVATE).getBoolean("/prop-hub/rules/", false));
    assertEquals("★ ذخیره شد", nav(2).getText().toString());
    nav(2).performClick();
    assertTrue(app.saved.getAll().isEmpty());
    assertEquals("☆ ذخیره", nav(2).getText().toString());
    // HOME is not a directory page, so the star button stores nothing and explains why with a
    // toast.
    app.web.loadUrl(MainActivity.HOME);
    nav(2).performClick();
    assertTrue(app.saved.getAll().isEmpty());
    assertEquals("ذخیره برای صفحه‌های فهرست Prop Hub فعال است", ShadowToast.getTextOfLatestToast());
  }

  @Test public void moreMenuReloadsSharesAndOpensInBrowser() {
    // The more menu's items are reload, share and open-in-browser, at indexes 0, 1 and 2.
    nav(3).performClick();
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    shadowOf(menu).clickOnItem(0);
    assertEquals(1, shadowOf(app.web).getReloadInvocations());
    shadowOf(menu).clickOnItem(1);
    // Share goes through a chooser that wraps an ACTION_SEND intent carrying the current URL as
    // text.
    Intent chooser = shadowOf(app).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(MainActivity.HOME, send.getStringExtra(Intent.EXTRA_TEXT));
    shadowOf(menu).clickOnItem(2);
    assertEquals(MainActivity.HOME, viewed());
    // With a fresh WebView that has loaded nothing, pressing more must show no new dialog.
    app.web = new WebView(app);
    nav(3).performClick();
    assertSame(menu, ShadowAlertDialog.getLatestAlertDialog());
  }

  /**
   * Collects every value the page's callback receives, including the null sent for a cancelled
   * pick.
   */
  List<Uri[]> answers = new ArrayList<>();
  ValueCallback<Uri[]> chooser() {
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[0]; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    };
    ValueCallback<Uri[]> callback = answers::add;
    // onShowFileChooser must return true to take ownership of the callback.
    assertTrue(shadowOf(app.web).getWebChromeClient().onShowFileChooser(app.web, callback, params));
    return callback;
  }
  void answer(int result, String uri) {
    // Delivers the result to the latest activity started for result; a null uri means no data
    // intent at all.
    shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, result, uri == null ? null : new Intent().setData(Uri.parse(uri)));
  }

  @Test public void fileChooserHandsOnlyContentUrisToThePage() {
    chooser(); answer(Activity.RESULT_OK, "content://files/1");
    assertEquals(Uri.parse("content://files/1"), answers.get(0)[0]);
    // Expected trace: the file: URI is refused (null), the cancel gives null, opening a fifth
    // chooser while the fourth waits cancels the fourth, and destroy cancels the fifth, giving
    // five answers with entries 1 to 4 null.
    chooser(); answer(Activity.RESULT_OK, "file:///sdcard/secret");
    chooser(); answer(Activity.RESULT_CANCELED, null);
    chooser(); chooser();
    controller.destroy();
    assertEquals(5, answers.size());
    for (Uri[] cancelled : answers.subList(1, 5)) assertNull(cancelled);
  }

  @Test public void backWalksHistoryAndStateSurvivesRecreation() {
    // Two history entries let the first back press go back in the WebView; the second finds no
    // earlier entry and finishes the activity.
    shadowOf(app.web).pushEntryToHistory(MainActivity.HOME);
    shadowOf(app.web).pushEntryToHistory(RULES);
    Bundle state = new Bundle();
    // State is saved while RULES is current, so the recreated activity must restore and reload
    // RULES rather than HOME.
    controller.saveInstanceState(state);
    app.onBackPressed();
    assertEquals(1, shadowOf(app.web).getGoBackInvocations());
    assertFalse(app.isFinishing());
    app.onBackPressed();
    assertTrue(app.isFinishing());
    MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).get();
    assertEquals(RULES, again.web.getUrl());
    assertEquals(RULES, shadowOf(again.web).getLastLoadedUrl());
  }
}
