/*
 * Runs the site in a single WebView inside a right-to-left screen built entirely in code, with a
 * title bar, a thin progress bar, an error overlay and a four-button bar. Each navigation is
 * checked by local(): https pages on the site's own hosts load in place, while other main-frame
 * links, downloads and browser requests go to external(), which passes only a few schemes to other
 * apps. A tab-separated asset list feeds the searchable directory dialog. The current page's path
 * is the key under which it is starred in a private preference file. onCreate builds every view
 * before attaching the WebView clients, whose callbacks touch progress, error and star.
 */
package com.zallazo.prophub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
  static final String HOME = "https://site.example/prop-hub/";
  /**
   * ARGB colours: NAV is the background of the root and the error overlay, GOLD tints button text
   * and the progress bar.
   */
  static final int NAV = 0xff012529, GOLD = 0xffffad6b;
  WebView web;
  ProgressBar progress;
  LinearLayout error;
  Button star;
  SharedPreferences saved;
  /**
   * File-chooser callback waiting for a result; at most one is held, and each path that clears it
   * first calls onReceiveValue.
   */
  ValueCallback<Uri[]> pending;
  /**
   * Last on-site URL that started loading, starting at HOME; both error-overlay buttons act on it.
   */
  String retry = HOME;
  /**
   * One entry per pages.tsv line, split on tabs: index 2 is read as the page URL, 1 as the title
   * and 0 as the smaller second line.
   */
  final List<String[]> pages = new ArrayList<>();

  /**
   * Converts dp to pixels, rounding; at density 2.75, dp(56) is 154 px.
   */
  int dp(int v) { return Math.round(getResources().getDisplayMetrics().density * v); }
  /**
   * Vertical stack laid out right to left, used for the root, the error overlay and the directory
   * dialog.
   */
  LinearLayout column() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); return v; }
  Button button(String text, View.OnClickListener action) {
    // The list selector drawable replaces the default button background, and padding is zeroed so
    // the label fits a 56 dp bar.
    Button b = new Button(this); b.setBackgroundResource(android.R.drawable.list_selector_background);
    b.setText(text); b.setTextSize(14); b.setTextColor(GOLD); b.setPadding(0,0,0,0); b.setOnClickListener(action); return b;
  }
  void message(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }
  // Only plain https on the site's own host (default port, no user info) stays in the WebView.
  boolean local(Uri u) {
    String host = u.getHost();
    return "https".equalsIgnoreCase(u.getScheme()) && ("site.example".equalsIgnoreCase(host) || "www.site.example".equalsIgnoreCase(host)) && u.getUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443);
  }
  void external(Uri u) {
    // The scheme must exactly match one of five lowercase names, or only a toast is shown.
    if (!Arrays.asList("https", "http", "tel", "mailto", "tg").contains(u.getScheme())) { message("این نوع پیوند پشتیبانی نمی‌شود"); return; }
    // BROWSABLE limits the handler to activities that accept links; with no such app a toast is
    // shown.
    try { startActivity(new Intent(Intent.ACTION_VIEW, u).addCategory(Intent.CATEGORY_BROWSABLE)); }
    catch (ActivityNotFoundException stop) { message("برنامه‌ای برای باز کردن پیوند پیدا نشد"); }
  }
  /**
   * Off-site URLs are dropped silently, so a directory entry pointing elsewhere opens nothing.
   */
  void open(String u) { if (local(Uri.parse(u))) web.loadUrl(u); }
  /**
   * Star key: the current page's path, or "" when nothing is loaded or the page is off-site;
   * toggle ignores "".
   */
  String key() { String u = web.getUrl(); return u == null || !local(Uri.parse(u)) ? "" : Uri.parse(u).getPath(); }
  void updateStar() { star.setText(saved.contains(key()) ? "★ ذخیره شد" : "☆ ذخیره"); }
  /**
   * Unstarring works for any stored path, but starring requires the path to match some directory
   * entry's URL path, otherwise a toast explains the limit.
   */
  void toggle() {
    String path = key();
    if (path.isEmpty()) return;
    if (saved.contains(path)) { saved.edit().remove(path).apply(); updateStar(); return; }
    for (String[] p : pages) if (Uri.parse(p[2]).getPath().equals(path)) { saved.edit().putBoolean(path, true).apply(); updateStar(); return; }
    message("ذخیره برای صفحه‌های فهرست " + getString(R.string.app_name) + " فعال است");
  }

  @Override public void onCreate(Bundle s) {
    super.onCreate(s);
    saved = getSharedPreferences("stars", MODE_PRIVATE);
    // Each line becomes one entry; if the asset can't be read the list stays empty and the
    // directory shows only its placeholder.
    try (BufferedReader r = new BufferedReader(new InputStreamReader(getAssets().open("pages.tsv"), "UTF-8"))) {
      String line; while ((line = r.readLine()) != null) pages.add(line.split("\t"));
    } catch (IOException stop) { message("فهرست در دسترس نیست"); }
    LinearLayout root = column(); root.setBackgroundColor(NAV);
    // From API 35 the root pads itself by system bar, cutout and keyboard insets so the title and
    // nav bar are not drawn underneath them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) root.setOnApplyWindowInsetsListener((v, insets) -> { Insets i = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime()); v.setPadding(i.left, i.top, i.right, i.bottom); return insets; });
    LinearLayout title = new LinearLayout(this); title.setGravity(Gravity.CENTER); title.setPadding(dp(8), dp(2), dp(8), dp(2));
    ImageView icon = new ImageView(this); icon.setImageResource(R.drawable.trading_logo); title.addView(icon, dp(46), dp(46));
    TextView name = new TextView(this); name.setText(R.string.app_name); name.setTextColor(Color.WHITE); name.setTextSize(17); name.setTypeface(Typeface.DEFAULT_BOLD); name.setPadding(dp(6), 0, dp(6), 0); title.addView(name);
    root.addView(title, MATCH_PARENT, WRAP_CONTENT);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setProgressTintList(ColorStateList.valueOf(GOLD)); root.addView(progress, MATCH_PARENT, dp(3));
    // Height 0 with weight 1 gives the page area whatever the title, progress bar and nav bar
    // leave.
    FrameLayout pageArea = new FrameLayout(this); root.addView(pageArea, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    // The page itself is laid out left to right, unlike the surrounding RTL views.
    web = new WebView(this); web.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); pageArea.addView(web, MATCH_PARENT, MATCH_PARENT);
    error = column(); error.setBackgroundColor(NAV); error.setGravity(Gravity.CENTER); TextView message = new TextView(this); message.setTextColor(Color.WHITE); message.setText("صفحه باز نشد. اتصال اینترنت را بررسی کنید."); error.addView(message);
    error.addView(button("تلاش دوباره", v -> open(retry)));
    error.addView(button("باز کردن در مرورگر", v -> external(Uri.parse(retry))));
    // Stacked above the WebView in the same frame and hidden until a main-frame load fails.
    error.setVisibility(View.GONE); pageArea.addView(error, MATCH_PARENT, MATCH_PARENT);
    LinearLayout nav = new LinearLayout(this); star = button("☆ ذخیره", v -> toggle());
    for (Button item : new Button[] {button("خانه", v -> open(HOME)), button("فهرست", v -> directory()), star, button("بیشتر", v -> more())}) nav.addView(item, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
    root.addView(nav, MATCH_PARENT, dp(56)); setContentView(root);
    // JavaScript and DOM storage stay on for the site, while file and content access, mixed
    // content and extra windows are turned off.
    WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setSupportMultipleWindows(false);
    // Downloads are never fetched in-app; the URL goes through external's scheme check.
    web.setDownloadListener((u, agent, disposition, type, size) -> external(Uri.parse(u)));
    web.setWebViewClient(new WebViewClient() {
      // Only top-level navigations leave the app; iframes and subresources load normally, and
      // returning true cancels the WebView load.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) { if (r.isForMainFrame() && !local(r.getUrl())) { external(r.getUrl()); return true; } return false; }
      // retry is updated only for on-site URLs, so the overlay never offers to retry an external
      // address.
      @Override public void onPageStarted(WebView v, String u, Bitmap icon) { if (local(Uri.parse(u))) retry = u; error.setVisibility(View.GONE); progress.setVisibility(View.VISIBLE); }
      @Override public void onPageFinished(WebView v, String u) { progress.setVisibility(View.INVISIBLE); updateStar(); }
      // Subresource failures are ignored; only a failed page load shows the overlay.
      @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) { if (r.isForMainFrame()) error.setVisibility(View.VISIBLE); }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onProgressChanged(WebView v, int n) { progress.setProgress(n); }
      // An earlier pending chooser is cancelled with null first. Request code 11 ties the result
      // to onActivityResult, and returning true promises the callback an answer.
      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) { if (pending != null) pending.onReceiveValue(null); pending = callback; try { startActivityForResult(params.createIntent(), 11); } catch (ActivityNotFoundException stop) { callback.onReceiveValue(null); pending = null; } return true; }
    });
    // A fresh start, or a bundle whose WebView state can't be restored, loads HOME.
    if (s == null || web.restoreState(s) == null) open(HOME);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != 11 || pending == null) return;
    // parseResult gives null for a cancelled or empty result, which the page receives as a
    // cancelled choice.
    Uri[] files = WebChromeClient.FileChooserParams.parseResult(result, data);
    // Hand only content: URIs to the page; anything else cancels the choice.
    if (files != null) for (Uri file : files) if (!"content".equals(file.getScheme())) { files = null; break; }
    pending.onReceiveValue(files); pending = null;
  }

  void more() {
    // With no page loaded yet, no menu is shown.
    String current = web.getUrl(); if (current == null) return;
    // Items 0, 1 and 2 reload, share the URL as plain text, or hand it to external.
    new AlertDialog.Builder(this).setItems(new String[] {"تازه‌سازی", "اشتراک‌گذاری پیوند", "باز کردن در مرورگر"}, (d, item) -> { if (item == 0) web.reload(); if (item == 1) startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, current), "اشتراک‌گذاری")); if (item == 2) external(Uri.parse(current)); }).show();
  }
  /**
   * Search key: lowercase, Arabic yeh and kaf mapped to their Persian forms, zero-width
   * non-joiners and spaces removed, so "Prop Hub" and "prophub" match.
   */
  String norm(String s) { return s.toLowerCase(Locale.ROOT).replace('\u064a', '\u06cc').replace('\u0643', '\u06a9').replace("\u200c", "").replace(" ", ""); }
  void directory() {
    LinearLayout boxes = column(); boxes.setPadding(dp(16), dp(10), dp(16), 0);
    EditText search = new EditText(this); search.setHint("جست‌وجوی عنوان یا دسته"); search.setSingleLine(); boxes.addView(search, MATCH_PARENT, WRAP_CONTENT);
    CheckBox starred = new CheckBox(this); starred.setText("فقط ذخیره‌شده‌ها"); boxes.addView(starred);
    ListView results = new ListView(this); boxes.addView(results, MATCH_PARENT, dp(390));
    AlertDialog popup = new AlertDialog.Builder(this).setView(boxes).setNegativeButton("بستن", null).create();
    List<String[]> rows = new ArrayList<>();
    // Rebuilds rows and labels in step, so list position n opens rows[n]; it runs on every
    // keystroke, on the checkbox and once before showing.
    Runnable refresh = () -> { rows.clear(); List<String> labels = new ArrayList<>();
      // Matches the normalised query as a substring of subtitle, title and path joined; an empty
      // query matches all, and the checkbox drops unstarred pages.
      for (String[] p : pages) { String path = Uri.parse(p[2]).getPath(); boolean isSaved = saved.contains(path); if (starred.isChecked() && !isSaved) continue; String haystack = norm(p[0] + p[1] + path); if (haystack.contains(norm(search.getText().toString()))) { rows.add(p); labels.add((isSaved ? "★ " : "") + p[1] + "\n" + p[0]); } }
      // With no matches, rows stays empty while the list shows one placeholder.
      if (labels.isEmpty()) labels.add("موردی پیدا نشد");
      results.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels) {
        @Override public View getView(int position, View old, ViewGroup parent) {
          // Rows wrap, align right and use RTL text direction so the two-line label reads
          // correctly.
          TextView row = (TextView) super.getView(position, old, parent); row.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); row.setSingleLine(false); row.setTextSize(16); row.setPadding(dp(8), dp(12), dp(8), dp(12)); row.setGravity(Gravity.RIGHT); row.setTextDirection(View.TEXT_DIRECTION_RTL);
          String text = getItem(position); SpannableString styled = new SpannableString(text); int breakAt = text.indexOf('\n');
          // Text after the newline, the subtitle, is drawn at 78% size in a muted colour.
          if (breakAt >= 0) { styled.setSpan(new RelativeSizeSpan(.78f), breakAt + 1, text.length(), 0); styled.setSpan(new ForegroundColorSpan(0xff52647a), breakAt + 1, text.length(), 0); }
          row.setText(styled); return row; } });
    };
    search.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {} @Override public void onTextChanged(CharSequence s, int start, int before, int count) {} @Override public void afterTextChanged(Editable s) { refresh.run(); } });
    starred.setOnCheckedChangeListener((button, checked) -> refresh.run());
    // The position check makes the placeholder inert: with rows empty, tapping position 0 does
    // nothing.
    results.setOnItemClickListener((parent, view, position, rowId) -> { if (position < rows.size()) { popup.dismiss(); open(rows.get(position)[2]); } }); refresh.run(); popup.show();
  }
  /**
   * Back walks the WebView's history first and leaves the activity only when none remains.
   */
  @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }
  /**
   * Saves the WebView history into the bundle that onCreate passes to restoreState.
   */
  @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }
  /**
   * Any waiting page chooser is answered with null before the WebView is destroyed.
   */
  @Override protected void onDestroy() { if (pending != null) pending.onReceiveValue(null); web.destroy(); super.onDestroy(); }
}
