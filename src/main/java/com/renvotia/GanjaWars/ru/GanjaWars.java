/*
 * Hosts the game's website in one or more web views stacked in a container, with a toolbar for
 * address entry, back, forward, reload, copy, favourites, settings and tab switching. The static
 * wv always points at the foreground view, so each tab change must run initWebView before
 * go_to_url, update_states or toolbar handlers act on it. Page-load callbacks read cookies to
 * follow the logged-in user and night mode, log the last chosen character back in on a login page,
 * and reopen the last page after login. State lives in a private preferences file and options in
 * the default preferences.
 */
package com.renvotia.GanjaWars.ru;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The activity owns every shared field below; the web view clients, the JavaScript bridge and the
 * dialogs are inner classes or anonymous listeners that read and write these fields directly.
 */
public class GanjaWars extends Activity {
    
	 /**
	  * Name of the private preferences file behind read_user_settings and save_user_settings; user
	  * options live separately in the default preferences held by GameSettings.
	  */
	 public static final String PREFS_NAME = "ganjafiles";
	 private static Context appContext ;
		 
	 //===============================================
	 // App's version
	
	 public  int appversion = 95;
	 //===============================================	
	 
     //================================
	 // define WebViewManager and WebViewData	
	 //
	 List<WebViewData> webViewDataList = new ArrayList<>(); 
	 /**
	  * Created in onCreate with the tab container; it adds, shows, removes and looks up tabs by a
	  * tag number, which is distinct from the Android view id that each tag maps to.
	  */
	 private WebViewManager webViewManager;
	 // wv ---- WebView for whichever page is in foreground right now and shown to the user 
	 public static AdvancedWebView wv;
	 
	 
	 /**
	  * Pairs a tab's id with its view and its saved tab data.
	  */
	 public class WebViewData {
         // ID of the WebView
         int id;

         // Reference to the WebView view
         AdvancedWebView webView;

         // Tab data of the WebView
         TabData tabData;

         // Constructor
         public WebViewData(int id, AdvancedWebView webView, TabData tabData) {
             this.id = id;
             this.webView = webView;
             this.tabData = tabData;
         }
     }
     
     List<TabData> tabsData = new ArrayList<>();
     
     int CurrentWebView = 0;
     
     /**
      * Tag of the foreground tab, changed whenever onCreate, onBackPressed or the new-tab menu
      * entry shows a different view.
      */
     public int current_webview_id = 0; // relative tag ID of the currently shown tab
    
	//================================
     
	 public int autologin_firstattempt = 1;
	
	 private String zoomlevel;
	 
	 /**
	  * Parsed from the zoomlevel setting by webview_zoom_level, falling back to 100 when the
	  * stored text is not a number.
	  */
	 private int Default_zoomlevel = 100; // only if we can't get it read from shared prefrences
     	 
	 //===============================================
	 private String[] wvHistory = new String[500];   //история переходов по страницам в WebView
     /**
      * Index 0 means nothing has been recorded yet, because onPageStarted advances the pointer
      * before writing, so the first recorded page sits at index 1.
      */
     private int wvHistoryPointer = 0; // указатель на текущую позицию в массиве wvHistory
     /**
      * Highest index that forward navigation may reach; every new entry resets it to the pointer,
      * which drops the pages ahead of it.
      */
     private int wvHistoryTop = 0;     // последний элемент в массиве
     /**
      * Set by initWebView and the preference listener from the app_forwardback option: the option
      * turned on gives 0, so back and forward replay wvHistory through go_to_url.
      */
     private int wvHistorySystem = 1;  // 1 - используем системный буфер, 0 - используем свой
     //===============================================
	 
	 
	 ProgressBar Pbar;	 
	 ImageView back_but,forw_but,reload_but;
	 ImageView fav_but,opt_but,copy_but,page_sel;
	 ImageView reload_but_bot;
	 
	 /**
	  * onPageStarted writes each new URL here, and onStop saves this text as last_url.
	  */
	 public EditText go_url;
	  
	 
     //===============================================
		
     public static String old_active_uid = "0";
     
     /**
      * Filled from the uid cookie after each full page load; a length of 1 or less, such as the
      * reset value 0, counts as no logged-in user in every length check here.
      */
     public static String Active_user_id = "53157" ;
     // recording initial time at onCreate
	
     public int oncreate_timer; 
    
	 /**
	  * Extras of the latest launching intent, refreshed in onCreate and onNewIntent.
	  */
	 private Bundle AllExtras;	
		 
	 /**
	  * Set to 1 in onCreate when the launching intent carried extras; onPageStarted stores it next
	  * to last_url.
	  */
	 public int ViewActivity = 0;
	 /**
	  * Set to 1 when the activity was opened through a VIEW intent; onPause then finishes the
	  * whole task.
	  */
	 public int UrlPressed = 0;

	 // Creating a reference to SharedPreferences 
	 public SharedPreferences settings;
	 /**
	  * Default preferences edited by the settings screen; the listener registered in onCreate
	  * reacts to any change in them.
	  */
	 public SharedPreferences GameSettings;
     
	 /**
	  * Dialogs are kept in fields so nested click handlers can reach their parents, as the
	  * character-login button does when it dismisses both loginDialog and settingsMenuDialog.
	  */
	 public Dialog loginDialog;
	 public Dialog persEditDialog;
	 public Dialog settingsMenuDialog;
	 public Dialog pagesDialog;
	 
	 ImageView perseditbutton;
	 
	 /**
	  * Service intent for the update service, created in onCreate; the same object is scheduled
	  * and cancelled there and in the preference listener.
	  */
	 public PendingIntent GWUpdateIntent;
     
     // Listener for changes of preferences
     private SharedPreferences.OnSharedPreferenceChangeListener listener;
 
	 
	/**
	 * Last progress value of the visible view; update_states shows stop buttons below 100 and
	 * reload buttons at 100.
	 */
	public int page_load_progress ;	

	/**
	 * Seconds from time() of the last login, logout or login-page load; autologin waits until more
	 * than 60 seconds have passed since it.
	 */
	public int last_auth_changes; 
	/**
	 * Seconds from time() of the last jump to a saved page after login, which limits those jumps
	 * to one per 10 seconds.
	 */
	public int last_home_url_redirect; 
	/**
	 * Moved 30 seconds into the future by onStart to space out its handling.
	 */
	public int last_goto_url_time = 0 ;
	
	public static int fixed_update_interval = 1;	
	
	
	 /**
	  * Assigned in onCreate; the static getCookie reads it, so getCookie must not run before
	  * onCreate.
	  */
	 public static CookieManager cookieManager;

	 
	 
	 /**
	  * Saves the address bar text as last_url when the screen stops, except for login and auth
	  * pages, so a later start does not reopen a login form.
	  */
	 @Override
	 public void onStop() {
	     String current_url = go_url.getText().toString();
	     if ( (!(current_url.contains("www.gwars.io/login.php"))) && (!(current_url.contains("www.gwars.io/auth"))))   
	     {
	      save_user_settings("last_url", current_url);
	     }
	     Log.d("badbug", "onStop()");
	  super.onStop();
	 }
	 
	 
	 /**
	  * Runs its branch only when time() is more than one second past last_goto_url_time, which it
	  * then moves 30 seconds ahead: a start at 1000 stores 1030, and the next start is handled
	  * only after 1031.
	  */
	 @Override
	 public void onStart()   
	 {
	     if ( time() - last_goto_url_time > 1)
	     {
	      last_goto_url_time = time() + 30;
	      read_user_settings("last_url");
	     }
	     else 
	     {
	      Log.d("web", "onstart, goto url ignored");   
	     }
	 super.onStart();
	 };
	 


     /**
      * Back first walks the page history; with none left it closes the visible tab when more than
      * one exists, and only with a single tab does it let the system finish the activity.
      */
     @Override
     public void onBackPressed()
     {
 	  if (wvCanGoBack()) {
          wvGoBack();
      } else 
      {
	      if (webViewManager.get_all_webview_ids().size() > 1)
	      {
		      // The tag is read before removal because the tab being closed is the visible one.
		      int tag = webViewManager.getVisibleWebViewTagId();
		      webViewManager.delete_webview_from_layout(tag);
	          
	          // After removal the manager's last tab comes to the front; it must be shown before
	          // its Android id is looked up and passed to initWebView, which rebinds wv and its
	          // clients.
	          int i = webViewManager.get_last_webview(); 
	          webViewManager.show_webview_in_layout(i); 
	          int wv_id = webViewManager.get_webview_view_id_by_tag(i);
	          current_webview_id = i; 
 		      Log.d("webview", " show wv with tag =" + i);
	          initWebView(wv_id);
	          // The address bar and the toolbar states follow the newly shown tab.
	          go_url.setText(webViewManager.get_webview_url_by_tag(i));
			  update_states();
	       	
	      }
	      else
	      {
	          super.onBackPressed();	          
	      }

      } 

     }
     
     


     /**
      * Replacing the stored intent lets onResume, which runs afterwards, read the new action and
      * extras through getIntent.
      */
     @Override
 	 protected void onNewIntent(Intent Inew) 
     {
 		super.onNewIntent(Inew);
         setIntent(Inew);
         AllExtras= getIntent().getExtras();
         debug_toast("new intent triggered,  action=" + getIntent().getAction()); 
 	}
     
     

 	
 	 /**
 	  * Returns whether any part of the given view is on screen; onProgressChanged uses it so
 	  * background tabs do not drive the progress bar, cookie handling or autologin.
 	  */
 	 private boolean isWebViewVisible(WebView webView) {
 		    Rect rect = new Rect();
 		    webViewContainer.getHitRect(rect);

 		    // Получаем видимые границы WebView
 		    return webView.getLocalVisibleRect(rect);
 		}
    
