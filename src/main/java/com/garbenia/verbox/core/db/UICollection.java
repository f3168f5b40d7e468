package com.garbenia.verbox.core.db;

import android.content.Context;

import com.garbenia.verbox.core.MyJSONArray;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.MySimpleDateFormat;
import com.garbenia.verbox.core.db.uicollection.Messenger;
import com.garbenia.verbox.core.face.chat.users.struct.StructGetChatOpers;
import com.garbenia.verbox.core.face.chat.users.struct.StructGetContacts;
import com.garbenia.verbox.core.face.chat.users.struct.StructGetSelectMap;
import com.garbenia.verbox.main.struct.StructUsernameUpdAndDel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The operator's sites, visitors, messages and templates, in memory and in the SQLite database
 * that InitDB opens. G.uiCollection is the one instance and the lock for its data.
 */
public class UICollection
{
    public static int cntWithoutAnswer = 0;
    public static final Set<String> sitesClientDataKeys = new HashSet<>();

    public boolean bInitDB = false;
    public boolean bInitOperAuth = false;
    public OperatorAuth oper = null;

    public static class UserData
    {
        public String username = "";
        public String orgid = "";
        public String siteid = "";
        public String talkid = "";
        public String descr = "";
        public String target = "";
        public int type = 0;
        public boolean haveNoAnswer = false;
        public boolean newStatus = false;

        public static UserData create(MyJSONObject userdata)
        {
            throw new UnsupportedOperationException("gap");
        }

        public static UserData create(MyJSONObject userdata, int mode)
        {
            throw new UnsupportedOperationException("gap");
        }

        public void Update(UserData ud)
        {
            throw new UnsupportedOperationException("gap");
        }
    }

    public static class User extends UserData
    {
        public int notif = 0;
        public boolean lastMessageFromUser = false;
        public boolean bFree = false;
        public String lastTitle = "";
        public String referrer = "";
        public String category = "";
        public int visits = 0;
        public int lastVisitPages = 0;
        public String curVisitTime = "";
        public String city = "";
        public String phone = "";
        public String email = "";
        public boolean bBan = false;
        public MyJSONObject dialog = null;
        public MyJSONObject messenger_opt = MyJSONObject.create();
        public int loadhistory = 0;

        public static User create(MyJSONObject userdata)
        {
            throw new UnsupportedOperationException("gap");
        }

        public CharSequence getDescr()
        {
            throw new UnsupportedOperationException("gap");
        }

        public CharSequence getDisplayDescr()
        {
            throw new UnsupportedOperationException("gap");
        }
    }

    public static class Message
    {
        public String sid = "";
        public String text = "";
        public String time = "";

        public static Message New(String username, MyJSONObject event, MySimpleDateFormat sdf)
        {
            throw new UnsupportedOperationException("gap");
        }

        public static List<Message> New(String username, MyJSONArray messages)
        {
            throw new UnsupportedOperationException("gap");
        }
    }

    public static class Site
    {
        public String sId = "";
        public String sDomain = "";
        public int iUserCount = 0;
    }

    public static class Operator
    {
        public String sJabber = "";
        public CharSequence sFio = "";
        public boolean bCanViewTyping = false;

        public static Operator create(MyJSONObject siteParamsOperator)
        {
            throw new UnsupportedOperationException("gap");
        }
    }

    public static class OperatorAuth
    {
        public String sJabber = "";
        public String sJabberPassword = "";
        public CharSequence sFio = "";
        public int status = 1;
        public boolean bCanViewTyping = false;
        public String sOperatorChannel = "";
        public String sOperatorChannelGCM = "";
        public String sOrg = "";

        public static OperatorAuth create(MyJSONObject operatorAuth)
        {
            throw new UnsupportedOperationException("gap");
        }
    }

    public static class TemplCategory
    {
        public static List<TemplCategory> create(MyJSONObject categories)
        {
            throw new UnsupportedOperationException("gap");
        }
    }

    public static class Template
    {
        public static Map<String, Map<String, List<Template>>> create(List<TemplCategory> categories, MyJSONObject data)
        {
            throw new UnsupportedOperationException("gap");
        }
    }

    /**
     * Empties the collection, as after a logout.
     */
    public void Create()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void InitDB(Context context, String login, String pass, String channel, String org, String channelGCM, int operStatus)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ResetUsers()
    {
        throw new UnsupportedOperationException("gap");
    }

    public OperatorAuth CloneOperAuth()
    {
        throw new UnsupportedOperationException("gap");
    }

    public MyJSONObject GetOperAuth()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void SaveOperAuth()
    {
        throw new UnsupportedOperationException("gap");
    }

    public User Get(String username)
    {
        throw new UnsupportedOperationException("gap");
    }

    public User GetUser(String username)
    {
        throw new UnsupportedOperationException("gap");
    }

    public User GetUserDB(String username)
    {
        throw new UnsupportedOperationException("gap");
    }

    public User GetSubscribeUser(String username)
    {
        throw new UnsupportedOperationException("gap");
    }

    public List<Message> SelectMessages(String username)
    {
        throw new UnsupportedOperationException("gap");
    }

    public String GetSiteDomain(String siteid)
    {
        throw new UnsupportedOperationException("gap");
    }

    public int GetCountUsersWhithNotify()
    {
        throw new UnsupportedOperationException("gap");
    }

    public Messenger GetMessenger(String messengerKey)
    {
        throw new UnsupportedOperationException("gap");
    }

    public List<Operator> GetOpersOnSwitch(String siteid)
    {
        throw new UnsupportedOperationException("gap");
    }

    public Map<String, List<Operator>> GetOnlineOpersOnSite()
    {
        throw new UnsupportedOperationException("gap");
    }

    public StructGetChatOpers GetChatOpers()
    {
        throw new UnsupportedOperationException("gap");
    }

    public Operator getOperatorByLogin(String login)
    {
        throw new UnsupportedOperationException("gap");
    }

    public StructGetContacts GetContacts()
    {
        throw new UnsupportedOperationException("gap");
    }

    public StructGetSelectMap GetSelectMap(List<Site> groupsLast, List<List<User>> usersLast, List<Site> groupsAll, List<List<User>> usersAll)
    {
        throw new UnsupportedOperationException("gap");
    }

    public StructUsernameUpdAndDel GetUsernameUpdAndDel()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void DeleteUsersAndMess(MyJSONArray usernames)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void UpdateUserNotif(String username, int notif)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void UpdateUser_setTypeAuto(String username, int type)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void UpdateUsers()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void UpdateMessStatus(List<String> usernames)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void UpdateMessagesStatus(Map<String, MyJSONObject> statuses)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void Update(Map<String, UserData> users, Map<String, List<Message>> messages, Map<String, Map<String, Map<String, List<Template>>>> templates, Map<String, List<TemplCategory>> templCategories, Map<String, List<String>> questionCategories, Map<String, Integer> onlineOpers, String jabber)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void Update(String username, int type)
    {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * {username, id, text} edits a message, {username, id} deletes it.
     */
    public void Update(List<String[]> messages)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void Update(Map<String, User> users)
    {
        throw new UnsupportedOperationException("gap");
    }
}
