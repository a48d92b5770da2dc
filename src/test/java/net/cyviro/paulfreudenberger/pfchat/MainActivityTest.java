package net.cyviro.paulfreudenberger.pfchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.Toolbar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private static final String TIME = "\\[\\d\\d:\\d\\d\\]:";

    @Before public void setUp() throws Exception
    {
        StandIn.start();
    }

    @Test public void startShowsToolbarAndDisabledChatroomId()
    {
        MainActivity activity = StandIn.startMain().get();
        assertEquals("PFChat", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertFalse(activity.txtChatroomId.isEnabled());
    }

    @Test public void joinShowsMessagesOfTheRoomAfterTheNextPoll() throws Exception
    {
        MainActivity activity = StandIn.startMain().get();
        int room = activity.chat.chatroomid;
        assertNotEquals(0, room);
        StandIn.upload(room, "Support", "Guten Tag");
        StandIn.poll();
        assertTrue(activity.txtvChatWindow.getText().toString().matches("Support" + TIME + "Guten Tag\r\n"));
        StandIn.upload(room, "Support", "Wie kann ich helfen?");
        StandIn.poll();
        assertTrue(activity.txtvChatWindow.getText().toString().matches("Support" + TIME + "Guten Tag\r\nSupport" + TIME + "Wie kann ich helfen\\?\r\n"));
    }

    @Test public void pollingGoesOnAfterAFailedGetmessages() throws Exception
    {
        MainActivity activity = StandIn.startMain().get();
        String targetURL = activity.chat.targetURL;
        activity.chat.targetURL = MainActivity.serverURL() + "/missing";   //the stand-in answers 404
        StandIn.poll();
        activity.chat.targetURL = targetURL;
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        shadowOf(connectivityManager).setActiveNetworkInfo(null);   //no network
        StandIn.poll();
        shadowOf(connectivityManager).setActiveNetworkInfo(network);
        StandIn.upload(activity.chat.chatroomid, "Support", "Noch da");
        StandIn.poll();
        assertTrue(activity.txtvChatWindow.getText().toString().matches("Support" + TIME + "Noch da\r\n"));
    }

    @Test public void sendClearsTheFieldAndShowsTheMessage()
    {
        MainActivity activity = StandIn.startMain().get();
        activity.txtMessage.setText("Hallo Support");
        activity.findViewById(R.id.fab).performClick();
        assertEquals("", activity.txtMessage.getText().toString());
        StandIn.idle();
        assertTrue(activity.txtvChatWindow.getText().toString().matches("Customer" + TIME + "Hallo Support\r\n"));
    }

    @Test public void alarmFirstFiresFiveSecondsAhead()
    {
        MainActivity activity = StandIn.startMain().get();
        long now = System.currentTimeMillis();
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(5000.0, shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime - now, 1000.0);
    }

    @Test public void closedSocketSendsNoFurtherGetmessages()
    {
        Chat chat = StandIn.startMain().get().chat;
        chat.closeSocket();
        StandIn.idle();
        assertEquals(AJAXSocket.SOCKET_STATE_CLOSED, chat.socketState);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Chat.GETMESSAGES_STATE_RECEIVED, chat.getMessagesState);
    }
}
