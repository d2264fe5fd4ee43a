/*
 * Shows a web page full screen on a second display: the Presentation builds a WebView in onCreate,
 * with JavaScript and DOM storage on, and loads the URL given at construction.
 */
package com.cydera.pos;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.webkit.WebView;

/**
 * Presentation on the customer-facing display: a WebView filling the screen with the given URL.
 */
final class CustomerDisplayPresentation extends Presentation {
    private final String url;

    CustomerDisplayPresentation(Context outerContext, Display display, String url) {
        super(outerContext, display);
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext() here is the Presentation's own context for its display, so the WebView
        // takes the second screen's metrics.
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        setContentView(webView);
        webView.loadUrl(url);
    }
}
