/*
 * Checks how SocketFactory picks the server IP and port for a Task. In the product environment, a
 * proxy config source supplies loopback addresses, and the test steers the choice with reported
 * weights and pings. In DEV and BATTLE the address comes from the login manager. The file also
 * checks an error message, enum lookup by value and the request UUID format.
 */
package ctrip.business.comm;

import ctrip.business.BusinessRequestEntity;
import ctrip.business.ErrorCodeFromServerEnum;
import ctrip.business.ServerExceptionDefine;
import ctrip.business.base.utils.BusinessStringUtil;
import ctrip.business.login.CTLoginManager;
import ctrip.business.model.ClientIDRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Server choice per environment, IP weights and pings, error messages.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketFactoryTest {

    /**
     * Each test reuses one task, so every lookup is for the same ClientIDRequest.
     */
    private static Task task() {
        BusinessRequestEntity entity = BusinessRequestEntity.getInstance();
        entity.setRequestBean(new ClientIDRequest());
        return new Task(entity);
    }

    /** Waits for the ping of expected to lift its weight over other, held at 1000. */
    private static void awaitChoice(Task task, String other, String expected) throws InterruptedException {
        // The loop polls up to 100 times, 50 ms apart, about 5 s in all. Each round reports 1000
        // for the other address, so only the ping of the expected address can lift it above.
        for (int i = 0; i < 100 && !expected.equals(SocketFactory.getIPForTask(task)); i++) {
            SocketFactory.reportIP(other, 1000);
            Thread.sleep(50);
        }
        assertEquals(expected, SocketFactory.getIPForTask(task));
    }

    @Test
    public void productChoosesByWeightThatPingsSet() throws Exception {
        // a product environment whose servers are this machine's
        final ArrayList<String> ips = new ArrayList<String>(Arrays.asList("127.0.0.2", "127.0.0.1"));
        // The proxy answers every ICommConfigSource method. Methods ending in "ServerIPList" get a
        // new copy of ips, so an address added later shows on the next lookup.
        CommConfig.getInstance().setCommConfigSource((CommConfig.ICommConfigSource) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{CommConfig.ICommConfigSource.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().endsWith("ServerIPList")) {
                            return new ArrayList<String>(ips);
                        }
                        if (method.getName().equals("getCurrentEnvType")) {
                            return CommConfig.EnvTypeEnum.ENV_TYPE_PRODUCT;
                        }
                        // Primitive boolean methods must get a value; returning null for them
                        // would make the proxy throw NullPointerException.
                        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                }));
        Task task = task();
        // Starts the pings that awaitChoice waits on.
        SocketFactory.getInstance().refreshIPWeightByPing();
        awaitChoice(task, "127.0.0.2", "127.0.0.1");
        awaitChoice(task, "127.0.0.1", "127.0.0.2");

        SocketFactory.reportIP("127.0.0.2", 2500);
        SocketFactory.reportIP("127.0.0.1", 1100);
        assertEquals("127.0.0.2", SocketFactory.getIPForTask(task));
        SocketFactory.downIPWeight("127.0.0.2");
        assertEquals("127.0.0.1", SocketFactory.getIPForTask(task));
        // a server added to the config after the weights were seeded starts at weight 0
        ips.add("127.0.0.3");
        assertEquals("127.0.0.1", SocketFactory.getIPForTask(task));
        SocketFactory.reportIP("127.0.0.3", 1500);
        assertEquals("127.0.0.3", SocketFactory.getIPForTask(task));
    }

    @Test
    public void testAndSpecialEnvironmentsUseTheirServer() {
        CTLoginManager manager = CTLoginManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication(), "");
        Task task = task();
        manager.setEnvironment(CTLoginManager.Environment.DEV);
        // DEV resolves to the host and port in the system properties business.server.host and
        // business.server.port.
        assertEquals(System.getProperty("business.server.host"), SocketFactory.getIPForTask(task));
        assertEquals((int) Integer.getInteger("business.server.port"), SocketFactory.getPortForTask(task, true));
        manager.setEnvironment(CTLoginManager.Environment.BATTLE);
        // With port 0 set, getPortForTask(task, false) gives 443; once 18000 is set, that port is
        // returned.
        manager.setEnvironmentIP("127.0.0.1", 0);
        assertEquals("127.0.0.1", SocketFactory.getIPForTask(task));
        assertEquals(443, SocketFactory.getPortForTask(task, false));
        manager.setEnvironmentIP("127.0.0.1", 18000);
        assertEquals(18000, SocketFactory.getPortForTask(task, true));

        // For this task, 90002 ends in "(-200)".
        assertEquals("网络不给力，请稍后再试试吧(-200)", ServerExceptionDefine.getErrorMessageWithFailTask(90002, task));
        assertSame(ErrorCodeFromServerEnum.FlightDetailRoundTripCanNotOrderError, ErrorCodeFromServerEnum.getEnumByValue(30201));
        // An unknown value gives the NULL constant rather than null.
        assertSame(ErrorCodeFromServerEnum.NULL, ErrorCodeFromServerEnum.getEnumByValue(1));
        // The -1 limit keeps trailing empty fields, so exactly 6 fields are counted. A second UUID
        // must share the first field.
        String[] uuid = BusinessStringUtil.getRequestUUID().split("\\|", -1);
        assertEquals(6, uuid.length);
        assertTrue(BusinessStringUtil.getRequestUUID().startsWith(uuid[0] + "|"));
    }
}
