/*
 * Callback contract of H5Webview. It has one method for each forwarded WebViewClient or
 * WebChromeClient event, taking the same arguments, plus writeLog, which receives the log lines of
 * H5Webview's JavaScript calls.
 */
package com.ctrip.jzhao.base.uc;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Receives the events of an H5Webview: its WebViewClient and WebChromeClient forward every call here.
 */
public interface WebViewEventListener {

    /**
     * Returned unchanged from shouldOverrideUrlLoading; true keeps the WebView from loading url
     * itself.
     */
    boolean overrideUrlLoading(WebView view, String url);

    void onPageStarted(WebView view, String url, Bitmap favicon);

    /**
     * canForward and canBack are the view's history flags, read when the page finished loading.
     */
    void onPageFinished(WebView view, String url, boolean canForward, boolean canBack);

    void receivedError(WebView view, int errorCode, String description, String failingUrl);

    /**
     * Receives the handler from onReceivedSslError without the default cancel, so what happens
     * next is decided here with proceed or cancel.
     */
    void receivedSslError(WebView view, SslErrorHandler handler, SslError error);

    void updateVisitedHistory(WebView view, String url, boolean isReload);

    void onProgressChanged(WebView view, int newProgress);

    void onReceivedTitle(WebView view, String title);

    boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                              WebChromeClient.FileChooserParams fileChooserParams);

    boolean onConsoleMessage(ConsoleMessage consoleMessage);

    void writeLog(String log);
}
