/*
 * Main chat screen. onCreate inflates the layout and installs a process-wide cookie handler. It
 * asks the server whether the user is logged in, which enables or disables the chatroom-id box. It
 * then creates the Chat, whose constructor looks up these same views and opens the socket, wires
 * the send button and starts the message alarm. The static isActive is true from onCreate and
 * onResume until onPause, and NewMessageAlarmReceiver reads it to hold back notifications while
 * the screen is in front.
 */
package net.cyviro.paulfreudenberger.pfchat;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
{
    Chat chat = null;
    CookieManager cookieManager = null;
    /**
     * Static so the alarm receiver can read it without holding an activity instance.
     */
    public static boolean isActive = false;
    
    
    //Android layout-elements
    TextView txtvChatWindow = null;
    EditText txtChatroomId = null;
    EditText txtMessage = null;
    
    MainActivity that = this;
    private PendingIntent pendingIntent;

    //address of the chat server: the Java system property pfchat.server, by default https://chat-server.example
    public static String serverURL()
    {
        // Any code that builds a server address calls this, so setting the property moves the
        // chat, the login check and the alarm receiver's polling together.
        return System.getProperty("pfchat.server", "https://chat-server.example");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls here and before Chat is created, since both look
        // up views from this layout.
        setContentView(R.layout.activity_main);
        isActive = true;
        
        txtvChatWindow = findViewById(R.id.txtvChatWindow);
        txtMessage = findViewById(R.id.txtMessage);
        txtChatroomId = findViewById(R.id.txtChatroomId);
        // Stays disabled until the login check below answers with success.
        txtChatroomId.setEnabled(false);

        SiCookieStore2 siCookieStore = new SiCookieStore2(getBaseContext());
        // Set as the default handler before the requests below are built.
        cookieManager = new CookieManager(siCookieStore, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault( cookieManager );

        XMLHttpRequest hr = new XMLHttpRequest(getBaseContext());
        hr.open("POST", serverURL() + "/lib/easylogin/ajax/isloggedin", true);
        hr.setOnReadyStateChangeListener(new XMLHttpRequest.OnReadyStateChangeListener()
        {
            @Override
            public void onReadyStateChange(XMLHttpRequest hr)
            {
                // Only a finished 200 response is read. Other states, other statuses and
                // unparsable bodies leave the box as it was, which is disabled after onCreate.
                if(hr.status == XMLHttpRequest.HTTP_STATUS_OK && hr.readyState == XMLHttpRequest.READY_STATE_DONE)
                {
                    JSONObject object;
                    try { object = new JSONObject(hr.responseText); }
                    catch(Exception ex) { return; }
                    if(object.optBoolean("success") == true) { that.txtChatroomId.setEnabled(true); }
                    else { that.txtChatroomId.setEnabled(false); }
                }
            }
        });
        // Sent asynchronously, so Chat is created before the answer arrives.
        hr.send();
        
        //create new chat instance
        chat = new Chat(serverURL() + "/chat", this);
        
        //setup material design compatible toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("PFChat");
        
        //setup submit/send-message button
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The text is read before the field is cleared, or the upload would get an empty
                // string.
                String messageText = that.txtMessage.getText().toString();
                that.txtMessage.setText(""); //clear the textarea
                // uploadMessage clears the same txtMessage widget again, which does no harm.
                that.chat.uploadMessage(messageText); //send / upload message
            }
        });
        
        //pan the window so the focused input stays visible above the keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); 
        
        // Called on every creation; AlarmScheduler reuses request code 0 and the same intent, so
        // the existing alarm is replaced rather than duplicated.
        AlarmScheduler.scheduleAlarm(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled = true;
        int id = item.getItemId();
        // The login item is reported as handled here. Every other item, including the notify item,
        // is passed on to the superclass for its result.
        if (id == R.id.action_login)
        {
            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(i);
        }
        else
        {
            if(id == R.id.action_notify)
            {
                // Posts the same notification the alarm path uses, so it can be tried by hand.
                NewMessageNotification.notify(getBaseContext(), "Neue Nachricht", 1);
            }
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }
    
    /**
     * onResume also runs right after onCreate, so on first start the login check is sent twice.
     * Running it here updates the box after the user comes back, for example from LoginActivity.
     */
    @Override protected void onResume()
    {
        super.onResume();
        isActive = true;
        XMLHttpRequest hr = new XMLHttpRequest(getBaseContext());
        hr.open("POST", serverURL() + "/lib/easylogin/ajax/isloggedin", true);
        hr.setOnReadyStateChangeListener(new XMLHttpRequest.OnReadyStateChangeListener()
        {
            @Override
            public void onReadyStateChange(XMLHttpRequest hr)
            {
                if(hr.status == XMLHttpRequest.HTTP_STATUS_OK && hr.readyState == XMLHttpRequest.READY_STATE_DONE)
                {
                    JSONObject object;
                    try { object = new JSONObject(hr.responseText); }
                    catch(Exception ex) { return; }
                    if(object.optBoolean("success") == true) { that.txtChatroomId.setEnabled(true); }
                    else { that.txtChatroomId.setEnabled(false); }
                }
            }
        });
        hr.send();
    }
    
    @Override protected void onPause()
    {
        super.onPause();
        // While false, the alarm receiver may show a notification when the count rises.
        isActive = false;
    }
}
