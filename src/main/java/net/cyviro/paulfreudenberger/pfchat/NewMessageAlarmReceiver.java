/*
 * On each alarm it asks the server for a message count and compares it with the count saved in
 * SharedPreferences. It saves any change, and it notifies only when a saved count existed, the new
 * count is higher and MainActivity is not in front. The request runs asynchronously under goAsync,
 * and the alarm is registered again as soon as the request is sent.
 */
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
    /**
     * Kept in a field so the listener can reach the receiver's context for preferences and
     * notifications.
     */
    private Context subcontext = null;
    
    @Override public void onReceive(Context context, Intent intent)
    {
        subcontext = context;
        // Keeps the broadcast, and with it the process, alive until the answer has been handled.
        final PendingResult pendingResult = goAsync();
        XMLHttpRequest hr = new XMLHttpRequest(context);
        hr.open("POST", MainActivity.serverURL() + "/lib/livechat/ajax/getmessagecount", true);
        hr.setOnReadyStateChangeListener(new XMLHttpRequest.OnReadyStateChangeListener()
        {
            @Override
            public void onReadyStateChange(XMLHttpRequest hr)
            {
                if(hr.status == XMLHttpRequest.HTTP_STATUS_OK && hr.readyState == XMLHttpRequest.READY_STATE_DONE)
                {
                    JSONObject jsonObject;
                    try { jsonObject = new JSONObject(hr.responseText);  }
                    catch(Exception ex) { pendingResult.finish(); return; }
                    if(jsonObject.optBoolean("success") == true)
                    {
                        // optInt gives 0 when "data" is missing or not a number, so that case is
                        // stored as a count of 0.
                        int newMessageCount = jsonObject.optInt("data");
                        SharedPreferences settings = that.subcontext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                        // -1 when no count has been stored yet (first run).
                        int oldMessageCount = settings.getInt("messageCount", -1);
                        if(oldMessageCount != newMessageCount)
                        {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("messageCount", newMessageCount);
                            // commit writes the value synchronously, before pendingResult.finish
                            // is called below.
                            editor.commit();
                            // Example: stored 3, server 5, activity paused -> notification. Nothing
                            // stored (first run), server 5, or a count that went down -> only stores it.
                            if((MainActivity.isActive != true) && (oldMessageCount != -1) && (newMessageCount > oldMessageCount))   { NewMessageNotification.notify(that.subcontext, "Eine neue Nachricht", 1); }
                        }
                    }
                    else { NewMessageNotification.notify(that.subcontext, "Error getting Messagecount", 1); }
                }
                pendingResult.finish();
            }
        });
        hr.send();
        // Runs right after the request is sent, not after the answer. It re-registers the same
        // PendingIntent, which moves the next trigger to 5000 ms from now.
        AlarmScheduler.scheduleAlarm(context);
    }
}
