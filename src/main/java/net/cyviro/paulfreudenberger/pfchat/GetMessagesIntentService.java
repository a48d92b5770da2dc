/*
 * Worker service that posts a new-message notification for each intent it receives; onHandleIntent
 * runs on the service's background thread.
 */
package net.cyviro.paulfreudenberger.pfchat;

import android.app.IntentService;
import android.content.Intent;

public class GetMessagesIntentService extends IntentService
{
    int messageCount = 0;
    GetMessagesIntentService that = this;
    
    public GetMessagesIntentService()
    {
        super("GetMessagesIntentService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is skipped, so no notification is shown.
        if(intent != null)
        {
            NewMessageNotification.notify(getBaseContext(), "Neue Nachricht", 1);
        }
    }
}
