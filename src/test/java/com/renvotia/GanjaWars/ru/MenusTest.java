/*
 * Robolectric tests of the app's menus: the favourites screen, the settings popup and the login
 * and character-edit dialogs. Each test launches GanjaWars through Phone, clicks views in the
 * activity or one of its dialogs, then checks the shown tab's last loaded URL, the saved settings
 * and the dialog state. A fresh GameServer runs around every test.
 */
package com.renvotia.GanjaWars.ru;

import static com.renvotia.GanjaWars.ru.Phone.appSettings;
import static com.renvotia.GanjaWars.ru.Phone.exits;
import static com.renvotia.GanjaWars.ru.Phone.launch;
import static com.renvotia.GanjaWars.ru.Phone.pageStarted;
import static com.renvotia.GanjaWars.ru.Phone.progress;
import static com.renvotia.GanjaWars.ru.Phone.setting;
import static com.renvotia.GanjaWars.ru.Phone.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    /**
     * Created anew before each test and stopped after it; the constructor stores its random port
     * in a system property, so every test gets its own port.
     */
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        server = new GameServer();
    }

    @After
    public void stopServer() {
        // Stops at once, with no grace delay, so the next test's server can take a new port.
        server.stop();
    }

    /**
     * Robolectric only records the intent that fav_but starts; building Favorites from that intent
     * and calling setup() runs it to resumed, as the system would.
     */
    private static ActivityController<Favorites> openFavorites(GanjaWars app) {
        app.findViewById(R.id.fav_but).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(Favorites.class, opened).setup();
    }

    @Test
    public void eachFavouriteLoadsItsPageInTheMainTabAndClosesAndCloseOnlyCloses() {
        GanjaWars app = launch();
        // Set after launch so that the pages ending in id=777 are built from it.
        GanjaWars.Active_user_id = "777";
        // Insertion order keeps logout last, so the later check that the close button loads
        // nothing can expect logout.php.
        Map<Integer, String> pages = new LinkedHashMap<>();
        pages.put(R.id.me, "/me/");
        pages.put(R.id.items_php, "/items.php");
        pages.put(R.id.info_edit_php, "/info.edit.php");
        pages.put(R.id.info_realty_php, "/info.realty.php");
        pages.put(R.id.ferma_php, "/ferma.php");
        pages.put(R.id.shop_php, "/shop.php");
        pages.put(R.id.market_php, "/market.php");
        pages.put(R.id.sms_php, "/sms.php");
        pages.put(R.id.lastlog_php, "/warlog.php?mylastlog");
        pages.put(R.id.home_friends_php, "/home.friends.php");
        pages.put(R.id.usertransfers_php, "/usertransfers.php?id=777");
        pages.put(R.id.info_warstats_php, "/info.warstats.php?id=777");
        pages.put(R.id.syndicates_php, "/syndicates.php");
        pages.put(R.id.questlog_php, "/questlog.php?id=777");
        pages.put(R.id.search_php, "/search.php");
        pages.put(R.id.info_ach_php, "/info.ach.php?id=777");
        pages.put(R.id.forum_php, "/forum.php");
        pages.put(R.id.help_php, "/help.php");
        pages.put(R.id.iski_php, "/iski.php");
        pages.put(R.id.bank_php, "/bank/");
        pages.put(R.id.logout_php, "/logout.php");
        for (Map.Entry<Integer, String> page : pages.entrySet()) {
            // A fresh Favorites each round, because every click finishes the one before.
            Favorites favorites = openFavorites(app).get();
            favorites.findViewById(page.getKey()).performClick();
            assertEquals("https://www.gwars.io" + page.getValue(), tab().getLastLoadedUrl());
            assertTrue(favorites.isFinishing());
        }

        Favorites favorites = openFavorites(app).get();
        favorites.findViewById(R.id.favcbutton).performClick();
        assertTrue(favorites.isFinishing());
        // Still the URL from the last round, which shows that the close button loaded no page.
        assertEquals("https://www.gwars.io/logout.php", tab().getLastLoadedUrl());
    }

    @Test
    public void theFavouritesColoursFollowTheSavedNightValueOnEachResume() {
        GanjaWars app = launch();
        // Saved before Favorites opens, so its first resume reads night mode.
        appSettings().edit().putString("Night", "1").commit();
        ActivityController<Favorites> favorites = openFavorites(app);
        TextView me = favorites.get().findViewById(R.id.me);
        assertEquals(Color.parseColor("#889588"), me.getCurrentTextColor());
        assertEquals(Color.parseColor("#1d281d"),
                ((ColorDrawable) favorites.get().findViewById(R.id.linear7).getBackground()).getColor());

        appSettings().edit().putString("Night", "0").commit();
        // Pausing and resuming the same activity makes it read Night again; the same TextView is
        // checked, so the colours must be changed in place.
        favorites.pause().resume();
        assertEquals(Color.parseColor("#003300"), me.getCurrentTextColor());
        // In day mode the background is no longer a plain colour.
        assertFalse(favorites.get().findViewById(R.id.linear7).getBackground() instanceof ColorDrawable);
    }

    private static Dialog openPopup(GanjaWars app) {
        app.findViewById(R.id.opt_but).performClick();
        // The click must create the dialog and store it in this field.
        return app.settingsMenuDialog;
    }

    @Test
    public void theFontButtonsChangeTheTextZoomByTenAndTheNextStartKeepsIt() {
        GanjaWars app = launch();
        Dialog popup = openPopup(app);
        // From the WebView default of 100: up, up, down gives 110, 120, 110.
        popup.findViewById(R.id.fontup).performClick();
        popup.findViewById(R.id.fontup).performClick();
        popup.findViewById(R.id.fontdown).performClick();
        assertEquals(110, GanjaWars.wv.getSettings().getTextZoom());
        assertEquals("110", setting("wv_textzoom"));

        // A second launch builds a new activity and WebView; the saved "110" must be applied to
        // it.
        launch();
        assertEquals(110, GanjaWars.wv.getSettings().getTextZoom());
    }

    @Test
    public void thePopupClearsTheCacheOpensTheNotificationSettingsAndResetsTheApp() {
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        // Marking today as cleaned keeps the start from clearing the cache itself, which the first
        // assertion checks.
        appSettings().edit().putString("last_wv_cleaning", today).commit();
        GanjaWars app = launch();
        // Saved after launch, so only the reset_cache click can empty it.
        app.getSharedPreferences("tabs_data", 0).edit()
                .putString("tabs", "[{\"tabNumber\":1,\"tabTitle\":\"Почта\",\"tabUrl\":\"https://www.gwars.io/sms.php\"}]").commit();
        assertFalse(tab().wasClearCacheCalled());
        Dialog popup = openPopup(app);
        popup.findViewById(R.id.reset_cache).performClick();
        assertTrue(tab().wasClearCacheCalled());
        assertTrue(tab().wasClearHistoryCalled());
        assertTrue(tab().wasClearFormDataCalled());
        assertEquals(1, tab().getReloadInvocations());
        assertTrue(app.loadTabsData().isEmpty());
        assertFalse(popup.isShowing());

        // Reopened because reset_cache dismissed the popup.
        popup = openPopup(app);
        popup.findViewById(R.id.client_notifications).performClick();
        Intent system = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
        assertEquals(app.getPackageName(), system.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // The lambda needs an effectively final copy, since popup was reassigned.
        Dialog last = popup;
        // exits turns the System.exit call into an exception, so the test JVM keeps running.
        assertTrue(exits(() -> last.findViewById(R.id.reset_app).performClick()));
        // The reset stamp uses the same clock as app.time(); at most one unit may pass between the
        // two reads.
        assertTrue(app.time() - Integer.parseInt(setting("last_reset_app")) <= 1);
    }

    private static Dialog openLoginScreen(GanjaWars app) {
        openPopup(app).findViewById(R.id.login_settings).performClick();
        return app.loginDialog;
    }

    private static RadioButton character(Dialog login, int id) {
        return login.findViewById(id);
    }

    @Test
    public void theLoginScreenShowsTheStoredCharactersAndChecksTheLastUsedOne() {
        // Only slot 2 is stored, and it is marked as the last used one.
        appSettings().edit().putString("has_pers2", "yes").putString("pers2name", "Петя").putString("lastpers", "2").commit();
        Dialog login = openLoginScreen(launch());
        // Slots with no stored character show this placeholder.
        assertEquals("[Добавьте персонажа]", character(login, R.id.Pers1).getText().toString());
        assertEquals("Петя", character(login, R.id.Pers2).getText().toString());
        assertEquals("[Добавьте персонажа]", character(login, R.id.Pers3).getText().toString());
        assertTrue(character(login, R.id.Pers2).isChecked());
    }

    /** The hash that the game takes: MD5 of the password with the app's salt, URL-encoded in cp1251. */
    private static String passwordMd5(String password) throws Exception {
        // The salt is appended before URL-encoding; the encoded text is ASCII, so getBytes gives
        // the same bytes under any default charset.
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest(URLEncoder.encode(password + "GanjaWars_Lopata", "Cp1251").getBytes());
        // %032x pads to 32 hex digits, since BigInteger drops leading zeros.
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static void edit(GanjaWars app, Dialog login, String name, String password) {
        // The edit dialog acts on whichever character radio button is checked.
        login.findViewById(R.id.perseditbutton).performClick();
        ((EditText) app.persEditDialog.findViewById(R.id.username)).setText(name);
        ((EditText) app.persEditDialog.findViewById(R.id.password)).setText(password);
        app.persEditDialog.findViewById(R.id.perssavebutton).performClick();
    }

    @Test
    public void editSavesTheNameWithThePasswordsMd5AndAnEmptyNameRemovesTheCharacter() throws Exception {
        GanjaWars app = launch();
        Dialog login = openLoginScreen(app);
        // Checking Pers3 makes edit write the pers3 settings.
        character(login, R.id.Pers3).setChecked(true);
        edit(app, login, "Вася", "секрет");
        assertEquals("yes", setting("has_pers3"));
        assertEquals("Вася", setting("pers3name"));
        assertEquals(passwordMd5("секрет"), setting("pers3pass_md5"));
        // Only the hash is kept; the plain password is stored blank.
        assertEquals("", setting("pers3pass"));
        assertEquals("Вася", character(login, R.id.Pers3).getText().toString());

        // An empty name sets has_pers3 to "no" and blanks the hash.
        edit(app, login, "", "");
        assertEquals("no", setting("has_pers3"));
        assertEquals("", setting("pers3pass_md5"));
        assertEquals("[Добавьте персонажа]", character(login, R.id.Pers3).getText().toString());
    }

    @Test
    public void logInLoadsTheGamesLoginWithTheStoredHashAndResetsTheUidOnAChange() throws Exception {
        // A plain pers1pass from before launch, with lastpers 2 and a nonzero uid, so both the
        // change of character and the uid reset can be seen.
        appSettings().edit().putString("has_pers1", "yes").putString("pers1name", "Вася").putString("pers1pass", "секрет")
                .putString("lastpers", "2").putString("Active_user_id", "53157").commit();
        GanjaWars app = launch();
        // Starting the app must turn the stored plain password into its hash.
        assertEquals(passwordMd5("секрет"), setting("pers1pass_md5"));
        assertEquals("", setting("pers1pass"));

        Dialog login = openLoginScreen(app);
        character(login, R.id.Pers1).setChecked(true);
        login.findViewById(R.id.loginpers).performClick();
        // The device's ANDROID_ID is the appid value expected in the login URL.
        String deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Only a prefix is compared, so parameters after appid are allowed.
        assertTrue(tab().getLastLoadedUrl().startsWith("https://www.gwars.io/login.php?app=1&login="
                + URLEncoder.encode("Вася", "Cp1251") + "&pass=" + passwordMd5("секрет") + "&appv=95&appid=" + deviceId));
        assertEquals("1", setting("lastpers"));
        // Switching from character 2 to 1 resets the active uid to "0".
        assertEquals("0", setting("Active_user_id"));
        assertFalse(login.isShowing());

        // Replaying page start and full progress runs the app's load callbacks, so any logging
        // they do appears before the log is searched for the hash.
        pageStarted(tab().getLastLoadedUrl());
        progress(100);
        for (ShadowLog.LogItem line : ShadowLog.getLogs()) {
            assertFalse(line.msg, line.msg.contains(passwordMd5("секрет")));
        }
    }
}
