/*
 * Checks what the GanjaWars activity shows when it starts: one tab with the welcome page on a
 * first launch and the saved page on later ones, the page that a notification's notify_data extra
 * or a VIEW link chooses, the settings screen reached from the popup, and the file picker behind a
 * page's file input. Each test starts the activity through the Phone helpers and reads what the
 * current tab loaded from its Robolectric shadow.
 */
package com.renvotia.GanjaWars.ru;

import static com.renvotia.GanjaWars.ru.Phone.appSettings;
import static com.renvotia.GanjaWars.ru.Phone.launch;
import static com.renvotia.GanjaWars.ru.Phone.launchIntent;
import static com.renvotia.GanjaWars.ru.Phone.start;
import static com.renvotia.GanjaWars.ru.Phone.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Under Robolectric the WebView is a shadow that records each loaded address instead of rendering
 * it, so the tests compare addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void aLaunchShowsOneTabWithTheWelcomePageFirstAndTheSavedPageLater() {
        GanjaWars app = launch();
        assertEquals(1, ((LinearLayout) app.findViewById(R.id.webviewcontainer)).getChildCount());
        assertEquals("https://www.gwars.io/welcome.android.php", tab().getLastLoadedUrl());

        // last_url is written with commit before the second launch so that the launch reads it;
        // the static wv must then belong to the new tab, because its address is checked as well.
        appSettings().edit().putString("last_url", "https://www.gwars.io/items.php").commit();
        launch();
        assertEquals("https://www.gwars.io/items.php", tab().getLastLoadedUrl());
        assertEquals("https://www.gwars.io/items.php", GanjaWars.wv.getUrl());
    }

    @Test
    public void aNotificationOpensThePageOfItsType() {
        // A LinkedHashMap keeps the types in a fixed order; inbattle and health both open me.php.
        Map<String, String> pages = new LinkedHashMap<>();
        pages.put("msg", "https://www.gwars.io/sms.php");
        pages.put("work", "https://www.gwars.io/map.php");
        pages.put("attack", "https://www.gwars.io/wargroup.php?war=attacks");
        pages.put("inbattle", "https://www.gwars.io/me.php");
        pages.put("ferma", "https://www.gwars.io/ferma.php");
        pages.put("health", "https://www.gwars.io/me.php");
        for (Map.Entry<String, String> page : pages.entrySet()) {
            // Each type is started with its own intent, and the key is the assertion message, so a
            // failure names the type.
            start(launchIntent().putExtra("notify_data", page.getKey()));
            assertEquals(page.getKey(), page.getValue(), tab().getLastLoadedUrl());
        }
    }

    @Test
    public void aViewLinkOfTheGameOpensItAndOneOfAnotherSiteOpensMe() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.gwars.io/info.php?id=53157")));
        assertEquals("https://www.gwars.io/info.php?id=53157", tab().getLastLoadedUrl());

        // A VIEW link to any other host does not leave the app; it falls back to me.php.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/page")));
        assertEquals("https://www.gwars.io/me.php", tab().getLastLoadedUrl());
    }

    @Test
    public void theSettingsScreenOpensFromThePopupAndHoldsEveryKey() {
        GanjaWars app = launch();
        // opt_but opens settingsMenuDialog, and its client_settings entry must start MainSettings.
        app.findViewById(R.id.opt_but).performClick();
        app.settingsMenuDialog.findViewById(R.id.client_settings).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainSettings.class.getName(), opened.getComponent().getClassName());

        // The screen is built from the very intent the app started, and every key that the app and
        // its services read must exist in its preferences.
        PreferenceActivity settings = Robolectric.buildActivity(MainSettings.class, opened).setup().get();
        String[] keys = {"do_the_zoom", "app_forwardback", "lock_rotation", "no_ssl_errors", "autologin", "no_pda",
                "do_update", "do_update_interval", "do_update_interval_online", "mail_notify", "ferma_notify",
                "work_notify", "health_notify", "attack_notify", "battle_notify", "npc_health_notify",
                "mail_ringtone", "work_ringtone", "attack_ringtone", "battle_ringtone", "ferma_ringtone",
                "health_ringtone"};
        for (String key : keys) {
            assertNotNull(key, settings.findPreference(key));
        }
    }

    @Test
    public void aPagesFileInputStartsThePickerAndGetsThePickedFileOnceOrNone() {
        GanjaWars app = launch();
        // Array cells let the lambda record the value and count the calls, since a lambda can only
        // capture effectively final locals.
        Uri[][] given = new Uri[1][];
        int[] calls = {0};
        ValueCallback<Uri[]> page = value -> {
            given[0] = value;
            calls[0]++;
        };

        // true tells the WebView that the app will answer the callback; null params work because
        // openFileInput does not read them.
        assertTrue(tab().getWebChromeClient().onShowFileChooser(GanjaWars.wv, page, null));
        Intent picker = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("image/*", picker.getType());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(app).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, given[0][0]);
        // A second result for the same request must not reach the page: onActivityResult clears
        // fileUploadCallback after the first answer, so calls stays at 1.
        shadowOf(app).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(1, calls[0]);

        tab().getWebChromeClient().onShowFileChooser(GanjaWars.wv, page, null);
        // A cancelled pick with no intent still answers the page, with null, so the input is
        // released and calls becomes 2.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(given[0]);
        assertEquals(2, calls[0]);
    }
}