 /**
  * Launches from a tapped link or a notification are marked as ones that must not reset anything;
  * a plain resume instead clears the last_oncreate_view marker that onCreate sets for VIEW
  * intents. With a stored user id longer than one character, the messaging token is reported
  * again.
  */
 @Override
 protected void onResume() 
 {
     
     super.onResume();
		
	 Log.d("main thread", "onResume (badbug)");	    
     Log.d("main thread", "viewactivity="+ViewActivity);

     debug_toast("on resume triggered for " + getIntent().getAction() + " LAST_ON_CREATE=" + read_user_settings("last_oncreate_view"));

     
     int DO_NOT_RESTART = 0;
     if (Intent.ACTION_VIEW.equals(getIntent().getAction()))
     {   Log.d("main thread", "THIS IS A LINK PRESSED (badbug)");

         getIntent().setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
         DO_NOT_RESTART = 1 ;
         save_user_settings("last_oncreate_view", "yes");
     }
    
     if ((getIntent().getExtras() != null) && ( getIntent().getExtras().getString("notify_data") != null ) )
     {
         getIntent().setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
         Log.d("main thread", "THIS IS A NOTIFICATION"); 
         DO_NOT_RESTART = 1;
     }

     Log.d("main thread", "DO_NOT_RESTART = " + DO_NOT_RESTART); 	    
      
     if ( DO_NOT_RESTART == 0 )
     {
         // Only a resume with neither a link nor a notification behind it reaches this reset.
         if ( (read_user_settings("last_oncreate_view").equals("yes")) )
         {
          Log.d("main thread", "LETS RESTART THIS SHIT");
          save_user_settings("last_oncreate_view", "no");
         }
     }

     if (read_user_settings("Active_user_id").length() > 1) 
     {
   	  ReportFirebaseToken();
     }

 }
   
 
/**
 * When the activity was opened by a tapped link, pausing it finishes this activity and every
 * activity below it in the task.
 */
@Override
 protected void onPause()
 {
  super.onPause();
  
	  if ( UrlPressed == 1)
	  {
	      ActivityCompat.finishAffinity(this);
	      Log.d("badbug", "finishing affinity and everything");
	      finish();
	  }
 	  
     Log.d("main thread", "onPause (badbug)");
 }
 


 /**
  * Back navigation for whichever history mode is active; in the app's own mode it reloads the
  * previous recorded URL rather than restoring page state.
  */
 private void wvGoBack() {
     if (wvHistorySystem == 1) {
         wv.goBack(); // Если historySystem 1, выполняется метод goBack из WebView
     } else {
         // Иначе
         if (wvCanGoBack()) { // Если это возможно
             // onPageStarted will find this URL already at the pointer and so will not record it a
             // second time.
             wvHistoryPointer--; // Значения указателя на позицию в массиве wvHistory уменьшается на 1
             Log.d("web", "wvGoback, goto url=" + wvHistory[wvHistoryPointer]);
             go_to_url(wvHistory[wvHistoryPointer]); // Вызывается метод go_to_url с передачей ему в качестве url'a значения из wvHistory с использованием указателя wvHistoryPointer
         }
     }
 }

 /**
  * Forward works only while the pointer is below wvHistoryTop, so right after a new page is
  * recorded there is nothing to go forward to.
  */
 private void wvGoForward() {
     if (wvHistorySystem == 1) {
         wv.goForward(); // Если historySystem 1, то выполняется метод goForward из WebView
     } else {
         // Иначе
         if (wvCanGoForward()) { // Если это возможно
             wvHistoryPointer++; // Значение указателя на позицию в массиве wvHistory увеличивается на 1
             Log.d("web", "wvGoforward, goto url=" + wvHistory[wvHistoryPointer]);
             go_to_url(wvHistory[wvHistoryPointer]); // Выполняется метод go_to_url с передачей ему в качестве url'a значения из wvHistory, используя указатель wvHistoryPointer, чтобы получить этот url
         }
     }
 }

 private boolean wvCanGoBack() {
     if (wvHistorySystem == 1) {
         return wv.canGoBack(); // Возвращаем результат выполнения метода canGoBack из WebView
     } else {
         // Index 1 holds the first recorded page, so going back needs the pointer at 2 or more:
         // after pages A and B the pointer is 2, and back loads A from index 1.
         return wvHistoryPointer > 1; // Если переменная wvHistoryPointer больше 1, то возвращаем true, иначе false
     }
 }

 private boolean wvCanGoForward() {
     if (wvHistorySystem == 1) {
         return wv.canGoForward(); // Возвращаем результат выполнения метода canGoForward из WebView
     } else {
         return wvHistoryPointer < wvHistoryTop; // Если переменная wvHistoryPointer меньше wvHistoryTop, то возвращаем true, иначе false
     }
 }





 /**
  * Hashes the text after URL-encoding it as Windows-1251, giving 32 lowercase hex characters, or
  * null when MD5 is unavailable. Callers append a fixed suffix to the password and check for
  * length 32 before storing the hash.
  */
 public String MD5(String text) {
	try {
	    try {
			text = URLEncoder.encode( text, "Cp1251" );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    MessageDigest md = MessageDigest.getInstance("MD5");
	    // Once URL-encoded the text holds only ASCII characters, so getBytes yields the same bytes
	    // whatever the platform charset is.
	    byte[] array = md.digest(text.getBytes());
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < array.length; ++i) {
	      // OR-ing with 0x100 forces three hex digits so the last two keep a leading zero: byte
	      // 0x0A becomes 10a, and the substring gives 0a.
	      sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
	   }
	    return sb.toString();
	} catch (NoSuchAlgorithmException e) {
	}
	return null;
}   

 
 
 /**
  * Applies the Night setting: value 1 gives dark bars and a zero-saturation filter that greys the
  * toolbar icons, while any other value restores the light drawables. An untouched ColorMatrix is
  * the identity, so in the light case the icons keep their colours.
  */
 public void update_daynight_settings() 
 {
     String night = read_user_settings("Night");
     
     LinearLayout top = (LinearLayout) findViewById(R.id.topbar);
     LinearLayout under  = (LinearLayout) findViewById(R.id.bottombar);
     LinearLayout wv_under_line  = (LinearLayout) findViewById(R.id.lineunderwebview);
     LinearLayout wv_bottom_line  = (LinearLayout) findViewById(R.id.lineatbottom);
     
     ColorMatrix matrix = new ColorMatrix();

     if (night.equals("1"))
     {
       	matrix.setSaturation(0);
    	top.setBackgroundColor(Color.parseColor("#191919"));
    	under.setBackgroundColor(Color.parseColor("#191919"));
    	wv_under_line.setBackgroundColor(Color.parseColor("#888888"));
    	wv_bottom_line.setBackgroundColor(Color.parseColor("#888888"));
    	wv.setBackgroundColor(Color.parseColor("#001000"));
    	
    	go_url.setTextColor(Color.parseColor("#888888"));
     }
     else
     {
         top.setBackgroundResource(R.drawable.backgroundtop);
         under.setBackgroundResource(R.drawable.backgroundtop);
         go_url.setTextColor(Color.parseColor("#115511"));
         wv.setBackgroundColor(Color.parseColor("#d0eed0"));

         wv_under_line.setBackgroundColor(Color.parseColor("#003300"));
         wv_bottom_line.setBackgroundColor(Color.parseColor("#003300"));
     }
     
     
		ColorMatrixColorFilter mcf = new ColorMatrixColorFilter(matrix);

	    // Установите colorFilter для каждой ImageView
	    opt_but.setColorFilter(mcf);
	    page_sel.setColorFilter(mcf);
	    back_but.setColorFilter(mcf);
	    forw_but.setColorFilter(mcf);
	    fav_but.setColorFilter(mcf);
	    reload_but.setColorFilter(mcf);
	    reload_but_bot.setColorFilter(mcf);
	    copy_but.setColorFilter(mcf);
 }
 


 

/**
 * Returns the value of the named cookie for the game host, or an empty string when there are no
 * cookies or no match. The cookie string is split on semicolons and each part trimmed before
 * matching key=: for uid=42; NIGHT_MODE=1 the key uid gives 42, and a later duplicate overrides an
 * earlier one.
 */
public static String getCookie(String key)
{ 
	  String result = "";
	  String cookies;
	   
	  if ( cookieManager.hasCookies() )
	  {
	   Log.d("cookiemanager", "has cookies");
	   cookies = cookieManager.getCookie("www.gwars.io");
	   Log.d("cookiemanager", "cookies: " + cookies);
	  }
	  else
	  {
	   cookies = ""; 
	   Log.d("cookiemanager", "has NO cookies");
	  }

	  // Cookies for other hosts make hasCookies true while the lookup for this host returns null;
	  // both cases end up as the empty string.
	  if (cookies == null ) cookies = "";
	 
	  if (!(cookies.equals("")))
	  {
		  String[] temp = cookies.split("[;]");
		  for (String s: temp)
		  {
			  if (s.trim().startsWith(key+"="))
			  {
			   // Everything after the key and its equals sign is the value, so values that contain
			   // = stay whole.
			   result = s.trim().substring(key.length()+1);
			  }

		  }
	  }

  
  return result;
}


 
 /**
  * Reads the zoom settings, but only the text zoom is applied, and only when its stored value is a
  * positive number; an empty, zero or unparsable value leaves the view's default text size.
  */
 private void webview_zoom_level()
    {
        zoomlevel = read_user_settings("zoomlevel");

        try 
        {
            Default_zoomlevel = Integer.parseInt(zoomlevel); 
        }
        catch (NumberFormatException e)
        {
            Default_zoomlevel = 100; 
        }
        
        String text_zoom_string = read_user_settings("wv_textzoom");
	    if ((text_zoom_string.equals(""))) { text_zoom_string= "0";}	 
	    Log.d("main",  "text_zoom: " + text_zoom_string);
	    int default_text_zoom = 0;
	    try 
	    {
	     default_text_zoom= Integer.parseInt(text_zoom_string);
	    }
	    catch (NumberFormatException e)
	    {
	     
	    }

	    Log.d("main",  "default_text_zoom: " + String.valueOf(default_text_zoom));

	    if (default_text_zoom  > 0)
	     {
	      wv.getSettings().setTextZoom(default_text_zoom);
          Log.d("main", "(def) set text zoom to " + String.valueOf(default_text_zoom));
          debug_toast("(def) set text zoom to " + String.valueOf(default_text_zoom));
	     }
 
    }

 
 /**
  * Container that holds every tab's view; both isWebViewVisible and the manager work against it.
  */
 public LinearLayout webViewContainer;
 
