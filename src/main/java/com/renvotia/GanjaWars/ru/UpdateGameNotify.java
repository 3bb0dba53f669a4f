/*
 * Posts or removes the single game notification when UpdateGameData's immediate alarm fires. The
 * type and message are read from the shared "ganjafiles" preferences, a title and, before Android
 * O, a ringtone are chosen per type, and the type is saved back as last_notify_type, which
 * UpdateGameData later checks to decide whether a clear is due. The type "clear" cancels the
 * notification; any other type posts one that opens GanjaWars when tapped.
 */
package com.renvotia.GanjaWars.ru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

public class UpdateGameNotify extends BroadcastReceiver {
    /**
     * One fixed id means each new notification replaces the previous one and a clear removes
     * whichever is shown.
     */
    private static final int MY_NOTIFICATION_ID = 1;
    Notification myNotification;
    public static final String PREFS_NAME = "ganjafiles";
    public SharedPreferences settings, GameSettings;
    PreferenceManager manager;
    NotificationManager notificationManager;

    /**
     * Whole seconds since the epoch, truncated to int.
     */
    public int time(){
        return (int)(System.currentTimeMillis()/1000);
    }

    /**
     * Same helpers as in UpdateGameData over the same "ganjafiles" file; settings must be loaded
     * before they are called.
     */
    public String read_user_settings(String setting_name){
        String default_value="";
        if (setting_name.equals("last_url"))
            default_value="https://www.gwars.io/welcome.android.php";

        return settings.getString(setting_name,default_value);
    }
    public void save_user_settings(String setting_name, String setting_value){
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(setting_name, setting_value);
        editor.commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both stores are opened on every broadcast, since the fields are empty until onReceive
        // runs.
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        GameSettings = PreferenceManager.getDefaultSharedPreferences(context);

        String notify_type = read_user_settings("notify_type");
        String notify_msg = read_user_settings("notify_msg");

        // Tapping opens GanjaWars in a fresh task, carrying the notification type as
        // "notify_data".
        Intent returnIntent = new Intent(context, GanjaWars.class);
        returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        returnIntent.putExtra("notify_data", notify_type);

        // The request code is the current second, so intents made in different seconds do not
        // share a PendingIntent, and FLAG_CANCEL_CURRENT replaces one made in the same second.
        PendingIntent contentIntent = PendingIntent.getActivity(context, time(),
                returnIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The ringtone is applied only on the pre-O path; from O on, sound comes from the channel.
        String ringtone="";
        if (notify_type.equals("msg"))
            ringtone = GameSettings.getString("mail_ringtone", "");
        if (notify_type.equals("work"))
            ringtone = GameSettings.getString("work_ringtone", "");
        if (notify_type.equals("attack"))
            ringtone = GameSettings.getString("attack_ringtone", "");
        if (notify_type.equals("inbattle"))
            ringtone = GameSettings.getString("battle_ringtone", "");
        if (notify_type.equals("ferma"))
            ringtone = GameSettings.getString("ferma_ringtone", "");
        if (notify_type.equals("health"))
            ringtone = GameSettings.getString("health_ringtone", "");

        String notification_title = "";
        if (notify_type.equals("work")) {
            notification_title = "Персонаж не работает";
            notify_msg = "пора к станку!";
        }
        if (notify_type.equals("msg"))
            notification_title = "Пришло письмо";
        if (notify_type.equals("inbattle"))
            notification_title = "Персонаж в бою!";
        if (notify_type.equals("attack"))
            notification_title = "Нападение на синдикат!";
        if (notify_type.equals("ferma"))
            notification_title = "Ганжагрядки зовут!";
        if (notify_type.equals("health"))
            notification_title = "Персонаж готов к бою!";
        // other types carry no text
        if (!notify_type.equals("work") && !notify_type.equals("msg") && !notify_type.equals("inbattle")
                && !notify_type.equals("attack") && !notify_type.equals("ferma") && !notify_type.equals("health"))
            notify_msg = "";

        // Saving before the clear branch makes "clear" the last type, so UpdateGameData's checks
        // against "msg", "attack" and the rest will not request another clear until a new
        // notification is posted.
        save_user_settings("last_notify_type",notify_type);

        if (notify_type.equals("clear")) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(MY_NOTIFICATION_ID);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Each notify_type is its own channel id, created only when missing, so an
                // existing channel keeps its current settings.
                final NotificationChannel channel = notificationManager.getNotificationChannel(notify_type);
                if (channel == null) {
                    final NotificationChannel nChannel = new NotificationChannel(notify_type, notify_type, NotificationManager.IMPORTANCE_DEFAULT);
                    nChannel.setDescription("Уведомление о событии в игре");
                    notificationManager.createNotificationChannel(nChannel);
                }
                myNotification = new NotificationCompat.Builder(context, notify_type)
                        .setContentTitle(notification_title)
                        .setSmallIcon(R.drawable.notificationicon)
                        .setContentText(notify_msg)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(contentIntent)
                        .setTicker("GWars: " + notification_title)
                        .setChannelId(notify_type)
                        .build();

            } else {
                myNotification = new NotificationCompat.Builder(context)
                        .setContentTitle(notification_title)
                        .setContentText(notify_msg)
                        .setTicker("GWars: " + notification_title)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(contentIntent)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.notificationicon)
                        .build();

                // A stored ringtone URI replaces the default sound, and the DEFAULT_SOUND bit is
                // cleared so the custom sound is played.
                if (ringtone.length() > 0) {
                    myNotification.sound = Uri.parse(ringtone);
                    myNotification.defaults &= ~Notification.DEFAULT_SOUND;
                }
            }

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
        }
    }
}
