/*
 * Callback type for passing a string from web page script to Java code.
 */
package com.zj0579.cunlei.unit;

public interface WebViewJavaScriptFunction{
    /**
     * js 调用了此方法
     */
    void onJsFunctionCalled(String data);
}
