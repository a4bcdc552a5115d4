/*
 * Layout-inflated WebView subclass whose only change is that its constructor turns on JavaScript
 * for the pages it loads.
 */
package com.zj0579.cunlei.unit;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

//x5内核的webview，布局中直接使用；开启js，游戏页面要调用android对象
public class X5WebView extends WebView {

    public X5WebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        getSettings().setJavaScriptEnabled(true);
    }
}