  /**
   * Looks up the view by its Android id, makes it the shared wv and configures it: JavaScript and
   * DOM storage on, file access off, image uploads, a user agent carrying the stored app id, zoom
   * and history mode from the options, a daily cache clear, then the chrome client, the JavaScript
   * bridge and the long-press menu. It must run for each view that comes to the front, before
   * go_to_url loads into it.
   */
  public void initWebView(int id)
 {
    
	 wv = (AdvancedWebView) findViewById(id);
	 
	 wv.getSettings().setJavaScriptEnabled(true);
	 wv.getSettings().setAllowFileAccess(false);
	 wv.setUploadableFileTypes("image/*");
	 wv.setWebViewClient(new webCont());
	 wv.requestFocus(View.FOCUS_DOWN);
	 wv.setLongClickable(true);
	 wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
   wv.getSettings().setDomStorageEnabled(true);	 
   wv.getSettings().setSavePassword(false);	 
   wv.getSettings().setAllowFileAccess(false); 
   
   String app_id = read_user_settings("app_id");

   // The agent becomes the app prefix, the bracketed app id, then the original string; on the very
   // first start the brackets are empty, because onCreate saves app_id only after its first
   // initWebView call.
   String newUA =  "GWApp [" + app_id + "] " + wv.getSettings().getUserAgentString();
   wv.getSettings().setUserAgentString(newUA);

       
    if(GameSettings.getBoolean("do_the_zoom", true))
    {
        wv.getSettings().setBuiltInZoomControls(true);
    }
    
    if (GameSettings.getBoolean("app_forwardback", false))
    {
       wvHistorySystem = 0; 
    }
    else
    {
       wvHistorySystem = 1;
    }  

    // Forced darkening is switched off on Android 10 and later when the WebView supports it,
    // leaving the colours to update_daynight_settings and the site.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    {
    if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK))
    {
	     WebSettingsCompat.setForceDark(wv.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
	}}
     
    // clear the WebView cache once a day
    String curday = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
     // Compares the day-of-year number with the day of the last cleaning, so the cache is cleared
     // by the first view set up on a new day: a stored 41 with today 42 clears and stores 42.
     if (!(read_user_settings("last_wv_cleaning").equals(curday)))
     { 
      wv.clearCache(true);    
      save_user_settings("last_wv_cleaning", curday);
     }
   
    
    wv.getSettings().setDisplayZoomControls(false);
    webview_zoom_level();
    
   // Touch down and up give the view focus so that later key input goes to it; returning false
   // lets the view handle the touch as usual.
   wv.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    // Request focus if not already focused
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
            }
            return false; // Задайте значение false, чтобы обработчик событий не потреблял событие и передавал его на следующий View
        }
    });
   
   
   
   // Alerts keep the default handling, and returning false from onJsConfirm also falls back to the
   // default confirm dialog.
   wv.setWebChromeClient(new WebChromeClient() {
    
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        return false;
    }
    
    @Override
    public void onProgressChanged(WebView view, int newProgress) {

        // Progress from views that are off screen is dropped, so a tab loading in the background
        // changes neither the bar nor the stored user, night mode or login state.
        if (isWebViewVisible(view)) {
            
            page_load_progress = newProgress;
        	
            // The bar is made visible again at the start of each load because it is hidden when a
            // load reaches 100.
            if ((newProgress < 100) && (Pbar.getVisibility() == ProgressBar.GONE) )
            {
	            Pbar.setVisibility(ProgressBar.VISIBLE);
            }
            
            Pbar.setProgress(newProgress);
            update_states();
            
            if(newProgress == 100)
                { 

                    // At full load the bar hides and the cookies are read; the uid is saved and
                    // reported only when it is longer than one character and differs from the last
                    // reported one, kept in the static old_active_uid.
                    Pbar.setVisibility(ProgressBar.GONE);
                    
                    // here we will be reading cookie 
                    Active_user_id = getCookie("uid")  ; 
                    String cookie_night_mode = getCookie("NIGHT_MODE") ; 

                    Log.d("updater", "auid: " + Active_user_id + " old auid:" + old_active_uid);     
                    
                    if
                    ( 
                    	 (Active_user_id.length() >1)
                    	 && 
                    	 (!(old_active_uid.equals(Active_user_id)))
                    )
                    {   
                    	save_user_settings("Active_user_id", Active_user_id);
                    	
                    	// The bp cookie is stored together with the uid and sent as bpvalue in the
                    	// token report.
                    	String bp_string = getCookie("bp");
                    	save_user_settings("Active_user_bp", bp_string);
                	    ReportFirebaseToken();
                	    
                    	old_active_uid = Active_user_id; // remember the reported uid
                    }
                    
                    // Any NIGHT_MODE value other than 1, a missing cookie included, means day
                    // mode; the colours are reapplied only when this differs from the stored Night
                    // setting.
                    String Curmoonmode = "0";
                    if (cookie_night_mode.equals("1")) { Curmoonmode = "1";}
                    
                    Log.d("night", "night mode is "+Curmoonmode  );

                    if (!(read_user_settings("Night").equals(Curmoonmode)))
                    {
                    	save_user_settings("Night",Curmoonmode);
                    	update_daynight_settings();
                    }
                    
                    // A null URL becomes empty and skips the host check. On a host change the
                    // stored host is updated and the text zoom is set one lower and back, so the
                    // current zoom is assigned again for the new host.
                    String loadedUrl = wv.getUrl();
                    if (loadedUrl == null) {loadedUrl = "";}
                    else {
                     String last_host = read_user_settings("last_host");
                     String loaded_host = Uri.parse(loadedUrl).getHost();
                    
                     if (! last_host.equals(loaded_host))
                     {
                         save_user_settings("last_host", loaded_host);
                         // re-apply text zoom for the new host

                         int current_textzoom = wv.getSettings().getTextZoom();
                         wv.getSettings().setTextZoom(current_textzoom-1);
                         wv.getSettings().setTextZoom(current_textzoom);

                         debug_toast("new last_host=" + loaded_host); 
                     }
                    }
                    
                    
                    // Autologin on a login or auth page runs on the first attempt, or when more
                    // than 60 seconds have passed since last_auth_changes: a change at 1000 blocks
                    // it until 1061. It also needs lastpers of 1 to 3, the autologin option (on by
                    // default) and that slot marked as stored.
                    if 
                    (
                      loadedUrl.contains(".gwars.io/login.php")
                      ||
                      loadedUrl.contains(".gwars.io/auth")   
                    )
                    {
                    	Log.d("web", "login page found " + loadedUrl.split("[?]")[0]);
                     if
                     (
                       (  time() - last_auth_changes > 60 )   
                       ||
                       autologin_firstattempt == 1
                     )
                     {   
                    	 Log.d("web", "time is ok to relogin");
                    	 
                      String last_pers = read_user_settings("lastpers");

                      // log in the last selected character if it is stored
                      
                      if 
                      (   
                       ( last_pers.equals("1")||last_pers.equals("2")||last_pers.equals("3") )
                       && 
                       (
                		GameSettings.getBoolean("autologin", true)
                	   ) 			  
                	   && 
                	   ( 
                		(read_user_settings("has_pers"+last_pers).equals("yes"))   
                	   )
                      )
                      { // autologin enabled and the selected character is stored
                       // Clearing the flag and stamping the time mean the login page that follows
                       // this request is not submitted again within 60 seconds.
                       autologin_firstattempt = 0;
                       login_user_to_game(last_pers);
                       last_auth_changes =  time();
                      }

                     } // if time is good
                    	
                    } // if it's login.php
                    
                    // После входа в игру, если последнее сохранение URL'a было менее чем 10 секунд назад, 
                    // загружаем последний открытый ранее URL и очищаем поле last_url в настройках. 
                    // Это делается для того, чтобы пользователь автоматически переходил на последнюю открытую страницу.
                    
                    int last_url_savetime = 0; 
                    // A missing or unparsable save time counts as 0, which always fails the
                    // 10-second test below.
                    try 
                    {last_url_savetime = Integer.parseInt(read_user_settings("last_url_savetime"));
                    }
                    catch (NumberFormatException e)
                    {
                     last_url_savetime = 0 ; 
                    }
                    
                    // On the logged-in landing page the saved last_url is reopened when
                    // onPageStarted stored it under 10 seconds ago and no such jump happened in
                    // the last 10 seconds; the stored URL is then cleared so it is used once.
                    // Saved at 500, landing at 505 and last jump at 480 passes.
                    if ((loadedUrl.contains(".gwars.io/me/?logged") || loadedUrl.contains(".gwars.io/me.php?logged")) && (time() - last_url_savetime < 10) && (time() - last_home_url_redirect > 10))
                    {
                        Log.d("web", "logged in page, last savetime:" + String.valueOf(time() - last_url_savetime) + " last_home_redirect: " + String.valueOf(time() - last_home_url_redirect));
                     String last_url = read_user_settings("last_url");
                     Log.d("web", "last url=.gwars.io/me/?logged");
                     if ((!(last_url.equals(""))) && (!(last_url.equals(".gwars.io/me/?logged"))))
                     {
                    	 Log.d("web", "Browsing to "+last_url);
                      last_home_url_redirect = time();
                      debug_toast("going to saved "+last_url);
                      save_user_settings("last_url","");
                      Log.d("web", "onprogress_changed, goto url="+last_url);
                      go_to_url(last_url);
                     }   
                    }	
                    
                    // record the last auth state change time on logout or login page
                    
                    if (loadedUrl.contains(".gwars.io/logout.php"))
                    {
                    	last_auth_changes = time();
                        autologin_firstattempt = 0;
                    }
                    
                    // Every login or auth page restarts the 60-second window, after the autologin
                    // check above has already used the old value; unlike that check, this one
                    // ignores letter case.
                    if
                    (
                      (loadedUrl.toLowerCase().contains(".gwars.io/login.php"))   
                      || 
                      (loadedUrl.toLowerCase().contains(".gwars.io/auth"))
                    )
                    {
                    	last_auth_changes = time();
                    }
                    
                    
                } // progress changed to 100% 
  
            
         } // is visible
        
    } // onProgresschanged
    
   });
    
    //========================================================================================
    //
    wv.addJavascriptInterface(new MyJavaScriptInterface(this), "MyInterface");
    
    // Long-pressing a link asks the page, through the bridge, for the text of the hovered anchor
    // and passes it back together with the link URL; other long presses return false and get the
    // default handling.
    wv.setOnLongClickListener(new View.OnLongClickListener() 
    {
        @Override
        public boolean onLongClick(View v) 
        {
            WebView wv = (WebView)v;
            final WebView.HitTestResult hr = wv.getHitTestResult();
            if (hr.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) 
            {
                // escape the link so it can't break out of the JS string
                String link = hr.getExtra() == null ? null : hr.getExtra().replace("\\", "\\\\").replace("'", "\\'");
                
                // Backslashes are escaped before quotes so the added quote escapes are not
                // doubled; a null extra is inserted as the text null. MyInterface.getText is
                // called only when some anchor matches a:hover.
                wv.loadUrl("javascript:(function() { var el = document.querySelector('a:hover'); if (el) { " +
                        "    var linkText = el.textContent || el.innerText; " +
                        "    MyInterface.getText(linkText, '" + link + "'); } " +
                        "})()");
                
                return true;
            }
            return false;
        }
    });
    
    // Enables remote debugging of web content for every web view in the app process.
    AdvancedWebView.setWebContentsDebuggingEnabled(true);
}
 
 /**
  * Bridge that initWebView exposes to pages under the name MyInterface.
  */
 public class MyJavaScriptInterface {
	    Context mContext;
	    
	    /** Instantiate the interface and set the context */
	    MyJavaScriptInterface(Context c) {
	        mContext = c;
	    }

	    /** Receive link text and URL from the page and show the context menu */
	    @JavascriptInterface
	    public void getText(final String txt, final String extra) {
	        // Bridge methods are called off the UI thread, so the menu is built inside
	        // runOnUiThread; it reads the shared wv for the scroll position.
	        runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	        	    int currentX = wv.getScrollX();
	        	    int currentY = wv.getScrollY(); 
	            	
	            	showCustomContextMenu(wv, currentX, currentY, extra,txt);
		            
	            }
	        });
	    }
	}
 

 

 /**
  * Forwards every activity result to the foreground view only.
  */
 @Override
 protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
  super.onActivityResult(requestCode, resultCode, intent);
  wv.onActivityResult(requestCode, resultCode, intent);
 }


     /**
      * Overwrites the stored tab list with an empty JSON array.
      */
     public void clearTabsData() {
         saveTabsData(new ArrayList<>());
       }

     /**
      * Stores the list as Gson JSON under tabs in the tabs_data file; apply() writes in the
      * background, unlike the commit() used by save_user_settings.
      */
     public void saveTabsData(List<TabData> tabsData) {
         SharedPreferences sharedPreferences = getSharedPreferences("tabs_data", MODE_PRIVATE);
         SharedPreferences.Editor editor = sharedPreferences.edit();
         String json = new Gson().toJson(tabsData);
         editor.putString("tabs", json);
         editor.apply();
       }

     /**
      * Gson returns null for a missing entry, and that null becomes an empty list, so callers
      * never receive null.
      */
     public List<TabData> loadTabsData() {
         SharedPreferences sharedPreferences = getSharedPreferences("tabs_data", MODE_PRIVATE);
         String json = sharedPreferences.getString("tabs", null);
         Type type = new TypeToken<ArrayList<TabData>>(){}.getType();
         List<TabData> tabsData = new Gson().fromJson(json, type);
         if (tabsData == null) {
             tabsData = new ArrayList<>();
           }
         return tabsData;
       }
  
  
 /**
  * Two keys have defaults: last_url falls back to the game's welcome page and zoomlevel to 100;
  * any other missing key reads as an empty string, which callers compare against.
  */
 public String read_user_settings(String setting_name) 
 {
      String default_value = "";
      if (setting_name.equals("last_url")==true) { default_value =  "https://www.gwars.io/welcome.android.php";}
      if (setting_name.equals("zoomlevel")==true) { default_value =  "100";}
        
		return settings.getString(setting_name, default_value);  // второй параметр это значение по умолчанию, устанавливаемое при отсутствии ключа
 }
 
  
 /**
  * commit() writes synchronously, so values saved right before System.exit, as in the reset and
  * link handlers, are on disk when the process ends.
  */
 public void save_user_settings(String setting_name, String setting_data) 
 {
      SharedPreferences.Editor editor = settings.edit();
	  editor.putString(setting_name, setting_data); // value to store
	  editor.commit();
 }
 
 /**
  * Unix time in whole seconds, the unit used by all the timestamp fields and settings in this
  * class.
  */
 public int time()
 {
  return (int)(System.currentTimeMillis() / 1000L); // in seconds
 }
 
 /**
  * Returns the update interval in minutes from do_update_interval, default 3; text that is not a
  * number or is below 1 also gives 3, so 0 gives 3 and 5 gives 5. When do_update is off it returns
  * -1, which callers treat as a reason to cancel the alarm.
  */
 public int service_update_interval() 
 {
  int default_minutes = 3; 
  int minutes = default_minutes;
  
  String minutes_setting = GameSettings.getString("do_update_interval", String.valueOf(default_minutes) );
  Boolean service_enabled = GameSettings.getBoolean("do_update", true);
  
  try 
  {
   minutes = Integer.parseInt(minutes_setting); 
  }
  catch (NumberFormatException e)
  {
    minutes = default_minutes; 
  }
  
  if (minutes < 1) 
  {
	  minutes = default_minutes;
  }
  
  if (service_enabled==false)
  {
      minutes = -1;
  }
	  
  Log.d("service_update_interval", String.valueOf(minutes));

  return minutes;
 }
 
 /**
  * Returns 1 when any of the three character slots is marked yes, otherwise 0.
  */
 public int hasRegisteredUser()
 {
     int hasPers = 0 ;
     if (read_user_settings("has_pers1").equals("yes"))
     {
	 hasPers = 1 ;
     }
     if (read_user_settings("has_pers2").equals("yes"))
     {
	 hasPers = 1 ;
     }
     if (read_user_settings("has_pers3").equals("yes"))
     {
      hasPers = 1 ;
     }
     return hasPers;
 }
 
 public void debug_toast(String text)
 {
	Log.d("debug toast", text);
 }
 
 
 /**
  * Logs in the character in slot persn, 1 to 3, by loading the login URL with its Windows-1251
  * URL-encoded name and password, the app version, the device's ANDROID_ID, an auto-press flag
  * and, with the no_pda option, a skip flag. A stored hash shorter than 32 characters counts as
  * missing, so the plain stored password is sent instead.
  */
 public void login_user_to_game(String persn) 
 {
	 String encpass = null ;	 
	 String name = null;
	 try 
	 {
		name = URLEncoder.encode( read_user_settings("pers"+persn+"name"), "Cp1251");
	 }
	 catch (UnsupportedEncodingException exception) 
	 {
		exception.printStackTrace();
	 }
     
     String stored_pass_md5 = read_user_settings("pers"+persn+"pass_md5");
     String pass_used_md5_pass = stored_pass_md5;
     
     if (stored_pass_md5.length() < 32)
     {
      pass_used_md5_pass = read_user_settings("pers"+persn+"pass");
     }
     
     try 
	 {
	    encpass = URLEncoder.encode( pass_used_md5_pass, "Cp1251");
	 } 
	 catch (UnsupportedEncodingException exception) 
	 {
		exception.printStackTrace();
	 }
     
     Log.d("passwords", "========= using stored password" );       

     String no_pda_check = "";
     boolean no_pda_mode = GameSettings.getBoolean("no_pda", false);
     if (no_pda_mode==true)
     {
      no_pda_check = "&no_pda_check=1";
     } 
     
     Toast.makeText(getApplicationContext(), "В игру входит "+read_user_settings("pers"+persn+"name"), Toast.LENGTH_LONG).show();
 	 wv.stopLoading();
      String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
      debug_toast("android_id: " + deviceId );
      
      Log.d("web", "auto_auth goto_url");
      go_to_url("https://www.gwars.io/login.php?app=1"+"&login="+name+"&pass="+encpass+"&appv="+Integer.toString( appversion )+"&appid="+deviceId+"&auto_press=1"+no_pda_check);
      
    // The comparison must run before lastpers is overwritten; switching characters resets the uid
    // to 0, which the length checks treat as no user until the next full page load reads the
    // cookie.
    if (! (read_user_settings("lastpers").equals(persn))) // switching characters: reset the stored uid
    {
     save_user_settings("Active_user_id", "0");
    }
    
	 save_user_settings("lastpers",persn);

 }
 
 
 /**
  * Fills the three radio buttons with stored names or an add-character label, dims the login
  * button when no slot is stored, and returns the checked slot; with none checked it checks slot 1
  * and returns 1. If several report checked, the highest wins because later checks overwrite the
  * result.
  */
 public int updateLoginInterface(Dialog tmpdialog)
 {
	 ImageView loginpers=(ImageView) tmpdialog.findViewById(R.id.loginpers);
	 
	 RadioButton Pers1 = (RadioButton)tmpdialog.findViewById(R.id.Pers1);
	 RadioButton Pers2 = (RadioButton)tmpdialog.findViewById(R.id.Pers2);
	 RadioButton Pers3 = (RadioButton)tmpdialog.findViewById(R.id.Pers3);
	 
	 if (!(read_user_settings("has_pers1").equals("yes")))
	 {
		 Pers1.setText("[Добавьте персонажа]");
	 }
	 else
	 {
		 Pers1.setVisibility(View.VISIBLE);
		 Pers1.setText(read_user_settings("pers1name"));
	 }
		 
	 if (!(read_user_settings("has_pers2").equals("yes")))
	 {
		 Pers2.setText("[Добавьте персонажа]");
	 } else
	 {
		 Pers2.setVisibility(View.VISIBLE);
		 Pers2.setText(read_user_settings("pers2name"));
	 }	
	 
	 if (!(read_user_settings("has_pers3").equals("yes")))
	 {
		 Pers3.setText("[Добавьте персонажа]");
	 } else
	 {
		 Pers3.setVisibility(View.VISIBLE);
		 Pers3.setText(read_user_settings("pers3name"));
	 }		 
	 
	 if (hasRegisteredUser()==0)
	 {
	  Pers1.setVisibility(View.VISIBLE);
	  Pers1.setText("[Добавьте персонажа]");
	  loginpers.setAlpha(128);
	 }
	 else
	 {
	  loginpers.setAlpha(255);
	 }
	 
	 // detect current pers
	 int result = 0;
	 if (Pers1.isChecked()) {result = 1;}
	 if (Pers2.isChecked()) {result = 2;}
	 if (Pers3.isChecked()) {result = 3;}
	 
	 if (result==0)
	 {
		 result = 1;
		 Pers1.setChecked(true);
	 }
	 
	 return result;
 }
 
 
 
 /**
  * Refreshes the toolbar from the foreground view: back and forward drop to alpha 128 when
  * unavailable, the reload buttons become stop buttons while progress is below 100 and reload
  * buttons at 100, and the page selector dims with fewer than two tabs. Listeners are replaced on
  * each call and act on whatever wv is at click time.
  */
 public void update_states()
 {
  if (wvCanGoBack()) { back_but.setAlpha(255); } else { back_but.setAlpha(128); }
  if (wvCanGoForward()) { forw_but.setAlpha(255); } else { forw_but.setAlpha(128); }
  
  if(page_load_progress < 100) 
  {
	  reload_but.setImageResource(R.drawable.stop);
    reload_but.setOnClickListener(new View.OnClickListener()
	{

	    @Override
	    public void onClick(View v) {
	     wv.stopLoading();    	
	    }
	});
    
    reload_but_bot.setImageResource(R.drawable.stop);
    reload_but_bot.setOnClickListener(new View.OnClickListener()
    {

        @Override
        public void onClick(View v) {
         wv.stopLoading();      
        }
    });
  }

  if(page_load_progress >= 100) {
   
   reload_but.setImageResource(R.drawable.reload);
    
    reload_but.setOnClickListener(new View.OnClickListener() 
	{
	    @Override
	    public void onClick(View v) {
	     wv.reload();        
	    }
	});
    
    
    reload_but_bot.setImageResource(R.drawable.reload);
    reload_but_bot.setOnClickListener(new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) {
         wv.reload();        
        }
    });
    

    
  }
   
  if (webViewManager.get_all_webview_ids().size() > 1)
  {
   page_sel.setImageAlpha(255);
  }
  else
  {
   page_sel.setImageAlpha(128); 
  }
  
 }
 
 
 
 public static void go_to_url (String url_arg) 
 {
  String url_string = url_arg;
     
  if (url_string.toLowerCase().startsWith("javascript:")) { System.exit(0); }
  if (url_string.toLowerCase().startsWith("file:")) { System.exit(0); }

  if
     (
      (!url_string.toLowerCase().startsWith("http://"))
       &&
      (!url_string.toLowerCase().startsWith("https://"))
     )
    { 
  	  url_string = "https://" + url_string;
    }
    
    url_string = url_string.replace(".gwars.ru", ".gwars.io");
  
  Log.d("go_to_url", url_string.split("[?]")[0]); // the query may carry the login and password hash
  
  if (url_string.contains(".apk"))
  {
     System.exit(0);
  }
  else
  {
	  wv.loadUrl(url_string);         	
  }
  
  }



 @Override
 public void onDestroy(){
  super.onDestroy();
 }
 

