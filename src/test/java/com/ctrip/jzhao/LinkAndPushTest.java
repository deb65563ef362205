package com.ctrip.jzhao;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.URLEncoder;

import ctrip.android.pushsdk.PushSDK;
import stubs.push.PushServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Deep link and push: both open MainActivity on the URL that came from outside.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkAndPushTest {
    /**
     * The query holds an already percent-encoded multibyte value. PAGE is encoded once more for
     * the url parameter, and the activity must load exactly PAGE again, with that encoding intact.
     */
    private static final String PAGE = MainActivity.XSDINTERLICENSE + "?a=1&b=%E4%B8%AD";
    private static PushServer pushServer;

    @BeforeClass
    public static void startPushServer() throws Exception {
        pushServer = PushServer.start(0);
        System.setProperty("pushsdk.server", "127.0.0.1:" + pushServer.getPort());
    }

    @AfterClass
    public static void stopPushServer() throws Exception {
        pushServer.stop();
    }

    @Test
    public void deepLinkOpensItsDecodedUrl() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("jzhao://ctrip.com/home?url=" + URLEncoder.encode(PAGE, "UTF-8")));
        assertEquals(PAGE, loadedUrl(start(link)));
        // A url value that is not valid percent-encoding must lead to the home URL instead.
        assertEquals(MainActivity.mHomeUrl, loadedUrl(start(new Intent(Intent.ACTION_VIEW, Uri.parse("jzhao://ctrip.com/home?url=%zz")))));
    }

    @Test
    public void runningScreenOpensLinkAndTappedPush() throws Exception {
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(MainActivity.mHomeUrl, loadedUrl(running.get()));
        // a link delivered to the running screen opens its URL; one without url opens home
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jzhao://ctrip.com/home?url=" + URLEncoder.encode(PAGE, "UTF-8"))));
        assertEquals(PAGE, loadedUrl(running.get()));
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jzhao://ctrip.com/home")));
        assertEquals(MainActivity.mHomeUrl, loadedUrl(running.get()));
        // Waits for the app's client to register with the server before any message is sent to it.
        pushServer.awaitClient(10000);
        // The ext JSON carries the url that tapping must open, both on the running screen and on a
        // newly started one.
        Intent tap = push("新消息", "点击查看", "{\"url\":\"" + PAGE + "\"}");
        running.newIntent(tap);
        assertEquals(PAGE, loadedUrl(running.get()));
        assertEquals(PAGE, loadedUrl(start(tap)));
        // An ext that is not JSON: the notification still comes, replacing the last, and opens home.
        assertEquals(MainActivity.mHomeUrl, loadedUrl(start(push("第二条", "内容", "not json"))));
    }

    @Test
    public void pushWithoutExtStillNotifiesAndOpensHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Broadcasts the message action straight to the app, without the server, carrying only
        // title and body extras and no ext.
        app.sendBroadcast(new Intent(PushSDK.ACTION_MESSAGE).setPackage(app.getPackageName())
                .putExtra("PARAM_PUSH_MSG_TITLE", "无附加").putExtra("PARAM_PUSH_MSG_BODY", "内容"));
        // Idling the main looper delivers the broadcast, so the notification exists before it is
        // read.
        ShadowLooper.idleMainLooper();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("无附加", title(notification));
        notification.contentIntent.send();
        assertEquals(MainActivity.mHomeUrl, loadedUrl(start(shadowOf(app).getNextStartedActivity())));
    }

    /**
     * Sends a message through the push server, waits for the notification, taps it and returns the
     * intent the tap started.
     */
    private static Intent push(String title, String body, String ext) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, pushServer.send(title, body, ext));
        long end = System.currentTimeMillis() + 10000;
        // Idles the main looper every 10 ms until notification id 1 carries the new title or 10 s
        // pass. A notification left from an earlier push has the same id but an older title, so
        // the loop keeps waiting.
        while (!title.equals(title(notifications.getNotification(1))) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        Notification notification = notifications.getNotification(1);
        assertEquals(title, title(notification));
        assertEquals(body, notification.extras.getString(Notification.EXTRA_TEXT));
        // Exactly one notification may be present, so each push replaces notification 1 rather
        // than adding another.
        assertEquals(1, notifications.size());
        notification.contentIntent.send();
        // The shadow application records the activity that the content intent started, and it is
        // returned here rather than run.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String title(Notification notification) {
        // Returns null while no notification with the id is posted, so the polling loop can
        // compare before the first one arrives.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * Starts the activity the manifest routes the intent to, which must be MainActivity.
     */
    private static MainActivity start(Intent intent) {
        // Setting the package limits resolution to this app, so the assertion checks this app's
        // own manifest filters.
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // setup takes the activity through create, start and resume, which is when it reads the
        // intent and loads a URL.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String loadedUrl(MainActivity activity) {
        // Reads the activity's webView field directly; the shadow keeps the last URL passed to
        // loadUrl.
        return shadowOf(activity.webView).getLastLoadedUrl();
    }
}
