package net.cyviro.paulfreudenberger.pfchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XMLHttpRequestTest
{
    @Test public void formDataSetConvertsANumberAsAppendDoes()
    {
        FormData appended = new FormData();
        appended.append("visible", 1);
        FormData set = new FormData();
        set.set("visible", 1);
        assertEquals(appended.get("visible"), set.get("visible"));
    }

    @Test public void secondSendOnOneInstanceThrows() throws Exception
    {
        StandIn.start();
        final XMLHttpRequest hr = new XMLHttpRequest(RuntimeEnvironment.getApplication());
        hr.open("POST", MainActivity.serverURL() + "/lib/easylogin/ajax/isloggedin", true);
        hr.send();
        assertThrows(RuntimeException.class, new org.junit.function.ThrowingRunnable()
        {
            @Override public void run() { hr.send(); }
        });
    }
}