/**
 * Creates a channel with default importance only when none with that id exists, so repeated calls
 * leave an existing channel and any user changes to it as they are; below Android 8.0 it does
 * nothing.
 */
private void CreateNewNotificationChannel(String id, String name, String description)
{

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           
        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel mChannel = mNotificationManager.getNotificationChannel(id);

        if (mChannel == null) 
        {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            mChannel = new NotificationChannel(id, name, importance);

            // Configure the notification channel.
            mChannel.setDescription(description);

            mNotificationManager.createNotificationChannel(mChannel);
        } 
    } 
}  
 
/**
 * The channel ids match the notify_data values that onCreate maps to pages, except npc_health,
 * which has no page mapping there.
 */
private void CreateNotificationChannels()
{

    CreateNewNotificationChannel("msg",    "Новая почта", "Появление новых писем в почте");
    CreateNewNotificationChannel("work",   "Работа на производстве", "Персонаж закончил работу и отдыхает");
    CreateNewNotificationChannel("attack", "Синдикат или персонаж в нападении", "Требуется помощь в нападении");        
    CreateNewNotificationChannel("inbattle", "Персонаж в бою", "Необходимо участвовать в бою");
    CreateNewNotificationChannel("ferma", "События на ферме", "На ферме требуется ваше внимание");        
    CreateNewNotificationChannel("health", "Выздоровление персонажа", "Персонаж готов к бою");        
    CreateNewNotificationChannel("npc_health", "Выздоровление личных NPC", "NPC готов к бою");        
    
}




 /**
  * Order matters: the private settings, the cookie manager and the default preferences are set
  * before the first tab is created and initWebView reads them, and the toolbar views are found
  * before update_daynight_settings uses them. It then picks the start page from last_url, a
  * notification or a VIEW intent, loads it unless the activity is being recreated, and wires all
  * toolbar, dialog and key handlers.
  */
 @Override
 public void onCreate(Bundle savedInstanceState) 
 {
  oncreate_timer = time();
     
  super.onCreate(savedInstanceState);
  Log.d("badbug", "onCreate");

  Window window = this.getWindow();
  // Drawing the system bar backgrounds is needed for the transparent navigation bar colour to take
  // effect.
  window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

  window.setNavigationBarColor(Color.TRANSPARENT);

  setContentView(R.layout.main);

  appContext = this.getApplicationContext();
  settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  
      webViewContainer = findViewById(R.id.webviewcontainer);
     
     // Init webView manager                                                                          
      webViewManager = new WebViewManager(this, webViewContainer, GanjaWars.this);
     
     // The sync manager is created and synced before cookies are accepted and the shared manager
     // is stored for getCookie.
     CookieSyncManager.createInstance(this);
     CookieSyncManager.getInstance().startSync();
     CookieSyncManager.getInstance().sync();
     //cookies should now have been enabled
     CookieManager.getInstance().setAcceptCookie(true);
     cookieManager = CookieManager.getInstance();
   
     GameSettings = PreferenceManager.getDefaultSharedPreferences(this);

     // Define the variables
     int wv_id;
     int wv_tag;
     
     // The highest existing tag is reused as the start tab; -1 means no tab exists, so tag 0 is
     // created.
     wv_tag = webViewManager.get_max_webview_id();
     
     if (wv_tag == -1) // if all webviews have been closed we'll open a new default one
     {
         wv_tag++;
         // Create a new WebView and add it to the container
         webViewManager.add_webview_to_layout(wv_tag);
     }
     
     
     // now show WV and get it's id 
     current_webview_id = wv_tag ;
     
     webViewManager.show_webview_in_layout(wv_tag);    
     wv_id = webViewManager.get_webview_view_id_by_tag(wv_tag); 
     
     initWebView(wv_id);
     
     boolean lock_rotation = GameSettings.getBoolean("lock_rotation", false);
     if (lock_rotation)
     {
	     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
     }
     else
     {
	     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
     }

 	 // Any change in the default preferences reapplies zoom controls, the history mode, the update
 	 // alarm and the rotation lock. The listener is kept in a field because SharedPreferences
 	 // holds its listeners only weakly.
 	 listener= new SharedPreferences.OnSharedPreferenceChangeListener() {
 	        @Override
 	        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

 	            if(GameSettings.getBoolean("do_the_zoom", true))
 	                {
 	                    wv.getSettings().setBuiltInZoomControls(true);
 	                }
 	                else
 	                {
 	               wv.getSettings().setBuiltInZoomControls(false);
 	                }
 	            
 	    	    if (GameSettings.getBoolean("app_forwardback", false))
 	    	    {
 	    	       wvHistorySystem = 0; 
 	    	    }
 	    	    else
 	    	    {
 	    	       wvHistorySystem = 1;
 	    	    }     
 	    	    debug_toast("systemhistory now: " + wvHistorySystem);
 	            
 	            debug_toast("no ssl errors: "+ wvHistorySystem );
 	            
 	            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
 	            int interval = service_update_interval();             

 	            if (interval > 0)
 	            {
 	            // Minutes become milliseconds in long arithmetic, so 3 gives 180000; the first run
 	            // is due at once, and ELAPSED_REALTIME does not wake a sleeping device.
 	            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), interval * 60L * 1000L, GWUpdateIntent);   
 	            Log.d("updater", "started again");
 	            }
 	            else
 	            {
 	            alarmManager.cancel(GWUpdateIntent);
 	            }

 	            boolean lock_rotation = GameSettings.getBoolean("lock_rotation", false);
 	            if (lock_rotation)
 	            {
 		            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
 	            }
 	            else
 	            {
 		            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
 	            }
 	            
 	        }
 	    };	 

         GameSettings.registerOnSharedPreferenceChangeListener(listener);
 		 
	     // Newer Android releases require a mutability flag on pending intents; this same object
	     // is later passed to cancel.
	     GWUpdateIntent = PendingIntent.getService(this, 0, new Intent(this, UpdateGameData.class),  PendingIntent.FLAG_IMMUTABLE);
	     AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
 	     int interval = service_update_interval();
         
 	     if (interval > 0)
 	     {
 	         alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), interval * 60L * 1000L, GWUpdateIntent);   
 	         save_user_settings("freq_adjusted", "yes");
 	         Log.d("updater", "started");
 	     }
 	     else
 	     {
 	      alarmManager.cancel(GWUpdateIntent);
 	     }
 	     
		   // ANDROID_ID is saved as app_id for the user agent and the token report.
		   String app_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	       save_user_settings("app_id", app_id);
	    
      Pbar = (ProgressBar) findViewById(R.id.progressBar);
      // Multiplying the progress drawable with green tints the bar.
      Pbar.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
      
      back_but= (ImageView) findViewById(R.id.back_but);
      forw_but = (ImageView) findViewById(R.id.forw_but);
      opt_but = (ImageView) findViewById(R.id.opt_but);
      page_sel = (ImageView) findViewById(R.id.page_sel);
      go_url = (EditText) findViewById(R.id.go_url);
      copy_but = (ImageView) findViewById(R.id.copyurl_but);
      reload_but = (ImageView) findViewById(R.id.reload_but);
      
      reload_but_bot = (ImageView) findViewById(R.id.reload_but_bot);
      fav_but = (ImageView) findViewById(R.id.fav_but);
      
      update_daynight_settings();
      // convert passwords if have
      
      for (int i = 1; i <= 3; i++)
      {
          // Slots stored with a plain password but no 32-character hash are converted once: the
          // password plus a fixed suffix is hashed, and only a 32-character result is saved while
          // the plain copy is cleared.
          if ((read_user_settings("has_pers"+i).equals("yes")))
          {
              
           String stored_pass_md5 = read_user_settings("pers"+i+"pass_md5");
        
           if (stored_pass_md5.length() != 32) // means we have to convert password
           {
            String new_pass_md5 = MD5( read_user_settings("pers"+i+"pass") + "GanjaWars_Lopata" );
            if ( new_pass_md5.length() == 32) //  means it is correctly converted
            {
             save_user_settings("pers"+i+"pass_md5", new_pass_md5);
             save_user_settings("pers"+i+"pass", "");
            }
           }
          }
      }
      
      
      // The saved page is kept only if ismyurl accepts it and it is not a cross-server login link;
      // otherwise the profile page opens.
      String last_url = read_user_settings("last_url"); 
      
      if  (       
    		   ismyurl(last_url) == 0
    		   ||
    		   last_url.contains("cross-server-login")
    		) 
      {
        last_url = "https://www.gwars.io/me.php";
      }
     
      // Create notification channels
      CreateNotificationChannels();
      
      Intent Inew = getIntent();
      String Action = Inew.getAction();
      ViewActivity = 0;
      UrlPressed = 0;
      
      AllExtras= getIntent().getExtras();
      
      // Any extras mark the launch as a view activity; a notify_data type then picks the page,
      // such as msg opening the mail page, and unknown types keep last_url.
      if(AllExtras!=null)
      {
     	  ViewActivity = 1;
     	  String notification_type = getIntent().getExtras().getString("notify_data");
     	  
     	  Log.d("main thread", "getintent here, action="+Action+", notify_type=" + notification_type);    
     	  	 	     
     	  if (notification_type != null )
     	  {	  
	   	   if (notification_type.equals("msg"))
	   	    { last_url = "https://www.gwars.io/sms.php";}
	   	   if (notification_type.equals("work"))
	   	    { last_url = "https://www.gwars.io/map.php"; } 
	   	   if (notification_type.equals("attack"))
	   	    { last_url = "https://www.gwars.io/wargroup.php?war=attacks"; } 
	   	   if (notification_type.equals("inbattle"))
	   	    { last_url = "https://www.gwars.io/me.php"; } 
	   	   if (notification_type.equals("ferma"))
	   	    { last_url = "https://www.gwars.io/ferma.php"; } 
	   	   if (notification_type.equals("health"))
	   	    { last_url = "https://www.gwars.io/me.php"; } 
     	  }
     	  
      }
   
      debug_toast("viewactivity: "+ViewActivity+" action: " +Action);
      
      String url_from_view = "";
      // A tapped link overrides everything chosen above; foreign or cross-server URLs fall back to
      // the profile page, and last_oncreate_view is set to yes for onResume.
      if (Intent.ACTION_VIEW.equals(Inew.getAction()))
      {   
       UrlPressed = 1;
       Inew.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
       url_from_view = getIntent().getDataString();
       
       if  
       ( 
    	(ismyurl(url_from_view)==0) 
		||
		(url_from_view.contains("cross-server-login"))	    
 	   )
       {
	    url_from_view = "https://www.gwars.io/me.php"; 
       }
       
       save_user_settings("last_oncreate_view", "yes");
       last_url = url_from_view ;
       debug_toast("action_view detected");
       
      }

      
      // The chosen page is saved and shown before loading, and a recreated activity, which has a
      // saved state, skips the initial load.
      save_user_settings("last_url", last_url);
     
      go_url.setText(last_url);
     
      if (savedInstanceState == null) 
      {
       Log.d("web", "goto url on create = "+last_url);        	
       go_to_url(last_url);
      }
      
      reload_but.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
         wv.reload();        
        }
      });
      
      reload_but_bot.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
           wv.reload();        
          }
        });
      
      // Copies the address bar text rather than the view's URL, so a typed but unloaded address is
      // copied as well.
      copy_but.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        String url_to_copy = String.valueOf(go_url.getText());
        
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("url", url_to_copy));
        
        Toast.makeText(getApplicationContext(), "Скопировано: "+ url_to_copy, Toast.LENGTH_LONG).show();
        }
      });
      
      back_but.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	wvGoBack();
        }
      });
      
      forw_but.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	wvGoForward();
        }
      });
      
      
        fav_but.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              Intent intent = new Intent(getApplicationContext(), Favorites.class);
              startActivity(intent);
          }
        });

      
      // Builds the settings menu anew on each tap, with a transparent window background so only
      // the layout's own shape shows.
      opt_but.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
             settingsMenuDialog = new Dialog(GanjaWars.this);
             settingsMenuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
             settingsMenuDialog.setContentView(R.layout.settings_menu_popup);

             settingsMenuDialog.setCancelable(true);
             
             Window dialogWindow = settingsMenuDialog.getWindow();
             
             dialogWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
             dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

             settingsMenuDialog.show();
             
             TextView login_settings=(TextView) settingsMenuDialog.findViewById(R.id.login_settings);
             TextView client_settings=(TextView) settingsMenuDialog.findViewById(R.id.client_settings);
             TextView client_notifications=(TextView) settingsMenuDialog.findViewById(R.id.client_notifications);
             View client_notifications_gap=settingsMenuDialog.findViewById(R.id.client_notifications_gap);
             
             // notification channel settings exist only since Android 8.0
             if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
             {
            	 client_notifications.setVisibility(View.GONE);
            	 client_notifications_gap.setVisibility(View.GONE);
             }
             
             ImageView font_up=(ImageView) settingsMenuDialog.findViewById(R.id.fontup);
             ImageView font_down=(ImageView) settingsMenuDialog.findViewById(R.id.fontdown);
             TextView cache_clear=(TextView) settingsMenuDialog.findViewById(R.id.reset_cache);
             TextView app_reset=(TextView) settingsMenuDialog.findViewById(R.id.reset_app);

             client_settings.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
            	   Intent intent = new Intent(getApplicationContext(), MainSettings.class);
              		startActivity(intent);
               }
             });

             client_notifications.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     Intent intent = new Intent();
                     intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);

                     // for Android 5-7
                     intent.putExtra("app_package", getPackageName());
                     intent.putExtra("app_uid", getApplicationInfo().uid);

                     // for Android 8 and above
                     intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());

                     startActivity(intent);
                 }
               });
             
             // Clears history, form data and cache of the foreground view only, reloads it and
             // empties the stored tab list.
             cache_clear.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                  wv.clearHistory();
                  wv.clearFormData();
                  wv.clearCache(true);
                  wv.reload();
                  clearTabsData();
                  settingsMenuDialog.cancel();
             }
            });
             
             
             app_reset.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     // The marker is reset and the reset time saved with commit before the process
                     // ends.
                     save_user_settings("last_oncreate_view", "no");    
                     save_user_settings("last_reset_app", Integer.toString(time()));
                     System.exit(0);
                 }
               });
             
             
             // Text zoom moves in steps of 10 percent, 100 to 110 for example, and the value read
             // back from the view is what is stored for webview_zoom_level.
             font_up.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                	 
                	    WebSettings settings = wv.getSettings();
                	    int zoomLevel = settings.getTextZoom();
                	    zoomLevel += 10;
                	    settings.setTextZoom(zoomLevel);
                     save_user_settings("wv_textzoom", String.valueOf(settings.getTextZoom()));
                	    
                 }
             });
             
             
             font_down.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                	    WebSettings settings = wv.getSettings();
                	    int zoomLevel = settings.getTextZoom();
                	    zoomLevel -= 10;
                		settings.setTextZoom(zoomLevel);
                     save_user_settings("wv_textzoom", String.valueOf(settings.getTextZoom()));
                     
                 }
               });
             
             // Opens the character dialog with the last used slot checked, 3, 2 or otherwise 1,
             // after updateLoginInterface has labelled the slots.
             login_settings.setOnClickListener(new View.OnClickListener() {
 	            @Override
 	            public void onClick(View v) {
 	            loginDialog = new Dialog(GanjaWars.this);
 	            loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
 	            loginDialog.setContentView(R.layout.loginscreen);
 	          
 	            loginDialog.setCancelable(true);
 	            
 	            updateLoginInterface(loginDialog);
 	            // check the last used character
 	            String last_pers = read_user_settings("lastpers");
 	            RadioButton Pers1 = (RadioButton)loginDialog.findViewById(R.id.Pers1);
 	            RadioButton Pers2 = (RadioButton)loginDialog.findViewById(R.id.Pers2);
 	            RadioButton Pers3 = (RadioButton)loginDialog.findViewById(R.id.Pers3);
 	 
 	            if (last_pers.equals("3"))
 	            {
 		            Pers3.setChecked(true); 		  
 	            }
 	            else
 	            {
 	 	            if (last_pers.equals("2"))
 	 	            {
 	 		            Pers2.setChecked(true); 		  
 	 	            }
 	 	            else
 	 	            {
 	 	             Pers1.setChecked(true);    	            
 	 	            }
 	            }
 	            
 	            perseditbutton = (ImageView) loginDialog.findViewById(R.id.perseditbutton);
 	            ImageView loginpers=(ImageView) loginDialog.findViewById(R.id.loginpers);
 	            perseditbutton.setOnClickListener(new View.OnClickListener() {
 	              @Override
 	              public void onClick(View v) {
 	              
 	                      // The edit dialog is prefilled for the checked slot when that slot is
 	                      // stored; the password field shows the plain stored password, which is
 	                      // empty once a hash has replaced it.
 	                      persEditDialog = new Dialog(GanjaWars.this);
 	                      persEditDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
 	                      persEditDialog.setContentView(R.layout.perseditpopup);

 	                      EditText username = (EditText) persEditDialog.findViewById(R.id.username);
 	                      EditText password = (EditText) persEditDialog.findViewById(R.id.password);
 	                      
 	                      String determined_pers = String.valueOf( updateLoginInterface(loginDialog) ) ; 
 	                      if   (    read_user_settings("has_pers"+determined_pers).equals("yes")     ) 
 	                      {
 	                       username.setText( read_user_settings("pers"+determined_pers+"name")     );
 	                       password.setText( read_user_settings("pers"+determined_pers+"pass")     );
 	                       
 	                      }

 	                      persEditDialog.show();
 	                      
 	                      final ImageView perscancel=(ImageView) persEditDialog.findViewById(R.id.perscancelbutton);
 	                      perscancel.setOnClickListener(new View.OnClickListener() {
 	                          @Override
 	                          public void onClick(View v) {
 	                          persEditDialog.dismiss();
 	                          }
 	                        });
 	                   
 	                      final ImageView persave=(ImageView) persEditDialog.findViewById(R.id.perssavebutton);
 	                      persave.setOnClickListener(new View.OnClickListener() {
 	                          @Override
 	                          public void onClick(View v) {
 	                        	  // A non-empty name marks the slot stored and keeps the password
 	                        	  // as a 32-character hash of the text plus the fixed suffix,
 	                        	  // falling back to the plain text only when hashing gives another
 	                        	  // length; an empty name clears the slot. updateLoginInterface
 	                        	  // then relabels the buttons.
 	                        	  String last_pers = String.valueOf(  updateLoginInterface(loginDialog) ); 
 	                              EditText username = (EditText) persEditDialog.findViewById(R.id.username);
 	                              EditText password = (EditText) persEditDialog.findViewById(R.id.password);
 	                              String obtainedpass_md5 = MD5(password.getText().toString() + "GanjaWars_Lopata");
 	                              
 	                              if (username.getText().toString().length() > 0 ) // name entered
 	                              {
 	                               save_user_settings("pers"+last_pers+"name", username.getText().toString());
 	                               save_user_settings("has_pers"+last_pers, "yes");
 	                               
 	                               if (obtainedpass_md5.length() == 32)
 	                               {
 	                            	   // this means the password has successfully converted to 32 character hash
 	                                 save_user_settings("pers"+last_pers+"pass_md5", obtainedpass_md5);
 	                                 save_user_settings("pers"+last_pers+"pass", "");   
 	                               }
 	                               else // hashing failed, keep the plain password
 	                               {
 	                                 save_user_settings("pers"+last_pers+"pass", password.getText().toString());    
 	                               }
 	                              }
 	                              else // name cleared, remove the character
 	                              {
 	                                save_user_settings("pers"+last_pers+"name", "");
     	                     		save_user_settings("pers"+last_pers+"pass", "");
     	                    		save_user_settings("pers"+last_pers+"pass_md5", "");
     	                    		save_user_settings("has_pers"+last_pers, "no"); 
     	                    		
 	                              }

 	                             updateLoginInterface(loginDialog);
 	                             persEditDialog.dismiss();
 	                          }
 	                        });
 	                  
 	                  }
 	                });
 	         
 	            // last_url is cleared first, so the landing page after this login is not replaced
 	            // by a saved page, then both dialogs close.
 	            loginpers.setOnClickListener(new View.OnClickListener() {
 	                @Override
 	                public void onClick(View v) {
 	            	int determined_pers_int = updateLoginInterface(loginDialog);
 	            	
 	            	String determined_pers = String.valueOf( determined_pers_int );     	            	
 	                save_user_settings("last_url", "");
 	                
 	                login_user_to_game(determined_pers);
 	                loginDialog.dismiss();
 	                settingsMenuDialog.dismiss();
 	              }
 	            });

 	            loginDialog.show();
             }
           });
            
           } //  settingsMenuDialog  
        
       });
      
      add_page_sel_listener(page_sel);
      // Enter submits the address bar unless Shift is held, in which case false leaves the key to
      // default handling; the current load is stopped and the text goes through go_to_url.
      View.OnKeyListener url_enter = new View.OnKeyListener() {
          @Override
          public boolean onKey(View v, int keyCode, KeyEvent event) {
              
              if (
                      (keyCode == EditorInfo.IME_ACTION_SEARCH) 
                      || 
                      (keyCode == EditorInfo.IME_ACTION_DONE) 
                      ||
                      ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                  )
              {
                  if (event.isShiftPressed()) 
                  {
                      return false;
                  } 
                  else 
                  {
                      
                	  if (v.getId()==R.id.go_url) 
                	  {

                		  wv.stopLoading();
                		  Log.d("web", "enter pressed, goto url= "+go_url.getText());
                          go_to_url(String.valueOf(go_url.getText()));
                	  }

                      return true;
                  }
              }
              
              return false;
          }
      };

      go_url.setOnKeyListener(url_enter);
    	
  
	  
  }
 

 // returns 1 if the url belongs to the game or its known sites, 0 otherwise
 int ismyurl(String url)
 {
  // The host must equal one listed name exactly, so other subdomains fail even when their parent
  // is listed, and the scheme must be http or https. Substring checks on the lowercased URL then
  // reject markers such as javascript:, file:, mailto:, .apk or some paths, whatever the host.
  debug_toast("ismyurl string is " + url);
  
  if (url == null || url.equals(""))
  {
   return 0;
  }
  
  Uri uri = Uri.parse(url);
  String host = uri.getHost();
  String scheme = uri.getScheme();
  
  if (host == null || scheme == null)
  {
   return 0;
  }
  
  String[] my_hosts = {
      "ganjawars.ru", "ganjawars.io", "gwars.ru", "gwars.io", "ganjafoto.ru", "ganjawiki.ru",
      "gwtools.ru", "gw-utils.ru", "born2kill.clan", "gw-zone.ru", "cccp-gw.ru", "gwss.mall",
      "gwss.ru", "player-site.example",
      "www.ganjawars.ru", "www.gwars.ru", "www.ganjawars.io", "www.gwars.io", "www.ganjafoto.ru",
      "www.ganjawiki.ru", "www.ganjafoto.io", "www.ganjawiki.io", "www.gwtools.ru", "www.gw-utils.ru",
      "www.born2kill.clan", "www.gw-zone.ru", "www.cccp-gw.ru", "www.gwss.mall", "www.gwss.ru",
      "www.player-site.example"
  };
  
  int result = 0;
  for (String my_host : my_hosts)
  {
   if (host.equals(my_host)) { result = 1; }
  }
  
  if (!scheme.equals("https") && !scheme.equals("http")) { result = 0; }
  
  String lower = url.toLowerCase();
  if (lower.contains("tg:resolve")) { result = 0; }
  if (lower.contains("javascript:")) { result = 0; }
  if (lower.contains("file:")) { result = 0; }
  if (lower.contains("ganjawars.ru/gw")) { result = 0; }
  if (lower.contains("ganjawars.io/gw")) { result = 0; }
  if (lower.contains("ganjafile.ru")) { result = 0; }
  if (lower.contains("ganjafile.io")) { result = 0; }
  if (lower.contains("gwars.ru/gw")) { result = 0; }
  if (lower.contains("gwars.io/gw")) { result = 0; }
  if (lower.contains(".apk")) { result = 0; }
  if (lower.contains("mailto:")) { result = 0; }
  
  return result;
 }


