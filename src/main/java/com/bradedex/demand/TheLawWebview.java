package com.bradedex.demand;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtenix.funnetworks.FunNetworks;

/**
 * Shows the page (EULA or privacy policy) whose address comes in the extra "WebViewUrl"; back
 * closes it.
 */
public class TheLawWebview extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Without a WebViewClient, links in the page would open in an outside browser instead of
        // this view.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra("WebViewUrl");
        // With no "WebViewUrl" extra, the activity stays open on a blank view.
        if (url != null) {
            webView.loadUrl(FunNetworks.replaceApps2Maybe(url, this));
        }
    }
}
