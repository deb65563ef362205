package com.ctrip.ubt.mobile;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.ctrip.jzhao.TestActivity;
import com.ctrip.ubt.mobile.common.DispatcherContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import stubs.analytics.AnalyticsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A scanned debug link registers with the debug stand-in, which orders polling, a screenshot of
 * the activity in front and the end of polling; then the rules of links and commands. The SDK starts
 * once per process: the first test inits it (its own sandbox, for the native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UBTQRDebugTest {
    private static AnalyticsServer server;
    private static String base;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = AnalyticsServer.start(0, 0);
        System.setProperty("analytics.config.url", server.getConfigUrl());
        base = server.getConfigUrl().replace("/config", "/debug/");
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        UBTQRDebug.getInstance().stopQueryTimer();
        server.stop();
    }

    /** Waits for a record, running the main thread's work meanwhile, as a device would. */
    private static String await(String text) throws Exception {
        String record = null;
        for (int i = 0; i < 750 && record == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            record = server.awaitRecord(text, 0);
        }
        assertNotNull("no record with " + text, record);
        return record;
    }

    private static void awaitToast(String text) throws Exception {
        for (int i = 0; i < 500 && !ShadowToast.showedToast(text); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(text, ShadowToast.showedToast(text));
    }

    private static String debugMode() {
        return DispatcherContext.getInstance().getConfigString("Debug_Mode", "");
    }

    @Test
    public void jobDebugLinkScreenshotAndPolling() throws Exception {
        UBTMobileAgent agent = UBTMobileAgent.getInstance();
        agent.init(RuntimeEnvironment.getApplication(), "5000", "client-1", true, Environment.UAT);
        Robolectric.buildActivity(TestActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        server.debugCommand("queryOn");
        server.debugCommand("screenshot");
        server.debugCommand("queryOff");

        assertTrue(agent.processURL("ctrip-ubt://debugOn?" + base + "register"));
        await("debug register vid=" + agent.getVid() + " appid=5000 cid=client-1 env=UAT");
        awaitToast("调试模式已开启");
        assertEquals("1", debugMode());
        await("debug query vid=" + agent.getVid());
        String shot = await("debug screenshot");
        assertTrue(shot, shot.contains("png=320x470") && shot.contains("JTabBar") && shot.contains("vid=" + agent.getVid()));
        await("debug command queryOff");

        assertTrue(agent.processURL("ctrip-ubt://debugOff"));
        assertEquals("0", debugMode());
        awaitToast("调试模式已关闭");
    }

    @Test
    public void rulesOfLinksAndCommands() throws Exception {
        UBTQRDebug debug = UBTQRDebug.getInstance();
        assertFalse(debug.processURL("http://127.0.0.1/debugOn?x"));
        assertFalse(debug.processURL("no link"));
        assertEquals("0", debugMode());

        // a registration answered with an error: the toast tells its code, the mode stays off
        assertTrue(debug.processURL("ctrip-ubt://debugOn?" + base + "none"));
        awaitToast("调试模式开启失败, 网络故障, 返回代码:404");
        assertEquals("0", debugMode());
        // a link naming another server than the SDK's own is no debug link
        assertFalse(debug.processURL("ctrip-ubt://debugOn?" + base.replace("127.0.0.1", "localhost") + "register"));
        assertEquals("0", debugMode());
        // a registration answered with debugOff: the mode goes on when it is taken, then its command turns it off
        server.debugCommand("debugOff");
        assertTrue(debug.processURL("ctrip-ubt://debugOn?" + base + "register"));
        for (int i = 0; i < 500 && !ShadowLog.getLogs().toString().contains("cmd=debugOff"); i++) {
            Thread.sleep(20);
        }
        awaitToast("调试模式已开启");
        assertEquals("0", debugMode());

        HashMap<String, String> cmd = debug.parseResultJson("{\"cmds\":[{\"cmd\":\"debugOn\"},{\"cmd\":\"debugOff\"}]}");
        debug.executeCommand(cmd, "v");
        assertEquals("1", debugMode());
        cmd.put("cmd", "debugOff");
        debug.executeCommand(cmd, "v");
        assertEquals("0", debugMode());

        // queryOn polls query_uri + vid; queryOff stops it before the first poll
        cmd = debug.parseResultJson("{\"cmds\":[{\"cmd\":\"queryOn\",\"query_uri\":\"" + base + "query?vid=\"}]}");
        debug.executeCommand(cmd, "rule");
        cmd.put("cmd", "queryOff");
        debug.executeCommand(cmd, "rule");
        assertNull(server.awaitRecord("vid=rule", 1500));

        // a screenshot of a window smaller than the screen keeps the window's size; none without a drawing
        View small = new View(RuntimeEnvironment.getApplication());
        small.layout(0, 0, 100, 50);
        Bitmap shot = debug.screenshot(small);
        assertEquals(100, shot.getWidth());
        assertEquals(50, shot.getHeight());
        assertNull(debug.screenshot(new View(RuntimeEnvironment.getApplication())));
    }
}
