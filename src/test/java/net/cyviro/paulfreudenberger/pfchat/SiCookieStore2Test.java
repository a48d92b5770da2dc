package net.cyviro.paulfreudenberger.pfchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SiCookieStore2Test
{
    private static final URI CHAT = URI.create("http://127.0.0.1:8080/chat");

    //a CookieManager over a new store, as after a restart of the app
    private static CookieManager restarted()
    {
        return new CookieManager(new SiCookieStore2(RuntimeEnvironment.getApplication()), CookiePolicy.ACCEPT_ALL);
    }

    private static List<String> sent() throws Exception
    {
        return restarted().get(CHAT, Collections.<String, List<String>>emptyMap()).get("Cookie");
    }

    @Test public void storedCookieIsSentAfterRestartUntilRemoveAll() throws Exception
    {
        restarted().put(CHAT, Collections.singletonMap("Set-Cookie", Arrays.asList("SID=abc; Path=/")));
        assertEquals(Arrays.asList("SID=abc"), sent());
        restarted().getCookieStore().removeAll();
        assertEquals(Collections.emptyList(), sent());
    }

    @Test public void expiredCookieIsNotSent() throws Exception
    {
        restarted().put(CHAT, Collections.singletonMap("Set-Cookie", Arrays.asList("SID=abc; Max-Age=2; Path=/")));
        assertTrue(sent().toString().contains("abc"));
        Thread.sleep(2100);
        assertEquals(Collections.emptyList(), sent());
    }
}
