/*
 * Posts and cancels status-bar notifications through one NotificationManager held in a static
 * field. init must run before any instance method is used, because every show and cancel method
 * reads mNotificationManager and showMessageNotifi also reads mContext; nothing else in the class
 * sets them. Message notifications get a random id, so each call adds a new entry. Running and
 * progress notifications use the caller's type as their id, so a later call with the same type
 * replaces the earlier entry, and cancel(type) removes it.
 */
package com.branolin.ble;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.Random;

public class NotificationHelper {

    /**
     * Set only by init. showMessageNotifi builds with it, while the other show methods use their
     * own Context argument.
     */
    private static Context mContext;
    public static NotificationManager mNotificationManager;

    public static final int NOTIFI_ONGOING_BLUETOOTH = 2;
    public static final int NOTIFI_ONGOING_SYNC = 3;
    public static final int NOTIFI_ONGOING_PROGRESS = 4;

    /**
     * volatile so that the double-checked lock in getInstance hands other threads a fully built
     * object.
     */
    private volatile static NotificationHelper instance;

    public static void init(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationHelper getInstance() {
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null) {
                    instance = new NotificationHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Action Notification
     */
    public void showMessageNotifi(String text, String arg) {
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(text)
                .setContentText(arg)
                .setContentIntent(contentIntent);
        // A fresh random id on each call makes messages stack rather than replace one another,
        // unless two draws happen to match.
        mNotificationManager.notify(new Random().nextInt(), mBuilder.build());
    }

    /**
     * Run Notification
     */
    public void showRunningNotifi(Context context, String text, String arg, int id, int type) {
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(text)
                .setOngoing(true)
                .setContentText(arg)
                .setSmallIcon(id)
                .setContentIntent(contentIntent);
        // Because type is the notification id, repeating a call with the same type updates the
        // ongoing entry in place instead of adding another.
        mNotificationManager.notify(type, mBuilder.build());
    }


    /**
     * Progress Notification
     */
    public void showProgressNotifi(Context context, String text, String arg, int id, int max, int current, int type) {
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(text)
                .setOngoing(true)
                .setContentText(arg)
                .setSmallIcon(id)
                .setProgress(max, current, false)
                .setContentIntent(contentIntent);
        mNotificationManager.notify(type, mBuilder.build());
    }

    /**
     * Takes the notification id that was passed as type to the show methods, not the icon id
     * argument.
     */
    public void cancel(int id) {
        mNotificationManager.cancel(id);
    }

    public void cancelAll() {
        mNotificationManager.cancelAll();
    }
}
