/*
 * Wraps a Reader, splits one long-poll reply into lines parsed as JSON objects, and moves the
 * Reader's time forward only when at least one object was parsed.
 */
package com.garbenia.verbox.core.query.get;

import com.garbenia.verbox.core.MyJSONObject;

import java.util.List;

class SenderGET
{

    Reader reader;

    SenderGET(String channel, String token, String time)
    {
        reader = new Reader(channel, token, time);
    }

    void SetTime(String time)
    {
        reader.SetTime(time);
    }

    public List<MyJSONObject> Get(int timeout, int readTimeout)
    {
        String s = reader.Get(timeout, readTimeout);
        // null covers a failed request as well as an empty or non-200 reply.
        if (s == null || s.isEmpty()) return null;

        List<MyJSONObject> list = MyJSONObject.GetJSONObjects(s.split("\n"));
        if (list == null || list.size() == 0) return null;

        reader.SetTagTime();

        return list;
    }

    public void Release()
    {
        reader.Release();
        reader = null;
    }
}
