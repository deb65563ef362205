/*
 * Runs PicturePresenter.loadData against a local news server. The PictureView used records each
 * callback in order and marks any call made off the main thread. load polls the main looper until
 * hideLoading arrives or 10 s pass, so the success or error callback is seen together with the
 * loading calls around it.
 */
package com.ctrip.jzhao.main.picture;

import android.os.Looper;

import com.ctrip.jzhao.main.picture.model.PictureResult;
import com.ctrip.jzhao.main.picture.presenter.PicturePresenter;
import com.ctrip.jzhao.main.picture.view.PictureView;
import com.zc.base.retrofit.RetrofitClient;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import stubs.news.NewsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The presenter shows loading, fetches channel u241 items 0-10 from the news stand-in and
 * reports success or error, then hides loading once. One server port for both tests, since
 * RetrofitClient keeps the first base URL.
 */
@RunWith(RobolectricTestRunner.class)
public class PicturePresenterTest {
    private static NewsServer server;
    /**
     * Kept after the server stops so that a restart reuses the same port. The first start passes 0
     * and records the port the server reports.
     */
    private static int port;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = NewsServer.start(port);
            port = server.getPort();
        }
        // The URL is the same on every call, so whichever call RetrofitClient keeps points at this
        // server.
        RetrofitClient.of("http://127.0.0.1:" + port + "/");
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Test
    public void loadDataReportsTheItemsAskedFor() throws Exception {
        List<Object> calls = load();
        assertEquals("showLoading", calls.get(0));
        PictureResult result = (PictureResult) calls.get(1);
        assertEquals("success", result.status);
        // Items 0-10 give ten results, numbered from u241-01 to u241-10.
        assertEquals(10, result.result.size());
        assertEquals("u241-01", result.result.get(0).docid);
        assertEquals("u241-10", result.result.get(9).docid);
        assertEquals("hideLoading", calls.get(2));
        assertEquals(3, calls.size());
    }

    @Test
    public void loadDataReportsErrorWhenServerIsDown() throws Exception {
        // Stopping the server makes the request fail. Setting it to null lets the next @Before
        // start one again on the same port.
        server.stop();
        server = null;
        List<Object> calls = load();
        assertEquals("showLoading", calls.get(0));
        // Only the prefix the view adds is checked, because the message varies. The recorded value
        // is shown if the check fails.
        assertTrue(String.valueOf(calls.get(1)), calls.get(1) instanceof String
                && ((String) calls.get(1)).startsWith("onError "));
        assertEquals("hideLoading", calls.get(2));
        assertEquals(3, calls.size());
    }

    /** Runs loadData with a view that records its calls, until hideLoading or 10 s. */
    private static List<Object> load() throws InterruptedException {
        final List<Object> calls = new ArrayList<Object>();
        new PicturePresenter(new PictureView() {
            @Override
            public void onSuccess(PictureResult result) {
                record(result);
            }

            @Override
            public void onError(String msg) {
                record("onError " + msg);
            }

            @Override
            public void showLoading() {
                record("showLoading");
            }

            @Override
            public void hideLoading() {
                record("hideLoading");
            }

            private void record(Object call) {
                // Calls made off the main looper get a prefix, so the exact-value assertions fail
                // for them.
                calls.add(Looper.myLooper() == Looper.getMainLooper() ? call : "off main: " + call);
            }
        }).loadData();
        long deadline = System.currentTimeMillis() + 10000;
        while (!calls.contains("hideLoading") && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One more idle runs anything posted together with hideLoading, so an extra late call
        // shows up in the size check.
        ShadowLooper.idleMainLooper();
        return calls;
    }
}
