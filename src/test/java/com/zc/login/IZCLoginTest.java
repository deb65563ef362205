package com.zc.login;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zc.base.config.Config;
import com.zc.login.config.IZCLoginConstants;
import com.zc.login.model.IZCLoginConfig;
import com.zc.login.model.IZCLoginUIListener;
import com.zc.login.ui.IZCLoginActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ctrip.business.login.CTLoginManager;
import ctrip.business.login.cache.CTLoginSessionCache;
import ctrip.business.login.config.CTLoginConfig;
import stubs.business.BusinessServer;
import stubs.business.SignInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login screen and login state, against the business and sign-in stand-ins (environment
 * DEV from the settings). A sandbox apart from PicturePresenterTest's (graphics mode), since
 * RetrofitClient keeps the first base URL it gets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IZCLoginTest {
    private static BusinessServer business;
    private static SignInServer signIn;
    /**
     * Per test instance; awaitResult counts entries in it, so the first callback is result 1.
     */
    private final List<String> results = new ArrayList<String>();

    @BeforeClass
    public static void startServers() throws Exception {
        business = BusinessServer.start(Integer.getInteger("business.server.port"));
        signIn = SignInServer.start(business, Integer.getInteger("login.server.port"));
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // Stops the servers in the reverse of their start order.
        signIn.stop();
        business.stop();
    }

    private static IZCLoginConfig config() {
        return new IZCLoginConfig.Builder().setLoginEnvironment(IZCLoginConstants.LoginEnvironment.DEV)
                .setBaseUrl("http://127.0.0.1:" + Integer.getInteger("login.server.port") + "/")
                .setClientType(Config.ClientType.ClientType_JZHAOTONG).create();
    }

    private IZCLoginActivity openScreen() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        IZCLoginManagerUI.of(config()).doLogin(host, new IZCLoginUIListener() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onError(String msg) {
                results.add(msg);
            }
        });
        // doLogin only starts an activity from the host; building IZCLoginActivity from that
        // intent hands it the same extras.
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(IZCLoginActivity.class, intent).setup().get();
    }

    /**
     * Polls for about five seconds (500 × 10 ms), running main-thread work so the reply's toast
     * can show.
     */
    private static void awaitToast(String text) throws InterruptedException {
        for (int i = 0; i < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /**
     * If fewer than count results arrive in time, results.get throws and the test fails.
     */
    private String awaitResult(int count) throws InterruptedException {
        for (int i = 0; i < 500 && results.size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return results.get(count - 1);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void loginScreenSendsTheCodeAndLogsIn() throws Exception {
        IZCLoginActivity screen = openScreen();
        assertEquals("登录JZHAOTONG", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        TextView send = (TextView) screen.findViewById(R.id.tvSendVerificationCode);
        // Ten digits leave the send button disabled; twelve digits are cut to eleven, which shows
        // the delete icon and enables the button.
        type(screen, R.id.inputPhoneNum, "1380013800");
        assertFalse(send.isEnabled());
        type(screen, R.id.inputPhoneNum, "138001380001");
        assertEquals("13800138000", ((EditText) screen.findViewById(R.id.inputPhoneNum)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.deleteNum).getVisibility());
        assertTrue(send.isEnabled());

        send.performClick();
        awaitToast("验证码已发送");
        // One second of looper time starts the countdown at 59 s; after 60 more seconds the label
        // is back and sending is possible again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("59s后可重发", send.getText().toString());
        assertFalse(send.isEnabled());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("获取验证码", send.getText().toString());

        type(screen, R.id.inputVerificationCode, signIn.lastCode("13800138000"));
        screen.findViewById(R.id.btnLogin).performClick();
        assertEquals("success", awaitResult(1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loginScreenErrors() throws Exception {
        IZCLoginActivity screen = openScreen();
        // Eleven digits starting with 2 fail the number check before anything is sent.
        type(screen, R.id.inputPhoneNum, "23800138000");
        screen.findViewById(R.id.tvSendVerificationCode).performClick();
        awaitToast("手机号码不正确");

        type(screen, R.id.inputPhoneNum, "13900139000");
        screen.findViewById(R.id.btnLogin).performClick();
        // Login with no code is stopped by a toast and never reaches the listener.
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());

        // Five wrong codes give "验证码错误"; the sixth gives the limit message that names the number.
        // The screen stays open throughout.
        for (int i = 1; i <= 6; i++) {
            type(screen, R.id.inputVerificationCode, "000000");
            screen.findViewById(R.id.btnLogin).performClick();
            assertEquals(i <= 5 ? "验证码错误" : "13900139000验证次数超过限制", awaitResult(i));
        }
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.tvCancel).performClick();
        // Cancel is the seventh callback (index 6) and closes the screen.
        assertEquals("用户取消登录", results.get(6));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loginStateAfterLogin() throws Exception {
        // Login state is static, so logging out first keeps earlier tests from leaking a session
        // into this one.
        IZCLoginManager.logout();
        IZCLoginManager manager = IZCLoginManager.of(config());
        IZCLogin.IZCLoginListener listener = new IZCLogin.IZCLoginListener() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onError(String msg) {
                results.add(msg);
            }
        };
        manager.sendVerificationCode("13700137000", "nocheck", listener);
        assertEquals("success", awaitResult(1));
        // Sending a code does not log the user in.
        assertFalse(IZCLoginManager.hadLogin());
        manager.login("13700137000", signIn.lastCode("13700137000"), listener);
        assertEquals("success", awaitResult(2));

        assertTrue(IZCLoginManagerUI.hadLogin());
        String ticket = IZCLoginManagerUI.getUserInfoViewModel().authentication;
        // The ticket is 32 uppercase hex characters and is sent back as the "auth" header.
        assertTrue(ticket, ticket.matches("[0-9A-F]{32}"));
        Map head = IZCLoginManagerUI.getHeadParams();
        assertEquals(ticket, head.get("auth"));
        assertEquals("32", head.get("syscode"));
        assertEquals("01", head.get("lang"));
        assertEquals("618.000", head.get("cver"));
        assertEquals(CTLoginConfig.getClientID(), head.get("cid"));
        assertEquals("M13700137000", CTLoginManager.getInstance().getUserID());

        // After the restart only the persisted session is left: hadLogin is false until
        // restoreLoginStatus reloads the same ticket.
        restartProcess();
        assertFalse(IZCLoginManagerUI.hadLogin());
        assertTrue(CTLoginManager.getInstance().restoreLoginStatus());
        assertEquals(ticket, IZCLoginManagerUI.getUserInfoViewModel().authentication);

        // Logout also clears the persisted session, so the next restore fails.
        IZCLoginManagerUI.logout();
        assertFalse(IZCLoginManagerUI.hadLogin());
        restartProcess();
        assertFalse(CTLoginManager.getInstance().restoreLoginStatus());
    }

    @Test
    public void configLetsItsTipsActivityGo() throws Exception {
        IZCLoginConfig config = config();
        // Up to 50 GC rounds, 20 ms apart, must let the Activity be collected, so the config must
        // not hold it strongly.
        config.enableTips(new Activity());
        for (int i = 0; i < 50 && config.getActivity() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(config.getActivity());
    }

    /** What a new process starts with: no session in memory, only what was kept. */
    private static void restartProcess() throws Exception {
        // Sets the static instance field to null through reflection, dropping the session held in
        // memory.
        Field instance = CTLoginSessionCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
