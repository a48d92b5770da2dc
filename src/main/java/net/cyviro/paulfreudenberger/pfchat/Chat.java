package net.cyviro.paulfreudenberger.pfchat;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ScrollView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

//******************************************************************************
//[CLASS] Chat
//******************************************************************************
public class Chat extends AJAXSocket
{
    //--------------------------------------------------------------------------
    //----------------------------[ PUBLIC / PRIVATE ]--------------------------
    //--------------------------------------------------------------------------
    
    public static final int GETMESSAGES_STATE_RECEIVED   = 1; //states of the getmessages request
    public static final int GETMESSAGES_STATE_PENDING    = 2;

    public int       getMessagesState    = GETMESSAGES_STATE_RECEIVED;    //prevent call of getmessages when there is an asynchronous request pending and the response have not yet been received
    public int       chatroomid          = 0;
    public JSONArray arrMessages         = null; //an array with all messages from the chat
    public GUI       gui                 = null; //stores all references to android layout-elements

    /**
    * Parse a string in sql date format to a java.util.Date object, returns the current date if an exception occured
    *
    * @param  sqlDate SQL-Date (eg. 2016-01-01 23:59:59)
    * @return      the java representation of the sqldate
    */
    private Date parseSQLDate(String sqlDate)
    {
        // Uses the device's default time zone and locale. An empty or malformed string yields the
        // current time instead of throwing.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date retDate = null;
        try { retDate = format.parse(sqlDate);  }
        catch(Exception ex) { retDate = new Date(); }
        return retDate;
    }
    
    //--------------------------------------------------------------------------
    //--------------------------------[ PRIVATE ]-------------------------------
    //--------------------------------------------------------------------------
    
    private Chat that = this;
    
