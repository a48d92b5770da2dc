package net.cyviro.paulfreudenberger.pfchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class NewMessageAlarmReceiver extends BroadcastReceiver
{
    public static final String PREFS_NAME = "NewMessageAlarmReceiver";
    
    private NewMessageAlarmReceiver that = this;
    private Context subcontext = null;
    
    @Override public void onReceive(Context context, Intent intent)
    {
        // Kept in a field so the request callback can still reach the context after onReceive
        // returns.
        subcontext = context;
        XMLHttpRequest hr = new XMLHttpRequest(context);
        hr.open("POST", MainActivity.serverURL() + "/lib/livechat/ajax/getmessagecount", true);
        hr.setOnReadyStateChangeListener(new XMLHttpRequest.OnReadyStateChangeListener()
        {
            @Override
            public void onReadyStateChange(XMLHttpRequest hr)
            {
                if(hr.status == 200 && hr.readyState == 4)
                {
                    JSONObject jsonObject;
                    try { jsonObject = new JSONObject(hr.responseText);  }
                    catch(Exception ex) { return; }
                    if(jsonObject.optBoolean("success") == true)
                    {
                        // optInt gives 0 when "data" is missing or not numeric.
                        int newMessageCount = jsonObject.optInt("data");
                        // Mode 0 is Context.MODE_PRIVATE.
                        SharedPreferences settings = that.subcontext.getSharedPreferences(PREFS_NAME, 0);
                        int oldMessageCount = settings.getInt("messageCount", 0);
                        if(oldMessageCount != newMessageCount)
                        {
                            SharedPreferences.Editor SPEEditor = settings.edit();
                            SPEEditor.putInt("messageCount", newMessageCount);
                            SPEEditor.commit();
                            // Example: stored 3, server 5, activity paused -> notification. Stored
                            // 0 (first run), server 5 -> only stores 5.
                            if((MainActivity.isActive != true) && (oldMessageCount != 0))   { NewMessageNotification.notify(that.subcontext, "Eine neue Nachricht", 1); }
                        }
                    }
                    else { NewMessageNotification.notify(that.subcontext, "Error getting Messagecount", 1); }
                }
            }
        });
        hr.send();
        // Resets the same alarm each time it fires, starting the repeat again from now.
        AlarmScheduler.scheduleAlarm(context);
    }
}
