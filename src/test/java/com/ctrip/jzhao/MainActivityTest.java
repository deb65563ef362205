/*
 * Exercises MainActivity's web screen by calling the WebViewClient and WebChromeClient it
 * installed, as the WebView would, and then checking views, loaded URLs, toasts and started
 * activities. launch builds the activity from the app's launcher intent before each test and
 * caches the WebView, its shadow and both clients for the test. Back is pressed through the key
 * listener set on the WebView and answered through the shadow's last JavaScript callback, so each
 * answer must come in the order the activity asks.
 */
package com.ctrip.jzhao;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ctrip.jzhao.base.uc.H5Webview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main web screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so that a test can take the activity on through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private H5Webview webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;
    private WebChromeClient chromeClient;

    @Before
    public void launch() {
        // The launcher intent starts the activity as from the home screen, without any deep-link
        // url.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ctrip.jzhao");
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        webView = (H5Webview) activity.findViewById(R.id.webbrowser_webview);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
        chromeClient = shadowWebView.getWebChromeClient();
    }

    @Test
    public void loadsHomeFollowsProgressAndOpensOrders() {
        assertEquals(MainActivity.mHomeUrl, shadowWebView.getLastLoadedUrl());
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.webbrowser_progressbar);
        View order = activity.findViewById(R.id.btnSuspension);

        // Progress of 60 while loading shows the bar at 60 and keeps the order button visible.
        // Finishing the page hides the bar.
        client.onPageStarted(webView, MainActivity.mHomeUrl, null);
        chromeClient.onProgressChanged(webView, 60);
        assertEquals(60, progressBar.getProgress());
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(View.VISIBLE, order.getVisibility());
        client.onPageFinished(webView, MainActivity.mHomeUrl);
        assertEquals(View.GONE, progressBar.getVisibility());

        // Clicking the floating order button loads URL_CHADAN, and a progress update on that page
        // hides the button.
        order.performClick();
        assertEquals(MainActivity.URL_CHADAN, shadowWebView.getLastLoadedUrl());
        chromeClient.onProgressChanged(webView, 10);
        assertEquals(View.GONE, order.getVisibility());

        // URLs under the osd path are handled by the client, while other pages of the same site
        // load in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://m.ctrip.com/webapp/cars/osd/osd/osd?id=1"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://m.ctrip.com/webapp/cars/other"));
    }

    @Test
    public void errorOverlayAndRetry() {
        View overlay = activity.findViewById(R.id.flayErrorLayout);
        View error = activity.findViewById(R.id.rl_error);
        // A host lookup failure followed by the page finishing shows both the error overlay and
        // its error panel.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://m.ctrip.com/failed");
        client.onPageFinished(webView, "https://m.ctrip.com/failed");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, error.getVisibility());

        // Retry reloads the failed URL and hides the panel at once. The overlay stays until the
        // retried page finishes with no new error.
        activity.findViewById(R.id.btn_retry).performClick();
        assertEquals("https://m.ctrip.com/failed", shadowWebView.getLastLoadedUrl());
        assertEquals(View.GONE, error.getVisibility());
        client.onPageFinished(webView, "https://m.ctrip.com/failed");
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void backAsksThePageThenHistoryThenExitsOnTheSecondPress() {
        // The page is first asked whether window.backAction exists, and the answer "true" makes
        // the activity call it.
        pressBack();
        assertEquals("window.backAction!=undefined", shadowWebView.getLastEvaluatedJavascript());
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("window.backAction()", shadowWebView.getLastEvaluatedJavascript());

        // After "false" for backAction, a second query is evaluated. The answer "true" to it makes
        // the activity call the hotelInterface back handler.
        pressBack();
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("window.hotelInterface.backEventHandler()", shadowWebView.getLastEvaluatedJavascript());

        // A page that never answers counts as having no handler.
        shadowWebView.setCanGoBack(true);
        // Neither query is answered here. After 3 s of looper time, the activity goes back in the
        // WebView history once.
        pressBack();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, shadowWebView.getGoBackInvocations());

        shadowWebView.setCanGoBack(false);
        // With no history and no handlers, the first press only shows the exit toast.
        pressBackOnPageWithoutHandlers();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A press 2.5 s after the previous one does not exit and starts the wait over. The press
        // 0.5 s after it exits, although it comes 3 s after the first press.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(2500));
        pressBackOnPageWithoutHandlers();
        assertFalse(activity.isFinishing());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
        pressBackOnPageWithoutHandlers();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void outsideAppsSslAndFileChooser() {
        // A non-web scheme is not loaded. It is started as an intent whose data is the same URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        // With activity checking on, starting an intent that nothing resolves throws, as on a
        // device without that app. The second scheme therefore ends in the activity's
        // not-installed toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startapp"));
        assertEquals("没有安装支付宝", ShadowToast.getTextOfLatestToast());

        final boolean[] cancelled = new boolean[1];
        // The client must answer an SSL error by cancelling the handler, even when the SslError
        // passed is null.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        // Checking is turned off again so that the chooser intent is recorded even though nothing
        // here resolves it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        final Uri[][] picked = new Uri[1][];
        // Returning true means the activity took the callback. It starts a chooser for a result
        // and passes the picked URI back as a one-element array.
        assertTrue(chromeClient.onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                picked[0] = value;
            }
        }, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/image/7")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/image/7")}, picked[0]);
    }

    @Test
    public void nativeBridgeIsAddedAndRemoved() {
        assertNotNull(shadowWebView.getJavascriptInterface("native"));
        // Destroying the activity must remove the "native" JavaScript interface from the WebView.
        controller.pause().stop().destroy();
        assertNull(shadowWebView.getJavascriptInterface("native"));
    }

    private void pressBackOnPageWithoutHandlers() {
        pressBack();
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    }

    private void pressBack() {
        // The activity handles back through the WebView's OnKeyListener, so the listener is read
        // from View's private fields and called with a key-down event.
        Object listenerInfo = ReflectionHelpers.getField(webView, "mListenerInfo");
        View.OnKeyListener onKey = ReflectionHelpers.getField(listenerInfo, "mOnKeyListener");
        onKey.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
