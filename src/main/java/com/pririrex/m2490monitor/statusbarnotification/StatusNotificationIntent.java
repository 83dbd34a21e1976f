/*
 * Builds, without posting, a notification whose tap opens the app through its launch intent, with
 * the tag attached as an extra. On Android O and later it first registers a low-importance channel
 * and builds on it. On older versions it builds without a channel and, up to M, hides the small
 * icon view in the content layout. In both branches the caller's flag bits are OR'ed into the
 * built notification.
 */
package com.pririrex.m2490monitor.statusbarnotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;

import com.pririrex.m2490monitor.R;
import com.pririrex.vvlogger.VVLogger;

public class StatusNotificationIntent
{
    /**
     * Every notification goes to this one channel; creating it again on each call with the same ID
     * keeps a single channel rather than adding another.
     */
    private static final String CHANNEL_ID = "VV_Channel_01";
    private final static String TAG = "2490_MONITOR_APP";
    private final static VVLogger VV_LOGGER = new VVLogger();

    @SuppressWarnings("deprecation")
    public static Notification buildNotification(Context context, CharSequence tag, CharSequence contentTitle, CharSequence contentText,
                                                 int flag, NotificationManager mNotificationManager)
    {
        VV_LOGGER.logDebug(TAG, "buildNotification");

        // The Bitmap to be shown in the Notification's Big icon.
        Bitmap bitmapicon = BitmapFactory.decodeResource(context.getResources(), R.drawable.bitmap_notification);

        PackageManager pm               = context.getPackageManager();
        // Resolves this app's own launch activity, so a tap opens the app as it would from the
        // launcher.
        Intent notificationIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        notificationIntent.putExtra("notificationTag", tag);

        // Request code 0 is the same on every call, so each notification reuses one matching
        // PendingIntent, updated with this call's tag.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = context.getString(R.string.application_name);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(mChannel);
            Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setContentIntent(contentIntent)
                    .setLargeIcon(bitmapicon)
                    .setSmallIcon(R.drawable.notification);

            notification = builder.build();
            // Flags are OR'ed in after build, so they add to what the builder set instead of
            // replacing it; auto-cancel and ongoing from the plugin both end up set.
            notification.flags |= flag;
        }
        else
        {
            Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle(contentTitle).setContentText(contentText)
                    .setContentIntent(contentIntent)
                    .setLargeIcon(bitmapicon) /* LargeIcon */
                    .setSmallIcon(R.drawable.notification); /* Notification icon */

            notification = builder.build();

            // Hide the small icon shown in the notification's content view.
            int smallIconId = context.getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());

            if (smallIconId != 0 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
            {
                notification.contentView.setViewVisibility(smallIconId, View.INVISIBLE); /* Hide small icon */
            }
            notification.flags |= flag;
        }

        return notification;
    }
}
