package com.telrobex.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.telrobex.JniApp;

/**
 * Helper class to manage simple local push notifications in-app (via an AlarmManager).
 * Uses NotificationCompat to build the notifications displayed to the user.
 */
public abstract class PushNotificationReceiver extends BroadcastReceiver {

    /**
     * Factory routine to generate a new local notification PendingIntent which can be used to trigger or cancel an Alarm.
     * 
     * @param ctx Non-null context.
     * @param pushHandler Class to handle the pending intent.
     * @param bodyText Localized body text.
     * @param title Localized title text.
     * @param id Notification identifier.
     * @param type Notification periodic type (i.e. daily, weekly, monthly).
     * @return Alarm intent.
     */
    public static PendingIntent createLocalNotificationIntent(Context ctx, Class<?> pushHandler, String bodyText, String title, int id, int type) {
        // The action string is built from the id, so alarms with different ids stay separate
        // intents, while reusing an id replaces the extras through FLAG_UPDATE_CURRENT.
        String action = ctx.getPackageName() + "." + id;
        JniApp.log("createLocalNotificationIntent: " + action);
        
        // Allocate and configure the alarm
        Intent intent = new Intent(ctx, pushHandler);
        intent.setAction(action);
        intent.putExtra("bodyText", bodyText);
        intent.putExtra("title", title);
        intent.putExtra("id", id);
        intent.putExtra("repeat", type);
        
        // Get a pending intent for the alarm
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        return pendingIntent;
    }
    
    /**
     * Cancels a notification if it was previously scheduled (must be cancelled using the exact same settings).
     * 
     * @param ctx Non-null Android context.
     * @param pushHandler Class to handle the pending intent.
     * @param id Which notification identitifer is being cancelled.
     */
    public static void cancelLocalNotification(Context ctx, Class<?> pushHandler, int id) {
        // Allocate and configure the alarm
        PendingIntent pendingIntent = createLocalNotificationIntent(ctx, pushHandler, "", "", id, 0);
        
        // Cancel the matching alarm
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
    
    /**
     * Schedules an optionally repeating notification to be delivered after being scheduled.
     * 
     * @param ctx Non-null Android context.
     * @param pushHandler Class to handle the pending intent.
     * @param delaySeconds Number of seconds until the message should be delivered.
     * @param bodyText Localized body text.
     * @param title Localized title text.
     * @param id Notification identifier.
     * @param type Notification periodic type (i.e. daily, weekly, monthly).
     */
    public static void scheduleLocalNotification(Context ctx, Class<?> pushHandler, int delaySeconds, String bodyText, String title, int id, int type) {
        // Allocate and configure the alarm
        PendingIntent pendingIntent = createLocalNotificationIntent(ctx, pushHandler, bodyText, title, id, type);
        
        // Determine if this notification should repeat (types: 0=none, 1=daily, 2=weekly, 3=monthly)
        int repeatSeconds = 0;
        if(type == 1) {
            repeatSeconds = 24 * 60 * 60; // Number of hours in a day x minutes in an hour x seconds in a minute
        }
        else if(type == 2) {
            repeatSeconds = 7 * 24 * 60 * 60; // Number of days in a week x hours in a day x minutes in an hour x seconds in a minute
        }
        else if(type == 3) {
            // Each month is treated as a fixed 30 days and not as a calendar month.
            repeatSeconds = 30 * 24 * 60 * 60; // Number of days in a month x hours in a day x minutes in an hour x seconds in a minute
        }
        
        // Calculate when the message should be delivered
        long alarmTime = SystemClock.elapsedRealtime() + (delaySeconds * 1000L);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if(repeatSeconds > 0) {
            JniApp.log("Queueing repeating alarm notification: " + alarmTime);
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, repeatSeconds * 1000L, pendingIntent);
        }
        else {
            JniApp.log("Queueing one shot alarm notification: " + alarmTime);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pendingIntent);
        }
    }
    
    /**
     * Subclass provides the android icon resource identitifer to represent the notification in various contexts (i.e. push
     * notifications, notification area, notification tray, heads up display).
     * 
     * @return Android icon resource identitifer.
     */
    public abstract int getIconId();
    
    /**
     * Subclass provides the class that should be opened when the user touches the notification.
     * 
     * @return Class to display when the user touches the notification.
     */
    public abstract Class<?> getActivityClass();
    
    /**
     * Called when an AlarmManager message time elapses. This message will be displayed to the user.
     */
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String bodyText = "";
        String title = "";
        int id = 0;
        
        // Retrieve data from the bundle
        try
        {
            Bundle bundle = intent.getExtras();
            bodyText = bundle.getString("bodyText");
            title = bundle.getString("title");
            id = bundle.getInt("id");
        }
        catch(Exception e)
        {
            JniApp.warn("Exception in PushNotificationReceiver: " + e);
            return;
        }
        
        // Toast like alert
        Toast toast = Toast.makeText(ctx, title + ": " + bodyText, Toast.LENGTH_LONG);
        toast.show();
        
        // Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
            .setSmallIcon(getIconId())
            .setContentTitle(title)
            .setContentText(bodyText)
            .setTicker(bodyText)
            .setDefaults(Notification.DEFAULT_ALL)
            .setAutoCancel(true);
        
        // Create an explicit intent for an Activity in your app which can be put into a push notification
        Intent resultIntent = new Intent(ctx, getActivityClass());
        
        // The PendingIntent to launch our activity if the user selects this notification; also note: this implementation doesn't use the task back stack
        PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, 0, resultIntent, 0);
        
        builder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is reused as the notification id, so a new alarm with the same id replaces the
        // notification already shown.
        mNotificationManager.notify(id, builder.build());
    }
}
