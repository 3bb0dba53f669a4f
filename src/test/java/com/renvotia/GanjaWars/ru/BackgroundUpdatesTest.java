/*
 * Checks the app's background work: polls that save one notice per event type, the interval of the
 * next poll, login with a stored password when no uid is saved, the notice alarm that posts or
 * clears the notification, push messages, and token reports. A GameServer is set up before each
 * test with uid 53157, bp a1b2c3 and login Вася; the tests read the requests it recorded and stop
 * it after each test. The poll helper resets notify_type to none before it fires the update alarm,
 * so each result shows only what that poll saved.
 */
package com.renvotia.GanjaWars.ru;

import static com.renvotia.GanjaWars.ru.Phone.alarm;
import static com.renvotia.GanjaWars.ru.Phone.app;
import static com.renvotia.GanjaWars.ru.Phone.appSettings;
import static com.renvotia.GanjaWars.ru.Phone.awaitBackground;
import static com.renvotia.GanjaWars.ru.Phone.fireNotifyAlarm;
import static com.renvotia.GanjaWars.ru.Phone.fireUpdateAlarm;
import static com.renvotia.GanjaWars.ru.Phone.gameSettings;
import static com.renvotia.GanjaWars.ru.Phone.idle;
import static com.renvotia.GanjaWars.ru.Phone.launch;
import static com.renvotia.GanjaWars.ru.Phone.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdatesTest {

    /**
     * A fresh server for each test keeps one test's mail, states and recorded requests out of the
     * next.
     */
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        server = new GameServer();
        server.uid = "53157";
        server.bp = "a1b2c3";
        server.login = "Вася";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Saves the same uid and bp that the server expects, as if the game had been logged in; the
     * tests that poll call it before launch.
     */
    private void signedIn() {
        appSettings().edit().putString("Active_user_id", "53157").putString("Active_user_bp", "a1b2c3").commit();
    }

    /** Polls once and tells the notice that the poll saved: "type: message", or "none". */
    private static String poll() throws Exception {
        // Resetting first makes "none" mean that this poll saved nothing, not that an older notice
        // was left over.
        appSettings().edit().putString("notify_type", "none").commit();
        fireUpdateAlarm();
        return setting("notify_type").equals("none") ? "none" : setting("notify_type") + ": " + setting("notify_msg");
    }

    private static Notification postedNotification() {
        // The app's notices are looked up under id 1; the result is null when none is posted.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(1);
    }

    private static void assertOpensTheApp(Notification notification, String notifyData) {
        // Tapping must start GanjaWars with notify_data naming the notice's type, the extra that
        // picks the page on start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GanjaWars.class.getName(), tap.getComponent().getClassName());
        assertEquals(notifyData, tap.getStringExtra("notify_data"));
    }

    @Test
    public void aPollWithNewMailSavesItsNoticeOncePerStampAndClearsItWhenTheMailIsRead() throws Exception {
        signedIn();
        launch();
        server.newMail("Письмо от Пети", "1001");
        assertEquals("msg: Письмо от Пети", poll());
        // The poll sends the saved bp as bpvalue, and the mail's stamp 1001 is kept in
        // last_msg_notify so that the same mail is not announced twice.
        assertEquals("a1b2c3", server.lastRequest("/getstate.php").get("bpvalue"));
        assertEquals("1001", setting("last_msg_notify"));
        fireNotifyAlarm();

        // The same stamp again saves nothing and sets no notice alarm.
        assertEquals("none", poll());
        assertNull(alarm(false));

        // With mail_notify off, even a new stamp, 1002, saves no notice.
        gameSettings().edit().putBoolean("mail_notify", false).commit();
        server.newMail("Ещё письмо", "1002");
        assertEquals("none", poll());

        // Once the mail is read, the poll saves a "clear" notice with an empty message and sets
        // the notice alarm, which removes the posted notification.
        server.mail = "no_mail";
        assertEquals("clear: ", poll());
        assertNotNull(alarm(false));
    }

    @Test
    public void workAttackBattleFermaAndHealthEachRaiseTheirNoticeOnce() throws Exception {
        signedIn();
        launch();
        // Each event comes with its own stamp and raises its notice once; a sixth poll with
        // nothing new saves none.
        server.notWorking("2001");
        assertEquals("work: Персонаж не работает", poll());
        server.attack("Нападение на Бар", "2002");
        assertEquals("attack: Нападение на Бар", poll());
        server.battle("2003");
        assertEquals("inbattle: Ваш персонаж в бою!", poll());
        server.fermaWarning("Урожай созрел", "2004");
        assertEquals("ferma: Урожай созрел", poll());
        server.healthy("Персонаж здоров", "2005");
        assertEquals("health: Персонаж здоров", poll());
        assertEquals("none", poll());

        // An empty hp from the server raises no health notice.
        server.hp = "";
        assertEquals("none", poll());
    }

    @Test
    public void theNextPollFollowsTheOnlineBattleAndOfflineStates() throws Exception {
        signedIn();
        // Both intervals are strings: do_update_interval counts minutes (4 gives 240000 ms), and
        // do_update_interval_online counts seconds (20 gives 20000 ms).
        gameSettings().edit().putString("do_update_interval_online", "20").putString("do_update_interval", "4").commit();
        launch();
        assertEquals(4 * 60 * 1000, alarm(true).interval);

        // Each state is checked after two polls: online gives the 20 s online interval, waiting
        // for battle gives 2 s whatever the settings say, and offline returns to 4 min with
        // freq_adjusted set to "no".
        server.online = true;
        fireUpdateAlarm();
        fireUpdateAlarm();
        assertEquals(20 * 1000, alarm(true).interval);

        server.waitingForBattle = true;
        fireUpdateAlarm();
        fireUpdateAlarm();
        assertEquals(2 * 1000, alarm(true).interval);

        server.online = false;
        server.waitingForBattle = false;
        fireUpdateAlarm();
        fireUpdateAlarm();
        assertEquals(4 * 60 * 1000, alarm(true).interval);
        assertEquals("no", setting("freq_adjusted"));

        // A changed offline interval takes effect at the next poll: 6 gives 360000 ms.
        gameSettings().edit().putString("do_update_interval", "6").commit();
        fireUpdateAlarm();
        assertEquals(6 * 60 * 1000, alarm(true).interval);
    }

    @Test
    public void withUpdatesOffNoPollIsSet() {
        // With do_update off, service_update_interval is -1 and no update alarm is set, not even
        // by the service started directly while user_is_online says online.
        gameSettings().edit().putBoolean("do_update", false).commit();
        GanjaWars app = launch();
        assertEquals(-1, app.service_update_interval());
        assertNull(alarm(true));

        appSettings().edit().putString("user_is_online", "online").commit();
        Robolectric.buildService(UpdateGameData.class).create().startCommand(0, 1);
        assertNull(alarm(true));
    }

    @Test
    public void withoutAUidTheLastCharacterLogsInWithItsStoredPassword() throws Exception {
        // lastpers picks character 2; after launch, pers2pass_md5 holds a 32-character value
        // derived from the plain pers2pass.
        appSettings().edit().putString("lastpers", "2").putString("has_pers2", "yes")
                .putString("pers2name", "Вася").putString("pers2pass", "секрет").commit();
        launch();
        String passMd5 = setting("pers2pass_md5");
        assertEquals(32, passMd5.length());

        // While the server expects another pass, the login fails and Active_user_id stays empty;
        // with the stored value the request carries the name and that value, and the returned uid
        // and bp are saved.
        server.pass = "0123456789abcdef0123456789abcdef";
        fireUpdateAlarm();
        assertEquals("", setting("Active_user_id"));

        server.pass = passMd5;
        fireUpdateAlarm();
        Map<String, String> login = server.lastRequest("/login.php");
        assertEquals("Вася", login.get("login"));
        assertEquals(passMd5, login.get("pass"));
        assertEquals("53157", setting("Active_user_id"));
        assertEquals("a1b2c3", setting("Active_user_bp"));
    }

    @Test
    public void theNoticeAlarmPostsTheNoticeOfItsTypeWhoseTapOpensItsPageAndClearRemovesIt() throws Exception {
        signedIn();
        launch();
        server.notWorking("3001");
        fireUpdateAlarm();
        fireNotifyAlarm();
        // A work notice is posted in the "work" channel with a fixed title and text.
        Notification notice = postedNotification();
        assertEquals("work", notice.getChannelId());
        assertEquals("Персонаж не работает", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("пора к станку!", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertOpensTheApp(notice, "work");

        // A "clear" notice sent to UpdateGameNotify removes notification 1.
        appSettings().edit().putString("notify_type", "clear").commit();
        app().sendBroadcast(new Intent(app(), UpdateGameNotify.class));
        idle();
        assertNull(postedNotification());
    }

    @Test
    public void aPushMessagePostsItsNoticeInTheChannelOfItsTag() {
        // The tag names both the channel, which is created for it, and the notify_data of the tap.
        Intent push = new Intent(app(), MyFirebaseMessagingService.class)
                .putExtra("tag", "clan").putExtra("title", "Синдикат").putExtra("body", "Сбор в 20:00");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);

        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel("clan"));
        Notification notice = postedNotification();
        assertEquals("clan", notice.getChannelId());
        assertEquals("Синдикат", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Сбор в 20:00", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertOpensTheApp(notice, "clan");
    }

    private static void newPushToken(String token) {
        Intent intent = new Intent(app(), MyFirebaseMessagingService.class).putExtra("token", token);
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        idle();
    }

    @Test
    public void aNewPushTokenIsSavedAndReportedForTheSavedUidOnly() throws Exception {
        // app_id is saved first so that the report can carry it; while no uid is saved, the token
        // is only stored and no request is made.
        appSettings().edit().putString("app_id", "device-7").commit();
        newPushToken("token-1");
        assertEquals("token-1", setting("fb_token"));
        assertTrue(server.requests.isEmpty());

        signedIn();
        // The report is awaited before the server's record is read.
        awaitBackground(() -> newPushToken("token-2"));
        assertEquals("token-2", setting("fb_token"));
        Map<String, String> report = server.reportedTokens.get("53157");
        assertEquals("token-2", report.get("token"));
        // The report is filed under uid 53157 and carries the token, build 35 and the app_id.
        assertEquals("35", report.get("build"));
        assertEquals("device-7", report.get("app_id"));
        assertEquals("yes", setting("firebase_token_reported"));

        // Once the server's bp no longer matches the saved one, the next report leaves
        // firebase_token_reported at "no".
        server.bp = "another";
        awaitBackground(() -> newPushToken("token-3"));
        assertEquals("no", setting("firebase_token_reported"));
    }

    @Test
    public void theAppReportsItsTokenWhenItResumesWithASavedUid() throws Exception {
        // With a saved uid, launching alone reports the stored token, with no push needed.
        signedIn();
        awaitBackground(Phone::launch);
        String token = setting("fb_token");
        assertTrue(token.length() > 0);
        assertEquals(token, server.reportedTokens.get("53157").get("token"));
        assertEquals("yes", setting("firebase_token_reported"));
    }
}
