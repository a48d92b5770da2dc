package net.cyviro.paulfreudenberger.pfchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
    private ActivityController<MainActivity> main;

    @Before public void setUp() throws Exception
    {
        StandIn.start();
        main = StandIn.startMain();
    }

    //logs in through MainActivity's menu, then returns to MainActivity
    private LoginActivity logIn(String password)
    {
        shadowOf(main.get()).clickMenuItem(R.id.action_login);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        login.txtUsername.setText("support");
        login.txtPassword.setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        StandIn.idle();
        main.pause().resume();
        StandIn.idle();
        return login;
    }

    @Test public void rightAccountEnablesChatroomId()
    {
        assertTrue(logIn("pfchat").isFinishing());
        assertTrue(main.get().txtChatroomId.isEnabled());
    }

    @Test public void wrongPasswordShowsErrorAndStays()
    {
        assertFalse(logIn("falsch").isFinishing());
        assertEquals("Anmeldung fehlgeschlagen", ShadowToast.getTextOfLatestToast());
        assertFalse(main.get().txtChatroomId.isEnabled());
    }

    @Test public void typedChatroomIdSwitchesRoomsAndOtherTextDoesNot() throws Exception
    {
        logIn("pfchat");
        StandIn.upload(4711, "Support", "Raum 4711");
        main.get().txtChatroomId.setText("4711");
        StandIn.poll();
        assertTrue(main.get().txtvChatWindow.getText().toString().endsWith("]:Raum 4711\r\n"));
        main.get().txtChatroomId.setText("kein Raum");
        StandIn.poll();
        assertEquals(4711, main.get().chat.chatroomid);
        assertTrue(main.get().txtvChatWindow.getText().toString().endsWith("]:Raum 4711\r\n"));
    }
}
