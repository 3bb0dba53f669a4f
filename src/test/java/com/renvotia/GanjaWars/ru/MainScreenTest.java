/*
 * Checks the main screen of GanjaWars: the address bar, back and forward under both history modes,
 * the stop and reload buttons, copying the address, where links go, saving the last page, the uid
 * cookie and token report, night mode, auto-login, the long-press link menu, the tab list, and
 * settings changed while the app runs. Tests act on the views, or on the current tab's
 * ShadowWebView through Phone helpers such as progress and pageStarted, and then read the shadow's
 * recorded loads and the saved settings. Cookies are removed after each test so that a uid or
 * NIGHT_MODE cookie cannot carry into the next.
 */
package com.renvotia.GanjaWars.ru;

import static com.renvotia.GanjaWars.ru.Phone.alarm;
import static com.renvotia.GanjaWars.ru.Phone.appSettings;
import static com.renvotia.GanjaWars.ru.Phone.awaitBackground;
import static com.renvotia.GanjaWars.ru.Phone.exits;
import static com.renvotia.GanjaWars.ru.Phone.gameSettings;
import static com.renvotia.GanjaWars.ru.Phone.idle;
import static com.renvotia.GanjaWars.ru.Phone.launch;
import static com.renvotia.GanjaWars.ru.Phone.pageStarted;
import static com.renvotia.GanjaWars.ru.Phone.progress;
import static com.renvotia.GanjaWars.ru.Phone.setting;
import static com.renvotia.GanjaWars.ru.Phone.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static final String ITEMS = "https://www.gwars.io/items.php";
    private static final String SMS = "https://www.gwars.io/sms.php";
    private static final String LINK = "https://www.gwars.io/info.php?id=1";

    @After
    public void forgetCookies() {
        // No callback is needed, so null is passed.
        CookieManager.getInstance().removeAllCookies(null);
    }

    private static String clipboardText(GanjaWars app) {
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static void typeAndEnter(GanjaWars app, String address) {
        // The address is submitted with an ENTER key-down, the key the bar answers.
        app.go_url.setText(address);
        app.go_url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void enterInTheAddressBarLoadsTheAddressAndEndsTheAppForUnsafeOnes() {
        GanjaWars app = launch();
        typeAndEnter(app, "www.gwars.ru/items.php");
        assertEquals(ITEMS, tab().getLastLoadedUrl());
        typeAndEnter(app, "gwars.ru/forum.php");
        assertEquals("https://gwars.ru/forum.php", tab().getLastLoadedUrl());
        // javascript:, file: and .apk addresses end the app instead of loading.
        assertTrue(exits(() -> typeAndEnter(app, "javascript:alert(1)")));
        assertTrue(exits(() -> typeAndEnter(app, "file:///sdcard/page.html")));
        assertTrue(exits(() -> typeAndEnter(app, "https://www.gwars.io/app.apk")));
    }

    @Test
    public void backAndForwardFollowTheWebViewsHistoryByDefault() {
        GanjaWars app = launch();
        ImageView back = app.findViewById(R.id.back_but);
        ImageView forward = app.findViewById(R.id.forw_but);
        // Buttons are redrawn when progress reaches 100: alpha 128 dims a direction with no
        // history, and 255 marks one that can be used.
        progress(100);
        assertEquals(128, back.getImageAlpha());
        tab().pushEntryToHistory(ITEMS);
        tab().pushEntryToHistory(SMS);
        progress(100);
        assertEquals(255, back.getImageAlpha());
        assertEquals(128, forward.getImageAlpha());

        back.performClick();
        progress(100);
        assertEquals(255, forward.getImageAlpha());
        forward.performClick();
        // By default each click calls goBack or goForward once, as the shadow counts.
        assertEquals(1, tab().getGoBackInvocations());
        assertEquals(1, tab().getGoForwardInvocations());
    }

    @Test
    public void backAndForwardFollowTheAppsOwnListWhenItIsOn() {
        // With app_forwardback on, the app keeps its own list of started pages, and back loads the
        // previous one with loadUrl, so goBack is never called.
        gameSettings().edit().putBoolean("app_forwardback", true).commit();
        GanjaWars app = launch();
        ImageView back = app.findViewById(R.id.back_but);
        ImageView forward = app.findViewById(R.id.forw_but);
        pageStarted(ITEMS);
        pageStarted(SMS);
        progress(100);
        assertEquals(255, back.getImageAlpha());
        assertEquals(128, forward.getImageAlpha());

        back.performClick();
        assertEquals(ITEMS, tab().getLastLoadedUrl());
        progress(100);
        assertEquals(255, forward.getImageAlpha());
        forward.performClick();
        assertEquals(SMS, tab().getLastLoadedUrl());
        assertEquals(0, tab().getGoBackInvocations());
    }

    @Test
    public void whileAPageLoadsBothReloadButtonsStopItAndAfterwardsTheyReload() {
        GanjaWars app = launch();
        ImageView[] buttons = {app.findViewById(R.id.reload_but), app.findViewById(R.id.reload_but_bot)};
        // At 40% both buttons show stop and a click stops the load, so nothing reloads; at 100%
        // they show reload and each click reloads once, 2 in all.
        progress(40);
        for (ImageView button : buttons) {
            assertEquals(R.drawable.stop, shadowOf(button.getDrawable()).getCreatedFromResId());
            button.performClick();
        }
        assertEquals(0, tab().getReloadInvocations());

        progress(100);
        for (ImageView button : buttons) {
            assertEquals(R.drawable.reload, shadowOf(button.getDrawable()).getCreatedFromResId());
            button.performClick();
        }
        assertEquals(2, tab().getReloadInvocations());
    }

    @Test
    public void theCopyButtonPutsTheAddressOnTheClipboard() {
        GanjaWars app = launch();
        // The current address is copied and confirmed in a toast.
        app.findViewById(R.id.copyurl_but).performClick();
        assertEquals("https://www.gwars.io/welcome.android.php", clipboardText(app));
        assertEquals("Скопировано: https://www.gwars.io/welcome.android.php", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGameLinkLoadsInTheTabAnotherSitesGoesOutAndOthersEndTheApp() {
        GanjaWars app = launch();
        WebViewClient client = tab().getWebViewClient();
        // Every case returns true: a game link loads in the tab itself, another site goes out
        // through ACTION_VIEW, and a tg: link or an .apk ends the app.
        assertTrue(client.shouldOverrideUrlLoading(GanjaWars.wv, SMS));
        assertEquals(SMS, tab().getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(GanjaWars.wv, "https://example.com/page"));
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.com/page", out.getDataString());

        assertTrue(exits(() -> client.shouldOverrideUrlLoading(GanjaWars.wv, "tg://resolve?domain=gwars")));
        assertTrue(exits(() -> client.shouldOverrideUrlLoading(GanjaWars.wv, "https://www.gwars.io/app.apk")));
    }

    @Test
    public void aStartedGamePageShowsInTheBarAndIsSavedAsTheLastPage() {
        GanjaWars app = launch();
        // A started game page fills the bar, is saved as last_url with a last_url_savetime within
        // 1 of app.time(), and marks the user online; the login page shows in the bar but is not
        // saved.
        pageStarted(ITEMS);
        assertEquals(ITEMS, app.go_url.getText().toString());
        assertEquals(ITEMS, setting("last_url"));
        assertTrue(app.time() - Integer.parseInt(setting("last_url_savetime")) <= 1);
        assertEquals("online", setting("user_is_online"));

        pageStarted("https://www.gwars.io/login.php");
        assertEquals("https://www.gwars.io/login.php", app.go_url.getText().toString());
        assertEquals(ITEMS, setting("last_url"));
    }

    @Test
    public void aFinishedPageSavesTheUidCookiesAndReportsTheTokenOncePerNewUid() throws Exception {
        GameServer server = new GameServer();
        server.uid = "53157";
        server.bp = "a1b2c3";
        // The server is stopped in finally so that a failed assertion does not leave it running.
        try {
            launch();
            // At progress 100 the app reads uid and bp from the site's cookies, saves them and
            // reports the token.
            CookieManager.getInstance().setCookie("www.gwars.io", "uid=53157");
            CookieManager.getInstance().setCookie("www.gwars.io", "bp=a1b2c3");
            awaitBackground(() -> progress(100));
            assertEquals("53157", setting("Active_user_id"));
            assertEquals("a1b2c3", setting("Active_user_bp"));
            assertEquals("yes", setting("firebase_token_reported"));

            // The same uid again makes no request, so the count stays at 1; a new uid, 60001, is
            // saved and reported, making 2.
            progress(100);
            idle();
            assertEquals(1, server.requests.size());

            CookieManager.getInstance().setCookie("www.gwars.io", "uid=60001");
            awaitBackground(() -> progress(100));
            assertEquals("60001", setting("Active_user_id"));
            assertEquals(2, server.requests.size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void theNightModeCookieSwitchesTheSavedValueAndTheColours() {
        GanjaWars app = launch();
        View topbar = app.findViewById(R.id.topbar);
        // The NIGHT_MODE cookie is read at progress 100: "1" is saved as Night and paints the top
        // bar #191919, and "0" puts back a background that is not a plain colour.
        CookieManager.getInstance().setCookie("www.gwars.io", "NIGHT_MODE=1");
        progress(100);
        assertEquals("1", setting("Night"));
        assertEquals(Color.parseColor("#191919"), ((ColorDrawable) topbar.getBackground()).getColor());

        CookieManager.getInstance().setCookie("www.gwars.io", "NIGHT_MODE=0");
        progress(100);
        assertEquals("0", setting("Night"));
        assertFalse(topbar.getBackground() instanceof ColorDrawable);
    }

    @Test
    public void theLoginPageLogsTheLastCharacterInByItselfAtMostOnceAMinute() throws Exception {
        String passMd5 = "0123456789abcdef0123456789abcdef";
        appSettings().edit().putString("lastpers", "1").putString("has_pers1", "yes")
                .putString("pers1name", "Вася").putString("pers1pass_md5", passMd5).commit();
        GanjaWars app = launch();
        String login = "https://www.gwars.io/login.php";
        // The auto-login address adds app=1, the name encoded in Cp1251 and the stored hash to the
        // login page.
        String autoLogin = login + "?app=1&login=" + URLEncoder.encode("Вася", "Cp1251") + "&pass=" + passMd5;
        GanjaWars.go_to_url(login);
        progress(100);
        assertTrue(tab().getLastLoadedUrl().startsWith(autoLogin));

        // Within a minute of the last attempt the login page stays as it is.
        GanjaWars.go_to_url(login);
        progress(100);
        assertEquals(login, tab().getLastLoadedUrl());

        // Moving last_auth_changes back 61 puts the last attempt over a minute ago, so the next
        // finished load logs in again.
        app.last_auth_changes -= 61;
        progress(100);
        assertTrue(tab().getLastLoadedUrl().startsWith(autoLogin));

        // With autologin off, the login page stays even after a minute.
        gameSettings().edit().putBoolean("autologin", false).commit();
        GanjaWars.go_to_url(login);
        app.last_auth_changes -= 61;
        progress(100);
        assertEquals(login, tab().getLastLoadedUrl());
    }

    @Test
    public void theLoggedInPageGoesBackToThePageSavedWithinTenSeconds() {
        launch();
        // ITEMS is saved when it starts; when the ?logged page finishes, the saved page is loaded
        // again and last_url is emptied.
        pageStarted(ITEMS);
        GanjaWars.go_to_url("https://www.gwars.io/me/?logged");
        progress(100);
        assertEquals(ITEMS, tab().getLastLoadedUrl());
        assertEquals("", setting("last_url"));
    }

    /** A long press on a link; the engine runs the app's script, which hands the link's text to the app. */
    private static Dialog longPressLink(String link, String text) {
        String page = GanjaWars.wv.getUrl();
        // An anchor hit-test result makes the long press count as a press on a link.
        tab().setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        assertTrue(tab().getOnLongClickListener().onLongClick(GanjaWars.wv));
        // The long press is handled (true) and loads a javascript: script into the page.
        assertTrue(tab().getLastLoadedUrl().startsWith("javascript:"));
        GanjaWars.wv.loadUrl(page); // a script runs in the page and leaves its address as it was
        ((GanjaWars.MyJavaScriptInterface) tab().getJavascriptInterface("MyInterface")).getText(text, link);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aLongPressedLinksMenuOpensItInANewTabOrCopiesItOrItsText() {
        GanjaWars app = launch();
        // The menu shows the link twice and its text once; each later action starts from a new
        // long press.
        Dialog menu = longPressLink(LINK, "Петя");
        assertEquals(LINK, text(menu, R.id.open_in_new_tab_url));
        assertEquals(LINK, text(menu, R.id.copy_link_url));
        assertEquals("Петя", text(menu, R.id.copy_link_text_value));
        menu.findViewById(R.id.copy_link).performClick();
        assertEquals(LINK, clipboardText(app));
        longPressLink(LINK, "Петя").findViewById(R.id.copy_link_text).performClick();
        assertEquals("Петя", clipboardText(app));

        // Opening the link in a new tab adds a second WebView with tag 1, makes it current and
        // visible, and loads the link there.
        longPressLink(LINK, "Петя").findViewById(R.id.open_in_new_tab).performClick();
        assertEquals(2, app.webViewContainer.getChildCount());
        assertEquals(1, app.current_webview_id);
        assertEquals(1, GanjaWars.wv.getTag());
        assertEquals(View.VISIBLE, GanjaWars.wv.getVisibility());
        assertEquals(LINK, tab().getLastLoadedUrl());
    }

    /** Opens the link in a new tab, a moment after the last tab was shown. */
    private static void openInNewTab(String link) throws InterruptedException {
        // The pause keeps each tab's shown time apart from the last one's.
        Thread.sleep(5);
        longPressLink(link, "").findViewById(R.id.open_in_new_tab).performClick();
    }

    private static View row(GanjaWars app, int index, int id) {
        return ((LinearLayout) app.pagesDialog.findViewById(R.id.tab_list_layout)).getChildAt(index).findViewById(id);
    }

    @Test
    public void theTabListShowsTabsByIdAndItsRowsShowOrCloseThem() throws Exception {
        GanjaWars app = launch();
        // With a single tab, page_sel opens no list, so pagesDialog stays null.
        app.findViewById(R.id.page_sel).performClick();
        assertNull(app.pagesDialog);

        openInNewTab(ITEMS);
        openInNewTab(SMS);
        app.findViewById(R.id.page_sel).performClick();
        // Rows follow the tab ids: 0 is the welcome page, 1 is ITEMS and 2 is SMS.
        assertEquals(3, ((LinearLayout) app.pagesDialog.findViewById(R.id.tab_list_layout)).getChildCount());
        assertEquals(ITEMS, ((TextView) row(app, 1, R.id.url_text_view)).getText().toString());
        assertEquals(SMS, ((TextView) row(app, 2, R.id.title_text_view)).getText().toString());

        Thread.sleep(5);
        // Choosing row 0 shows tab 0, puts its address in the bar and closes the list.
        row(app, 0, R.id.page_item_container).performClick();
        assertEquals(0, GanjaWars.wv.getTag());
        assertEquals("https://www.gwars.io/welcome.android.php", app.go_url.getText().toString());
        assertFalse(app.pagesDialog.isShowing());

        app.findViewById(R.id.page_sel).performClick();
        // Closing the current tab 0 leaves two tabs and shows tab 2, the one shown most recently
        // before it.
        row(app, 0, R.id.closing_cross).performClick();
        assertEquals(2, app.webViewContainer.getChildCount());
        assertEquals(2, GanjaWars.wv.getTag());
        assertEquals(View.VISIBLE, GanjaWars.wv.getVisibility());

        // Back shows tab 1 next, and a further back finishes the activity.
        app.onBackPressed();
        assertEquals(1, GanjaWars.wv.getTag());
        assertEquals(ITEMS, app.go_url.getText().toString());
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test
    public void aChangedSettingReachesTheRunningApp() {
        GanjaWars app = launch();
        // Each preference change reaches the running activity without a relaunch.
        assertTrue(GanjaWars.wv.getSettings().getBuiltInZoomControls());
        gameSettings().edit().putBoolean("do_the_zoom", false).commit();
        assertFalse(GanjaWars.wv.getSettings().getBuiltInZoomControls());

        gameSettings().edit().putBoolean("lock_rotation", true).commit();
        // lock_rotation switches the requested orientation to NOSENSOR.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, app.getRequestedOrientation());

        // Turning do_update off removes the update alarm, and turning it back on sets it again.
        gameSettings().edit().putBoolean("do_update", false).commit();
        assertNull(alarm(true));
        gameSettings().edit().putBoolean("do_update", true).commit();
        assertNotNull(alarm(true));

        pageStarted(ITEMS);
        pageStarted(SMS);
        // Pages started before app_forwardback was switched on are still in the app's list, so
        // back loads ITEMS.
        gameSettings().edit().putBoolean("app_forwardback", true).commit();
        app.findViewById(R.id.back_but).performClick();
        assertEquals(ITEMS, tab().getLastLoadedUrl());
    }
}
