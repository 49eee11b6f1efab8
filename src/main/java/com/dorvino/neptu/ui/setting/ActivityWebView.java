/*
 * Displays either a web page or an HTML string in a WebView, with a title and a share button for
 * the page address in the title bar. The content comes from the static URL, BODY and TITLE fields,
 * which must be set before the activity starts; they are saved in the instance state and restored
 * when the activity is recreated and URL is null. Links open in the same WebView, and the back key
 * steps back through its history before closing the screen.
 */
package com.dorvino.neptu.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvino.neptu.R;
import com.dorvino.neptu.ui.ActivityBase;

import common.util.CommonUtils;

public class ActivityWebView extends ActivityBase {

    public static String URL;
    public static String BODY;
    public static String TITLE = "";
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the fields only when the statics were lost, for example after the process was
        // killed and the activity recreated; a non-null URL is left as it is.
        if (savedInstanceState != null && URL == null) {
            URL = savedInstanceState.getString("web_view_url");
            BODY = savedInstanceState.getString("web_view_body");
            TITLE = savedInstanceState.getString("web_view_title", "");
        }
        setContentView(R.layout.web_view);

        initViews();
        initTitleViews();
        setTitle(TITLE);

        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setButtonTitleRightImageClick(R.drawable.title_share, shareClickListener);
    }

    final void initViews() {
        webView = (WebView) findViewById(R.id.web_view);
        // URL must not be null here; an empty string means BODY holds HTML to render with no base
        // URL.
        if (URL.equals("")) {
            webView.loadDataWithBaseURL(null, BODY, "text/html", "utf-8", null);
        } else {
            webView.loadUrl(URL);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes each load fetch from the network instead of the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url); //覆写shouldOverrideUrlLoading实现内部显示网页
                return true; //默认false 打开系统浏览器 由于自定义webClient所以需要自己控制
            }
        });
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("web_view_url", URL);
        outState.putString("web_view_body", BODY);
        outState.putString("web_view_title", TITLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 当所按的键系后退健且webview的canGoBack返回true(可回退)
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = URL;
            // Nothing is shared for HTML-body pages, whose URL is empty.
            if (!CommonUtils.isNullOrEmpty(url)) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                // The MIME type is text/plain, matching the URL held as text in the extra.
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
            }
        }
    };
}