/**
 * Client set on each view by initWebView; its handlers run for whichever tab loads, while the
 * fields they touch are shared by all tabs.
 */
class webCont extends WebViewClient{
 
 /**
  * With the no_ssl_errors option on, certificate errors are ignored and loading continues;
  * otherwise, as by default, the load is cancelled.
  */
 @Override
 public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
 {
		if  (GameSettings.getBoolean("no_ssl_errors", false))
		{
	     handler.proceed(); // Ignore SSL certificate errors
		}
		else
		{
	     handler.cancel(); // Block SSL certificate errors
		}
 }
 
 /**
  * Schemes other than http or https, file and javascript URLs, and any URL containing .apk end the
  * process after last_oncreate_view is reset. Own URLs load in the same view, with true stopping
  * the default load; all others go to an external app through a VIEW intent.
  */
 @Override
 public boolean shouldOverrideUrlLoading(WebView view, String url) {
	 
	 Uri urix = Uri.parse(url);
	 
	 if (     
	     ! (  (urix.getScheme().equals("https")) || (urix.getScheme().equals("http")) )    )
	 { 
	    save_user_settings("last_oncreate_view", "no");    
	    System.exit(0);
	 }

	 if 	 
	 (
	  url.contains(".apk")
	 )
	 { 
	    save_user_settings("last_oncreate_view", "no");    
	    System.exit(0);
	 }
	 
	 if 
	 (
	  url.toLowerCase().startsWith("file:/")	  
	 )
	 { 
	    save_user_settings("last_oncreate_view", "no");    
	    System.exit(0);
	 }
	 
	 
	 if 
	 (
	  url.toLowerCase().startsWith("javascript:")	  
	 )
	 { 
	    save_user_settings("last_oncreate_view", "no");    
	    System.exit(0);
	 }
	 
	 
	 
	 if
	 (
	     ismyurl(url)==1    
	 )

	 {
	  view.loadUrl(url);   // load all gw links as usual
	  return true;
	 }
	 else
	 {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      startActivity(intent);
      return true;
	 }
 } 
 
