package net.cyviro.paulfreudenberger.pfchat;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

//******************************************************************************
//[CLASS] FormData
//******************************************************************************
public class FormData
{
    /**
     * One value per key, and HashMap iteration order is unspecified, so the order of fields in a
     * request body may vary.
     */
    private Map<String,String> dataMap = null;
    
    public FormData() { dataMap = new HashMap<String,String>(); }
    
    //adds a key-data pair to the formdata object
    public void append(String argKey, Object argValue)
    {
        // String.valueOf turns 5 into "5" and null into "null". A repeated key keeps only the last
        // value.
        String strValue = String.valueOf(argValue);             //convert value to string value
        dataMap.put(argKey, strValue);
    }
    
    //removes a keydata-pair from the formdata
    public void delete(String argKey)
    {
        dataMap.remove(argKey);
    }
    
    //returns all entries (as set of key-value-pairs) in the formdata object
    public Set<Map.Entry<String,String>> entries()
    {
        // keySet, entrySet and values are live views of the map, so changes through them write
        // through.
        return dataMap.entrySet();
    }
    
    //returns the value within the formdata object that matches the key specified by the parameter
    public String get(String argKey)
    {
        return dataMap.get(argKey);
    }
    
    //returns the value within the formdata object that matches the key specified by the parameter
    public String getAll(String argKey)
    {
        // Same as get: only one value is ever stored per key.
        return dataMap.get(argKey);
    }
    
    //returns true if the given key is found within the formdata object
    public boolean has(String argKey)
    {
        return dataMap.containsKey(argKey);
    }
    
    //returns all keys of the formdata object
    public Set<String> keys()
    {
        return dataMap.keySet();
    }
    
    //updates / creates a key-value pair within the formdata object
    public void set(String argKey, Object argValue)
    {
        // Converted like append: 5 becomes "5" and null "null".
        String strValue = String.valueOf(argValue);
        dataMap.put(argKey, strValue);
    }
    
    //returns all values of the formdata object
    public Collection<String> values()
    {
        return dataMap.values();
    }
}
//******************************************************************************
//[/CLASS] FormData
//******************************************************************************
