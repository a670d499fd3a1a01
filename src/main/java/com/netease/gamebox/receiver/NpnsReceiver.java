/*
 * Handles push events delivered through the Npns SDK receiver. When a device token arrives and a
 * complete mobile login is cached, the token is uploaded on a background thread, and the static
 * sent flag records whether that upload succeeded. When a message arrives, its JSON payload
 * decides what the notification opens. Type 1 marks the mailbox, broadcasts a new-message event
 * and opens a web page, while every other type opens the launcher. Any failure while handling a
 * message drops it silently.
 */
package com.netease.gamebox.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.netease.gamebox.R;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.FlagRecord;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.ShareRecord;
import com.netease.gamebox.db.data.NpnsPayload;
import com.netease.gamebox.ui.LauncherActivity;
import com.netease.gamebox.ui.WebLinksActivity;
import com.netease.gamebox.util.ClientInfo;
import com.netease.npnssdk.receiver.NpnsBaseReceiver;

public class NpnsReceiver extends NpnsBaseReceiver {

    /**
     * Static, so it reflects the last upload outcome across receiver instances; it is written from
     * the upload thread.
     */
    private static boolean sent = false;

    public static boolean isSent() {
        return sent;
    }

    public static void setSent(boolean sent) {
        NpnsReceiver.sent = sent;
    }

    @Override
    protected void onTokenReceived(final Context context, int i, final String s) {

        super.onTokenReceived(context, i, s);

        // The upload needs the cached link and a non-empty token; without them nothing is sent and
        // sent keeps its previous value.
        final ShareRecord shareRecord = CacheStore.getInstance().getMobileLogin();

        if (shareRecord != null &&
                !TextUtils.isEmpty(shareRecord.link) &&
                shareRecord.isComplete() &&
                !TextUtils.isEmpty(s)) {
            // The config load and the token upload run on a new thread rather than inside the
            // callback.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        PayloadRecord pr = new ConfigLoader(context).loadConfig();
                        new ApiClient(context).uploadDeviceToken(pr.tag, shareRecord.link, s);
                        sent = true;
                    }catch (ApiClient.ApiException e) {
                        sent = false;
                    }
                }
            }.start();
        }
    }

    @Override
    protected void onMessageReceived(Context context, int i, String s) {

        try {

            // Malformed JSON or a missing body, extra, message or notifyType object ends in the
            // catch below, so no notification is shown.
            NpnsPayload payload = new Gson().fromJson(s, NpnsPayload.class);

            PendingIntent contentIntent;

            switch (payload.body.extra.type) {
                case 1:
                    FlagRecord flagRecord = CacheStore.getInstance().getMailBox();
                    // No mailbox is stored until the first fetch, so the record is made here then.
                    if (flagRecord == null) {
                        flagRecord = new FlagRecord();
                    }
                    flagRecord.flag = true;
                    CacheStore.getInstance().saveMailBox(flagRecord);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.netease.gamebox.ACTION_NEW_MESSAGE"));
                    Intent intent = new Intent(context, WebLinksActivity.class);
                    intent.putExtra("title", "消息详情");
                    String url = payload.body.extra.message.url;

                    if (payload.body.extra.message.internal) {

                        String versionName = "unknown";
                        PackageManager manager = context.getPackageManager();
                        try {
                            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                            versionName = info.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            //ignore
                        }

                        if (!url.contains("?")) {
                            url += "?";
                        }

                        url += "&cp=a&cv="+versionName +"&ci=" + ClientInfo.getClientId(context);
                    }

                    intent.putExtra("url", url);

                    // The stack builder adds WebLinksActivity's declared parent activities, so
                    // going back from the page leads into the app rather than out of it.
                    TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);

                    taskStackBuilder.addParentStack(WebLinksActivity.class);

                    taskStackBuilder.addNextIntent(intent);

                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so a
                    // newer message's url replaces the one held by an older notification.
                    contentIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                    break;
                default:
                    contentIntent = PendingIntent.getActivity(context,
                            0,
                            new Intent(context, LauncherActivity.class),
                            PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // Lollipop and later get a separate icon resource; auto-cancel removes the
            // notification once it is tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.gamebox_notification_icon : R.drawable.gamebox_notification_logo)
                    .setContentTitle(payload.body.title)
                    .setContentText(payload.body.content)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent);

            // Each enabled flag ORs its system default into the mask; with none set, defaults
            // stays 0.
            int defaults = 0;

            if (payload.body.notifyType.sound)   {
                defaults |= Notification.DEFAULT_SOUND;
            }

            if (payload.body.notifyType.LED) {
                defaults |= Notification.DEFAULT_LIGHTS;
            }

            if (payload.body.notifyType.vibrate) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }

            builder.setDefaults(defaults);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // All messages share tag "messenger" and id 1, so the previous notification is removed
            // and at most one is shown at a time.
            notificationManager.cancel("messenger", 1);
            notificationManager.notify("messenger", 1, builder.build());
        }catch(Exception e) {
            //ignore
        }
    }
}
