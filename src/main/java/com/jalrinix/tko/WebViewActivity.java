/*
 * Shows one full-screen WebView that loads the URL stored by SessionManager; the plain
 * WebViewClient makes links open inside this view rather than in a browser app.
 */
package com.jalrinix.tko;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        webView.loadUrl(new SessionManager(this).getUrl());
    }
}
