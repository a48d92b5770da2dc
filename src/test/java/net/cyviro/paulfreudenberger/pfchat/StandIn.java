package net.cyviro.paulfreudenberger.pfchat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

//******************************************************************************
//[CLASS] StandIn: test helper that starts stubs/ChatServer.java once per test JVM (unless pfchat.server
//is given), points the server setting at it and stops it when the JVM ends
//******************************************************************************
public class StandIn
{
    public static void start() throws Exception
    {
        //requests run at once on the calling thread; their answers wait on the main looper for idle()
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        if(System.getProperty("pfchat.server") != null) { return; }
        final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ChatServer.java", "0").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if(line == null || !line.contains("http://")) { throw new IllegalStateException("stubs/ChatServer.java did not start: " + line); }
        System.setProperty("pfchat.server", line.substring(line.indexOf("http://")));
    }

    //handles every answer that has arrived, and what those answers send in turn
    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    //lets one second pass, so that Chat polls once
    public static void poll()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    //MainActivity as Robolectric starts it, once its socket is open and its chat room given
    public static ActivityController<MainActivity> startMain()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    //another client: stores a message in a chat room of the server
    public static void upload(int chatroomid, String publisher, String body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(MainActivity.serverURL() + "/chat").openConnection();
        connection.setDoOutput(true);
        try(OutputStream out = connection.getOutputStream())
        {
            out.write(("msg=uploadmessage&visible=1&email=other%40client.example&chatroomid=" + chatroomid + "&publisher=" + URLEncoder.encode(publisher, "UTF-8") + "&body=" + URLEncoder.encode(body, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        if(connection.getResponseCode() != 200) { throw new IllegalStateException("upload failed"); }
        connection.getInputStream().close();
    }
}
