/*
 * Keeps the operator's sign-in record, his sites with their operators and templates, and the
 * visitors and their chats in memory. Operator, visitor and message records are mirrored as JSON
 * text in three SQLite tables. InitDB opens the database and loads what it stores. Poll results
 * come in through the Update overloads, which add or merge visitors before their messages, since
 * messages are kept only for visitors already held. Each visitor or message write goes to the
 * database when it is open; otherwise only memory changes. Create wipes both memory and the
 * database file.
 */
package com.garbenia.verbox.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garbenia.verbox.App;
import com.garbenia.verbox.core.Config;
import com.garbenia.verbox.core.MyJSONArray;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.MySimpleDateFormat;
import com.garbenia.verbox.core.db.uicollection.Messenger;
import com.garbenia.verbox.core.face.chat.users.struct.StructGetChatOpers;
import com.garbenia.verbox.core.face.chat.users.struct.StructGetContacts;
import com.garbenia.verbox.core.face.chat.users.struct.StructGetSelectMap;
import com.garbenia.verbox.main.struct.StructUsernameUpdAndDel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The operator's sites, visitors, messages and templates, in memory and in the SQLite database
 * that InitDB opens. G.uiCollection is the one instance and the lock for its data.
 */
public class UICollection
{
    /**
     * Number of held visitors with haveNoAnswer set; only UpdateUsers recomputes it, so it is
     * stale until that runs.
     */
    public static int cntWithoutAnswer = 0;
    public static final Set<String> sitesClientDataKeys = new HashSet<>();

    /**
     * Set by InitDB once the tables exist; Create clears it.
     */
    public boolean bInitDB = false;
    /**
     * True once an operator record is held, whether from the database in InitDB or from
     * UpdateOperAuth.
     */
    public boolean bInitOperAuth = false;
    public OperatorAuth oper = null;

    /**
     * One file serves every login; the oper table tells the logins apart, and Create deletes the
     * whole file.
     */
    private static final String DB_NAME = "uicollection.db";
    /**
     * A visitor with no activity for this long is dropped (GetUsernameUpdAndDel).
     */
    private static final long USER_LIFETIME = 24 * 60 * 60 * 1000L;

    /**
     * Null before InitDB and after Create; each write method checks it and then changes only
     * memory.
     */
    private SQLiteDatabase db = null;
    /**
     * Insertion order sets the order of the site groups that GetContacts builds.
     */
    private final Map<String, Site> sites = new LinkedHashMap<>();
    /**
     * Insertion order decides ties when GetContacts sorts by last message time, because
     * Collections.sort is stable.
     */
    private final Map<String, User> users = new LinkedHashMap<>();
    /**
     * Username to that visitor's chat, kept sorted by numeric message id so the last entry is the
     * newest.
     */
    private final Map<String, List<Message>> messages = new HashMap<>();
    /**
     * Operator jabber to online (1) or not.
     */
    private final Map<String, Integer> opersOnline = new HashMap<>();
    /**
     * Site id to category id to group name to templates, in the shape Template.create returns.
     */
    private final Map<String, Map<String, Map<String, List<Template>>>> templates = new HashMap<>();
    /**
     * Site id to its template categories in list order; GetTemplates walks this list to name and
     * order the categories.
     */
    private final Map<String, List<TemplCategory>> templCategories = new HashMap<>();
    /**
     * Site id to the names of its question categories.
     */
    private final Map<String, List<String>> questionCategories = new HashMap<>();

    /**
     * Visitor fields read from the server's userdata JSON. fill keeps that JSON in data, so merges
     * and saves start from the full object rather than only from the fields.
     */
    public static class UserData
    {
        public String username = "";
        public String orgid = "";
        public String siteid = "";
        public String talkid = "";
        public String descr = "";
        public String target = "";
        public int type = 0;
        /**
         * True only for the server value 1. UpdateUser_setTypeAuto clears it and UpdateUsers
         * counts it.
         */
        public boolean haveNoAnswer = false;
        /**
         * Read by addUser to move a read visitor's notif from -1 to 0.
         */
        public boolean newStatus = false;

        /**
         * The userdata as the server sent it, with later data merged in.
         */
        MyJSONObject data = MyJSONObject.create();

        /**
         * The result is a User; null without a username.
         */
        public static UserData create(MyJSONObject userdata)
        {
            return User.create(userdata);
        }

        /**
         * mode becomes the user's loadhistory.
         */
        public static UserData create(MyJSONObject userdata, int mode)
        {
            User u = User.create(userdata);
            if (u != null)
                u.loadhistory = mode;
            return u;
        }

        /**
         * Takes the values ud carries over these.
         */
        public void Update(UserData ud)
        {
            // Keys that ud carries overwrite or add to this visitor's JSON, and keys it lacks
            // stay. The fields are then read again from the merged JSON, so a field ud does not
            // send keeps its value. For example, ud with only {username, haveNoAnswer: 1} leaves
            // descr unchanged.
            Iterator<String> keys = ud.data.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                data.Put(key, ud.data.opt(key));
            }
            // OR-ing means an update never turns a true newStatus back to false.
            newStatus |= ud.newStatus;
            fill(data);
        }

