package com.garbenia.verbox.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * JSONArray whose getters never return null, like MyJSONObject.
 */
public class MyJSONArray extends JSONArray
{
    public MyJSONArray()
    {
    }

    public MyJSONArray(String json) throws JSONException
    {
        super(json);
    }

    public static MyJSONArray create()
    {
        return new MyJSONArray();
    }

    /**
     * An empty array when the text is not a JSON array.
     */
    static MyJSONArray create(String json)
    {
        try
        {
            return new MyJSONArray(json);
        }
        catch (Exception e)
        {
            return create();
        }
    }

    /**
     * The keys of the map; a null map gives an empty array.
     */
    public static MyJSONArray create(Map<String, ?> map)
    {
        MyJSONArray ja = create();
        if (map != null)
            for (String key : map.keySet())
                ja.put(key);
        return ja;
    }

    public MyJSONArray Put(String value)
    {
        put(value);
        return this;
    }

    public String Get_str(int index)
    {
        if (isNull(index))
            return "";
        return optString(index, "");
    }

    public MyJSONObject Get_jsonobj(int index)
    {
        Object o = opt(index);
        if (o instanceof MyJSONObject)
            return (MyJSONObject) o;
        if (!(o instanceof JSONObject))
            return MyJSONObject.create();

        MyJSONObject jo = MyJSONObject.create(o.toString());
        try
        {
            put(index, jo);
        }
        catch (JSONException ignore)
        {
        }
        return jo;
    }

    /**
     * The entries that are not keys of the map, in their order.
     */
    public MyJSONArray FilterUnique(Map<String, ?> map)
    {
        MyJSONArray ja = create();
        for (int i = 0; i < length(); i++)
        {
            String s = Get_str(i);
            if (map == null || !map.containsKey(s))
                ja.put(s);
        }
        return ja;
    }
}
