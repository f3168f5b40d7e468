package com.garbenia.verbox.core;

import com.garbenia.verbox.Main;
import com.garbenia.verbox.core.db.UICollection;
import com.garbenia.verbox.core.face.chat.AndroidUtilities;
import com.garbenia.verbox.core.query.API;
import com.garbenia.verbox.core.query.Connection;
import com.garbenia.verbox.core.query.get.In;
import com.garbenia.verbox.main.DumpMain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the operator's queued messages.
 */
public class MessagesSender
{
    /**
     * {username, text} in the order they were added; also the lock for sending.
     */
    private static final List<String[]> queue = new ArrayList<>();
    private static boolean sending = false;

    public static void Add(String username, String text)
    {
        synchronized (queue)
        {
            queue.add(new String[]{username, text});
        }
        Start();
    }

    /**
     * The visitor's messages that are not sent yet, oldest first.
     */
    public static List<String[]> Get(String username)
    {
        List<String[]> list = new ArrayList<>();
        synchronized (queue)
        {
            for (String[] m : queue)
                if (m[0].equals(username))
                    list.add(m);
        }
        return list;
    }

    /**
     * Takes the message out of the queue; false when it is gone or being sent.
     */
    public static boolean Cancel(String[] m)
    {
        synchronized (queue)
        {
            return !(sending && queue.indexOf(m) == 0) && queue.remove(m);
        }
    }

    /**
     * Calls the server's method that sends the visitor a message (sendMessage, uploadFile, whose
     * body goes in chunks under control); the message it made, or null when it failed.
     */
    public static MyJSONObject Call(String method, MyJSONObject params, Connection.Controller control)
    {
        try
        {
            API api = new API(MyJSONObject.create());
            api.AddMethod(method, params);
            api.control = control;
            api.Send();
            MyJSONObject res = api.WasError() ? null : api.data.Get_obj(method);
            return res != null && res.Get_int("code", 0) == 1 ? res : null;
        }
        catch (Exception e)
        {
            FileLog.e(e);
            return null;
        }
    }

    /**
     * Keeps the operator's message that the server took (res: the message with its id) in the
     * visitor's chat and shows it; the server's addToHistory echo of it is then not added again.
     */
    public static void Sent(String username, MyJSONObject res)
    {
        synchronized (In.notAddToHistory)
        {
            In.notAddToHistory.put(res.Get_str("id"), System.currentTimeMillis());
        }
        Map<String, List<UICollection.Message>> chats = new HashMap<>();
        chats.put(username, Collections.singletonList(UICollection.Message.New(username, res, new MySimpleDateFormat())));
        DumpMain.update(new HashMap<>(), chats, "");
        AndroidUtilities.runOnUIThread(() ->
        {
            if (Main.Instance != null && Main.Instance.chat != null)
                Main.Instance.chat.UpdateChat(true);
        });
    }

    /**
     * Sends the queue in the background, one message at a time, unless a send is running. A
     * message that fails stays first in the queue until the next Start.
     */
    public static void Start()
    {
        try
        {
            synchronized (queue)
            {
                if (sending || queue.isEmpty())
                    return;
                sending = true;
            }
            new Thread(MessagesSender::send).start();
        }
        catch (Throwable e)
        {
            synchronized (queue)
            {
                sending = false;
            }
            FileLog.e(e);
        }
    }

    private static void send()
    {
        while (true)
        {
            String[] m;
            synchronized (queue)
            {
                if (queue.isEmpty())
                {
                    sending = false;
                    return;
                }
                m = queue.get(0);
            }

            MyJSONObject res = Call("sendMessage", MyJSONObject.create().Put("username", m[0]).Put("text", m[1]), null);
            synchronized (queue)
            {
                if (res == null)
                {
                    sending = false;
                    return;
                }
                queue.remove(m);
            }
            Sent(m[0], res);
        }
    }
}
