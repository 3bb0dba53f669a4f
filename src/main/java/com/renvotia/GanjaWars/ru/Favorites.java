/*
 * Shows a menu of game pages and, when one is tapped, opens that page through the main activity
 * and closes itself. Clickinfavmenu maps the tapped view's id to a site path. For per-player pages
 * it appends the active user's id. It then passes the full address to GanjaWars.go_to_url.
 * update_daynight_settings_fav colors the menu for night or day mode from the shared "Night"
 * preference. It runs on every resume, so it relies on the layout set in onCreate already being
 * inflated when it looks up its views.
 */
package com.renvotia.GanjaWars.ru;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Favorites extends Activity {

    public SharedPreferences settings;

    /**
     * Any id without a case, including the me entry, keeps the default path "/me/". Ids such as
     * usertransfers_php build a query from GanjaWars.Active_user_id; with an id of 42 the address
     * ends in "/usertransfers.php?id=42".
     */
    public void Clickinfavmenu(View view) {
        // Set to 1 only by the close button, so that branch finishes without loading a page.
        int flag_nogo = 0;
        String url = "/me/";
        switch (view.getId()) {
            case R.id.items_php:
                url = "/items.php";
                break;
            case R.id.info_edit_php:
                url = "/info.edit.php";
                break;
            case R.id.info_realty_php:
                url = "/info.realty.php";
                break;
            case R.id.ferma_php:
                url = "/ferma.php";
                break;
            case R.id.shop_php:
                url = "/shop.php";
                break;
            case R.id.market_php:
                url = "/market.php";
                break;
            case R.id.sms_php:
                url = "/sms.php";
                break;
            case R.id.lastlog_php:
                url = "/warlog.php?mylastlog";
                break;
            case R.id.home_friends_php:
                url = "/home.friends.php";
                break;
            case R.id.usertransfers_php:
                url = "/usertransfers.php?id=" + GanjaWars.Active_user_id;
                break;
            case R.id.info_warstats_php:
                url = "/info.warstats.php?id=" + GanjaWars.Active_user_id;
                break;
            case R.id.syndicates_php:
                url = "/syndicates.php";
                break;
            case R.id.questlog_php:
                url = "/questlog.php?id=" + GanjaWars.Active_user_id;
                break;
            case R.id.search_php:
                url = "/search.php";
                break;
            case R.id.info_ach_php:
                url = "/info.ach.php?id=" + GanjaWars.Active_user_id;
                break;
            case R.id.forum_php:
                url = "/forum.php";
                break;
            case R.id.help_php:
                url = "/help.php";
                break;
            case R.id.iski_php:
                url = "/iski.php";
                break;
            case R.id.bank_php:
                url = "/bank/";
                break;
            case R.id.logout_php:
                url = "/logout.php";
                break;
            // The close button finishes here and marks the click so the navigation block below is
            // skipped; without the mark, finish() would run a second time and the default "/me/"
            // page would be loaded.
            case R.id.favcbutton:
                flag_nogo = 1;
                finish();
                break;
        }
        // Every other click navigates first and then closes this screen.
        if (flag_nogo != 1) {
            // The base address is prefixed here, so every path above must begin with a slash.
            GanjaWars.go_to_url("https://www.gwars.io" + url);
            finish();
        }
    }

    /**
     * Reads the day/night flag from the GanjaWars.PREFS_NAME preference file; a missing value
     * defaults to "0", so light mode is the default. Colors are set in three passes: mode-specific
     * header parts, then shared backgrounds, labels and divider lines, then light-only overrides.
     */
    public void update_daynight_settings_fav() {
        SharedPreferences user_settings = getSharedPreferences(GanjaWars.PREFS_NAME, MODE_PRIVATE);
        String state = user_settings.getString("Night", "0");
        String font_color_2;
        String backgroundcolor, font_color, line_color;
        // Only the exact string "1" selects dark mode; any other stored value is treated as light.
        if (state.equals("1")) {
            //dark
            font_color = "#889588";
            // font_color_2 is used only for the close button text; in light mode it equals the
            // normal font color.
            font_color_2 = "#99AA99";
            backgroundcolor = "#191919";
            line_color = "#000000";
            ((LinearLayout) findViewById(R.id.linear7)).setBackgroundColor(Color.parseColor("#1d281d"));
            ((TextView) findViewById(R.id.favcbutton)).setTextColor(Color.parseColor(font_color_2));
        } else { //light
            font_color = "#003300";
            backgroundcolor = "#d0eed0";
            font_color_2 = "#003300";
            // In light mode linear7 gets no color here; its drawable background is applied at the
            // end instead.
            line_color = "#ffffff";
            ((TextView) findViewById(R.id.favcbutton)).setTextColor(Color.parseColor(font_color_2));
        }
        ((LinearLayout) findViewById(R.id.linear1)).setBackgroundColor(Color.parseColor(backgroundcolor));
        ((LinearLayout) findViewById(R.id.linear2)).setBackgroundColor(Color.parseColor(backgroundcolor));
        ((LinearLayout) findViewById(R.id.linear3)).setBackgroundColor(Color.parseColor(backgroundcolor));
        ((LinearLayout) findViewById(R.id.linear4)).setBackgroundColor(Color.parseColor(backgroundcolor));
        ((LinearLayout) findViewById(R.id.linear5)).setBackgroundColor(Color.parseColor(backgroundcolor));
        ((LinearLayout) findViewById(R.id.linear6)).setBackgroundColor(Color.parseColor(backgroundcolor));
        ((TextView) findViewById(R.id.me)).setTextColor(Color.parseColor(font_color));
        ((TextView) findViewById(R.id.items_php)).setTextColor(Color.parseColor(font_color));
        ((TextView) findViewById(R.id.info_realty_php)).setTextColor(Color.parseColor(font_color));
        ((TextView) findViewById(R.id.ferma_php)).setTextColor(Color.parseColor(font_color));
        ((TextView) findViewById(R.id.shop_php)).setTextColor(Color.parseColor(font_color));
        ((TextView) findViewById(R.id.market_php)).setTextColor(Color.parseColor(font_color));
        ((TextView) findViewById(R.id.sms_php)).setTextColor(Color.parseColor(font_color));
        ((TextView) findViewById(R.id.info_edit_php)).setTextColor(Color.parseColor(font_color));
        ((TextView) findViewById(R.id.search_php)).setTextColor(Color.parseColor(font_color));
        ((TextView) findViewById(R.id.lastlog_php)).setTextColor(Color.parseColor(font_color));
        ((TextView) findViewById(R.id.home_friends_php)).setTextColor(Color.parseColor(font_color));
        ((TextView) findViewById(R.id.usertransfers_php)).setTextColor(Color.parseColor(font_color));
        ((TextView) findViewById(R.id.info_warstats_php)).setTextColor(Color.parseColor(font_color));
        ((TextView) findViewById(R.id.questlog_php)).setTextColor(Color.parseColor(font_color));
        ((TextView) findViewById(R.id.syndicates_php)).setTextColor(Color.parseColor(font_color));
        ((TextView) findViewById(R.id.info_ach_php)).setTextColor(Color.parseColor(font_color));
        ((TextView) findViewById(R.id.forum_php)).setTextColor(Color.parseColor(font_color));
        ((TextView) findViewById(R.id.help_php)).setTextColor(Color.parseColor(font_color));
        ((TextView) findViewById(R.id.iski_php)).setTextColor(Color.parseColor(font_color));
        ((TextView) findViewById(R.id.bank_php)).setTextColor(Color.parseColor(font_color));
        ((TextView) findViewById(R.id.logout_php)).setTextColor(Color.parseColor(font_color));
        // Divider views take line_color, which is black in dark mode and white in light mode.
        findViewById(R.id.view1).setBackgroundColor(Color.parseColor(line_color));
        findViewById(R.id.view2).setBackgroundColor(Color.parseColor(line_color));
        findViewById(R.id.view3).setBackgroundColor(Color.parseColor(line_color));
        findViewById(R.id.view4).setBackgroundColor(Color.parseColor(line_color));
        findViewById(R.id.view5).setBackgroundColor(Color.parseColor(line_color));
        findViewById(R.id.view6).setBackgroundColor(Color.parseColor(line_color));
        findViewById(R.id.view7).setBackgroundColor(Color.parseColor(line_color));
        findViewById(R.id.view8).setBackgroundColor(Color.parseColor(line_color));
        findViewById(R.id.view9).setBackgroundColor(Color.parseColor(line_color));
        findViewById(R.id.view10).setBackgroundColor(Color.parseColor(line_color));
        findViewById(R.id.view11).setBackgroundColor(Color.parseColor(line_color));
        findViewById(R.id.view12).setBackgroundColor(Color.parseColor(line_color));
        findViewById(R.id.view13).setBackgroundColor(Color.parseColor(line_color));
        findViewById(R.id.view14).setBackgroundColor(Color.parseColor(line_color));
        findViewById(R.id.view15).setBackgroundColor(Color.parseColor(line_color));
        findViewById(R.id.view16).setBackgroundColor(Color.parseColor(line_color));
        findViewById(R.id.view17).setBackgroundColor(Color.parseColor(line_color));
        findViewById(R.id.view18).setBackgroundColor(Color.parseColor(line_color));
        findViewById(R.id.view19).setBackgroundColor(Color.parseColor(line_color));
        findViewById(R.id.view20).setBackgroundColor(Color.parseColor(line_color));
        findViewById(R.id.view21).setBackgroundColor(Color.parseColor(line_color));
        // These light-mode overrides must come after the shared passes above. Otherwise the
        // generic font color would overwrite the highlighted items, realty and search labels, and
        // the header would keep no background.
        if (!state.equals("1")) {
            ((LinearLayout) findViewById(R.id.linear7)).setBackgroundResource(R.drawable.backgroundtop);
            ((TextView) findViewById(R.id.items_php)).setTextColor(Color.parseColor("#ff0000"));
            ((TextView) findViewById(R.id.info_realty_php)).setTextColor(Color.parseColor("#006600"));
            ((TextView) findViewById(R.id.search_php)).setTextColor(Color.parseColor("#ff0000"));
        }
    }

    @Override
    protected void onResume() {
        // Re-applies the theme on each resume, so a mode change made elsewhere shows when this
        // menu returns to the foreground.
        super.onResume();
        update_daynight_settings_fav();
        Log.d("favorites", "fav resumed");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated here, before onResume, because update_daynight_settings_fav
        // finds its views by id and casts them to LinearLayout or TextView.
        setContentView(R.layout.favorites);
    }
}