        /**
         * data becomes jo itself, so later Puts on data also change the object the caller passed.
         */
        void fill(MyJSONObject jo)
        {
            data = jo;
            username = jo.Get_str("username");
            orgid = jo.Get_str("orgID");
            siteid = jo.Get_str("siteID");
            talkid = jo.Get_str("talkID");
            descr = jo.Get_str("descr");
            target = jo.Get_str("target");
            type = jo.Get_int("type", 0);
            haveNoAnswer = jo.Get_int("haveNoAnswer", 0) == 1;
        }
    }

    /**
     * A visitor as the lists show him, plus local bookkeeping (notif, active, loadhistory).
     * saveUser stores that bookkeeping in the visitor's JSON under keys that start with an
     * underscore.
     */
    public static class User extends UserData
    {
        /**
         * Unread messages from the visitor; 0 asks for attention without a count, -1 is read.
         */
        public int notif = -1;
        /**
         * addMessages also recomputes this from the newest message in the chat.
         */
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
        /**
         * Kept across merges unless the update carries a nonzero value; see Update.
         */
        public int loadhistory = 0;
        /**
         * When the visitor was last added, updated or wrote, local ms.
         */
        private long active = 0;

        /**
         * Null without a username.
         */
        public static User create(MyJSONObject userdata)
        {
            if (userdata == null || userdata.Get_str("username").isEmpty())
                return null;
            User u = new User();
            u.fill(userdata);
            return u;
        }

        @Override
        public void Update(UserData ud)
        {
            super.Update(ud);
            // A zero loadhistory in the update keeps the current one, so a plain userdata merge
            // does not clear a mode set through UserData.create(userdata, mode).
            if (ud instanceof User && ((User) ud).loadhistory != 0)
                loadhistory = ((User) ud).loadhistory;
        }

        @Override
        void fill(MyJSONObject jo)
        {
            // The base fields come first, and super.fill also sets data to jo.
            super.fill(jo);
            lastMessageFromUser = jo.Get_int("lastMessageFromUser", 0) == 1;
            bFree = jo.Get_int("free", 0) == 1;
            lastTitle = jo.Get_str("lastTitle");
            referrer = jo.Get_str("referrer");
            category = jo.Get_str("category");
            visits = jo.Get_int("visits", 0);
            lastVisitPages = jo.Get_int("lastVisitPages", 0);
            curVisitTime = jo.Get_str("curVisitTime");
            city = jo.Get_str("city");
            phone = jo.Get_str("phone");
            email = jo.Get_str("email");
            bBan = jo.Get_int("ban", 0) == 1;
            // dialog stays null when the key is absent, whereas messenger_opt becomes an empty
            // object, so getDisplayDescr can read it without a null check.
            dialog = jo.has("dialog") ? jo.Get_obj("dialog") : null;
            messenger_opt = jo.Get_obj("messenger_opt");
        }

        /**
         * The visitor's name, or his username when he gave none.
         */
        public CharSequence getDescr()
        {
            return descr.isEmpty() ? username : descr;
        }

        /**
         * The name for the lists, with the messenger he writes from.
         */
        public CharSequence getDisplayDescr()
        {
            String messenger = messenger_opt.Get_str("messenger");
            // For example, descr "Guest" with messenger "m" gives "Guest (m)"; an empty descr puts
            // the username in front instead.
            return messenger.isEmpty() ? getDescr() : getDescr() + " (" + messenger + ")";
        }
    }

    /**
     * One chat message as stored for a visitor. sid is the server's id and also fixes the
     * message's place in the chat, because chats are sorted by it as a number.
     */
    public static class Message
    {
        public String sid = "";
        public String text = "";
        /**
         * The server's date, yyyy-MM-dd HH:mm:ss.
         */
        public String time = "";
        public boolean fromUser = false;
        public String operator = "";
        /**
         * "delivered" or "readed".
         */
        public String status = "";

        /**
         * Null without a username or an id. An event without a date takes its own time.
         */
        public static Message New(String username, MyJSONObject event, MySimpleDateFormat sdf)
        {
            if (username == null || username.isEmpty() || event.Get_str("id").isEmpty())
                return null;
            Message m = new Message();
            m.sid = event.Get_str("id");
            m.text = event.Get_str("text");
            m.time = event.Get_str("date");
            // This applies only when date is missing and time is positive. The sdf pattern decides
            // the text; callers pass patternDateTime, so the result matches the server's date
            // form.
            if (m.time.isEmpty() && event.Get_long("time", 0) > 0)
                m.time = sdf.format(new Date(event.Get_long("time", 0)));
            m.fromUser = event.Get_int("fromUser", 0) == 1;
            m.operator = event.Get_str("operator");
            m.status = event.Get_str("status");
            return m;
        }

        /**
         * Messages without an id are dropped, and one formatter serves the whole array.
         */
        public static List<Message> New(String username, MyJSONArray messages)
        {
            List<Message> list = new ArrayList<>();
            MySimpleDateFormat sdf = new MySimpleDateFormat(MySimpleDateFormat.patternDateTime);
            for (int i = 0; i < messages.length(); i++)
            {
                Message m = New(username, messages.Get_jsonobj(i), sdf);
                if (m != null)
                    list.add(m);
            }
            return list;
        }

        /**
         * The JSON that saveMessage stores. Message.New reads it back through the same keys; time
         * is stored under date, so it is not reformatted on load.
         */
        private MyJSONObject toJSON()
        {
            return MyJSONObject.create().Put("id", sid).Put("text", text).Put("date", time)
                    .Put("fromUser", fromUser ? 1 : 0).Put("operator", operator).Put("status", status);
        }

        /**
         * The numeric value of sid, used for sorting. A sid that is not a long counts as 0 and
         * sorts first. For example, "12" comes before "107", where plain string order would put
         * "107" first.
         */
        private static long id(Message m)
        {
            try
            {
                return Long.parseLong(m.sid);
            }
            catch (NumberFormatException e)
            {
                return 0;
            }
        }
    }

    /**
     * One site from the operatorAuth result. iUserCount is set only on the copies that group makes
     * for GetContacts.
     */
    public static class Site
    {
        public String sId = "";
        public String sDomain = "";
        public int iUserCount = 0;
        /**
         * The site's valid operators in array order; their online flags are kept apart, in
         * opersOnline.
         */
        private List<Operator> opers = new ArrayList<>();
    }

    public static class Operator
    {
        public String sJabber = "";
        public CharSequence sFio = "";
        public boolean bCanViewTyping = false;

        /**
         * Null without a jabber.
         */
        public static Operator create(MyJSONObject siteParamsOperator)
        {
            if (siteParamsOperator.Get_str("jabber").isEmpty())
                return null;
            Operator o = new Operator();
            o.sJabber = siteParamsOperator.Get_str("jabber");
            o.sFio = siteParamsOperator.Get_str("fio");
            o.bCanViewTyping = siteParamsOperator.Get_int("canViewTyping", 0) == 1;
            return o;
        }
    }

    /**
     * The signed-in operator. The fields hold the working values, and GetOperAuth writes them back
     * into data before the record is stored or copied.
     */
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

        /**
         * The operatorAuth result this came from: "operator" and his "sites".
         */
        private MyJSONObject data = MyJSONObject.create();

        /**
         * From an operatorAuth result or GetOperAuth(); null without the operator's jabber.
         */
        public static OperatorAuth create(MyJSONObject operatorAuth)
        {
            if (operatorAuth == null || operatorAuth.Get_obj("operator").Get_str("jabber").isEmpty())
                return null;
            MyJSONObject o = operatorAuth.Get_obj("operator");
            OperatorAuth a = new OperatorAuth();
            // The whole result is kept, not only its operator part, so the sites can be rebuilt
            // from it later in InitDB and UpdateOperAuth.
            a.data = operatorAuth;
            a.sJabber = o.Get_str("jabber");
            a.sJabberPassword = o.Get_str("jabberPassword");
            a.sFio = o.Get_str("fio");
            a.status = o.Get_int("status", 1);
            a.bCanViewTyping = o.Get_int("canViewTyping", 0) == 1;
            a.sOperatorChannel = o.Get_str("operatorChannel");
            a.sOperatorChannelGCM = o.Get_str("operatorChannelGCM");
            a.sOrg = o.Get_str("org");
            return a;
        }
    }

    public static class TemplCategory
    {
        public String id = "";
        public String name = "";

        /**
         * Null when there are no categories.
         */
        public static List<TemplCategory> create(MyJSONObject categories)
        {
            if (categories.length() == 0)
                return null;
            List<TemplCategory> list = new ArrayList<>();
            Iterator<String> keys = categories.keys();
            while (keys.hasNext())
            {
                TemplCategory c = new TemplCategory();
                c.id = keys.next();
                // The key is the id and the name comes from the nested object; a missing name
                // gives "".
                c.name = categories.Get_obj(c.id).Get_str("name");
                list.add(c);
            }
            return list;
        }
    }

    public static class Template
    {
        public String id = "";
        public String ques = "";
        public String ans = "";
        public String tags = "";

        /**
         * Category id to group ("" the default one) to its templates, for the given categories.
         */
        public static Map<String, Map<String, List<Template>>> create(List<TemplCategory> categories, MyJSONObject data)
        {
            Map<String, Map<String, List<Template>>> res = new LinkedHashMap<>();
            MyJSONObject all = data.Get_obj("templates");
            for (TemplCategory c : categories)
            {
                // A category id with no entry under templates gives an empty object, and so no
                // groups.
                MyJSONObject groups = all.Get_obj(c.id);
                Map<String, List<Template>> byGroup = new LinkedHashMap<>();
                Iterator<String> keys = groups.keys();
                while (keys.hasNext())
                {
                    String group = keys.next();
                    // Each group is an array of template objects. An entry that is not an object
                    // still yields a template, with every field set to "".
                    MyJSONArray ja = groups.Get_arr(group);
                    List<Template> list = new ArrayList<>();
                    for (int i = 0; i < ja.length(); i++)
                    {
                        MyJSONObject jo = ja.Get_jsonobj(i);
                        Template t = new Template();
                        t.id = jo.Get_str("id");
                        t.ques = jo.Get_str("ques");
                        t.ans = jo.Get_str("ans");
                        t.tags = jo.Get_str("tags");
                        list.add(t);
                    }
                    byGroup.put(group, list);
                }
                // A category without groups is left out of this map but stays in the category
                // list, where GetTemplates gives it an empty list.
                if (byGroup.size() > 0)
                    res.put(c.id, byGroup);
            }
            return res;
        }
    }

    /**
     * Empties the collection and deletes its database, as after a logout.
     */
    public void Create()
    {
        // The handle is closed before the file is deleted. db then stays null, so later writes
        // change only memory until InitDB runs.
        if (db != null)
            db.close();
        db = null;
        App.applicationContext.deleteDatabase(DB_NAME);

        bInitDB = false;
        bInitOperAuth = false;
        oper = null;
        sites.clear();
        opersOnline.clear();
        templates.clear();
        templCategories.clear();
        questionCategories.clear();
        // ResetUsers clears visitors and messages. cntWithoutAnswer and sitesClientDataKeys are
        // static and are not touched here.
        ResetUsers();
    }

    /**
     * Opens the database and loads what it holds. The login's stored operator takes the saved
     * session's password, channels and status.
     */
    public void InitDB(Context context, String login, String pass, String channel, String org, String channelGCM, int operStatus)
    {
        // Any earlier handle is closed first, so InitDB can run again, for example for another
        // login.
        if (db != null)
            db.close();
        db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        // Every table stores a JSON text per row. Messages are keyed by (username, sid), so saving
        // a message again replaces its row.
        db.execSQL("CREATE TABLE IF NOT EXISTS oper (login TEXT PRIMARY KEY, data TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS users (username TEXT PRIMARY KEY, data TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS messages (username TEXT, sid TEXT, data TEXT, PRIMARY KEY (username, sid))");
        bInitDB = true;

        // login is the primary key, so at most one row matches. A row whose text does not parse
        // makes OperatorAuth.create(null) leave oper null.
        for (String[] row : select("SELECT data FROM oper WHERE login = ?", login))
            oper = OperatorAuth.create(MyJSONObject.create(row[0]));
        bInitOperAuth = oper != null;
        if (oper != null)
        {
            // The session's values replace the stored ones in memory; they reach the database on
            // the next SaveOperAuth.
            oper.sJabberPassword = pass;
            oper.sOperatorChannel = channel;
            oper.sOrg = org;
            oper.sOperatorChannelGCM = channelGCM;
            oper.status = operStatus;
            // Sites, operators and templates are rebuilt from the stored operatorAuth result, so
            // they are available before any poll.
            setSites(oper.data.Get_arr("sites"));
        }

        // users is not cleared first. Stored visitors replace held ones with the same username,
        // and other held visitors stay.
        for (String[] row : select("SELECT data FROM users"))
        {
            User u = load(row[0]);
            if (u != null)
                users.put(u.username, u);
        }

        MySimpleDateFormat sdf = new MySimpleDateFormat(MySimpleDateFormat.patternDateTime);
        // Rows are grouped by username and each chat is sorted afterwards, because a query without
        // ORDER BY returns rows in no set order.
        for (String[] row : select("SELECT username, data FROM messages"))
        {
            Message m = Message.New(row[0], MyJSONObject.create(row[1]), sdf);
            if (m == null)
                continue;
            if (!messages.containsKey(row[0]))
                messages.put(row[0], new ArrayList<Message>());
            messages.get(row[0]).add(m);
        }
        for (List<Message> list : messages.values())
            sort(list);
    }

    /**
     * Drops the visitors and messages from memory; InitDB loads them again.
     */
    public void ResetUsers()
    {
        users.clear();
        messages.clear();
    }

    /**
     * Runs the query with args bound to its placeholders and reads every column of every row as a
     * string. The cursor is closed even when reading throws.
     */
    private List<String[]> select(String sql, String... args)
    {
        List<String[]> rows = new ArrayList<>();
        Cursor c = db.rawQuery(sql, args);
        try
        {
            while (c.moveToNext())
            {
                String[] row = new String[c.getColumnCount()];
                for (int i = 0; i < row.length; i++)
                    row[i] = c.getString(i);
                rows.add(row);
            }
        }
        finally
        {
            c.close();
        }
        return rows;
    }

    /**
     * Rebuilds a visitor from a stored row. The underscore keys that saveUser wrote restore notif,
     * active and loadhistory, defaulting to -1, 0 and 0 when missing; text that does not parse
     * gives null.
     */
    private static User load(String row)
    {
        MyJSONObject jo = MyJSONObject.create(row);
        User u = jo == null ? null : User.create(jo);
        if (u != null)
        {
            u.notif = jo.Get_int("_notif", -1);
            u.active = jo.Get_long("_active", 0);
            u.loadhistory = jo.Get_int("_loadhistory", 0);
        }
        return u;
    }

    private void saveUser(User u)
    {
        if (db == null)
            return;
        // The bookkeeping is written into the visitor's JSON first, so the stored row carries it.
        // The underscore keys then stay in data.
        u.data.Put("_notif", u.notif).Put("_active", u.active).Put("_loadhistory", u.loadhistory);
        ContentValues cv = new ContentValues();
        cv.put("username", u.username);
        cv.put("data", u.data.toString());
        // CONFLICT_REPLACE on the username key turns every save into an upsert of the whole row.
        db.insertWithOnConflict("users", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void saveMessage(String username, Message m)
    {
        if (db == null)
            return;
        ContentValues cv = new ContentValues();
        cv.put("username", username);
        cv.put("sid", m.sid);
        cv.put("data", m.toJSON().toString());
        // Replacing the (username, sid) row means edits and status changes overwrite the message
        // rather than add a new one.
        db.insertWithOnConflict("messages", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static void sort(List<Message> list)
    {
        // Long.compare avoids the overflow that subtracting two large ids could cause.
        Collections.sort(list, (a, b) -> Long.compare(Message.id(a), Message.id(b)));
    }

    /**
     * A linear search by sid. A null chat gives null, so callers can pass messages.get(...)
     * straight in.
     */
    private static Message find(List<Message> list, String sid)
    {
        if (list != null)
            for (Message m : list)
                if (m.sid.equals(sid))
                    return m;
        return null;
    }

    /**
     * Sites with their operators and templates from an operatorAuth "sites" array.
     */
    private void setSites(MyJSONArray ja)
    {
        // Only sites is cleared here. opersOnline, templates and the category maps are overwritten
        // per site id, so entries of sites no longer listed stay.
        sites.clear();
        for (int i = 0; i < ja.length(); i++)
        {
            MyJSONObject js = ja.Get_jsonobj(i);
            Site s = new Site();
            s.sId = js.Get_str("id");
            s.sDomain = js.Get_str("domain");
            MyJSONArray ops = js.Get_arr("operators");
            for (int j = 0; j < ops.length(); j++)
            {
                Operator o = Operator.create(ops.Get_jsonobj(j));
                if (o == null)
                    continue;
                s.opers.add(o);
                // The online flag (1 means online) is read from the same array entry. An operator
                // listed on several sites keeps the value read last.
                opersOnline.put(o.sJabber, ops.Get_jsonobj(j).Get_int("online", 0));
            }
            sites.put(s.sId, s);

            MyJSONObject tmpl = js.Get_obj("templates");
            // Templates are stored only when the site has categories; otherwise the site's earlier
            // templates stay.
            List<TemplCategory> cats = TemplCategory.create(tmpl.Get_obj("categories"));
            if (cats != null)
            {
                templCategories.put(s.sId, cats);
                templates.put(s.sId, Template.create(cats, tmpl));
            }
            List<String> qcat = new ArrayList<>();
            MyJSONArray jq = js.Get_arr("questionCategories");
            for (int j = 0; j < jq.length(); j++)
                qcat.add(jq.Get_str(j));
            // Every listed site gets a list, which is empty when it has no question categories.
            questionCategories.put(s.sId, qcat);
        }
    }

    /**
     * Takes a sign-in's operator with his sites and stores them.
     */
    public void UpdateOperAuth(OperatorAuth operAuth)
    {
        // Holds the given object itself. Sites are rebuilt from its data, and the record is saved
        // when the database is open.
        oper = operAuth;
        bInitOperAuth = true;
        setSites(operAuth.data.Get_arr("sites"));
        SaveOperAuth();
    }

    public OperatorAuth CloneOperAuth()
    {
        // A separate object built from a freshly parsed JSON copy, so changes to it do not reach
        // oper.
        return oper == null ? null : OperatorAuth.create(GetOperAuth());
    }

    /**
     * The stored record of the operator (an operatorAuth result with his current values), a copy.
     */
    public MyJSONObject GetOperAuth()
    {
        if (oper == null)
            return null;
        // The working values are written into the stored operator JSON first, so the copy and the
        // database record carry the current password, status and channels. jabber and fio are not
        // written back.
        oper.data.Get_obj("operator").Put("jabberPassword", oper.sJabberPassword).Put("status", oper.status)
                .Put("canViewTyping", oper.bCanViewTyping ? 1 : 0).Put("operatorChannel", oper.sOperatorChannel)
                .Put("operatorChannelGCM", oper.sOperatorChannelGCM).Put("org", oper.sOrg);
        // Parsing the text again gives an object that shares nothing with oper.data.
        return MyJSONObject.create(oper.data.toString());
    }

    public void SaveOperAuth()
    {
        if (oper == null || db == null)
            return;
        ContentValues cv = new ContentValues();
        cv.put("login", oper.sJabber);
        // GetOperAuth cannot return null here, because oper was checked above.
        cv.put("data", GetOperAuth().toString());
        db.insertWithOnConflict("oper", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Same as GetUser.
     */
    public User Get(String username)
    {
        return GetUser(username);
    }

    public User GetUser(String username)
    {
        return users.get(username);
    }

    /**
     * The visitor as the database holds him.
     */
    public User GetUserDB(String username)
    {
        // Reads the row instead of the map, so the result shows what was last saved. It is null
        // before InitDB and for an unknown visitor.
        if (db == null)
            return null;
        // username is the primary key, so the loop returns on the first and only row.
        for (String[] row : select("SELECT data FROM users WHERE username = ?", username))
            return load(row[0]);
        return null;
    }

    /**
     * Every visitor the collection holds is subscribed to, so this is GetUser.
     */
    public User GetSubscribeUser(String username)
    {
        return GetUser(username);
    }

    /**
     * A copy of the visitor's messages, oldest first.
     */
    public List<Message> SelectMessages(String username)
    {
        List<Message> list = messages.get(username);
        return list == null ? new ArrayList<Message>() : new ArrayList<>(list);
    }

    /**
     * The site's templates by category name, in the categories' order.
     */
    public Map<String, List<Template>> GetTemplates(String siteid)
    {
        // The groups of a category are flattened into one list in group order. Categories are
        // keyed by name, so two categories with the same name end up as one entry, and the later
        // one wins.
        Map<String, List<Template>> res = new LinkedHashMap<>();
        Map<String, Map<String, List<Template>>> site = templates.get(siteid);
        List<TemplCategory> cats = templCategories.get(siteid);
        // A site missing from either map gives an empty result.
        for (int i = 0; site != null && cats != null && i < cats.size(); i++)
        {
            List<Template> list = new ArrayList<>();
            Map<String, List<Template>> groups = site.get(cats.get(i).id);
            for (List<Template> group : groups == null ? new ArrayList<List<Template>>() : groups.values())
                list.addAll(group);
            res.put(cats.get(i).name, list);
        }
        return res;
    }

    public String GetSiteDomain(String siteid)
    {
        Site s = sites.get(siteid);
        return s == null ? "" : s.sDomain;
    }

    public int GetCountUsersWhithNotify()
    {
        // Counts visitors whose notif is 0 or more: those with unread messages plus those flagged
        // for attention without a count.
        int count = 0;
        for (User u : users.values())
            if (u.notif >= 0)
                count++;
        return count;
    }

    /**
     * Null for "" and for a messenger no visitor writes from.
     */
    public Messenger GetMessenger(String messengerKey)
    {
        if (messengerKey == null || messengerKey.isEmpty())
            return null;
        // A Messenger is made only when some held visitor writes from that messenger, and each
        // call makes a new one.
        for (User u : users.values())
            if (messengerKey.equals(u.messenger_opt.Get_str("messenger")))
                return new Messenger(messengerKey);
        return null;
    }

    /**
     * The site's other operators that are online.
     */
    private List<Operator> online(Site s)
    {
        // The signed-in operator is left out by jabber, and an operator is kept only when his flag
        // is exactly 1. An operator with no flag counts as offline.
        List<Operator> list = new ArrayList<>();
        for (Operator o : s.opers)
            if ((oper == null || !o.sJabber.equals(oper.sJabber)) && Integer.valueOf(1).equals(opersOnline.get(o.sJabber)))
                list.add(o);
        return list;
    }

    /**
     * The other online operators a chat on the site can go to; null for an unknown site.
     */
    public List<Operator> GetOpersOnSwitch(String siteid)
    {
        Site s = sites.get(siteid);
        return s == null ? null : online(s);
    }

    /**
     * The site's question categories, a copy.
     */
    public List<String> GetQuestionCategories(String siteid)
    {
        List<String> list = questionCategories.get(siteid);
        return list == null ? new ArrayList<String>() : new ArrayList<>(list);
    }

    public Map<String, List<Operator>> GetOnlineOpersOnSite()
    {
        // Every site gets an entry, which is an empty list when no other operator is online.
        Map<String, List<Operator>> res = new HashMap<>();
        for (Site s : sites.values())
            res.put(s.sId, online(s));
        return res;
    }

    public StructGetChatOpers GetChatOpers()
    {
        return new StructGetChatOpers(GetOnlineOpersOnSite());
    }

    public Operator getOperatorByLogin(String login)
    {
        // Searches the sites in order, and the first operator with that jabber wins.
        for (Site s : sites.values())
            for (Operator o : s.opers)
                if (o.sJabber.equals(login))
                    return o;
        return null;
    }

    private String lastTime(User u)
    {
        List<Message> list = messages.get(u.username);
        // The chat is kept sorted by id, so the last entry is the newest. Its time is yyyy-MM-dd
        // HH:mm:ss, where string order matches time order; a visitor without messages gives "".
        return list == null || list.isEmpty() ? "" : list.get(list.size() - 1).time;
    }

    private static Site group(Site s, int count)
    {
        // A per-list copy of the site that carries that list's count. opers is shared with the
        // original, not copied.
        Site g = new Site();
        g.sId = s.sId;
        g.sDomain = s.sDomain;
        g.opers = s.opers;
        g.iUserCount = count;
        return g;
    }

    /**
     * Per site, newest chat first: the visitors with messages (last chats; only sites that have
     * some) and all visitors but the hidden ones (every site). The lists are new on each call.
     */
    public StructGetContacts GetContacts()
    {
        List<User> sorted = new ArrayList<>(users.values());
        // Sorts by last message time, newest first. For example, a last message at 10:05 comes
        // before one at 09:50 on the same day, and a visitor with no messages ("") comes after
        // both.
        Collections.sort(sorted, (a, b) -> lastTime(b).compareTo(lastTime(a)));

        List<Site> groupsLast = new ArrayList<>(), groupsAll = new ArrayList<>();
        List<List<User>> usersLast = new ArrayList<>(), usersAll = new ArrayList<>();
        for (Site s : sites.values())
        {
            List<User> last = new ArrayList<>(), all = new ArrayList<>();
            for (User u : sorted)
            {
                // A visitor whose siteid matches no site appears in neither list.
                if (!u.siteid.equals(s.sId))
                    continue;
                List<Message> chat = messages.get(u.username);
                // Hiding affects only the all list, so a hidden visitor with messages still shows
                // among the last chats.
                if (chat != null && !chat.isEmpty())
                    last.add(u);
                if (!Config.getInstance().IsHiddenUser(s.sId, u.username))
                    all.add(u);
            }
            if (last.size() > 0)
            {
                groupsLast.add(group(s, last.size()));
                usersLast.add(last);
            }
            // Every site is listed under all visitors, even with a count of 0.
            groupsAll.add(group(s, all.size()));
            usersAll.add(all);
        }
        return new StructGetContacts(groupsLast, usersLast, groupsAll, usersAll);
    }

    private static Map<String, Integer[]> positions(List<List<User>> groups)
    {
        // Username to {group index, child index}; a username that sits in two groups keeps the
        // later position.
        Map<String, Integer[]> res = new HashMap<>();
        for (int g = 0; g < groups.size(); g++)
            for (int c = 0; c < groups.get(g).size(); c++)
                res.put(groups.get(g).get(c).username, new Integer[]{g, c});
        return res;
    }

    /**
     * Username to {group, child} in the last chats and in all visitors.
     */
    public StructGetSelectMap GetSelectMap(List<Site> groupsLast, List<List<User>> usersLast, List<Site> groupsAll, List<List<User>> usersAll)
    {
        // Only the two user lists are read to build the positions.
        return new StructGetSelectMap(positions(usersLast), positions(usersAll));
    }

    /**
     * upd: the visitors to keep; del: the ones inactive for USER_LIFETIME.
     */
    public StructUsernameUpdAndDel GetUsernameUpdAndDel()
    {
        MyJSONArray upd = MyJSONArray.create(), del = MyJSONArray.create();
        // A visitor last active more than a day ago goes to del: one active 25 hours ago is
        // deleted, one active 23 hours ago stays in upd. A visitor whose active is 0 is always
        // below old and goes to del.
        long old = System.currentTimeMillis() - USER_LIFETIME;
        for (User u : users.values())
            (u.active < old ? del : upd).put(u.username);
        return new StructUsernameUpdAndDel(upd, del);
    }

    public void DeleteUsersAndMess(MyJSONArray usernames)
    {
        // Each visitor is removed from memory and, when the database is open, from both tables. A
        // username not held changes nothing.
        for (int i = 0; i < usernames.length(); i++)
        {
            String username = usernames.Get_str(i);
            users.remove(username);
            messages.remove(username);
            if (db != null)
            {
                db.delete("users", "username = ?", new String[]{username});
                db.delete("messages", "username = ?", new String[]{username});
            }
        }
    }

    public void UpdateUserNotif(String username, int notif)
    {
        User u = users.get(username);
        if (u == null)
            return;
        // Only a held visitor is changed and saved; an unknown username is ignored.
        u.notif = notif;
        saveUser(u);
    }

    /**
     * The visitor no longer waits for an answer; type -1 keeps his type.
     */
    public void UpdateUser_setTypeAuto(String username, int type)
    {
        User u = users.get(username);
        if (u == null)
            return;
        // Both the field and the JSON change, so a later fill or save keeps the new values.
        u.haveNoAnswer = false;
        u.data.Put("haveNoAnswer", 0);
        if (type != -1)
        {
            u.type = type;
            u.data.Put("type", type);
        }
        saveUser(u);
    }

    /**
     * Recounts the visitors waiting for an answer (cntWithoutAnswer).
     */
    public void UpdateUsers()
    {
        // Recounts from zero over the held visitors.
        cntWithoutAnswer = 0;
        for (User u : users.values())
            if (u.haveNoAnswer)
                cntWithoutAnswer++;
    }

    /**
     * The visitors' chats were read: no unread count, their messages "readed".
     */
    public void UpdateMessStatus(List<String> usernames)
    {
        for (String username : usernames)
        {
            // Clears the unread count first. Only the visitor's own messages that are not yet read
            // are changed, and each changed one is saved.
            UpdateUserNotif(username, -1);
            List<Message> list = messages.get(username);
            if (list == null)
                continue;
            for (Message m : list)
                if (m.fromUser && !m.status.equals("readed"))
                {
                    m.status = "readed";
                    saveMessage(username, m);
                }
        }
    }

    /**
     * Username to a changeMessageStatus event {username, id, status}.
     */
    public void UpdateMessagesStatus(Map<String, MyJSONObject> statuses)
    {
        for (Map.Entry<String, MyJSONObject> e : statuses.entrySet())
        {
            // The message is looked up by the event's id, and an unknown visitor or message is
            // skipped. Since the map is keyed by username, each call carries one status per
            // visitor.
            Message m = find(messages.get(e.getKey()), e.getValue().Get_str("id"));
            if (m == null)
                continue;
            m.status = e.getValue().Get_str("status");
            saveMessage(e.getKey(), m);
        }
    }

    /**
     * A new visitor is stored as the given object when it is a User, and otherwise built from its
     * JSON. A held visitor is merged unless it is that same object.
     */
    private void addUser(UserData ud)
    {
        User u = users.get(ud.username);
        if (u == null)
        {
            u = ud instanceof User ? (User) ud : User.create(ud.data);
            users.put(u.username, u);
        }
        else if (u != ud)
            u.Update(ud);

        // Waiting for an answer asks for attention.
        if (ud.newStatus && u.notif < 0)
            u.notif = 0;
        // active is refreshed on every add or merge, which keeps the visitor out of
        // GetUsernameUpdAndDel's del list for a day.
        u.active = System.currentTimeMillis();
        saveUser(u);
    }

    /**
     * Adds the messages the visitor's chat lacks; his unread ones raise notif.
     */
    private void addMessages(String username, List<Message> list)
    {
        User u = users.get(username);
        // Messages for a visitor not held are dropped, which is why Update adds visitors before
        // messages.
        if (u == null || list.isEmpty())
            return;
        List<Message> chat = messages.get(username);
        if (chat == null)
        {
            chat = new ArrayList<>();
            messages.put(username, chat);
        }

        int unread = 0;
        for (Message m : list)
        {
            // Messages whose sid is already in the chat are skipped, so a repeated poll adds
            // nothing and raises no count.
            if (find(chat, m.sid) != null)
                continue;
            chat.add(m);
            saveMessage(username, m);
            if (m.fromUser && !m.status.equals("readed"))
                unread++;
        }
        // Sorting after appending keeps the chat in id order, so the last entry is the newest.
        sort(chat);

        if (unread > 0)
            u.notif = Math.max(u.notif, 0) + unread;
        // chat cannot be empty here, because each message of the non-empty list was either added
        // or already in it. The value comes from the newest message even when nothing new was
        // added.
        u.lastMessageFromUser = chat.get(chat.size() - 1).fromUser;
        u.data.Put("lastMessageFromUser", u.lastMessageFromUser ? 1 : 0);
        u.active = System.currentTimeMillis();
        saveUser(u);
    }

    /**
     * Merges a poll's results: visitors first, then the messages of the visitors held, templates
     * and categories per site, operators' online states.
     */
    public void Update(Map<String, UserData> users, Map<String, List<Message>> messages, Map<String, Map<String, Map<String, List<Template>>>> templates, Map<String, List<TemplCategory>> templCategories, Map<String, List<String>> questionCategories, Map<String, Integer> onlineOpers, String jabber)
    {
        // Visitors are added first so that addMessages finds them; messages for visitors that are
        // still unknown are dropped.
        for (UserData ud : users.values())
            addUser(ud);
        for (Map.Entry<String, List<Message>> e : messages.entrySet())
            addMessages(e.getKey(), e.getValue());
        // putAll replaces entries per site id and keeps the sites this poll did not send.
        this.templates.putAll(templates);
        this.templCategories.putAll(templCategories);
        this.questionCategories.putAll(questionCategories);
        // Online flags are merged per jabber; operators missing from the poll keep their last
        // known state.
        opersOnline.putAll(onlineOpers);
    }

    /**
     * Sets the visitor's notif, e.g. -1 for the one whose chat is open.
     */
    public void Update(String username, int notif)
    {
        UpdateUserNotif(username, notif);
    }

    /**
     * {username, id, text} edits a message, {username, id} deletes it.
     */
    public void Update(List<String[]> messages)
    {
        for (String[] a : messages)
        {
            List<Message> chat = this.messages.get(a[0]);
            Message m = find(chat, a[1]);
            if (m == null)
                continue;
            // The array's length picks the case: three entries edit the text, two delete the
            // message.
            if (a.length > 2)
            {
                m.text = a[2];
                saveMessage(a[0], m);
            }
            else
            {
                // Deleting also removes the row when the database is open; the chat stays sorted,
                // because removal keeps the order of the rest.
                chat.remove(m);
                if (db != null)
                    db.delete("messages", "username = ? AND sid = ?", new String[]{a[0], a[1]});
            }
        }
    }

    public void Update(Map<String, User> users)
    {
        // Each visitor goes through addUser, so it is merged, marked active now and saved.
        for (User u : users.values())
            addUser(u);
    }
}
