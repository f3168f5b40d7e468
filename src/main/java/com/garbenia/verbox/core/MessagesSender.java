package com.garbenia.verbox.core;

import com.garbenia.verbox.core.query.API;
import com.garbenia.verbox.core.query.get.In;

import java.util.ArrayList;
import java.util.List;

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

            boolean sent = false;
            try
            {
                API api = new API(MyJSONObject.create());
                api.AddMethod("sendMessage", MyJSONObject.create().Put("username", m[0]).Put("text", m[1]));
                api.Send();
                MyJSONObject res = api.WasError() ? null : api.data.Get_obj("sendMessage");
                if (res != null && res.Get_int("code", 0) == 1)
                {
                    // The server's addToHistory echo of this message is then not added again.
                    synchronized (In.notAddToHistory)
                    {
                        In.notAddToHistory.put(res.Get_str("id"), System.currentTimeMillis());
                    }
                    sent = true;
                }
            }
            catch (Exception e)
            {
                FileLog.e(e);
            }

            synchronized (queue)
            {
                if (!sent)
                {
                    sending = false;
                    return;
                }
                queue.remove(m);
            }
        }
    }
}
