/*
 * Checks that app start-up stores a client id in the "ClientId" preferences, uses the same id with
 * colons removed, and registers that id with a local push server. The class setup starts that
 * server and names it in the "pushsdk.server" property before any test, so the application
 * Robolectric creates for the test connects there.
 */
package com.ctrip.jzhao;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ctrip.jzhao.utils.ClientIdUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.push.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start makes and keeps a client id and registers it with the push server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartupTest {
    private static PushServer pushServer;

    @BeforeClass
    public static void startPushServer() throws Exception {
        // The port is read back from the server rather than fixed, so the property names whichever
        // port it bound.
        pushServer = PushServer.start(0);
        System.setProperty("pushsdk.server", "127.0.0.1:" + pushServer.getPort());
    }

    @AfterClass
    public static void stopPushServer() throws Exception {
        pushServer.stop();
    }

    @Test
    public void startMakesKeepsAndRegistersClientId() throws Exception {
        JZApplication app = (JZApplication) RuntimeEnvironment.getApplication();
        String kept = app.getSharedPreferences("ClientId", Context.MODE_PRIVATE).getString("ClientId", "");
        assertFalse(kept.isEmpty());
        // The stored form may contain colons, while the id in use is the same text with them
        // removed.
        assertEquals(kept.replace(":", ""), ClientIdUtil.getClientId());
        // awaitClient waits up to 10000 ms for the app to register and returns the id the server
        // got, which must equal the id in use.
        assertEquals(ClientIdUtil.getClientId(), pushServer.awaitClient(10000));

        // without the phone-state permission an id is made all the same
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // Generating again with the permission off must give the same id that getClientId returns
        // afterwards.
        String made = ClientIdUtil.generateClientId();
        assertEquals(made, ClientIdUtil.getClientId());
    }
}
