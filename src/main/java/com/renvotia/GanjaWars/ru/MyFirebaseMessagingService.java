/*
 * Receives Firebase Cloud Messaging events: it shows each incoming push as a system notification
 * and sends a refreshed registration token to the game server. When the token changes, onNewToken
 * loads the preference file and fetches the current token. It stores the token with a "not
 * reported" mark and calls ReportFirebaseToken. That method builds a GET request with the active
 * user's id, stored values and, before Android O, the notification types the user switched off.
 * ReportFirebaseTokenHTTP runs the request off the main thread and, if the reply holds the success
 * marker, sets the stored mark to "yes". In this class the settings field is assigned in
 * onNewToken, and it must be set before read_user_settings or save_user_settings runs.
 */
package com.renvotia.GanjaWars.ru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "Firebase";

    /**
     * Returns the current time in whole seconds, cast to int. It serves as the PendingIntent
     * request code, so notifications arriving in different seconds get separate intents.
     */
    public int time() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static final String PREFS_NAME = "ganjafiles";
    public SharedPreferences settings;

    /**
     * Returns the stored string or a default: an empty string for every key except last_url, which
     * falls back to the welcome page address. It throws a NullPointerException if settings has not
     * been assigned yet.
     */
    public String read_user_settings(String setting_name){
        String default_value = "";
        if (setting_name.equals("last_url")){
            default_value = "https://www.gwars.io/welcome.android.php";
        }
        return settings.getString(setting_name, default_value);
    }

    public void save_user_settings(String setting_name, String setting_value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(setting_name, setting_value);
        // commit() writes synchronously before returning, so the stored value is in place before
        // the next call reads it.
        editor.commit();
    }

    /**
     * A single fixed id, so each new notification replaces the one already shown instead of
     * stacking.
     */
    private static final int MY_NOTIFICATION_ID = 1;
    public SharedPreferences GameSettings;

    @Override
    public void onNewToken(String token) {
        // Must run first, because the callback below saves through settings and
        // ReportFirebaseToken reads through it.
        settings = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Get updated token.

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // The token argument of onNewToken is not read; the current token is
                        // fetched again. On failure the callback logs and returns without saving
                        // or reporting.
                        if (!task.isSuccessful()) {
                            Log.d(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        Log.d(TAG, "Refreshed token received");

                        // save received token to settings and report it
                        save_user_settings("fb_token", token);
                        // Stays "no" until the server confirms; onPostExecute sets it to "yes"
                        // only on a successful reply.
                        save_user_settings("firebase_token_reported", "no");

                        ReportFirebaseToken(token);

                    }
                });
    }

    // this function processes message when received
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Context context = getApplicationContext();

        // notification tag, also used as channel id
        String notify_type = remoteMessage.getNotification().getTag();
        String message_title = remoteMessage.getNotification().getTitle();
        String message_body = remoteMessage.getNotification().getBody();

        // Tapping the notification starts GanjaWars in a fresh task, with the message tag passed
        // as the notify_data extra.
        Intent returnIntent = new Intent(context, GanjaWars.class); // open activity if tapped on notification
        returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        returnIntent.putExtra("notify_data", notify_type);
        // Two messages in the same second share one request code, so with FLAG_UPDATE_CURRENT the
        // later tag replaces the extra in the shared PendingIntent.
        PendingIntent pNotificationIntent = PendingIntent.getActivity(context, time(), returnIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // start showing notification, channels are used from Android O
        Notification build_notification;
        // From Android O a channel is required. The message tag is both the channel id and its
        // name, so each distinct tag gets its own channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //get notification manager
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(notify_type);
            // Channels are created once; later messages with the same tag reuse the existing
            // channel and its stored settings.
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(notify_type, notify_type,
                        NotificationManager.IMPORTANCE_DEFAULT);
                // Configure the notification channel.
                notificationChannel.setDescription("Уведомление о событии в игре");
                notificationManager.createNotificationChannel(notificationChannel);
            }

            build_notification = new NotificationCompat.Builder(context, notify_type)
                    .setContentTitle(message_title)
                    .setSmallIcon(R.drawable.notificationicon)
                    .setContentText(message_body)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pNotificationIntent)
                    .setTicker("GWars: "+message_title)
                    .setChannelId(notify_type)
                    .build();
        } else {
            //for build versions before O
            build_notification = new NotificationCompat.Builder(context)
                    .setContentTitle(message_title)
                    .setContentText(message_body)
                    .setTicker("GWars: "+message_title)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pNotificationIntent)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.notificationicon)
                    .build();
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(MY_NOTIFICATION_ID, build_notification);
    }

    /**
     * Sends nothing when the stored Active_user_id has one character or fewer, which covers the
     * empty default. Example: with mail_notify and attack_notify off on an older device, skipnot
     * is "msg,attack,"; on Android O and later it is empty.
     */
    private void ReportFirebaseToken(String firebase_id) {
        GameSettings = PreferenceManager.getDefaultSharedPreferences(this);
        ReportFirebaseTokenHTTP asynk_new = new ReportFirebaseTokenHTTP();

        String Active_user_id = read_user_settings("Active_user_id");

        if (Active_user_id.length() > 1){
            String skipnotifications = "";
            // Before O the per-type toggles go to the server. Each missing preference defaults to
            // true, which counts as enabled and is not listed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                //send disabled notification types
                if (!GameSettings.getBoolean("do_update", true)) {
                    skipnotifications += "all,";
                }
                if (!GameSettings.getBoolean("mail_notify", true)) {
                    skipnotifications += "msg,";
                }
                if (!GameSettings.getBoolean("ferma_notify", true)) {
                    skipnotifications += "ferma,";
                }
                if (!GameSettings.getBoolean("work_notify", true)) {
                    skipnotifications += "work,";
                }
                if (!GameSettings.getBoolean("health_notify", true)) {
                    skipnotifications += "health,";
                }
                if (!GameSettings.getBoolean("attack_notify", true)) {
                    skipnotifications += "attack,";
                }
                if (!GameSettings.getBoolean("battle_notify", true)) {
                    skipnotifications += "inbattle,";
                }
                if (!GameSettings.getBoolean("npc_health_notify", true)) {
                    skipnotifications += "npc_health,";
                }
            }

            // Query parameters are the user id, token, stored bp value, skip list, SDK level and
            // stored app id; a missing bp or app id is sent as an empty string.
            String url_to_load = "https://www.gwars.io/report_firebase.php";
            url_to_load += "?state_uid="+Active_user_id;
            url_to_load += "&token="+firebase_id;
            url_to_load += "&bpvalue="+read_user_settings("Active_user_bp");
            url_to_load += "&skipnot="+skipnotifications;
            url_to_load += "&build="+Build.VERSION.SDK_INT;
            url_to_load += "&app_id="+read_user_settings("app_id");

            //start new async task
            asynk_new.execute(
                    url_to_load
            );

            Log.d("onstartcommand", "asynk started for uid "+Active_user_id);
        }
    }

    /**
     * An inner class, so onPostExecute can call save_user_settings on the enclosing service.
     */
    public class ReportFirebaseTokenHTTP extends AsyncTask<String,Void,String> {

        //Always occurs when async run is called
        @Override
        protected String doInBackground(String... strings) {
            String html = "";
            // Each given URL is fetched in turn and the bodies are concatenated, with every line
            // ending in a newline; ReportFirebaseToken passes a single URL.
            for (String s: strings){
                Log.d("pageload", "url to load "+ s);
                HttpURLConnection conn = null;
                URL url;
                try {
                    url = new URL(s);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream input = conn.getInputStream();
                    // The response is decoded as Windows-1251.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input, "cp1251"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        html = html+line+"\n";
                    }
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Disconnects in every case, including after an exception.
                    if (conn != null) conn.disconnect();
                }
            }

            return html;
        }


        //Occurs after async run class is executed
        @Override
        protected void onPostExecute(String file_load) {
            // Success is detected only by this marker text anywhere in the body; any other reply
            // leaves the mark at "no".
            if (file_load.contains("firebase_registration_done")) {
                save_user_settings("firebase_token_reported", "yes");
                Log.d("pageload", "Firebase token reported ok");
            } else {
                Log.d("pageload", "Firebase token report fail");
            }
        }

    }
    //end of async class
}
