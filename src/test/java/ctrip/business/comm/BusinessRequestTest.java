/*
 * Drives business requests through Executors.doService against a local business server, which is
 * started once for the class on the port named by the system property "business.server.port".
 * Before each test the login manager is set to DEV. The helper entity marks a token's thread state
 * active and attaches a bean, and clientIDEntity adds a ClientIDRequest and the connection and
 * encoding flags. The tests cover short and keep-alive connections and pool scanning, client id
 * refresh, the Sender callback path, and the response states and error codes of each failure. The
 * failure test moves to BATTLE and local sockets step by step, so its steps depend on their order.
 */
package ctrip.business.comm;

import android.content.Context;
import android.net.ConnectivityManager;

import ctrip.business.BusinessRequestEntity;
import ctrip.business.BusinessResponseEntity;
import ctrip.business.CtripBusinessBean;
import ctrip.business.ThreadStateEnum;
import ctrip.business.ThreadStateManager;
import ctrip.business.base.logical.Sender;
import ctrip.business.base.logical.SenderCallBack;
import ctrip.business.base.logical.SenderResultModel;
import ctrip.business.login.CTLoginManager;
import ctrip.business.model.ClientIDRequest;
import ctrip.business.model.ClientIDResponse;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.business.BusinessServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * Requests to the business stand-in server (environment DEV, from the settings), and the
 * failures of a request.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessRequestTest {
    /**
     * Shared by every test in the class; it exists only between startServer and stopServer.
     */
    private static BusinessServer server;

    /** A request for a service code the stand-in does not serve. */
    public static class UnknownServiceRequest extends CtripBusinessBean {
        public String text = "你好";
        private final String code;

        /**
         * The code given here is what getRealServiceCode reports, so each test picks the service
         * code that is sent.
         */
        UnknownServiceRequest(String code) {
            this.code = code;
        }

        @Override
        public String getRealServiceCode() {
            return code;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // This is the same property that SocketFactoryTest expects the DEV environment to resolve
        // to.
        server = BusinessServer.start(Integer.getInteger("business.server.port"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void setUp() {
        // Both calls run before every test because failuresGiveStatesAndCodes switches to BATTLE
        // with a local address; without the reset a later test would keep that environment.
        CTLoginManager.getInstance().init(RuntimeEnvironment.getApplication(), "");
        CTLoginManager.getInstance().setEnvironment(CTLoginManager.Environment.DEV);
    }

    private static BusinessRequestEntity entity(CtripBusinessBean bean, String token) {
        // The token must be active before the request; setting the same token to cancel later is
        // how a running request is stopped.
        ThreadStateManager.setThreadState(token, ThreadStateEnum.activite);
        BusinessRequestEntity entity = BusinessRequestEntity.getInstance();
        entity.setToken(token);
        entity.setRequestBean(bean);
        return entity;
    }

    private static BusinessRequestEntity clientIDEntity(String token, boolean shortConn, boolean protocolBuffer) {
        ClientIDRequest request = new ClientIDRequest();
        // The device id follows the token, so "keep1" sends "device-keep1" and every request is
        // told apart.
        request.deviceID = "device-" + token;
        BusinessRequestEntity entity = entity(request, token);
        entity.setShortConn(shortConn);
        entity.setProtocolBuffer(protocolBuffer);
        return entity;
    }

    private static String newClientID(BusinessResponseEntity response) {
        // State "0" is the success this helper insists on; the failure cases below expect "1", or
        // "2" when cancelled.
        assertEquals("0", response.getResponseState());
        return ((ClientIDResponse) response.getResponseBean()).clientID;
    }

    @Test
    public void doServiceOverShortAndKeepAliveConnections() throws Exception {
        // A short connection with protocol buffer must yield "32" followed by 18 digits, 20
        // characters in all.
        String id = newClientID(Executors.doService(clientIDEntity("short", true, true), ClientIDResponse.class));
        assertTrue(id, id.matches("32\\d{18}"));

        // Both keep-alive requests must go over one pooled connection, hence one connection in the
        // pool with a request count of 2.
        String first = newClientID(Executors.doService(clientIDEntity("keep1", false, false), ClientIDResponse.class));
        String second = newClientID(Executors.doService(clientIDEntity("keep2", false, false), ClientIDResponse.class));
        assertFalse(first.equals(second));
        ConnectionPool pool = KeepAliveManager.getInstance().getConnectionPool();
        assertEquals(1, pool.getAllConnections().size());
        assertEquals(2, pool.getAllConnections().get(0).getRequestCount());

        // With unusedKeepAliveTime at 0 and a 5 ms sleep, the pooled connection counts as idle and
        // the scan removes it. The setting is restored before the assertion, so a failing check
        // cannot leave it at 0.
        long unused = NetworkConfig.unusedKeepAliveTime;
        NetworkConfig.unusedKeepAliveTime = 0;
        Thread.sleep(5);
        KeepAliveManager.getInstance().doScanConnectionPool();
        NetworkConfig.unusedKeepAliveTime = unused;
        assertTrue(pool.getAllConnections().isEmpty());
    }

    @Test
    public void refreshClientIDIfNeedFetchesAndSavesANewOne() {
        // The saved id starts with "15" and isCurrentNewClientID reports false for it, so the
        // refresh has to fetch a new id, which starts with "32".
        CTLoginManager.getInstance().saveClientID("1500000000000123");
        assertFalse(CTLoginManager.getInstance().isCurrentNewClientID());
        Executors.refreshClientIDIfNeed();
        assertTrue(CTLoginManager.getInstance().isCurrentNewClientID());
        assertTrue(CTLoginManager.getInstance().getClientID().startsWith("32"));
    }

    @Test
    public void senderRunsThroughThreadPoolAndCallsBack() throws Exception {
        // The latch and array carry the outcome out of the callback thread: slot 0 holds that
        // thread, slot 1 the first response.
        final CountDownLatch done = new CountDownLatch(1);
        final Object[] result = new Object[2];
        SenderResultModel model = new Sender() {
            SenderResultModel send(SenderCallBack callBack) {
                // The model from checkValueAndGetSenderResul holds the token checked at the end;
                // senderService takes the model, the callback and the entity together.
                SenderResultModel model = checkValueAndGetSenderResul(null, "sendClientID");
                ClientIDRequest request = new ClientIDRequest();
                BusinessRequestEntity entity = BusinessRequestEntity.getInstance();
                entity.setRequestBean(request);
                senderService(model, callBack, entity);
                return model;
            }
        }.send(new SenderCallBack() {
            @Override
            public void senderSuccess(String token, BusinessResponseEntity[] responseEntities) {
                result[0] = Thread.currentThread();
                result[1] = responseEntities[0];
                done.countDown();
            }

            @Override
            public void senderFail(String token, int index, BusinessResponseEntity responseEntity) {
                // Failure also releases the latch so the wait ends early, but result[1] stays null
                // and the check below fails.
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The callback must not run on the test thread, which shows the request went through the
        // thread pool.
        assertNotSame(Thread.currentThread(), result[0]);
        assertTrue(newClientID((BusinessResponseEntity) result[1]).startsWith("32"));
        assertFalse(ThreadStateManager.isThreadStateCancel(model.getToken()));
    }

    @Test
    public void failuresGiveStatesAndCodes() throws Exception {
        // An unknown code gives state "1", error 10001, and a message ending in the code in
        // parentheses.
        BusinessResponseEntity response = Executors.doService(entity(new UnknownServiceRequest("12345678"), "unknown"), null);
        assertEquals("1", response.getResponseState());
        assertEquals(10001, response.getErrorCode());
        assertEquals("没有找到相关服务(12345678)", response.getErrorInfo());
        // A code starting with 95 gets a different error, 91002, than the 10001 of an unknown
        // code.
        response = Executors.doService(entity(new UnknownServiceRequest("95000000"), "passed"), null);
        assertEquals(91002, response.getErrorCode());

        CTLoginManager.getInstance().setEnvironment(CTLoginManager.Environment.BATTLE);
        // Port 0 takes a free port, and closing the socket leaves nothing listening there. The
        // request is refused and reported as 90002, with a message ending in "(-203)".
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        CTLoginManager.getInstance().setEnvironmentIP("127.0.0.1", closed.getLocalPort());
        closed.close();
        response = Executors.doService(clientIDEntity("noServer", true, true), ClientIDResponse.class);
        assertEquals("1", response.getResponseState());
        assertEquals(90002, response.getErrorCode());
        assertTrue(response.getErrorInfo(), response.getErrorInfo().endsWith("(-203)"));

        final SilentServer silent = new SilentServer();
        CTLoginManager.getInstance().setEnvironmentIP("127.0.0.1", silent.server.getLocalPort());
        BusinessRequestEntity slow = clientIDEntity("timeout", true, true);
        // A 300 ms read timeout with no retry makes the silent server produce 90003 quickly.
        slow.setReadTimeoutInterval(300);
        slow.setNeedRetry(false);
        response = Executors.doService(slow, ClientIDResponse.class);
        assertEquals(90003, response.getErrorCode());

        final BusinessResponseEntity[] cancelled = new BusinessResponseEntity[1];
        // The keep-alive request runs on its own thread so the test thread can cancel it while it
        // waits for an answer.
        Thread request = new Thread(new Runnable() {
            @Override
            public void run() {
                cancelled[0] = Executors.doService(clientIDEntity("cancel", false, true), ClientIDResponse.class);
            }
        });
        // A fresh latch is needed because the timeout request already counted down the first one.
        silent.requests = new CountDownLatch(1);
        request.start();
        // Cancelling waits until the server has read a byte, so the request is in flight and not
        // still connecting.
        assertTrue(silent.requests.await(5, TimeUnit.SECONDS));
        ThreadStateManager.setThreadState("cancel", ThreadStateEnum.cancel);
        // If the thread is still running after 5 s, cancelled[0] stays null and the next line
        // fails.
        request.join(5000);
        assertEquals("2", cancelled[0].getResponseState());
        // Closing the socket makes accept throw, which ends the server thread.
        silent.server.close();

        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the request fails with 90001. This case runs last because
        // nothing after it needs the network.
        Shadows.shadowOf(manager).setActiveNetworkInfo(null);
        response = Executors.doService(clientIDEntity("offline", true, true), ClientIDResponse.class);
        assertEquals("1", response.getResponseState());
        assertEquals(90001, response.getErrorCode());
    }

    /** Accepts connections and reads requests, and never answers. */
    private static class SilentServer implements Runnable {
        /**
         * The socket binds a free port on loopback only, with a backlog of 50.
         */
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * The field is volatile because the test thread swaps in a new latch while the server
         * thread counts it down.
         */
        volatile CountDownLatch requests = new CountDownLatch(1);

        SilentServer() throws IOException {
            // The thread is a daemon so it never keeps the JVM alive, and it is started from the
            // constructor so the server accepts at once.
            Thread thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void run() {
            try {
                // The loop ends only when accept or read throws an IOException, as after
                // server.close().
                while (true) {
                    Socket socket = server.accept();
                    // read blocks until the first byte arrives, so the countdown signals that a
                    // request reached the server. The socket is never written or closed, so the
                    // client keeps waiting.
                    socket.getInputStream().read();
                    requests.countDown();
                }
            } catch (IOException e) {
                // closed
            }
        }
    }
}
