package com.garbenia.verbox.core.query;

import com.garbenia.verbox.App;
import com.garbenia.verbox.core.MyJSONArray;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.face.chat.AndroidUtilities;
import com.garbenia.verbox.core.notif.PushNotif;

import java.util.HashMap;
import java.util.Map;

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

    private final MyJSONObject auth;
    private final MyJSONArray methods = MyJSONArray.create();
    private boolean error = false;
    /**
     * Sends the batch in chunks under this controller (an upload); null sends it at once.
     */
    public Connection.Controller control = null;

    /**
     * payload is the auth part of the batch: login, password and token, or nothing. Without a token the
     * stored push token is sent.
     */
    public API(MyJSONObject payload)
    {
        auth = payload;
    }

    public void AddMethod(String method, MyJSONObject params)
    {
        AddMethod(method, params, method);
    }

    public void AddMethod(String method, MyJSONObject params, String alias)
    {
        methods.put(MyJSONObject.create().Put("method", method).Put("params", params).Put("alias", alias));
    }

    /**
     * Sends the whole batch; may be called again to resend it.
     */
    public void Send()
    {
        data = MyJSONObject.create();
        error = true;

        MyJSONObject a = MyJSONObject.create(auth.toString());
        if (a.Get_str("token").isEmpty())
            a.Put("token", new PushNotif(App.applicationContext).GetToken());

        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        Connection connection = new Connection("api", header);
        connection.Send(MyJSONObject.create().Put("auth", a).Put("methods", methods).toString(), control);

        // A failed connection, a status other than 200 or a body that is not JSON leave jsonResponse null.
        if (connection.jsonResponse == null || connection.jsonResponse.Get_int("code", 0) != 1)
            return;

        data = connection.jsonResponse.Get_obj("data");
        error = false;
    }

    public boolean WasError()
    {
        return error;
    }

    public boolean WillBeSending()
    {
        return methods.length() > 0;
    }

    /**
     * The result of the one method, or null when the batch failed.
     */
    private static MyJSONObject call(MyJSONObject payload, String method, MyJSONObject params)
    {
        API api = new API(payload);
        api.AddMethod(method, params);
        api.Send();
        return api.WasError() ? null : api.data.Get_obj(method);
    }

    /**
     * Calls the method in the background and hands its result to the callback on the UI thread.
     */
    public static void call(String method, MyJSONObject params, Callback callback)
    {
        new Thread(() ->
        {
            MyJSONObject res = call(MyJSONObject.create(), method, params);
            AndroidUtilities.runOnUIThread(() -> callback.onResult(res == null ? 0 : res.Get_int("code", 0), res == null ? "" : res.Get_str("descr"), res));
        }).start();
    }

    public static void SetOperatorStatus(int status, Callback callback)
    {
        call("setOperatorStatus", MyJSONObject.create().Put("status", status), callback);
    }

    public static MyJSONObject SetOperatorStatus(int status)
    {
        return call(MyJSONObject.create(), "setOperatorStatus", MyJSONObject.create().Put("status", status));
    }

    public static void SaveToken(Callback callback)
    {
        call("saveToken", MyJSONObject.create(), callback);
    }

    /**
     * Unbinds the given push token from the operator on the server.
     */
    public static MyJSONObject OperatorLogout(String pushToken)
    {
        return call(MyJSONObject.create().Put("token", pushToken), "operatorLogout", MyJSONObject.create());
    }

    public static void SetChatMessageStatus(String orgid, String siteid, String talkid, String username, String messageSid, String status, String close)
    {
        call(MyJSONObject.create(), "setChatMessageStatus", MyJSONObject.create().Put("orgID", orgid).Put("siteID", siteid).Put("talkID", talkid)
                .Put("username", username).Put("id", messageSid).Put("status", status).Put("close", close));
    }

    /**
     * The last messages and userdata of the users; an empty object when the call fails.
     */
    public static MyJSONObject MassGetHistory(MyJSONArray usernames)
    {
        MyJSONObject res = call(MyJSONObject.create(), "massGetHistory", MyJSONObject.create().Put("usernames", usernames).Put("limit", 10));
        return res == null ? MyJSONObject.create() : res;
    }

    /**
     * The visitor with this hashtag in "userdata", or "descr" with the reason; an empty object when the call fails.
     */
    public static MyJSONObject OpenClientByCc(String cc)
    {
        MyJSONObject res = call(MyJSONObject.create(), "openClientByCc", MyJSONObject.create().Put("cc", cc));
        return res == null ? MyJSONObject.create() : res;
    }

    public static void SubscribeOnUsers(MyJSONArray usernames)
    {
        call(MyJSONObject.create(), "subscribeOnUsers", MyJSONObject.create().Put("users", usernames));
    }
}