 //update url in url line on starting loading
 @Override
 public void onPageStarted(WebView view, String url, Bitmap favicon) 
 {
  // Shows each starting URL in the address bar; logout pages stamp the auth time and end
  // autologin's first-attempt pass, and .apk URLs end the process.
  go_url.setText(url);
  Log.d("web", "new url open=" + url.split("[?]")[0]);
  
    if (url.contains(".gwars.io/logout.php"))
    {
     last_auth_changes = time();
     autologin_firstattempt = 0;
    }
    
	if (url.contains(".apk"))
	{
	   save_user_settings("last_oncreate_view", "no");    
       System.exit(0);
	}
    
    // Login, logout and landing pages are kept out of both last_url and the history; own URLs are
    // saved as last_url with the save time that the 10-second restore in onProgressChanged reads.
    if 
    (
      !  (
               (url.contains(".gwars.io/login.php"))
            || (url.contains("www.gwars.io/auth"))
            || (url.contains(".gwars.io/logout.php"))  
            || (url.contains(".gwars.io/logoff.php"))
            || (url.contains(".gwars.io/me.php?logged"))
            || (url.contains(".gwars.io/index.php"))
            || (url.contains(".gwars.io/me/?logged"))
        )         
    )
     
    {
     if (ismyurl(url)==1)
     {
      debug_toast("saving last_url " + url);
      save_user_settings("last_url",url);
      Log.d("web", "saving last url="+url);
      save_user_settings("last_url_from_view",Integer.toString(ViewActivity));
      save_user_settings("last_url_savetime",Integer.toString(time()));
      save_user_settings("user_is_online", "online");
     }
     

     int already_saved = 0; 
     
     // A URL equal to the current entry is not recorded again, which keeps the reloads done by
     // wvGoBack and wvGoForward from adding entries.
     if (wvHistoryPointer > 0) 
     {
      if     (    wvHistory[wvHistoryPointer].equals(url)     ) 
      {
       already_saved = 1; 
      }
      else
      {
       already_saved = 0;   
      }
     }
     
     if (already_saved == 1)
     {
      // we dont save
     }
     else
     {          
         // Recording advances the pointer, wrapping to 0 at the array's 500 slots, and sets the
         // top to it, so forward entries are dropped: from pointer 2 and top 4, a new page lands
         // at 3 and the top becomes 3.
         wvHistoryPointer++;
         
         if (wvHistoryPointer == wvHistory.length) { wvHistoryPointer = 0;}

         wvHistoryTop = wvHistoryPointer;

         wvHistory[wvHistoryPointer] = url;
     }
    }
 }
}

