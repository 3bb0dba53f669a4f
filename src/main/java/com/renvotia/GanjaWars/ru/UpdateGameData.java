/*
 * Polls the game server in the background and turns its replies into local state and notification
 * requests. Each start (from the app or from its own repeating alarm) reads a stored user id and
 * either fetches that user's state or, without one, tries an automatic login to obtain it. The
 * fetch runs on an AsyncTask whose onPostExecute parses the reply lines, remembers the last
 * timestamp reported for each event kind in the "ganjafiles" preferences, and fires an immediate
 * alarm to UpdateGameNotify with the chosen type and message stored in the same preferences.
 * Online and battle-waiting flags saved from each reply decide how often the next start is
 * scheduled.
 */
package com.renvotia.GanjaWars.ru;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

public class UpdateGameData extends Service {

    /**
     * The "ganjafiles" store, opened into settings in onCreate, holds runtime state: user ids,
     * last-notified timestamps, online flags and the pending notification; GameSettings holds the
     * user's toggles and intervals.
     */
    public static final String PREFS_NAME = "ganjafiles";
    public SharedPreferences settings;
    /**
     * runs_counter counts onStartCommand calls on this service instance and is used only in logs
     * and the debug text; last_start_time is taken from time() when the instance is built.
     */
    public int last_start_time = time(), last_start_done = 1, runs_counter=0, installed_as_service=0;
    public SharedPreferences GameSettings;
    public Intent mServiceIntent;
    public PendingIntent GWUpdateIntent;

    /**
     * Whole seconds since the epoch, truncated to int.
     */
    public int time(){
        return (int)(System.currentTimeMillis()/1000);
    }

    /**
     * Every key but "last_url" defaults to "", so a stored timestamp is "" until first saved and
     * any non-empty timestamp from the server then counts as new.
     */
    public String read_user_settings(String setting_name){
        String default_value="";
        if (setting_name.equals("last_url"))
            default_value="https://www.gwars.io/welcome.android.php";

        return settings.getString(setting_name,default_value);
    }
    /**
     * commit writes synchronously, so values saved here are already on disk when UpdateGameNotify
     * reads the same file after the immediate alarm fires.
     */
    public void save_user_settings(String setting_name, String setting_value){
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(setting_name, setting_value);
        editor.commit();
    }

    /**
     * Returns seconds: an unparsable value keeps 15, values below 5 become 15, and -1 means
     * updates are off; for example "3" gives 15 and "20" gives 20.
     */
    public int service_update_interval_online(){
        int interval = 15;
        String intervalPref = GameSettings.getString("do_update_interval_online", "15");
        Boolean doUpdate = GameSettings.getBoolean("do_update", true);

        try {
            interval = Integer.parseInt(intervalPref);
        } catch(NumberFormatException nfe) {}
        if (interval < 5) interval = 15;
        if (!doUpdate) interval = -1;

        Log.d("service_upd_intv_online",String.valueOf(interval));
        return interval;
    }
    /**
     * Returns minutes: an unparsable value keeps 3, values below 1 become 3, and -1 means updates
     * are off; "0" gives 3.
     */
    public int service_update_interval(){
        int interval = 3;
        String intervalPref = GameSettings.getString("do_update_interval", "3");
        Boolean doUpdate = GameSettings.getBoolean("do_update", true);

        try {
            interval = Integer.parseInt(intervalPref);
        } catch(NumberFormatException nfe) {}
        if (interval < 1) interval = 3;
        if (!doUpdate) interval = -1;

        Log.d("service_update_interval",String.valueOf(interval));
        return interval;
    }

    /**
     * doInBackground runs the network reads off the main thread; onPostExecute runs on the main
     * thread and does all parsing, preference writes and alarm setup.
     */
    private class DownloadWebPageTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            String response = "";

