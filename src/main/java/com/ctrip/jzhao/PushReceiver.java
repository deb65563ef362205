package com.ctrip.jzhao;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
    /**
     * Used as both the notification id and the PendingIntent request code. Each new push therefore
     * replaces the previous notification, and with FLAG_UPDATE_CURRENT it overwrites the earlier
     * pending intent's url extra.
     */
    public static final int NotifyId = 1;

    @Override
    public void onReceive(Context context, Intent data) {
        // A null intent is ignored and no notification is posted.
        if (data != null) {
            String title = data.getStringExtra("PARAM_PUSH_MSG_TITLE");
            String content = data.getStringExtra("PARAM_PUSH_MSG_BODY");
            String url = "";
            try {
                // Without an ext payload url stays "". If the payload is not JSON or has no "url"
                // key, the JSONException is logged and url stays "" too.
                String ext = data.getStringExtra("PARAM_PUSH_MSG_EXT");
                if (ext != null) {
                    JSONObject object = new JSONObject(ext);
                    url = object.getString("url");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            // DEFAULT_ALL applies the system default sound, vibration and lights; the notification
            // is not ongoing, so the user can dismiss it.
            mBuilder.setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(getDefalutIntent(PendingIntent.FLAG_UPDATE_CURRENT, context, url))
                    .setTicker(title)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setOngoing(false)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.drawable.ic_launcher);
            Notification notification = mBuilder.build();
            mNotificationManager.notify(NotifyId, notification);
        }
    }


    public PendingIntent getDefalutIntent(int flags, Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("jzhao://main"));
        // CLEAR_TOP finishes activities above an existing instance of the target so that instance
        // is reused rather than stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("url", url);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NotifyId, intent, flags);
        return pendingIntent;
    }
}
