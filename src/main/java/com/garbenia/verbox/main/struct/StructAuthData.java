package com.garbenia.verbox.main.struct;

import com.garbenia.verbox.core.db.UICollection;

import java.util.List;
import java.util.Map;

/**
 * The operator's session: what a sign-in returns or what was saved from it.
 */
public class StructAuthData
{
    public String login = "";
    public String pass = "";
    public String operatorChannel = "";
    public String operatorChannelGCM = "";
    public String org = "";
    /**
     * Reader cursor: epoch ms as a string, "" for none.
     */
    public String time = "";
    public long last_mess_id = -1;
    public int operatorStatus = 1;
    /**
     * When the session was authorized, local epoch ms.
     */
    public long local_time = 0;
    /**
     * True right after a sign-in, false for a restored session.
     */
    public boolean auth_flag = false;
    /**
     * Server clock minus local clock, in ms.
     */
    public long diff_msec = 0;
    public String push_time = "";
    /**
     * False sends Main back to the sign-in screen.
     */
    public boolean launch_main = false;
    public UICollection.OperatorAuth operatorAuth = null;
    /**
     * Username to the messages missed while away.
     */
    public Map<String, List<UICollection.Message>> missChats = null;
    /**
     * Username to the visitor data that came with the sign-in, for the missed chats.
     */
    public Map<String, UICollection.UserData> missUsers = null;
}
