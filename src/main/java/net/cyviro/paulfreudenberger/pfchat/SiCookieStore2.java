package net.cyviro.paulfreudenberger.pfchat;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//******************************************************************************
//[CLASS] SiCookieStore2
//******************************************************************************
public class SiCookieStore2 implements CookieStore
{
    public static final String PREFS_NAME = "SiCookieStore2";
    
    //stores one cookie per name, domain and path, so that the session survives a restart of the app
    private SharedPreferences settings = null;
    
    public SiCookieStore2(Context argContext)
    {
        settings = argContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    
    //--------------------------------------------------------------------------
    //-------------------------------[ PUBLIC ]---------------------------------
    //--------------------------------------------------------------------------
    
    //stores a cookie (replacing the one of the same name, domain and path); an expired one only removes it
    @Override public void add(URI argURI, HttpCookie argCookie)
    {
        String key = keyOf(argCookie);
        if(argCookie.getMaxAge() == 0) { settings.edit().remove(key).commit(); return; }
        JSONObject stored = new JSONObject();
        try
        {
            stored.put("uri", String.valueOf(argURI));
            stored.put("name", argCookie.getName());
            stored.put("value", argCookie.getValue());
            stored.put("domain", argCookie.getDomain());
            stored.put("path", argCookie.getPath());
            stored.put("secure", argCookie.getSecure());
            stored.put("version", argCookie.getVersion());
            //absolute time of expiry, -1 for a cookie that lasts as long as the session
            stored.put("expiry", argCookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + argCookie.getMaxAge() * 1000);
        }
        catch(Exception ex) { return; }
        settings.edit().putString(key, stored.toString()).commit();
    }
    
    //returns the cookies whose domain matches the host of the uri
    @Override public List<HttpCookie> get(URI argURI)
    {
        List<HttpCookie> cookies = new ArrayList<HttpCookie>();
        for(HttpCookie cookie : getCookies())
        {
            if(HttpCookie.domainMatches(cookie.getDomain(), argURI.getHost())) { cookies.add(cookie); }
        }
        return cookies;
    }
    
    //returns all cookies that have not expired
    @Override public List<HttpCookie> getCookies()
    {
        List<HttpCookie> cookies = new ArrayList<HttpCookie>();
        for(Map.Entry<String,?> entry : settings.getAll().entrySet())
        {
            JSONObject stored;
            try { stored = new JSONObject(String.valueOf(entry.getValue())); }
            catch(Exception ex) { continue; }
            long expiry = stored.optLong("expiry", -1);
            if(expiry != -1 && expiry <= System.currentTimeMillis()) { continue; }
            HttpCookie cookie = new HttpCookie(stored.optString("name"), stored.optString("value"));
            cookie.setDomain(stored.optString("domain", null));
            cookie.setPath(stored.optString("path", null));
            cookie.setSecure(stored.optBoolean("secure"));
            cookie.setVersion(stored.optInt("version"));
            if(expiry != -1) { cookie.setMaxAge((expiry - System.currentTimeMillis()) / 1000); }
            cookies.add(cookie);
        }
        return cookies;
    }
    
    //returns the uris the stored cookies came from
    @Override public List<URI> getURIs()
    {
        List<URI> uris = new ArrayList<URI>();
        for(Object value : settings.getAll().values())
        {
            try { URI uri = new URI(new JSONObject(String.valueOf(value)).optString("uri")); if(!uris.contains(uri)) { uris.add(uri); } }
            catch(Exception ex) { }
        }
        return uris;
    }
    
    @Override public boolean remove(URI argURI, HttpCookie argCookie)
    {
        String key = keyOf(argCookie);
        boolean isStored = settings.contains(key);
        settings.edit().remove(key).commit();
        return isStored;
    }
    
    @Override public boolean removeAll()
    {
        boolean hasCookies = !settings.getAll().isEmpty();
        settings.edit().clear().commit();
        return hasCookies;
    }
    
    //--------------------------------------------------------------------------
    //--------------------------------[ PRIVATE ]-------------------------------
    //--------------------------------------------------------------------------
    
    private static String keyOf(HttpCookie argCookie)
    {
        return argCookie.getName() + ";" + argCookie.getDomain() + ";" + argCookie.getPath();
    }
}
//******************************************************************************
//[/CLASS] SiCookieStore2
//******************************************************************************