    //--------------------------------------------------------------------------
    //-------------------------------[ PUBLIC ]---------------------------------
    //--------------------------------------------------------------------------

    
    /**
    * Initializes the chat-object
    *
    * @param  argTargetURL     url of the serverscript
    * @param  argActivity      the activity that uses the chat
    */
    public Chat(String argTargetURL, Activity argActivity)
    {
        // The super constructor has already sent opensocket before gui is assigned below. onOpen
        // reads gui, so the reply must be handled after this constructor returns.
        super(argTargetURL, argActivity); //create new AJAXSocket Instance
        
        //initialize properties
        getMessagesState = GETMESSAGES_STATE_RECEIVED;
        updateInterval = 1000;
        gui = new GUI(argActivity); //init gui and def variables
        
        //initialize android layout-elements
        gui.chatWindow = argActivity.findViewById(R.id.txtvChatWindow);
        gui.chatroomId = argActivity.findViewById(R.id.txtChatroomId);
        gui.message = argActivity.findViewById(R.id.txtMessage);
        gui.submitMessage = argActivity.findViewById(R.id.fab);
        gui.scrollView = argActivity.findViewById(R.id.svChatWindow);
        
        //add a textchangedlistener to the chatroomid-textbox that stores the newly entered chatroomid
        gui.chatroomId.addTextChangedListener(new TextWatcher()
        { 
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }
            public void afterTextChanged(Editable textbox)
            {
                // Empty or non-numeric text leaves chatroomid unchanged. setText in switchChatroom
                // also triggers this and stores the same id again.
                try { that.chatroomid = Integer.parseInt(textbox.toString()); } //parse new textbox value to int and assign it to chatroomid
                catch(Exception ex) {   }
            }
        });
    }
    
    /**
    * Swithces to an existing chatroom
    *
    * @param  argNewChatroomId     id of the chatroom you want to swith to
    */
    public void switchChatroom(int argNewChatroomId)
    {
        that.chatroomid = argNewChatroomId;
        // Triggers the TextWatcher above, which re-parses the text and stores the same id.
        gui.chatroomId.setText(String.valueOf(argNewChatroomId));
        gui.message.requestFocus();
        getMessages();
    }
    
    /**
    * Requests all messages that have been written in the current chatroom from the server
    */
    public void getMessages()
    {
        if(getMessagesState != GETMESSAGES_STATE_PENDING) //prevent getmessages when there is already a request pending
        {
            getMessagesState = GETMESSAGES_STATE_PENDING;
            FormData msg = new FormData();
            msg.append(msgKey, "getmessages");
            // Sent as decimal text via String.valueOf, e.g. 42 -> "42".
            msg.append("chatroomid", chatroomid);
            send(msg);
        }
    }
    
    /**
    * Uploads a new message to the server
    *
    * @param  messageBody     the text of the message
    */
    public void uploadMessage(String messageBody)
    {
        gui.message.setText("");        //clear messagefield
        FormData msg = new FormData();
        msg.append(msgKey, "uploadmessage");
        msg.append("publisher", "Customer");
        msg.append("email", "anonymous@customer.example");
        msg.append("body", messageBody);
        msg.append("visible", 1);
        msg.append("chatroomid", chatroomid);
        send(msg);
    }

    /**
    * Parses all messages in arrMessages to a text output-string and sets it to the text-property of the chatwindow-textview
    */
    public void writeMessagesToChatWindow()
    {
        String output = "";
        // arrMessages must be non-null here; the only shown caller assigns it just before calling.
        for(int i = 0; i < arrMessages.length(); i++)
        {
            JSONObject message = arrMessages.optJSONObject(i);   //get the i-th message json object
            Date dateCreated = parseSQLDate(message.optString("datecreated")); //convert the json datestring into a java date
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm"); //define time format
            String timePart = timeFormat.format(dateCreated); //get hour and minutes
            // Example: publisher "Customer", a datecreated ending in 23:59:59 and body "hi" give
            // "Customer[23:59]:hi\r\n".
            String msgMarkup = message.optString("publisher") + "[" + timePart + "]:" + message.optString("body") + "\r\n"; // output publisher[timepart]:body
            output += msgMarkup; //append msgmarkup to output
        }
        //check if currently displayed content == newly parsed message output
        if(!output.equals(gui.chatWindow.getText().toString()))
        {
            // Skipping identical text avoids resetting the view and jumping the scroll on every
            // one-second poll.
            gui.chatWindow.setText(output);
            gui.scrollView.fullScroll(ScrollView.FOCUS_DOWN);   //scroll scrollbar of chatwindow scrollview down
        }
    }
    
    //overrided onopen method (is executed if the socket will be opened)
    @Override public void onOpen()
    {
        gui.chatWindow.setText("");
        // chatroomid stays 0 until the GETCHATROOMID reply switches rooms. The null array makes
        // the next GETMESSAGES reply always count as changed and get drawn.
        chatroomid = 0;
        arrMessages = null;
        FormData msg = new FormData();
        msg.append(msgKey, "getchatroomid");
        send(msg);
    }

    //overrided onclose method (is executed if the socket will be closed)
    @Override public void onClose() { }

    //overrided onupdate method (is called periodically by the update loop)
    @Override public void onUpdate()
    {
        getMessages();
    }

    //overrided onerror method (a failed request, e.g. getmessages, no longer blocks the next getmessages)
    @Override public void onError()
    {
        getMessagesState = GETMESSAGES_STATE_RECEIVED;
    }

    //overrided onmessage method (is called after an incoming message has successfully been received)
    @Override public void onMessage(JSONObject jsonObject)
    {
        String msgAction = jsonObject.optString(msgKey);
        msgAction = msgAction.toUpperCase();
        switch(msgAction)
        {
            case "GETCHATROOMID":
                // If "chatroomid" is missing or not numeric, optInt gives 0.
                switchChatroom(jsonObject.optJSONObject("data").optInt("chatroomid"));
                break;
            case "UPLOADMESSAGE":
                getMessages();
                break;
            case "GETMESSAGES":
                // Cleared before the comparison so the next poll is allowed to send again.
                getMessagesState = GETMESSAGES_STATE_RECEIVED;
                JSONArray oldJSONArray = arrMessages;
                JSONArray newJSONArray = jsonObject.optJSONObject("data").optJSONArray("messages");
                String oldMessagesStringify = null;
                String newMessagesStringify = null;
                try
                {
                    // join("") concatenates each element's JSON text into one string for
                    // comparison. A null old array leaves the old string null, so any new list
                    // differs.
                    if(oldJSONArray != null) { oldMessagesStringify = oldJSONArray.join(""); }
                    newMessagesStringify = newJSONArray.join("");
                }
                catch(Exception ex) { ex.printStackTrace(); }
                if(!(newMessagesStringify.equals(oldMessagesStringify)))    //compare previous message-container with newer message-container. If it contents are different, store the new arrMessages object and call writeMessagesToChatWindow()
                {
                    arrMessages = newJSONArray;
                    writeMessagesToChatWindow();
                }
                break;
            default: 
                // OPENSOCKET and CLOSESOCKET never get here, because beforeOnMessage consumes
                // them.
                throw new RuntimeException("The message you received contains no valid action");
        }
    }
}
//******************************************************************************
//[/CLASS] Chat
//******************************************************************************
