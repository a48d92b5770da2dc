/*
 * Holds the activity, its base context and the chat widgets in one place. Chat builds it and then
 * fills the widget fields from the layout, so they stay null until Chat's constructor has run.
 */
package net.cyviro.paulfreudenberger.pfchat;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

//******************************************************************************
//[CLASS] GUI
//******************************************************************************
public class GUI
{
    public Activity mainactivity = null;
    public Context  maincontext = null;
    
    public TextView chatWindow = null;
    public EditText chatroomId = null;
    public EditText message = null;
    public FloatingActionButton submitMessage = null;
    public ScrollView scrollView = null;
    
    public GUI(Activity argActivity)
    {
        mainactivity = argActivity;
        // The base context is kept separately from the activity so code can reach the context
        // without going through the activity.
        maincontext = argActivity.getBaseContext();
    }
}
//******************************************************************************
//[/CLASS] GUI
//******************************************************************************
