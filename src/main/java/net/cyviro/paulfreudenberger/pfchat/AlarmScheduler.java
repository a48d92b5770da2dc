package net.cyviro.paulfreudenberger.pfchat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmScheduler
{
    public static void scheduleAlarm(Context context)
    {
        Intent alarmIntent = new Intent(context, NewMessageAlarmReceiver.class);
        final int alarmRequestCode = 0;
        // Request code 0 plus FLAG_UPDATE_CURRENT always yields the same PendingIntent, so each
        // call replaces the earlier alarm instead of adding a second one.
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, alarmRequestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        final long interval = 5000; //5sec
        long wakeUpTime = System.currentTimeMillis() + interval;
        // The first trigger is wakeUpTime. Inexact repeating lets the system shift and batch
        // deliveries, so 5000 ms is not guaranteed.
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, wakeUpTime, interval, pendingAlarmIntent);
    }
}
