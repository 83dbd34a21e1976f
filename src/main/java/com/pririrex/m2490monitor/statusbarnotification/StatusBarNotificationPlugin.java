/*
 * Lets Cordova callers post or remove a status bar notification identified by a string tag.
 * execute reads the tag and texts from the JSON arguments and calls showNotification. That method
 * builds the notification through StatusNotificationIntent and posts it with the tag's hash code
 * as its ID, and clearNotification cancels by the same hash. The manager is kept in a field so
 * clearAllNotifications can reuse the one stored by an earlier show or clear call.
 */
package com.pririrex.m2490monitor.statusbarnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pririrex.vvlogger.VVLogger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class StatusBarNotificationPlugin extends CordovaPlugin
{
    /**
     * Action names execute accepts; any other action is only logged and execute returns false.
     */
    public static final String NOTIFY = "notify";
    public static final String CLEAR  = "clear";

    private final static String TAG = "2490_MONITOR_APP";
    private final static VVLogger VV_LOGGER = new VVLogger();

    private Context mContext;
    /**
     * Stored on each show or clear call; clearAllNotifications needs one of those calls first, or
     * the field has no manager.
     */
    private NotificationManager mNotificationManager;

    @Override
    public boolean execute(final String action, final JSONArray data, CallbackContext callbackContext) throws JSONException
    {
        boolean result = false;

        if (NOTIFY.equals(action))
        {
            VV_LOGGER.logDebug(TAG, "StatusBarNotification plugin invoked");

            try
            {
                // Expects the tag, title and text at indices 0 to 2 and an int at index 3; a
                // missing entry or a non-int fourth value raises JSONException, which is caught
                // below so execute returns false.
                String tag = data.getString(0);
                CharSequence contentTitle = data.getString(1);
                CharSequence contentText = data.getString(2);
                int notificationFlag = data.getInt(3);
                VV_LOGGER.logDebug(TAG, "Notification: " + tag + ", " + contentTitle + ", " + contentText +  ", " + notificationFlag);
                notificationFlag = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
                showNotification(tag, contentTitle, contentText, notificationFlag);
                result = true;
            }
            catch(JSONException jsonEx)
            {
                VV_LOGGER.logDebug("NotificationPlugin", "Got JSON Exception " + jsonEx.toString());
                result = false;
            }
        }
        else if (CLEAR.equals(action))
        {
            try
            {
                String tag = data.getString(0);
                VV_LOGGER.logDebug(TAG, "NotificationPlugin to clear notifications");
                clearNotification(tag);
                result = true;
            }
            catch(JSONException jsonEx)
            {
                VV_LOGGER.logDebug("NotificationPlugin", "Got JSON Exception " + jsonEx.getMessage());
                result = false;
            }
        }
        else
        {
            VV_LOGGER.logDebug("NotificationPlugin", "Invalid action : " + action + " passed");
            result = false;
        }

        return result;
    }

    public void showNotification(CharSequence tag, CharSequence contentTitle, CharSequence contentText, int flag)
    {
        VV_LOGGER.logDebug(TAG, "inside showNotification");

        String ns = android.content.Context.NOTIFICATION_SERVICE;
        mContext = cordova.getActivity().getApplicationContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(ns);

        Notification noti = StatusNotificationIntent.buildNotification(mContext, tag,
                contentTitle, contentText, flag, mNotificationManager);

        // Posting again with the same tag reuses the ID and replaces the earlier notification;
        // different tags with equal hash codes also share one ID.
        mNotificationManager.notify(tag.hashCode(), noti);
    }

    /**
     * The tag must match the one used when posting, because the ID is derived from its hash.
     */
    public void clearNotification(String tag)
    {
        mNotificationManager = (NotificationManager) cordova.getActivity().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(tag.hashCode());
    }

    public void clearAllNotifications()
    {
        mNotificationManager.cancelAll();
    }

}
