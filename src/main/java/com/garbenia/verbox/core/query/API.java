package com.garbenia.verbox.core.query;

import com.garbenia.verbox.core.MyJSONArray;
import com.garbenia.verbox.core.MyJSONObject;

/**
 * Calls of the chat server's API: a batch of methods sent in one request, and single calls.
 */
public class API
{
    /**
     * result is 1 on success.
     */
    public interface Callback
    {
        void onResult(int result, String message, MyJSONObject data);
    }

    /**
     * One result object per method name or alias after Send.
     */
    public MyJSONObject data = MyJSONObject.create();

    public API(MyJSONObject payload)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void AddMethod(String method, MyJSONObject params)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void AddMethod(String method, MyJSONObject params, String alias)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void Send()
    {
        throw new UnsupportedOperationException("gap");
    }

    public boolean WasError()
    {
        throw new UnsupportedOperationException("gap");
    }

    public boolean WillBeSending()
    {
        throw new UnsupportedOperationException("gap");
    }

    public static void SetOperatorStatus(int status, Callback callback)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static MyJSONObject SetOperatorStatus(int status)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static void SaveToken(Callback callback)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static MyJSONObject OperatorLogout(String pushToken)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static void SetChatMessageStatus(String orgid, String siteid, String talkid, String username, String messageSid, String status, String close)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static MyJSONObject MassGetHistory(MyJSONArray usernames)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static MyJSONObject OpenClientByCc(String cc)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static void SubscribeOnUsers(MyJSONArray usernames)
    {
        throw new UnsupportedOperationException("gap");
    }
}
