package net.cyviro.paulfreudenberger.pfchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NewMessageNotificationTest
{
    private Context context = RuntimeEnvironment.getApplication();
    private NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before public void setUp() throws Exception
    {
        StandIn.start();
    }

    //the text of the one notification posted, or null when none is
    private String postedText()
    {
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertTrue(notifications.size() <= 1);
        if(notifications.isEmpty()) { return null; }
        assertEquals("PFChat", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        return notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test public void menuActionNotifyPostsNewMessage()
    {
        MainActivity activity = StandIn.startMain().get();
        shadowOf(activity).clickMenuItem(R.id.action_notify);
        assertEquals("Neue Nachricht", postedText());
    }

    @Test public void intentServicePostsNewMessage()
    {
        Robolectric.buildIntentService(GetMessagesIntentService.class, new Intent()).create().handleIntent();
        assertEquals("Neue Nachricht", postedText());
    }

    @Test public void alarmNotifiesOfANewMessageWhileMainActivityIsPaused() throws Exception
    {
        ActivityController<MainActivity> controller = StandIn.startMain();
        int room = controller.get().chat.chatroomid;
        StandIn.upload(room, "Support", "Erste");
        PendingIntent alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation;
        controller.pause();

        alarm.send();
        StandIn.idle();
        //the receiver keeps its broadcast open until the answer is handled, then ends it
        BroadcastReceiver receiver = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().get(0).broadcastReceiver;   //the manifest's one receiver
        assertTrue(shadowOf(receiver).wentAsync());
        assertTrue(shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().isDone());
        assertEquals(null, postedText());
        assertTrue(context.getSharedPreferences(NewMessageAlarmReceiver.PREFS_NAME, 0).getInt("messageCount", 0) > 0);

        StandIn.upload(room, "Support", "Zweite");
        alarm.send();
        StandIn.idle();
        assertEquals("Eine neue Nachricht", postedText());

        notificationManager.cancelAll();
        alarm.send();
        StandIn.idle();
        assertEquals(null, postedText());
    }
}
