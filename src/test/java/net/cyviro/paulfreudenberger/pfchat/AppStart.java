package net.cyviro.paulfreudenberger.pfchat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

//******************************************************************************
//[CLASS] AppStart: the app's start, no test (surefire does not run it). Robolectric hosts MainActivity
//against the server setting pfchat.server; each line of standard input is typed into txtMessage and
//sent with fab, and the chat window is printed whenever it changes. Started as the README says:
//mvn -q test-compile exec:java@start
//******************************************************************************
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    private static final String END_OF_INPUT = new String("");

    public static void main(String[] args)
    {
        Result result = new JUnitCore().run(AppStart.class);
        for(Failure failure : result.getFailures()) { System.err.println(failure.getTrace()); }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception
    {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(new Runnable()
        {
            @Override public void run()
            {
                try
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                    for(String line = in.readLine(); line != null; line = in.readLine()) { lines.add(line); }
                }
                catch(Exception ex) { ex.printStackTrace(); }
                lines.add(END_OF_INPUT);
            }
        });
        reader.setDaemon(true);
        reader.start();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        //input is taken once the chat is open and has its room (ten seconds at most)
        for(int i = 0; i < 100 && activity.chat.chatroomid == 0; i++)
        {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        String shown = "";
        //after the end of input, two more seconds let the last answers show
        for(int stepsLeft = -1; stepsLeft != 0; stepsLeft--)
        {
            String line = lines.poll(100, TimeUnit.MILLISECONDS);
            if(line == END_OF_INPUT) { stepsLeft = 20; }
            else if(line != null)
            {
                activity.txtMessage.setText(line);
                activity.findViewById(R.id.fab).performClick();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String text = activity.txtvChatWindow.getText().toString();
            if(!text.equals(shown)) { System.out.print("----- PFChat -----\n" + text.replace("\r\n", "\n")); shown = text; }
        }
    }
}
