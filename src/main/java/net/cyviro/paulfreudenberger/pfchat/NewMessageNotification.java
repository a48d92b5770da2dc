package net.cyviro.paulfreudenberger.pfchat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

//******************************************************************************
//[CLASS] NewMessageNotification
//******************************************************************************
public class NewMessageNotification
{
    //all calls share this id, so a later notification replaces the earlier one
    public static final int NOTIFICATION_ID = 1;
    
    /**
    * Posts the app's notification; a tap on it opens MainActivity
    *
    * @param  context     context used to reach the NotificationManager
    * @param  text        the text of the notification
    * @param  number      the number shown with the notification
    */
    public static void notify(Context context, String text, int number)
    {
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingMainIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setNumber(number)
            .setContentIntent(pendingMainIntent)
            .setAutoCancel(true)
            .getNotification();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
    }
}
//******************************************************************************
//[/CLASS] NewMessageNotification
//******************************************************************************