/**
 * Shows a menu for a long-pressed link with entries to open it in a new tab, copy its URL or copy
 * its text.
 */
private void showCustomContextMenu(View view, int x, int y, String link, String text) {
    final Dialog contextMenu = new Dialog(GanjaWars.this);
    contextMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
    contextMenu.setContentView(R.layout.custom_context_menu);
    contextMenu.setCancelable(true);
    contextMenu.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    
    TextView openInNewTabLabel = (TextView) contextMenu.findViewById(R.id.open_in_new_tab);
    TextView openInNewTabUrl = (TextView) contextMenu.findViewById(R.id.open_in_new_tab_url);
    openInNewTabUrl.setText(link);

    TextView copyLinkLabel = (TextView) contextMenu.findViewById(R.id.copy_link);
    TextView copyLinkUrl = (TextView) contextMenu.findViewById(R.id.copy_link_url);
    copyLinkUrl.setText(link);

    TextView copyLinkTextLabel = (TextView) contextMenu.findViewById(R.id.copy_link_text);
    TextView copyLinkTextValue = (TextView) contextMenu.findViewById(R.id.copy_link_text_value);
    copyLinkTextValue.setText(text);

    // A new tab gets one more than the highest tag; it is added, shown and passed to initWebView
    // before go_to_url, because go_to_url loads into whatever wv is at that moment.
    openInNewTabLabel.setOnClickListener(view1 -> {
  	  
        // Generate a new unique tag id for the new Webview
       int wv_tag;
       int wv_id; 
   
       wv_tag = webViewManager.get_max_webview_id() + 1;
       Log.d("webview", "new wv_id = "+ wv_tag);
             
       // Create a new WebView and add it to the container
       webViewManager.add_webview_to_layout(wv_tag);
       current_webview_id = wv_tag ; 
       
       
       webViewManager.show_webview_in_layout(wv_tag);    
       wv_id = webViewManager.get_webview_view_id_by_tag(wv_tag); 
       
       initWebView(wv_id);
       Log.d("webview", " init done, tag = "+wv_id);
       go_to_url(link);       
        contextMenu.dismiss();
  	});

    // Both copy entries put plain text on the clipboard under a label and confirm with a short
    // toast.
    copyLinkLabel.setOnClickListener(view2 -> {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Ссылка скопирована", link));
        Toast.makeText(this, "Ссылка скопирована", Toast.LENGTH_SHORT).show();
        contextMenu.dismiss();
    });

    copyLinkTextLabel.setOnClickListener(view3 -> {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Текст ссылки скопирован", text));
        Toast.makeText(this, "Текст ссылки скопирован", Toast.LENGTH_SHORT).show();
        contextMenu.dismiss();
    });
    
    contextMenu.show();
}



