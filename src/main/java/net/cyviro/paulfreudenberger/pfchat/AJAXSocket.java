package net.cyviro.paulfreudenberger.pfchat;

import android.app.Activity;
import android.app.AlarmManager;
import android.os.Handler;

import org.json.JSONObject;

//******************************************************************************
//[CLASS] AJAXSocket
//******************************************************************************
public abstract class AJAXSocket
{
    //--------------------------------------------------------------------------
    //---------------------------[ PUBLIC / PROTECTED ]-------------------------
    //--------------------------------------------------------------------------
    
    public String    msgKey          = "msg";    //identifies the 'action' message received / sent by client + server
    public int       updateInterval  = 5000;     //interval in milliseconds between 2 request attempts
    public String    targetURL       = null;     //targeturl identifies the server to send / receive update-messages to / from
    protected AlarmManager updateTask = null;
    protected Handler      updateHandler  = null;   //handler and runnable of the running update loop, kept for stopUpdateLoop
    protected Runnable     updateRunnable = null;

    
    
    //gets called when the socket has been opened
    protected void onOpen()     { }

    //gets called when the socket has been closed
    protected void onClose()    { }

    //gets called periodically by the update loop
    protected void onUpdate()   { }

    //gets called when a message was received from the server
    protected void onMessage(JSONObject jsonObject)   { }

    //gets called when a request has finished without an answer (a status other than 200, or no network)
    protected void onError()    { }

    
    //--------------------------------------------------------------------------
    //---------------------------[ PUBLIC / PROTECTED ]-------------------------
    //--------------------------------------------------------------------------
    
    public static final int SOCKET_STATE_CLOSED = 1;
    public static final int SOCKET_STATE_OPENED = 2;
    
    protected AJAXSocket    that        = null;     //pointer to 'this' to get an independant reference from Handler-Objects and nested Loops. Must be initialized within the constructor

    
    //controls send/receive behaviour of the class, default = closed
    protected int           socketState = SOCKET_STATE_CLOSED;
    
    //activity whose context is used for the requests
    protected Activity      activity    = null;
    
    //--------------------------------------------------------------------------
    //-------------------------------[ PUBLIC ]---------------------------------
    //--------------------------------------------------------------------------

    //constructor
    public AJAXSocket(String argTargetURL, Activity argActivity)
    {
        //initialize properties
        that = this;
        socketState = SOCKET_STATE_CLOSED;
        targetURL = argTargetURL;
        activity = argActivity;
        // This runs before any subclass constructor body, so only fields initialised in AJAXSocket
        // itself (msgKey, targetURL, activity) hold their values when the opensocket request is
        // built.
        openSocket();
    }
    
    //stops the update loop
    protected final void stopUpdateLoop()
    {
        if(updateHandler != null) { updateHandler.removeCallbacks(updateRunnable); }
    }
    
    //starts the update loop
    protected final void startUpdateLoop()
    {
        stopUpdateLoop();
        // A Handler built without a Looper binds to the calling thread's Looper, so this must run
        // on a thread that has one, such as the main thread; otherwise the constructor throws.
        final Handler h = new Handler();
        updateHandler = h;
        updateRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                that.onUpdate();
                h.postDelayed(this, that.updateInterval);   //reschedule after updateInterval
            }
        };
        h.postDelayed(updateRunnable, updateInterval);
    }
    
    //called to open a socket-connection
    protected final void openSocket()
    {
        FormData msg = new FormData();
        msg.append(msgKey, "opensocket");
        send(msg);
    }
    
    //precalls (used for socketstate transistions, action will be performed every time, no matter wether it is implemented by subclass or not)
    protected final boolean beforeOnMessage(JSONObject argJsonObject)
    {        
        // Only actions other than OPENSOCKET/CLOSESOCKET can return true. The two state messages
        // never reach onMessage.
        boolean socketOpened = false;
        String msgAction = argJsonObject.optString(msgKey);
        // Upper-casing lets the lower-case action names sent by this class match the upper-case
        // case labels, e.g. "opensocket" -> "OPENSOCKET".
        msgAction = msgAction.toUpperCase();
        switch(msgAction)
        {
            case "OPENSOCKET":
                socketState = SOCKET_STATE_OPENED;
                onOpen();
                startUpdateLoop();
                break;
            case "CLOSESOCKET":
                socketState = SOCKET_STATE_CLOSED;
                onClose();
                stopUpdateLoop();
                break;
            default:
                // A reply with a missing msgKey (optString gives "") or any other action throws
                // while the state is still CLOSED.
                if(socketState != SOCKET_STATE_OPENED) { throw new RuntimeException("Cannot send or receive messages before the socket is opened"); }
                else { socketOpened = true; }
                break;
        }
        return socketOpened;
    }
    
    //parses an incoming response and passes it on to beforeOnMessage / onMessage
    protected final void messagein(String argResponseText)
    {
        JSONObject jsonObject = null;
        try                 { jsonObject = new JSONObject(argResponseText);                                                                                                                      }
        catch(Exception ex) { throw new RuntimeException("An error occured while parsing the ajaxsocket msg"+argResponseText);    }
        // optBoolean gives false when "success" is absent, so a reply without it is treated as a
        // server error and throws.
        if(jsonObject.optBoolean("success") != true) { throw new RuntimeException("An error was fired by the server side ajaxsocket. Error: "+jsonObject.optString("error"));   }
        boolean socketOpened = beforeOnMessage(jsonObject);
        if(socketOpened) { onMessage(jsonObject); }
    }
    
    //sends a new message to the server
    protected final void send(Object argPostMessage)
    {
        XMLHttpRequest hr = new XMLHttpRequest(activity.getBaseContext());
        hr.open("POST", targetURL, true);
        // Only String bodies get this header here; FormData bodies are sent without one from this
        // method.
        if(!((argPostMessage instanceof FormData)))     {   hr.setRequestHeader("Content-type","application/x-www-form-urlencoded");   }
        hr.setOnReadyStateChangeListener(new XMLHttpRequest.OnReadyStateChangeListener()
        {
            @Override
            public void onReadyStateChange(XMLHttpRequest hr)
            {
                // Only a finished request with HTTP 200 is parsed; any other finished request is reported to onError.
                if(hr.status == XMLHttpRequest.HTTP_STATUS_OK && hr.readyState == XMLHttpRequest.READY_STATE_DONE) { that.messagein(hr.responseText); }
                else if(hr.readyState == XMLHttpRequest.READY_STATE_DONE) { that.onError(); }
            }
        });
        if(argPostMessage instanceof FormData)
        {
            FormData fdPostMessage = (FormData)argPostMessage;
            hr.send(fdPostMessage);
        }
        else if(argPostMessage instanceof String)
        {
            String strPostMessage = (String) argPostMessage;
            hr.send(strPostMessage);
        }
        else { throw new RuntimeException("The postData you have specified are invalid"); }
    }

    //called to close an alive connection
    protected final void closeSocket()
    {
        FormData msg = new FormData();
        msg.append(msgKey, "closesocket");
        send(msg);
    }
}
//******************************************************************************
//[/CLASS] AJAXSocket
//******************************************************************************
