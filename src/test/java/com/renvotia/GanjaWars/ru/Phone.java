package com.renvotia.GanjaWars.ru;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.concurrent.ThreadPoolExecutor;

/** The phone's part in the tests: starting the app, its settings, the main looper, System.exit. */
final class Phone {

    private Phone() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's own settings (GanjaWars.PREFS_NAME). */
    static SharedPreferences appSettings() {
        return app().getSharedPreferences(GanjaWars.PREFS_NAME, 0);
    }

    /** One of the app's own settings, "" when it is not saved. */
    static String setting(String name) {
        return appSettings().getString(name, "");
    }

    /** The settings screen's preferences. */
    static SharedPreferences gameSettings() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static Intent launchIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Starts GanjaWars with the given intent, as a new process would, and runs it to resumed. */
    static ActivityController<GanjaWars> start(Intent intent) {
        GanjaWars.old_active_uid = "0";
        ActivityController<GanjaWars> controller = Robolectric.buildActivity(GanjaWars.class, intent).setup();
        idle();
        return controller;
    }

    static GanjaWars launch() {
        return start(launchIntent()).get();
    }

    /** The tab that is shown. */
    static ShadowWebView tab() {
        return shadowOf(GanjaWars.wv);
    }

    /** The engine's part: the shown tab starts loading the page. */
    static void pageStarted(String url) {
        tab().getWebViewClient().onPageStarted(GanjaWars.wv, url, null);
    }

    /** The engine's part: the shown tab, laid out on screen, reports its loading progress. */
    static void progress(int percent) {
        ReflectionHelpers.setField(View.class, GanjaWars.wv, "mRight", 320);
        ReflectionHelpers.setField(View.class, GanjaWars.wv, "mBottom", 370);
        tab().getWebChromeClient().onProgressChanged(GanjaWars.wv, percent);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class));
    }

    /** The scheduled alarm that starts a service (the poll), or that sends a broadcast; null if none. */
    static ScheduledAlarm alarm(boolean service) {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (service ? shadowOf(alarm.operation).isService() : shadowOf(alarm.operation).isBroadcast()) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the poll's alarm: its PendingIntent starts UpdateGameData, whose request is awaited. */
    static void fireUpdateAlarm() throws Exception {
        alarm(true).operation.send();
        Intent started = shadowOf(app()).getNextStartedService();
        awaitBackground(() -> Robolectric.buildService(UpdateGameData.class, started).create().startCommand(0, 1));
    }

    /** Fires the alarm that UpdateGameData set for UpdateGameNotify. */
    static void fireNotifyAlarm() {
        alarms().fireAlarm(alarm(false));
        idle();
    }

    /** Runs the action, waits until the AsyncTasks that it started have ended, then runs what they posted. */
    static void awaitBackground(Runnable action) throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long before = pool.getCompletedTaskCount();
        action.run();
        idle();
        long deadline = System.currentTimeMillis() + 20000;
        while (pool.getCompletedTaskCount() == before || pool.getActiveCount() > 0) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no background task ended");
            }
            Thread.sleep(5);
        }
        idle();
    }

    static class Exit extends SecurityException {
    }

    /** Runs the action and tells whether it called System.exit. */
    @SuppressWarnings("removal")
    static boolean exits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit();
            }
        });
        try {
            action.run();
            return false;
        } catch (Exit exit) {
            return true;
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
