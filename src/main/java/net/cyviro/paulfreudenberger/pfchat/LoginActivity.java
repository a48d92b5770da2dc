package net.cyviro.paulfreudenberger.pfchat;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity
{
    //Android layout-elements
    EditText txtUsername = null;
    EditText txtPassword = null;
    
    LoginActivity that = this;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        
        txtUsername = findViewById(R.id.txtUsername);
        txtPassword = findViewById(R.id.txtPassword);
        
        //setup sign-in button
        Button btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                that.login();
            }
        });
    }
    
    //posts the entered account to the sign-in service; finishes on success, so that MainActivity asks isloggedin again
    void login()
    {
        FormData msg = new FormData();
        msg.append("username", txtUsername.getText().toString());
        msg.append("password", txtPassword.getText().toString());
        XMLHttpRequest hr = new XMLHttpRequest(getBaseContext());
        hr.open("POST", MainActivity.serverURL() + "/lib/easylogin/ajax/login", true);
        hr.setOnReadyStateChangeListener(new XMLHttpRequest.OnReadyStateChangeListener()
        {
            @Override
            public void onReadyStateChange(XMLHttpRequest hr)
            {
                boolean success = false;
                try { success = hr.status == XMLHttpRequest.HTTP_STATUS_OK && new JSONObject(hr.responseText).optBoolean("success"); }
                catch(Exception ex) { }
                if(success) { that.finish(); }
                else { Toast.makeText(that, R.string.login_failed, Toast.LENGTH_LONG).show(); }
            }
        });
        hr.send(msg);
    }
}