/**
 * Opens the tab list only when at least two tabs exist; updateTabsList fills it, and tapping its
 * outer container closes it.
 */
private void add_page_sel_listener (ImageView page_sel)
{
    page_sel.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
    
    if (webViewManager.get_all_webview_ids().size() > 1) // if there is at least 2 tabs opened
    {
     pagesDialog = new Dialog(GanjaWars.this);
     pagesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
     pagesDialog.setContentView(R.layout.pages_selector);
     
     
     pagesDialog.setCancelable(true);
     
     ScrollView scrollView = (ScrollView) pagesDialog.findViewById(R.id.pages_scroll_view);
     LinearLayout startLayout = (LinearLayout)pagesDialog.findViewById(R.id.tab_list_layout);
     
     // Set the layout width to be 80% of the screen width
     DisplayMetrics displayMetrics = new DisplayMetrics();
     getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
     int width = displayMetrics.widthPixels;
     
     // Calculate the left and right margins to center the layout
     int marginHorizontal = (int) (width * 0.1);
     // On a screen 1080 pixels wide each side margin is 108 and the list is at least 864 wide.
     startLayout.setMinimumWidth((int) (width * 0.8));
     LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
         LinearLayout.LayoutParams.MATCH_PARENT,
         LinearLayout.LayoutParams.WRAP_CONTENT
     );
     
     layoutParams.setMargins(marginHorizontal, 0, marginHorizontal, 0);
     scrollView.setLayoutParams(layoutParams);
     
     
     // Posting the scroll waits until the view has been laid out, so fullScroll reaches the last
     // entry.
     scrollView.post(new Runnable() {
         @Override
         public void run() {
             scrollView.fullScroll(ScrollView.FOCUS_DOWN);
         }
     });
     
     
     // Set the dialog window background to transparent
     Window dialogWindow = pagesDialog.getWindow();
     dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

     pagesDialog.show();
     
     webViewManager.updateTabsList(pagesDialog);
     
     LinearLayout page_container=(LinearLayout) pagesDialog.findViewById(R.id.page_container);
    page_container.setOnClickListener(new View.OnClickListener()
     {
         @Override
         public void onClick(View v) {
          pagesDialog.dismiss();
         }
       });
     
    // After the first layout a top spacer of screen height minus list height minus 10 percent of
    // the screen, never below 0, pushes the list down: 2000 minus 600 minus 200 gives 1200.
    startLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Удаление слушателя, чтобы вызов происходил только один раз
            startLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    
            // Получение текущей высоты элемента
            int elementHeight = startLayout.getHeight();
    
            // Получение высоты экрана
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenHeight = displayMetrics.heightPixels;
    
            // Расчет высоты для spacer, чтобы он тоже появился
            int spacerHeight = (int) (screenHeight - elementHeight - Math.round(screenHeight * 0.1));
    
            // Высота не может быть отрицательной, поэтому устанавливаем минимальное значение 0
            spacerHeight = Math.max(spacerHeight, 0);
    
            // Вывод высоты элементов
            Log.d("Height", "Высота элемента: " + elementHeight);
            Log.d("Height", "Высота экрана: " + screenHeight);
            Log.d("Height", "Высота spacer: " + spacerHeight);
    
            // Установка параметров layout для контейнера ScrollView
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            
            LinearLayout scrollview_container = (LinearLayout) pagesDialog.findViewById(R.id.scrollview_container);
            
            containerParams.setMargins(2, spacerHeight, 0, 40);
            scrollview_container.setLayoutParams(containerParams);
        }
    });
    
    
    } // if 

  } // onCLick
});

}

/**
 * Fetches the messaging token asynchronously and, when a user id longer than one character is
 * stored, saves the token and sends it with the uid, bp value, skipped types, SDK level and app
 * id. Below Android 8.0 the skip list names each disabled type, comma-terminated, such as
 * msg,work, and all, when updates are off.
 */
public void ReportFirebaseToken()
{
    FirebaseMessaging.getInstance().getToken()
    .addOnCompleteListener(new OnCompleteListener<String>() {
        @Override
        public void onComplete(Task<String> task) {
            if (!task.isSuccessful()) {
                Log.d("onstartcommand", "Fetching FCM registration token failed", task.getException());
                return;
            }

            // Get new FCM registration token
            String token = task.getResult();
              
            // A new task object is made for each report, since an AsyncTask can be executed only
            // once.
            ReportFirebaseTokenHTTP get = new ReportFirebaseTokenHTTP(); 
            
            String mUID = read_user_settings("Active_user_id");
            if (mUID.length() > 1)
            {
            	
            String notify_skip = "";
            
            // below Android 8.0 there are no notification channels, so report disabled notification types
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
             if (((GameSettings.getBoolean("do_update", true)) == false)) {	 notify_skip = notify_skip + "all,";   }
             if (((GameSettings.getBoolean("mail_notify", true)) == false)) {  notify_skip = notify_skip + "msg,";   }
             if (((GameSettings.getBoolean("ferma_notify", true)) == false)) {  notify_skip = notify_skip + "ferma,";   }
             if (((GameSettings.getBoolean("work_notify", true)) == false)) {  notify_skip = notify_skip + "work,";   }
             if (((GameSettings.getBoolean("health_notify", true)) == false)) {  notify_skip = notify_skip + "health,";   }
             if (((GameSettings.getBoolean("attack_notify", true)) == false)) {  notify_skip = notify_skip + "attack,";   }
             if (((GameSettings.getBoolean("battle_notify", true)) == false)) {  notify_skip = notify_skip + "inbattle,";   }
            }
             
            save_user_settings("fb_token", token);
            get.execute("https://www.gwars.io/report_firebase.php?state_uid=" + mUID + "&token="+token+ "&bpvalue=" + read_user_settings("Active_user_bp") + "&skipnot="+notify_skip+"&build="+Build.VERSION.SDK_INT + "&app_id=" + read_user_settings("app_id"));
            Log.d("onstartcommand", "asynk started for uid "+mUID);
            }
        }
    });

}

/**
 * Performs each given URL as a GET with 15-second timeouts, reads the body as Windows-1251 and
 * returns all bodies joined; a request that fails adds nothing. onPostExecute, on the UI thread,
 * marks the report as done only when the reply contains the completion marker.
 */
public class ReportFirebaseTokenHTTP extends AsyncTask<String, Void, String> {

	    @Override
	    protected String doInBackground(String... urls) {
	    	
	    	String responseString = "";	    	
	    	
      	    for (String s : urls) { 
      	    	
      	    	Log.d("pageload", "url to load " + s);
      	    	
      	    	String result = "";
                URL url = null;
                HttpURLConnection conn = null;
                try {
                    url = new URL(s);
                    conn = (HttpURLConnection) url.openConnection();
                    
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setDoInput(true);
                     
                    conn.connect();
                    
                    InputStream inputStream = conn.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "cp1251"));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        result += line+"\n";
                    }
                    
                    bufferedReader.close();
                    
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) conn.disconnect();
                }
                
                responseString = responseString + result;
            }
	    
	     return responseString;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	
	    	if ( result.contains("firebase_registration_done") )
	    	{
	    	  save_user_settings("firebase_token_reported", "yes");	
	    	}
	    }
	}




/**
 * Gson stores these fields under their own names, so renaming them makes previously saved tab
 * lists load with missing values.
 */
public class TabData {
    int tabNumber;      // Tab number
    String tabTitle;    // Tab title
    String tabUrl;      // Tab URL

    // Constructor
    public TabData(int tabNumber, String tabTitle, String tabUrl) {
        this.tabNumber = tabNumber;
        this.tabTitle = tabTitle;
        this.tabUrl = tabUrl;
    }
}






}
