/*
 * Starts a local analytics server with an HTTP config URL and a TCP port, names it in the
 * "analytics.config.url" property, and drives UBTMobileAgent against it. startAgent initialises
 * the agent and waits up to 10 s for DISPATCH_URL in the dispatcher config. await then looks up to
 * 30 s for a collected record containing the given text. Test methods run in name order, so the
 * job test runs before the rules test, which stops the server and restarts it on the same ports.
 */
package com.ctrip.ubt.mobile;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.ctrip.ubt.mobile.common.DispatcherContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stubs.analytics.AnalyticsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The agent's calls reach the collector stand-in, queued (HTTP) and real-time (TCP); then the
 * rules: bad arguments and repeats dropped and reported, nothing lost while the collector is down
 * or across appTerminated. The SDK initialises once per process, as in the app, so the second
 * test goes on with the agent of the first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UBTMobileAgentTest {
    private static AnalyticsServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // The ports are read back from the server later rather than fixed here.
        server = AnalyticsServer.start(0, 0);
        System.setProperty("analytics.config.url", server.getConfigUrl());
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        server.stop();
    }

    private static UBTMobileAgent startAgent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UBTMobileAgent agent = UBTMobileAgent.getInstance();
        agent.init(app, "5000", "client-1", true, Environment.UAT);
        long end = System.currentTimeMillis() + 10000;
        // An empty DISPATCH_URL means the config has not arrived yet. After 10 s the loop returns
        // anyway, and the later awaits then fail.
        while (DispatcherContext.getInstance().getConfigString("DISPATCH_URL", "").isEmpty()
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return agent;
    }

    private static String await(String text) throws Exception {
        String record = server.awaitRecord(text, 30000);
        assertNotNull("no record with " + text, record);
        return record;
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Keys sit at even positions, each as a String followed by its value.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void jobEveryCallReachesTheCollector() throws Exception {
        UBTMobileAgent agent = startAgent();
        agent.setGlobalVars(map("UID", "u1"));
        agent.sendEvent("click", "btn_book", "booking", map("hotel", "h1"));
        agent.trace("search", map("city", "sha"));
        agent.traceWithCode("pay").trace(map("amount", "12"));
        agent.sendMetric("load.time", 120, Collections.singletonMap("net", "wifi"));
        agent.trackMonitor("net.fail", 3, Collections.singletonMap("host", "h"));
        // Page views get consecutive ids. Here home is firstPv, detail is firstPv+1, the hybrid
        // page is firstPv+2, and records from its JS logs carry firstPv+3.
        int firstPv = agent.startPageView("home");
        agent.appendCurrentPVAttributes(map("from", "ad"));
        agent.startPageView("detail");
        agent.initDeltaMetric("mem", 100);
        agent.sendDeltaMetric("mem", 130, null);
        String hybrid = agent.startHybridPage("h5page");
        // Each JS log names h5page first in its c array, and each of the three data types must be
        // accepted.
        assertTrue(agent.trackJSLog("log", map("dataType", "uinfo", "c", "[\"h5page\",\"\",\"\",\"41\"]", "d", "[\"x\",\"\",\"\"]")));
        assertTrue(agent.trackJSLog("log", map("dataType", "t", "c", "[\"h5page\",\"\",\"\",\"41\"]", "d", map("k", "v"))));
        assertTrue(agent.trackJSLog("log", map("dataType", "restiming", "c", "[\"h5page\",\"\",\"\",\"41\"]", "d", "{\"name\":\"a.js\"}")));
        agent.wrapReactJSException(map("message", "boom", "stack",
                Arrays.asList(map("methodName", "render", "file", "index.js", "lineNumber", 3, "column", 7))));

        // This event comes before any startPageView, hence page=undefine, and it carries the
        // global vars set above.
        assertTrue(await("m_action page=undefine").contains("name=click value=btn_book/booking extra={hotel=h1} appid=5000 cid=client-1 vars={UID=u1}"));
        assertTrue(await("name=search").contains("extra={city=sha}"));
        assertTrue(await("name=pay").contains("extra={amount=12}"));
        assertTrue(await("name=load.time value=120.0").contains("extra={net=wifi}"));
        assertTrue(await("m_monitor page=undefine").contains("name=net.fail value=3.0 extra={host=h}"));
        // A monitor record must also arrive in real time, marked via=TCP.
        assertTrue(await("via=TCP").startsWith("m_monitor"));
        // Each page view names the previous page and its id. The first has none, which shows as
        // undefine#.
        assertTrue(await("m_pv page=home pvid=" + firstPv).contains("name=prev undefine#"));
        assertTrue(await("m_pv page=detail pvid=" + (firstPv + 1)).contains("name=prev home#" + firstPv));
        // Leaving home for detail closes home's view with a duration metric that keeps the
        // attribute appended while home was current.
        String duration = await("name=fx.ubt.mobile.pv.duration");
        assertTrue(duration.contains("page=home") && duration.contains("pagecode=home") && duration.contains("from=ad"));
        // The delta metric reports 130 minus the initial 100, which is 30.
        await("name=mem value=30.0");
        assertEquals(String.valueOf(firstPv + 2), JSON.parseObject(hybrid).getString("pvid"));
        await("m_hybrid page=h5page pvid=" + (firstPv + 3) + " name=uinfo value=[\"x\",\"h5page\",\"" + (firstPv + 2) + "\"]");
        assertTrue(await("name=t value=").contains("\"k\":\"v\""));
        assertTrue(await("name=restiming").contains("value=[{\"name\":\"a.js\"}]"));
        assertTrue(await("name=error").contains("boom"));
        Map<String, String> page = agent.getCurrentPage();
        // While a hybrid page is current, the native page is empty and the page is marked hybrid.
        assertEquals("", page.get("page"));
        assertEquals("true", page.get("hybrid"));
        assertEquals("client-1", page.get("clientcode"));
    }

    @Test
    public void rulesDropBadAndRepeatedRecordsAndKeepUnsentOnes() throws Exception {
        UBTMobileAgent agent = startAgent();
        // A blank event type and an empty trace name are rejected and reported as dataloss with
        // reason errorarg. No record with a blank name is sent.
        agent.sendEvent(" ", "t", "c", null);
        agent.trace("", "x");
        assertTrue(await("name=fx.ubt.mobile.dataloss").contains("reason=errorarg"));
        assertNull(server.awaitRecord("name= ", 100));

        // with the repeat threshold lowered to 1, the second event in a row is dropped and reported
        DispatcherContext.getInstance().updateConfig("EVENT_THRESHOLD_MAXREPEAT", "1");
        // Waits until the clock is at most 20 ms past a whole second, so the events that follow
        // are sent early in one second.
        while (System.currentTimeMillis() % 1000 > 20) {
            Thread.sleep(1);
        }
        agent.sendMetric("before.repeat", 1, null);
        agent.sendEvent("repeat", "first", "c", null);
        agent.sendEvent("repeat", "second", "c", null);
        // The threshold is restored at once so that later records of this test are not dropped.
        DispatcherContext.getInstance().updateConfig("EVENT_THRESHOLD_MAXREPEAT", "200");
        // The one dropped event is reported as dataloss with value 1.0 and reason maxrepeat. The
        // first event still arrives and the second never does.
        assertTrue(await("reason=maxrepeat").contains("name=fx.ubt.mobile.dataloss value=1.0"));
        await("value=first/c");
        assertNull(server.awaitRecord("value=second/c", 1000));

        // with the collector stopped, records are kept, also across appTerminated and the next start
        int httpPort = Integer.parseInt(server.getConfigUrl().split(":")[2].split("/")[0]);
        int tcpPort = server.getTcpPort();
        server.stop();
        agent.sendEvent("offline", "t", "c", null);
        agent.trace("offline.rt", "x", (short) 99);
        agent.trackMonitor("offline.monitor", 1, null);
        agent.startPageView("last");
        // Gives the agent time to try sending while the collector is down, before the app is
        // terminated.
        Thread.sleep(1500);
        agent.appTerminated();
        server = AnalyticsServer.start(httpPort, tcpPort);
        // Initialising again, as on the next start, must send everything kept while the collector
        // was down, including the duration of the last page view.
        UBTInitiator.getInstance().initializeUBT(RuntimeEnvironment.getApplication(), true, Environment.UAT);
        await("name=offline value=t/c");
        await("name=offline.rt");
        await("name=offline.monitor");
        await("m_pv page=last");
        assertTrue(await("pagecode=last").contains("name=fx.ubt.mobile.pv.duration"));
    }
}
