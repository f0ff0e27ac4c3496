/*
 * Builds notifications whose content is a custom RemoteViews layout, on top of one shared builder
 * that sets the status bar icon, ticker, time, title, text, tap intent and auto-cancel. create and
 * createNormal differ only in the title they pass to the shared large-icon layout. createBanner
 * uses a banner layout and downloads its image before building. The id arguments are not used in
 * building.
 */
package com.norratro.utils.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.norratro.game.utils.GameUtils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

/**
 * Builds the status bar notifications of push messages and alarms.
 */
public final class NotificationBuilder {

    /**
     * A push message, titled with the service's application name.
     */
    public static Notification create(Context context, int id, String message, long when, PendingIntent contentIntent) {
        return createLargeIcon(context, context.getString(GameUtils.getResourcesStringId(context, "ggee_application_name")), message, when, contentIntent);
    }

    /**
     * An alarm of this app, titled with the app's name.
     */
    public static Notification createNormal(Context context, int id, String message, long when, PendingIntent contentIntent) {
        // loadLabel gives the manifest label of the application, falling back to the package name
        // when none is set.
        String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        return createLargeIcon(context, title, message, when, contentIntent);
    }

    /**
     * A banner alarm: the image at the banner URL, with the app's icon, or the service's icon when
     * the banner is for another app.
     */
    public static Notification createBanner(Context context, int id, String title, String message, String banner,
            long when, boolean isOtherApp, PendingIntent contentIntent) {
        RemoteViews views = new RemoteViews(context.getPackageName(), GameUtils.getResourcesLayoutId(context, "ggee_notification_banner"));
        // loadImage blocks the calling thread on the network, with 10 s connect and read timeouts,
        // so createBanner waits until the image loads or fails.
        Bitmap image = loadImage(banner);
        // On a failed load the image view keeps whatever the layout sets, and the notification is
        // still built.
        if (image != null) {
            views.setImageViewBitmap(GameUtils.getResourcesId(context, "ggee_id_banner_notification_image"), image);
        }
        // isOtherApp picks the service's ggee_icon drawable. Otherwise it uses this app's own icon
        // from its ApplicationInfo.
        views.setImageViewResource(GameUtils.getResourcesId(context, "ggee_id_banner_notification_app_image"),
                isOtherApp ? GameUtils.getResourcesDrawableId(context, "ggee_icon") : context.getApplicationInfo().icon);
        views.setTextViewText(GameUtils.getResourcesId(context, "ggee_id_banner_notification_message"), message);
        // setContent replaces the standard layout with the RemoteViews, while title and message
        // still go to the builder.
        return builder(context, title, message, when, contentIntent).setContent(views).build();
    }

    private static Notification createLargeIcon(Context context, String title, String message, long when, PendingIntent contentIntent) {
        RemoteViews views = new RemoteViews(context.getPackageName(), GameUtils.getResourcesLayoutId(context, "ggee_notification_largeicon"));
        views.setImageViewResource(GameUtils.getResourcesId(context, "ggee_id_large_notification_image"), context.getApplicationInfo().icon);
        views.setTextViewText(GameUtils.getResourcesId(context, "ggee_id_large_notification_title"), title);
        // The time follows the user's 12/24-hour setting: a moment at 14:05 shows as 14:05 or 2:05
        // PM.
        views.setTextViewText(GameUtils.getResourcesId(context, "ggee_id_large_notification_time"), DateFormat.getTimeFormat(context).format(new Date(when)));
        views.setTextViewText(GameUtils.getResourcesId(context, "ggee_id_large_notification_message"), message);
        return builder(context, title, message, when, contentIntent).setContent(views).build();
    }

    private static Notification.Builder builder(Context context, String title, String message, long when, PendingIntent contentIntent) {
        // setAutoCancel(true) makes a tap both send contentIntent and dismiss the notification.
        return new Notification.Builder(context)
                .setSmallIcon(GameUtils.getResourcesDrawableId(context, "ggee_statusbar_icon"))
                .setTicker(message)
                .setWhen(when)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
    }

    private static Bitmap loadImage(String url) {
        InputStream in = null;
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            in = connection.getInputStream();
            // decodeStream returns null for data it cannot decode, which createBanner treats like
            // a failed download.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            RuntimeLog.e("banner image error: " + url, e);
            return null;
        } finally {
            // Errors while closing are ignored, so they cannot replace the bitmap or null already
            // returned.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
