package com.renvotia.GanjaWars.ru;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A tab's WebView that can answer a page's file input: the page's request opens the system
 * picker from the tab's activity, and the activity hands the picker's result back through
 * onActivityResult. The WebChromeClient that the app sets keeps receiving the page's progress
 * and its alert and confirm dialogs.
 */
public class AdvancedWebView extends WebView {

    public static final int REQUEST_CODE_FILE_PICKER = 51426;

    private String uploadableFileTypes = "*/*";
    private ValueCallback<Uri[]> fileUploadCallback;

    public AdvancedWebView(Context context) {
        super(context);
    }

    public void setUploadableFileTypes(String mimeType) {
        uploadableFileTypes = mimeType;
    }

    @Override
    public void setWebChromeClient(final WebChromeClient client) {
        super.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                client.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return client.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return client.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                openFileInput(filePathCallback);
                return true;
            }
        });
    }

    private void openFileInput(ValueCallback<Uri[]> filePathCallback) {
        // a request that was never answered is closed before the next one, so the page can ask again
        if (fileUploadCallback != null) {
            fileUploadCallback.onReceiveValue(null);
        }
        fileUploadCallback = filePathCallback;

        Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType(uploadableFileTypes);
        ((Activity) getContext()).startActivityForResult(picker, REQUEST_CODE_FILE_PICKER);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE_FILE_PICKER || fileUploadCallback == null) {
            return;
        }
        Uri[] picked = null;
        if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
            picked = new Uri[]{intent.getData()};
        }
        fileUploadCallback.onReceiveValue(picked);
        fileUploadCallback = null;
    }
}
