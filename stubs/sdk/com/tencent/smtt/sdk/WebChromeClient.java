/*
 * Stand-in for Tencent's X5 (TBS) WebChromeClient: the one callback the app overrides, called by
 * the stand-in WebView.
 */
package com.tencent.smtt.sdk;

public class WebChromeClient {

    public void onProgressChanged(WebView webView, int progress) {
    }
}
