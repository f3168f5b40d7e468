package com.garbenia.verbox.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * JSONObject whose getters never return null: a missing or null key gives "", 0 or an empty
 * object or array, so results can be chained. Numbers are read as strings too.
 */
public class MyJSONObject extends JSONObject
{
    public MyJSONObject()
    {
    }

    public MyJSONObject(String json) throws JSONException
    {
        super(json);
    }

    public static MyJSONObject create()
    {
        return new MyJSONObject();
    }

    /**
     * Null when the text is not a JSON object.
     */
    public static MyJSONObject create(String json)
    {
        try
        {
            return new MyJSONObject(json);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * One object per non-empty line; lines that do not parse are skipped. Null for null lines.
     */
    public static List<MyJSONObject> GetJSONObjects(String[] lines)
    {
        if (lines == null)
            return null;

        List<MyJSONObject> list = new ArrayList<>();
        for (String line : lines)
        {
            MyJSONObject jo = line == null || line.trim().isEmpty() ? null : create(line.trim());
            if (jo != null)
                list.add(jo);
        }
        return list;
    }

    public String Get_str(String key)
    {
        return Get_str(key, "");
    }

    public String Get_str(String key, String def)
    {
        if (isNull(key))
            return def;
        return optString(key, def);
    }

    public int Get_int(String key, int def)
    {
        return optInt(key, def);
    }

    public long Get_long(String key, long def)
    {
        return optLong(key, def);
    }

    /**
     * A nested plain object is replaced in place by a MyJSONObject, so changes to the result stay
     * in this object.
     */
    public MyJSONObject Get_obj(String key)
    {
        Object o = opt(key);
        if (o instanceof MyJSONObject)
            return (MyJSONObject) o;
        if (!(o instanceof JSONObject))
            return create();

        MyJSONObject jo = create(o.toString());
        Put(key, jo);
        return jo;
    }

    public MyJSONArray Get_arr(String key)
    {
        Object o = opt(key);
        if (o instanceof MyJSONArray)
            return (MyJSONArray) o;
        if (!(o instanceof JSONArray))
            return MyJSONArray.create();

        MyJSONArray ja = MyJSONArray.create(o.toString());
        Put(key, ja);
        return ja;
    }

    public MyJSONObject Put(String key, Object value)
    {
        try
        {
            put(key, value);
        }
        catch (JSONException ignore)
        {
        }
        return this;
    }
}