            // URLs are fetched in order and all bodies are joined into one string.
            for (String url: urls) {
                // the query string carries credentials and session values, so it is not logged
                Log.d("pageload", "url to load " + url.split("[?]")[0]);
                HttpURLConnection client = null;
                try{
                    URL url_obj = new URL(url);
                    client =  (HttpURLConnection) url_obj.openConnection();
                    client.setRequestMethod("GET");
                    client.setConnectTimeout(15000);
                    client.setReadTimeout(15000);
                    client.setDoInput(true);
                    client.connect();

                    InputStream inputStream = client.getInputStream();
                    // The body is decoded as cp1251 and each line is re-terminated with "\n" so
                    // onPostExecute can split it back into lines.
                    BufferedReader bR = new BufferedReader(new InputStreamReader(inputStream, "cp1251"));
                    String line = "";
                    while((line = bR.readLine()) != null){
                        response+=line + "\n";
                    }
                    bR.close();
                } catch (IOException e) {
                    // Lines read before a failure stay in response; a total failure yields "",
                    // which matches neither branch of onPostExecute, so nothing changes.
                    e.printStackTrace();
                } finally {
                    // Disconnect runs on success and failure alike.
                    if (client != null) client.disconnect();
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // The work block always sets skip_notify, and later blocks only ever set it to 0, so
            // at the end skip_notify is 0 only when some block found a new timestamp; clear_notify
            // asks to remove the shown notification.
            int skip_notify=0, clear_notify=0;
            String notify_type="";
            String notify_msg = "";
            String rc = String.valueOf(runs_counter);
            Log.d("onPostExecute", "got content, rc="+rc+" length="+result.length());

            debug_toast("update #"+rc);
            Log.d("notifier","last_notify_type="+read_user_settings("last_notify_type"));
            if (result.contains("ganjawars_normal_reply")) {
                // reply lines used below:
                // 1 mail, 2 in_battle, 3 attacks, 4 work, 5 ferma, 6 hp

                String[] items = result.split("[\n]");
                // Seven lines are needed because items[6] is read; split drops trailing empty
                // strings, so the final "\n" adds no element.
                if (items.length >= 7) {
                    Log.d("debug","array size is "+String.valueOf(items.length));

                    //work
                    String[] split_string = items[4].split("[\t]");
                    Log.d("debug_work","split done");
                    // A work line with at least two tab fields, first "no_work", second a
                    // timestamp, is the only way the work block can leave skip_notify at 0.
                    if (split_string.length > 1) {
                        Log.d("debug_work","array size is "+String.valueOf(split_string.length));
                        if (split_string[0].equals("no_work")) {
                            String not_working_timestamp = split_string[1];
                            String prev_not_working = read_user_settings("last_work_notify");

                            Log.d("notifier","has new nowork, last is "+prev_not_working+" new is "+not_working_timestamp);
                            // The timestamp is saved before notifying, so the same reply on the
                            // next poll compares equal and does not notify again.
                            if (!prev_not_working.equals(not_working_timestamp) && GameSettings.getBoolean("work_notify", true)) {
                                save_user_settings("last_work_notify",not_working_timestamp);
                                skip_notify=0;
                                notify_type="work";
                                notify_msg = "Персонаж не работает";
                            } else
                                skip_notify=1;

                        } else
                            skip_notify=1;
                    } else
                        skip_notify=1;

                    //ferma
                    String[] split_farm_string = items[5].split("[\t]");
                    Log.d("notifier","ferma alert: ("+split_farm_string[0]+")"+items[5]);
                    // A farm warning needs more than three tab fields: field 2 is the message and
                    // field 3 the timestamp; a warning with fewer fields is ignored.
                    if (split_farm_string.length > 1) {
                        if (split_farm_string[0].equals("ferma_warning")) {
                            Log.d("notifier","equals for ferma_warning");
                                if (GameSettings.getBoolean("ferma_notify", true) && split_farm_string.length > 3) {
                                    String farm_timestamp = split_farm_string[3];
                                    String prev_farm_notified = read_user_settings("last_farm_notify");
                                    Log.d("notifier", "has new farm alert, last is " + prev_farm_notified + " new is " + farm_timestamp);
                                    if (!prev_farm_notified.equals(farm_timestamp)) {
                                        notify_msg = split_farm_string[2];
                                        save_user_settings("last_farm_notify", farm_timestamp);
                                        notify_type = "ferma";
                                        skip_notify = 0;
                                    }
                                }


                        }
                        else {
                            // A farm line with another first field only requests a clear when the
                            // notification last posted was a farm one.
                            if (read_user_settings("last_notify_type").equals("ferma"))
                                clear_notify=1;
                        }
                    }

                    //check mail
                    if (!items[1].contains("no_mail")) {
                        Log.d("notifier","no_mail not found in");
                        Log.d("notifier",items[1]);
                        // Any mail line lacking "no_mail" is read as mail: field 0 is the message
                        // text and field 1 its timestamp.
                        split_string = items[1].split("[\t]");
                        if (split_string.length > 1) {
                            String mail_timestamp = split_string[1];
                            String prev_mail_notified = read_user_settings("last_msg_notify");
                            Log.d("notifier","has new message, last is "+prev_mail_notified+" new is "+mail_timestamp);
                            if (!prev_mail_notified.equals(mail_timestamp) && GameSettings.getBoolean("mail_notify", true)) {
                                notify_msg = split_string[0];
                                save_user_settings("last_msg_notify",mail_timestamp);
                                notify_type = "msg";
                                skip_notify = 0;
                            }
                        }

                    } else {
                        Log.d("notifier","no_mail, but what about last notifier? ="+read_user_settings("last_notify_type"));
                        // last_notify_type is written by UpdateGameNotify, so a clear is requested
                        // only when the notification on screen is the mail one.
                        if (read_user_settings("last_notify_type").equals("msg")) {
                            Log.d("notifier","no_mail, and we have to clear");
                            clear_notify = 1;
                        }
                    }

                    //check attacks
                    if (!items[3].contains("no_attacks")) {
                        // With attack notifications off, the line is not parsed, its timestamp is
                        // not saved, and a later enable will report the current attack.
                        if (GameSettings.getBoolean("attack_notify", true)) {
                            split_string = items[3].split("[\t]");
                            if (split_string.length > 1) {
                                String attack_timestamp = split_string[1];
                                String prev_attack_notified = read_user_settings("last_attack_notify");
                                Log.d("notifier", "has new attack, last is " + prev_attack_notified + " new is " + attack_timestamp);
                                if (!prev_attack_notified.equals(attack_timestamp)) {
                                    notify_msg = split_string[0];
                                    save_user_settings("last_attack_notify", attack_timestamp);
                                    notify_type = "attack";
                                    skip_notify = 0;
                                }
                            }
                        }

                    } else {
                        if (read_user_settings("last_notify_type").equals("attack")) {
                            Log.d("notifier","clear attack notify");
                            clear_notify = 1;
                        }
                    }

                    //check health
                    if (!items[6].equals("low_hp")) {
                        if (GameSettings.getBoolean("health_notify", true)) {
                            split_string = items[6].split("[\t]");
                            // The health line needs at least three tab fields: field 1 is the
                            // timestamp and field 2 the message; a line that is exactly "low_hp"
                            // is skipped.
                            if (split_string.length > 2) {
                                String hp_timestamp = split_string[1];
                                String prev_hp_notified = read_user_settings("last_health_notify");
                                Log.d("notifier", "has new hp notifier, last is " + prev_hp_notified + " new is " + hp_timestamp);
                                if (!prev_hp_notified.equals(hp_timestamp)) {
                                    notify_msg = split_string[2];
                                    save_user_settings("last_health_notify", hp_timestamp);
                                    notify_type = "health";
                                    skip_notify = 0;
                                }
                            }
                        }
                    }

                    //check in_battle
                    split_string = items[2].split(",");
                    Log.d("notifier","in_battle alert: ("+split_string[0]+")"+items[2]);
                    // Unlike the other lines, the battle line is split on commas, for example
                    // "in_battle,<timestamp>"; a line with no comma means not in battle.
                    if (split_string.length > 1) {
                        if (split_string[0].equals("in_battle")) {
                            Log.d("notifier","equals for in_battle");
                            if (GameSettings.getBoolean("battle_notify", true)) {
                                String battle_timestamp = split_string[1];
                                String prev_battle_notified = read_user_settings("last_battle_notify");
                                Log.d("notifier","has new battle alert, last is "+prev_battle_notified+" new is "+battle_timestamp);
                                if (!prev_battle_notified.equals(battle_timestamp)) {
                                    save_user_settings("last_battle_notify", battle_timestamp);

                                    Log.d("notifier","battle alert, inbattle msg = Ваш персонаж в бою!");
                                    notify_msg = "Ваш персонаж в бою!";
                                    notify_type = "inbattle";
                                    skip_notify = 0;
                                }
                            }
                        }

                    } else {
                        Log.d("notifier","need to clear, but what is last_notify_type? = "+read_user_settings("last_notify_type"));
                        if (read_user_settings("last_notify_type").equals("inbattle")) {
                            Log.d("notifier","not in battle, and we have to clear");
                            clear_notify = 1;
                        }
                    }

                    // Blocks run in the order work, farm, mail, attack, health, battle, so the
                    // last block with a new timestamp sets notify_type and notify_msg; earlier new
                    // timestamps are still saved and will not be reported later.
                    Log.d("notifier","skip_notify="+skip_notify+", clear_notify="+clear_notify);
                    // Example: a work line of one field sets skip_notify to 1, nothing new
                    // arrives, and mail is now "no_mail" while mail was last shown, so the type
                    // becomes "clear" with an empty message.
                    if (skip_notify==1 && clear_notify==1) {
                        notify_msg = "";
                        skip_notify = 0;
                        notify_type = "clear";
                        Log.d("notifier","Clear notifications");
                    }
                    if (skip_notify==0) {
                        debug_toast("start alarm");
                        Log.d("notifier","Launching ALARM, type="+notify_type+" msg = "+notify_msg);
                        Intent i = new Intent(getBaseContext(), UpdateGameNotify.class);
                        // The type and message reach UpdateGameNotify through preferences, not
                        // intent extras, so both are saved before the alarm is set.
                        save_user_settings("notify_type",notify_type);
                        save_user_settings("notify_msg",notify_msg);

                        // Request code 1 with the same intent yields the same PendingIntent each
                        // time, so a newer alarm replaces one not yet fired.
                        PendingIntent pi = PendingIntent.getBroadcast(getBaseContext(), 1, i, PendingIntent.FLAG_IMMUTABLE);

                        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        // Setting an RTC_WAKEUP alarm at the current time makes the broadcast fire
                        // right away.
                        am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pi);
                    }
                    // The online and battle-waiting flags come from markers anywhere in the reply
                    // and are written only when they change; onStartCommand reads them on the next
                    // start to pick the poll interval.
                    if (result.contains("gw_user_online")) {
                        if (!read_user_settings("user_is_online").equals("online")) {
                            save_user_settings("user_is_online", "online");
                        }
                    }
                    if (!result.contains("gw_user_online")) {
                        if (read_user_settings("user_is_online").equals("online")) {
                            save_user_settings("user_is_online", "offline");
                        }
                    }
                    if (result.contains("gw_user_wait_battle")) {
                        if (!read_user_settings("user_is_waiting").equals("battle")) {
                            save_user_settings("user_is_waiting", "battle");
                        }
                    }
                    if (!result.contains("gw_user_wait_battle")) {
                        if (read_user_settings("user_is_waiting").equals("battle")) {
                            save_user_settings("user_is_waiting", "no");
                        }
                    }

                } else {
                    if (items.length >= 2) {
                        // A reply of fewer than seven lines starting with "cookies4u" is the login
                        // answer to the request sent from onStartCommand.
                        if (items[0].equals("cookies4u")) {
                            Log.d("loginpage","got cookies");

                            String[] split_string = items[1].split("[\t]");
                            String id = split_string[0];
                            String bp = split_string.length > 1 ? split_string[1] : "";
                            if (id.length() > 0 && bp.length() > 0) {
                                save_user_settings("Active_user_id",id);
                                save_user_settings("Active_user_bp",bp);
                            }

                        }

                    }
                }

            }

        }
    }

    @Override
    public void onCreate() {
        debug_toast("on create");

        // Load settings
        GameSettings = PreferenceManager.getDefaultSharedPreferences(this);
        // Android runs onCreate before onStartCommand, so both preference stores are ready before
        // read_user_settings is first used.
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        runs_counter++;

        String Active_id, Active_bp, do_load_cookies, login, pass;
        // An AsyncTask can execute only once, so a new task is built on every start.
        DownloadWebPageTask dwp = new DownloadWebPageTask();
        Active_id = read_user_settings("Active_user_id");
        Active_bp = read_user_settings("Active_user_bp");
        String fb_token = read_user_settings("fb_token");
        Log.d("updater", "onStartCommand, rc"+String.valueOf(runs_counter) + " uid: " + Active_id );
        // With a stored user id of at least two characters, the state request sends the id, bp
        // value and fb_token.
        if (Active_id.length() > 1) {
            dwp.execute("https://www.gwars.io/getstate.php?state_uid=" + Active_id + "&showhp=1&showib=1&states=1&bpvalue=" + Active_bp + "&fbtoken=" + fb_token);
            Log.d("onstartcommand", "asynk started for uid "+Active_id);
        } else {
            String lpers = read_user_settings("lastpers");
            // Without a user id, autologin uses the last character slot "1" to "3" only if that
            // slot is marked "yes" in has_persN and the autologin toggle is on.
            if (lpers.equals("1") || lpers.equals("2") || lpers.equals("3") ) {
                do_load_cookies = read_user_settings("has_pers" + lpers);
                if (GameSettings.getBoolean("autologin", true) && do_load_cookies.equals("yes")) {

                    try {
                        login = read_user_settings("pers" + lpers + "name");
                        // Login and password are URL-encoded in Cp1251, the same charset used to
                        // decode the server's replies.
                        login = URLEncoder.encode(login, "Cp1251");
                    } catch (UnsupportedEncodingException e) {
                        login = "";
                        e.printStackTrace();
                    }
                    try {
                        // the stored password, as GanjaWars.login_user_to_game reads it
                        pass = read_user_settings("pers" + lpers + "pass_md5");
                        // The stored md5 value is sent when it has at least 32 characters;
                        // otherwise the plain stored password is used.
                        if (pass.length() < 32) pass = read_user_settings("pers" + lpers + "pass");
                        pass = URLEncoder.encode(pass, "Cp1251");
                    } catch (UnsupportedEncodingException e) {
                        pass = null;
                        e.printStackTrace();
                    }
                    // The login reply is parsed in the "cookies4u" branch of onPostExecute, which
                    // saves the id for the next start.
                    if (login.length() > 1) {
                        Log.d("onStartCommand","trying to log in user "+login);
                        dwp.execute("https://www.gwars.io/login.php?only_cookies=1&login=" + login + "&pass=" + pass);

                    }
                }
            }
        }

        int interval_for_updater;
        boolean set_update_alarm = false;

        // Online polling uses the online setting in seconds converted to ms, for example "30"
        // gives 30000.
        if (read_user_settings("user_is_online").equals("online")) {
            // if user is online we poll with the configured online interval (seconds)
            interval_for_updater = service_update_interval_online()*1000;
            set_update_alarm = true;
        } else {
            // if user is offline, we check state once in 15 mins only
            interval_for_updater = 15*60*1000;
        }

        if (read_user_settings("user_is_waiting").equals("battle")) {
            // on battle we check state each 2 seconds
            interval_for_updater = 2*1000;
            set_update_alarm = true;
        }


        // freq_adjusted records that a fast alarm is installed; on leaving fast mode the alarm is
        // reset once to the normal minutes interval (for example 3 gives 180000 ms) and the flag
        // cleared, otherwise the existing alarm is left as it is.
        if (!set_update_alarm) {
            if (read_user_settings("freq_adjusted").equals("yes")) {
                // update interval reset from online state
                interval_for_updater = service_update_interval() * 60 * 1000;
                set_update_alarm = true;
                save_user_settings("freq_adjusted", "no");
            }
        } else {
            if (!read_user_settings("freq_adjusted").equals("yes")) {
                save_user_settings("freq_adjusted", "yes");
            }
        }

        if (set_update_alarm) {
            // adjust update time
            Intent mAlarmIntent = new Intent(this, UpdateGameData.class);

            // Request code 0 with the same service intent matches the previous PendingIntent, so
            // setRepeating replaces the earlier alarm and cancel removes it.
            PendingIntent updateIntent = PendingIntent.getService(this, 0, mAlarmIntent, PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // A disabled interval of -1 becomes -1000 or -60000 after scaling, so any non-positive
            // value cancels the repeating alarm.
            if (interval_for_updater > 0)
                alarmManager.setRepeating(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval_for_updater,
                        interval_for_updater, updateIntent);
            else
                alarmManager.cancel(updateIntent); // updates are off (-1)
            Log.d("onstartcommand", "freq updated to " + interval_for_updater);
        }

        Log.d("onstartcommand", "over");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Has no body, so debug messages produce no output.
     */
    public void debug_toast(String text){
    }
}
