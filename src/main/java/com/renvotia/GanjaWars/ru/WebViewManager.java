/*
 * Manages browser tabs held as AdvancedWebView children of one LinearLayout, each known by an
 * integer tag chosen at creation and by a separate generated view id. show_webview_in_layout makes
 * the matching tab visible, hides every other one and stamps its activation time. get_last_webview
 * later uses those times to pick which tab to fall back to after a close. Tab lookups rescan the
 * container's children on each call, so the activation-time map is the only extra state kept.
 * updateTabsList fills a dialog with one row per tab, and each row's handlers switch or close tabs
 * and push the outcome into the GanjaWars object.
 */
package com.renvotia.GanjaWars.ru;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WebViewManager  {
    private LinearLayout webViewContainer;
    private Context context;
    private GanjaWars ganjaWars;
    /**
     * Maps a tag to the System.currentTimeMillis() of its last show. Entries are added only when a
     * tab is shown and removed on delete, so a tab that was never shown cannot be chosen by
     * get_last_webview.
     */
    private HashMap<Integer, Long> lastActivationTimes = new HashMap<>();
    public WebViewManager(Context context, LinearLayout webViewContainer, GanjaWars gw) {
        this.context = context;
        this.webViewContainer = webViewContainer;
        this.ganjaWars = gw;
    }

    public void add_webview_to_layout(int wv_tag_id) {
        // Создайте новый экземпляр WebView
        AdvancedWebView webView = new AdvancedWebView(context);
        webView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // The view id is separate from the tag: the tag is the tab number this class works with,
        // while the id lets the activity find the view through findViewById, as updateTabsList
        // does.
        int webViewId = View.generateViewId();
        // Установите уникальный идентификатор для WebView
        webView.setTag(wv_tag_id);
        Log.d("webview", " webview new id = "  + webViewId + " , new tag="+wv_tag_id);
        webView.setId(webViewId);
        webView.setBackgroundColor(Color.parseColor("#d0eed0"));
        // New tabs start hidden and appear only once show_webview_in_layout is called with their
        // tag.
        webView.setVisibility(View.GONE);
        // Добавьте WebView в ViewGroup

        webViewContainer.addView(webView);

    }
    /**
     * If no child carries the requested tag, every tab ends up GONE and no activation time is
     * recorded.
     */
    public void show_webview_in_layout(int wv_tag_id) {
        int childCount = webViewContainer.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = webViewContainer.getChildAt(i);

            if (child instanceof AdvancedWebView) {
                AdvancedWebView webView = (AdvancedWebView) child;
                // Unboxes the Integer set by add_webview_to_layout; a child with a null or
                // non-Integer tag would throw here.
                int currentId = (int)webView.getTag();

                if (currentId == wv_tag_id) {
                    Log.d("webview", " set VISIBLE id = " + wv_tag_id);
                    webView.setVisibility(View.VISIBLE);
                    // Обновить время последней активации
                    lastActivationTimes.put(wv_tag_id, System.currentTimeMillis());
                } else {
                    webView.setVisibility(View.GONE);
                    Log.d("webview", " set HIDDEN id = " + wv_tag_id);
                }
            }
        }
    }

    public void delete_webview_from_layout(int wv_tag_id) {
        int childCount = webViewContainer.getChildCount();

        Log.d("webview", "call to delete wv with tag id " + wv_tag_id);

        for (int i = 0; i < childCount; i++) {
            Log.d("webview", "check wv at pos " + i);
            View child = webViewContainer.getChildAt(i);

            if (child instanceof AdvancedWebView) {
                AdvancedWebView webView = (AdvancedWebView) child;
                int currentId = (int) webView.getTag();
                Log.d("webview", "wv at pos " + i + " has tag " + currentId);

                if (currentId == wv_tag_id) {
                    // Удалить WebView из ViewGroup
                    webViewContainer.removeView(webView);
                    Log.d("webview", "wv " + wv_tag_id + " found and removed at pos " + i);
                    lastActivationTimes.remove(wv_tag_id);

                    // The break matters: after removeView the remaining children shift down, so
                    // the loop's childCount would no longer match the container.
                    break; // Выйти из цикла, так как WebView найден и удален
                }
            }
        }
    }

    /**
     * Picks the tag with the newest activation time, e.g. {1=1000, 2=3000, 3=5000} gives 3. An
     * empty map gives -1. Because the test is strict, on equal times the entry met first in the
     * map's iteration order wins.
     */
    public int get_last_webview() {
        int lastId = -1;
        long lastActivationTime = Long.MIN_VALUE;

        for (Map.Entry<Integer, Long> entry: lastActivationTimes.entrySet())
        {
            if (entry.getValue() > lastActivationTime) {
                lastActivationTime = entry.getValue();
                lastId = entry.getKey();
            }
        }
        return lastId;
    }

    /**
     * Scans the tags of all tabs, e.g. tags 0, 2 and 5 give 5; with no tabs the result stays -1.
     */
    public int get_max_webview_id() {
        int maxId = -1; // Начальное значение
        int childCount = webViewContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = webViewContainer.getChildAt(i);

            if (child instanceof AdvancedWebView) {
                AdvancedWebView webView = (AdvancedWebView) child;
                int currentId = (int) webView.getTag();

                if (currentId > maxId) {
                    maxId = currentId;
                }
            }
        }

        return maxId;
    }

    public ArrayList<Integer> get_all_webview_ids() {
        ArrayList<Integer> wvIds = new ArrayList<>();
        int childCount = webViewContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = webViewContainer.getChildAt(i);

            if (child instanceof AdvancedWebView) {
                AdvancedWebView webView = (AdvancedWebView) child;
                int currentId = (int) webView.getTag();
                wvIds.add(currentId);
            }
        }

        // Sorting puts the dialog rows in tag order whatever the layout order is, e.g. children
        // tagged 4, 1, 3 give [1, 3, 4].
        Collections.sort(wvIds);

        return wvIds;
    }
    /**
     * With more than one child carrying the same tag, the first one in layout order is the one
     * returned.
     */
    public int get_webview_view_id_by_tag(int wv_tag_id) {
        int childCount = webViewContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = webViewContainer.getChildAt(i);

            if (child instanceof AdvancedWebView) {
                AdvancedWebView webView = (AdvancedWebView) child;
                int currentId = (int) webView.getTag();
                if (currentId == wv_tag_id) {
                    return webView.getId();
                }
            }
        }

        // findViewById with View.NO_ID gives null, which updateTabsList logs and skips.
        return View.NO_ID;
    }
    /**
     * Returns -1 when nothing is visible, which is the state right after the visible tab has been
     * deleted.
     */
    public int getVisibleWebViewTagId() {
        int childCount = webViewContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = webViewContainer.getChildAt(i);
            if (child instanceof AdvancedWebView) {
                AdvancedWebView webView = (AdvancedWebView) child;
                // Проверяем, если видимость WebView равна VISIBLE (видимый)
                if (webView.getVisibility() == View.VISIBLE) {
                    // Если найден видимый WebView, возвращаем его tag id
                    return (int) webView.getTag();
                }
            }
        }

        // Если видимый WebView не найден, возвращаем -1
        return -1;
    }

    public void updateTabsList(Dialog dialog) {
        LinearLayout pages_list = (LinearLayout) dialog.findViewById(R.id.tab_list_layout);
        if (pages_list != null) {
            // Old rows are cleared first so that repeated calls, such as the one made after a
            // close, do not duplicate entries.
            if (pages_list.getChildCount() > 0)
                pages_list.removeAllViews();

            ArrayList<Integer> ids_list = get_all_webview_ids();

            Log.d("webview", "found tabs to show = " + ids_list.size());
            for (int cur : ids_list) {
                // Casting context to Activity requires the manager to be built with an Activity
                // context; the tag goes to a view id and then through the activity's findViewById.
                AdvancedWebView wv = (AdvancedWebView) ((Activity) context).findViewById(get_webview_view_id_by_tag(cur));
                if (wv != null) {
                    Log.d("webview", "show tab for webview tag id " + cur + " url = " + wv.getUrl());
                    addPageToList(dialog, cur, wv.getTitle(), wv.getUrl());
                } else {
                    Log.e("webview", "null found for webview id " + cur);
                }
            }
        } else {
            Log.e("webview", "tabListLayout is null");
        }
    }




    private void addPageToList(Dialog dialog, int webviewId, String title, String url) {
        LinearLayout tabListLayout = dialog.findViewById(R.id.tab_list_layout);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tabView = inflater.inflate(R.layout.page_item, tabListLayout, false);
        TextView titleTextView = tabView.findViewById(R.id.title_text_view);
        TextView urlTextView = tabView.findViewById(R.id.url_text_view);
        TextView closeButton = tabView.findViewById(R.id.closing_cross);
        LinearLayout pageItemContainer = tabView.findViewById(R.id.page_item_container);
        titleTextView.setText(title);
        urlTextView.setText(url);

        // Both the row and its close button carry the tag, so the handlers read the tab from the
        // clicked view rather than from this method's arguments.
        pageItemContainer.setTag(webviewId);
        closeButton.setTag(webviewId);
        // Night colours are applied only when the "Night" setting equals "1"; otherwise the row
        // keeps the layout's own colours.
        if (ganjaWars.read_user_settings("Night").equals("1"))
        {
            int textGray = Color.parseColor("#808080");
            int urlGray = Color.parseColor("#909090");
            titleTextView.setTextColor(textGray);
            urlTextView.setTextColor(urlGray);
            tabView.setBackgroundColor(Color.parseColor("#1e1e1e"));

        }
        // The tab is shown before GanjaWars is updated, so current_webview_id, initWebView and the
        // address bar all refer to the newly visible view.
        pageItemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = (int)v.getTag();
                show_webview_in_layout(tag);
                int wvid = get_webview_view_id_by_tag(tag);
                ganjaWars.current_webview_id = tag;
                ganjaWars.initWebView(wvid);
                ganjaWars.go_url.setText(get_webview_url_by_tag(tag));
                ganjaWars.update_states();
                dialog.dismiss();
            }
        });


        // After deleting the tab and rebuilding the rows in the same dialog, this switches to the
        // most recently shown remaining tab if it is not the visible one. With tabs 1, 2, 3 shown
        // in that order, closing 3 leaves nothing visible (-1), so tab 2 is shown. Closing 1
        // instead leaves 3 both last and visible, so no switch happens.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int wv_id = (int)v.getTag();
                delete_webview_from_layout(wv_id);
                updateTabsList(dialog);
                int lastwv = get_last_webview();
                int vv = getVisibleWebViewTagId();
                // When no tabs remain, both values are -1 and no switch is attempted.
                if (lastwv != vv) {
                    Log.d("webview", "lastwv ="+lastwv+", visible is "+vv);
                    show_webview_in_layout(lastwv);
                    int wvid = get_webview_view_id_by_tag(lastwv);
                    ganjaWars.current_webview_id = lastwv;
                    Log.d("webview", " show wv with tag ="+lastwv);
                    ganjaWars.initWebView(wvid);
                    ganjaWars.go_url.setText(get_webview_url_by_tag(lastwv));
                    dialog.dismiss();
                }

                ganjaWars.update_states();


                ArrayList<Integer> wvs = get_all_webview_ids();
                // With zero or one tab left the list is closed, even if the branch above did not
                // close it.
                if (wvs.size() < 2)
                    dialog.dismiss();
            }
        });

        tabListLayout.addView(tabView);
    }


    public String get_webview_url_by_tag(int wv_tag_id)
    {
        // findViewWithTag compares tags with equals, so the boxed int matches the Integer stored
        // at creation. When no tab has this tag, the fixed start address below is returned
        // instead.
        AdvancedWebView wv = (AdvancedWebView)webViewContainer.findViewWithTag(wv_tag_id);
        if (wv != null)
        {
            return wv.getUrl();
        }
        return "https://www.gwars.io/";
    }




}
