package com.ctrip.jzhao;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zc.login.IZCLoginManagerUI;
import com.zc.login.config.IZCLoginConstants;
import com.zc.login.model.IZCLoginConfig;
import com.zc.login.model.IZCLoginUIListener;
import com.zc.login.ui.IZCLoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubs.push.PushServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): JZApplication from the manifest, then the launcher activity through the
 * package's launch intent, with the push stand-in server on a free port of this machine. -Dapp.link=URI opens that
 * link instead, -Dapp.screen=NAME another activity of the app, -Dapp.push=title|body|ext sends a push
 * after the start and taps its notification, -Dapp.do=STEPS types into and clicks the screen's views
 * (see runSteps). Prints what the web views were asked to load, reports those pages loaded, and writes a PNG of
 * the screen to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    private static PushServer pushServer;

    @BeforeClass
    public static void startPushServer() throws Exception {
        pushServer = PushServer.start(0);
        System.setProperty("pushsdk.server", "127.0.0.1:" + pushServer.getPort());
    }

    @Test
    public void start() throws Exception {
        try {
            String packageName = RuntimeEnvironment.getApplication().getPackageName();
            String link = System.getProperty("app.link", "");
            String screen = System.getProperty("app.screen", "");
            Intent intent;
            if (!link.isEmpty()) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(packageName);
            } else if (!screen.isEmpty()) {
                intent = new Intent().setClassName(packageName, screen.contains(".") ? screen : packageName + "." + screen);
            } else {
                intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
            }
            String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            @SuppressWarnings("unchecked")
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(name);
            if (activityClass == IZCLoginActivity.class) {
                configureLogin();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
            ShadowLooper.idleMainLooper();
            runSteps(controller.get());
            System.out.println("client id registered with the push server: " + pushServer.awaitClient(10000));
            Activity activity = controller.get();
            System.out.println("started " + activity.getClass().getName());
            printWebViews(activity.getWindow().getDecorView());
            String push = System.getProperty("app.push", "");
            if (!push.isEmpty()) {
                activity = tapPush(controller, push.split("\\|", 3));
                printWebViews(activity.getWindow().getDecorView());
            }
            writePng(activity);
        } finally {
            pushServer.stop();
        }
    }

    /**
     * -Dapp.push=title|body|ext: sends it through the push server, prints the notification posted,
     * taps it and hands the tap to the activity the manifest routes it to; returns that activity.
     */
    @SuppressWarnings("unchecked")
    private static Activity tapPush(ActivityController<? extends Activity> controller, String[] msg) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        pushServer.send(msg[0], msg.length > 1 ? msg[1] : "", msg.length > 2 ? msg[2] : "");
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        long end = System.currentTimeMillis() + 10000;
        while (notifications.getNotification(1) == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        Notification notification = notifications.getNotification(1);
        if (notification == null) {
            throw new AssertionError("no notification posted");
        }
        System.out.println("notification posted: title \"" + notification.extras.get(Notification.EXTRA_TITLE)
                + "\", text \"" + notification.extras.get(Notification.EXTRA_TEXT) + "\"");
        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        String name = app.getPackageManager().resolveActivity(tap, 0).activityInfo.name;
        System.out.println("tapped: " + tap.getData() + " url=" + tap.getStringExtra("url") + " -> " + name);
        if (name.equals(controller.get().getClass().getName())) {
            return controller.newIntent(tap).get();
        }
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), tap).setup().get();
    }

    /**
     * What IZCLoginManagerUI.doLogin's caller gives the login screen: environment DEV, the sign-in
     * stand-in (login.server.port) as base URL, and a listener that prints the result and state.
     */
    private static void configureLogin() {
        IZCLoginManagerUI.of(new IZCLoginConfig.Builder().setLoginEnvironment(IZCLoginConstants.LoginEnvironment.DEV)
                .setBaseUrl("http://127.0.0.1:" + Integer.getInteger("login.server.port") + "/")
                .setClientType(com.zc.base.config.Config.ClientType.ClientType_JZHAOTONG).create());
        IZCLoginManagerUI.listener = new IZCLoginUIListener() {
            @Override
            public void onSuccess() {
                System.out.println("login listener: onSuccess; hadLogin " + IZCLoginManagerUI.hadLogin()
                        + ", head " + IZCLoginManagerUI.getHeadParams());
            }

            @Override
            public void onError(String msg) {
                System.out.println("login listener: onError " + msg);
            }
        };
    }

    /**
     * -Dapp.do=STEP,STEP...: a step "id=text" types into the view of that id, a step "id" clicks it;
     * then up to 2 s for the answers, and the latest toast is printed.
     */
    private static void runSteps(Activity activity) throws InterruptedException {
        for (String step : System.getProperty("app.do", "").split(",")) {
            if (step.isEmpty()) {
                continue;
            }
            int eq = step.indexOf('=');
            String id = eq < 0 ? step : step.substring(0, eq);
            View view = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
            if (eq < 0) {
                view.performClick();
            } else {
                ((TextView) view).setText(step.substring(eq + 1));
            }
            for (int i = 0; i < 100; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            System.out.println(step + " -> toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printWebViews(View view) {
        if (view instanceof WebView) {
            System.out.println("web view asked to load: " + shadowOf((WebView) view).getLastLoadedUrl());
            // Robolectric loads no page: report it loaded, as the web engine would, so that the
            // screen shows what it shows on a loaded page (the order button on home).
            if (shadowOf((WebView) view).getWebChromeClient() != null) {
                shadowOf((WebView) view).getWebChromeClient().onProgressChanged((WebView) view, 100);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printWebViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void writePng(Activity activity) throws Exception {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen written to " + png.getAbsolutePath());
    }
}
