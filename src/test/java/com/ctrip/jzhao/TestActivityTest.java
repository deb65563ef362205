/*
 * Checks the tab screen. The tab bar's second child holds the tab items, each tab shows a
 * TestFragment found by its "index" argument, and each fragment's WebView loads a URL under BASE.
 * The single test clicks tabs, then drives the first fragment's WebViewClient through link
 * overrides and an error with retry. Last, it calls onBack and advances the main looper so the
 * unanswered page handlers time out.
 */
package com.ctrip.jzhao;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.devio.jtabbar.JTabItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tab screen shows the selected tab's fragment on its URL; a click switches tab.
 */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    private static final String BASE = "https://m.ctrip.com/webapp/cars/izuche";

    @Test
    public void tabsSwitchFragmentsAndTheirLinks() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // Child 1 of the tab bar is the row of items. In it, child 0 is the first tab and child 1
        // carries a badge showing 8.
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabBar)).getChildAt(1);
        // The first tab starts selected, which shows in its text colour.
        assertEquals(0xff46c11b, ((JTabItem) row.getChildAt(0)).getTextView().getCurrentTextColor());
        assertEquals("8", ((TextView) row.getChildAt(1).findViewById(R.id.tab_txt_badge)).getText().toString());
        TestFragment first = fragment(activity, 0);
        assertTrue(first.isVisible());
        assertEquals(BASE, shadowOf(first.webView).getLastLoadedUrl());

        row.getChildAt(2).performClick();
        // Two clicks on the same tab give only one toast, so the click on the tab that is already
        // selected shows nothing more.
        row.getChildAt(2).performClick();
        // Fragment transactions run on the main looper, so it is idled before visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("你单击了：2", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        TestFragment third = fragment(activity, 2);
        assertTrue(third.isVisible() && first.isHidden());
        assertEquals(BASE + "/custoinfo", shadowOf(third.webView).getLastLoadedUrl());
        row.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isVisible() && third.isHidden());

        WebViewClient client = shadowOf(first.webView).getWebViewClient();
        first.webView.loadUrl("http://127.0.0.1/other");
        // The orders link is overridden, and the fragment's WebView loads BASE again in place of
        // the URL loaded just before.
        assertTrue(client.shouldOverrideUrlLoading(first.webView, BASE + "/myctrip/orders"));
        assertEquals(BASE, shadowOf(first.webView).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(first.webView, "weixin://pay"));
        assertEquals("weixin://pay", shadowOf(activity).getNextStartedActivity().getDataString());

        View overlay = first.getView().findViewById(R.id.flayErrorLayout);
        // -2 is WebViewClient's host lookup error code.
        client.onReceivedError(first.webView, -2, "net", "http://127.0.0.1/fail");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Retry reloads the failed URL, and the overlay goes only once that page finishes.
        first.getView().findViewById(R.id.btn_retry).performClick();
        client.onPageFinished(first.webView, "http://127.0.0.1/fail");
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals("http://127.0.0.1/fail", shadowOf(first.webView).getLastLoadedUrl());

        // Back: no page handler answers in time, so the web history goes back.
        shadowOf(first.webView).setCanGoBack(true);
        first.onBack(KeyEvent.KEYCODE_BACK, null);
        // Two one-second idles let the wait for the page handlers run out, after which the
        // fragment goes back in the WebView history once.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, shadowOf(first.webView).getGoBackInvocations());
    }

    private static TestFragment fragment(TestActivity activity, int index) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Matches on the index argument each fragment was given, so the order of the manager's
            // list does not matter. Returns null when no fragment has that index.
            if (f.getArguments().getInt("index") == index) {
                return (TestFragment) f;
            }
        }
        return null;
    }
}
