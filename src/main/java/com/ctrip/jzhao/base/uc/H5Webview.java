/*
 * Sets up a WebView for H5 pages, passes its client callbacks to one WebViewEventListener, and
 * runs JavaScript in two ways. executeJS ignores the result, while checkLizardIsSupported hands
 * the listener exactly one answer: the page's value, or "false" after a timeout. init installs
 * both clients and the listener, so events that come before init are not forwarded and writeLog
 * drops its messages until then.
 */
package com.ctrip.jzhao.base.uc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView of the H5 pages: JavaScript and DOM storage on, every client event handed to a
 * WebViewEventListener, and JavaScript checks whose answer arrives on the UI thread.
 */
public class H5Webview extends WebView {
    /**
     * How long a JavaScript check may take before it counts as unsupported.
     */
    private static final long JS_RESULT_TIMEOUT = 1000;

    /**
     * The pending timeout of the last check; removed when the view is destroyed.
     */
    public Runnable runnable;
    /**
     * Set by init and null before it, which is why writeLog checks for null.
     */
    private WebViewEventListener listener;

    public interface JavaScriptExecuteResultListener {
        void onResult(String retString);
    }

    public H5Webview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Activity activity, final WebViewEventListener listener) {
        this.listener = listener;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Each override only forwards its call. The boolean ones return the listener's answer, so
        // the listener decides whether a URL load is taken over (true) or a file chooser is
        // handled.
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return listener.overrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                listener.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The history flags are read once the page has finished, so they already count
                // this load.
                listener.onPageFinished(view, url, view.canGoForward(), view.canGoBack());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.receivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // super is not called, so the default cancel never happens here; the listener
                // decides with handler.proceed() or handler.cancel().
                listener.receivedSslError(view, handler, error);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                listener.updateVisitedHistory(view, url, isReload);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                listener.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                listener.onReceivedTitle(view, title);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                return listener.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return listener.onConsoleMessage(consoleMessage);
            }
        });
    }

    /**
     * Evaluates a JavaScript expression and hands its result ("true", "false", ...) to the listener
     * once; a page that does not answer in time gives "false".
     */
    public void checkLizardIsSupported(final String js, final JavaScriptExecuteResultListener resultListener) {
        // A one-element array lets both anonymous callbacks share a single flag. The delayed
        // runnable and the evaluateJavascript callback both run on the UI thread, so the flag
        // needs no lock.
        final boolean[] answered = new boolean[1];
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (!answered[0]) {
                    answered[0] = true;
                    writeLog("timeout: " + js);
                    resultListener.onResult("false");
                }
            }
        };
        // Only the latest check's timeout is kept in this field; an earlier pending one is
        // replaced but not removed from the queue.
        runnable = timeout;
        // The timer starts before the script is evaluated, so a page that never calls back still
        // gets "false" once JS_RESULT_TIMEOUT (1000 ms) has passed.
        postDelayed(timeout, JS_RESULT_TIMEOUT);
        evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // Whichever comes first, the answer or the timeout, sets answered, and the other
                // then does nothing. Example: if the answer arrives at 1200 ms, "false" was
                // already delivered at 1000 ms and the late value is dropped.
                if (!answered[0]) {
                    answered[0] = true;
                    // Cancels the pending timeout so it does not sit in the handler queue; the
                    // answered flag would stop it anyway.
                    removeCallbacks(timeout);
                    writeLog(js + " = " + value);
                    resultListener.onResult(value);
                }
            }
        });
    }

    public void executeJS(String js) {
        writeLog("execute: " + js);
        // With a null callback the script's result is discarded.
        evaluateJavascript(js, null);
    }

    private void writeLog(String log) {
        if (listener != null) {
            listener.writeLog(log);
        }
    }
}
