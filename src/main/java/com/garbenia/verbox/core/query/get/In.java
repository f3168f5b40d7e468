/*
 * Polls a server channel through a SenderGET and turns each batch of JSON events into changes to
 * the shared G.uiCollection and into an In.Params bundle that callers use for notifications and
 * screen updates. Init must run first, because it creates the sender, the PushNotif that
 * recognises this device's own events, and the starting message id. Get then waits for a batch and
 * sorts every event by its "action" field into local maps. It applies those maps to the collection
 * while holding its lock and returns null when there is nothing to report. Progress is stored
 * through Config.SaveTagTime, pushTime lets events already delivered by push be skipped, and after
 * Release, Init is needed again before Get.
 */
package com.garbenia.verbox.core.query.get;

import com.garbenia.verbox.App;
import com.garbenia.verbox.G;
import com.garbenia.verbox.Main;
import com.garbenia.verbox.core.Config;
import com.garbenia.verbox.core.FileLog;
import com.garbenia.verbox.core.MyJSONArray;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.MySimpleDateFormat;
import com.garbenia.verbox.core.StrGen;
import com.garbenia.verbox.core.db.UICollection;
import com.garbenia.verbox.core.face.chat.ChatImageViewer;
import com.garbenia.verbox.core.face.chat.users.struct.StructGetChatOpers;
import com.garbenia.verbox.core.face.chat.users.struct.StructGetContacts;
import com.garbenia.verbox.core.face.chat.users.struct.StructGetSelectMap;
import com.garbenia.verbox.core.notif.NotifCreator;
import com.garbenia.verbox.core.notif.PushNotif;
import com.garbenia.verbox.core.query.API;
import com.garbenia.verbox.core.query.get.struct.StructMassGetHistory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance holds the per-connection state: subscribed users, pending history loads, the last
 * message id and the push time. The static curUsername, notAddToHistory and last_notif_target are
 * shared by all instances and are also cleared by Release.
 */
public class In
{
    //выполняем вручную safe GET запросы на сервер и получаем данные через url.

    public static final String action_ping = "ping";//периодически посылается сервером для того чтобы определить актуальность соединения
    /**
     * Each constant is compared with the "action" field of an incoming event in Get. Besides
     * these, Get also handles the literal action "snippet"; any other action is only logged as
     * unknown.
     */
    public static final String action_message = "message";
    public static final String action_load_history = "loadHistory";
    public static final String action_add_to_history = "addToHistory";//отправленные сообщения с других вкладок или устройств
    public static final String action_edit_message = "editMessage";
    public static final String action_allMessagesReaded = "allMessagesReaded";
    public static final String action_client_have_no_answer_solved = "clientHaveNoAnswerSolved"; //снимаем отложенность
    public static final String action_new_client_no_ans = "newClientHaveNoAnswer";
    private static final String action_operator_online_updated = "operatorsOnlineUpdated";//перезаходящий оператор
    public static final String action_new_target_client = "newTargetClient";//клиент с таргетом
    public static final String action_update_client = "updateClient"; //информация об уже подключенном клиенте
    private static final String action_new_authorization = "newAuthorization";
    private static final String action_typing = "typing";
    private static final String action_operator_typing = "operator_typing";
    private static final String action_new_site_params = "newSiteParams";
    private static final String action_update_message_templates = "updateMessageTemplates";
    private static final String action_update_question_categories = "updateQuestionCategories";
    private static final String action_sendCoopBrowserUrlToOperator = "sendCoopBrowserUrlToOperator";
    private static final String action_change_message_status = "changeMessageStatus";
    private static final String action_delete_message = "deleteMessage";
    /**
     * Applied only when the event's token is neither "unknownToken" nor this device's push token,
     * so status changes made by this app itself are ignored.
     */
    public static final String action_operatorStatusChangedInAnotherApp = "operatorStatusChangedInAnotherApp";

    /**
     * Username of the client treated as current. Get marks that client's new messages "readed"
     * instead of "delivered", requests a chat refresh when its messages are edited, deleted or
     * change status, and refreshes its data after each full update. Release sets it back to null.
     */
    public static String curUsername = null;
    /**
     * Maps message ids to the time in milliseconds they were recorded. An addToHistory event whose
     * sid is found here is not added, and its value is set to null. Each Get first removes entries
     * whose value is null or older than 30 minutes, and every access synchronises on the map
     * itself because it is static and shared.
     */
    public final static Map<String, Long> notAddToHistory = new HashMap<String, Long>();//мапа сообщений

    /**
     * Created in Init. Get and SetTime dereference it, so they must not be called before Init or
     * after Release.
     */
    private SenderGET get = null;
    private String actiontype = null;
    /**
     * Passed to UICollection.Message.New whenever a message is built from an event.
     */
    private MySimpleDateFormat sdf = new MySimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Set by Init when the last authorisation is at least 30 minutes old; only read by callers.
     */
    public boolean bCheckToken = false;
    public boolean bInit = false;
    /**
     * Usernames already put into a subscribe list, so each client is queued for subscription at
     * most once until Release clears the map.
     */
    private Map<String, Boolean> subscribedUsers = new HashMap<String, Boolean>();
    /**
     * Clients named by loadHistory events but missing from the collection. The map survives
     * between calls and is drained into a mass history request only in a Get whose batch also
     * leaves a newClientHaveNoAnswer client in mUpdateNA.
     */
    private Map<String, Boolean> loadHistory = new HashMap<String, Boolean>();
    /**
     * While it holds a username, the next newTargetClient for that client removes the entry
     * instead of producing a target notification. Release sets it to null.
     */
    private static Map<String, Boolean> last_notif_target = null;
    /**
     * Its GetToken value identifies events that came from this device. addToHistory and
     * operatorStatusChangedInAnotherApp events carrying that token are ignored.
     */
    private PushNotif pn = null;
    /**
     * This operator's id. It is the key for Config.SaveTagTime and the value matched against the
     * "jabber" of operators in new site parameters.
     */
    private String jabber;
    /**
     * Highest numeric message sid seen so far. It is seeded by Init, raised by message and
     * addToHistory events, and saved together with the reader time.
     */
    private long lastMessID = -1;
    /**
     * Events whose time is positive and not later than this are treated as already delivered by
     * push; -1 turns that check off.
     */
    private long pushTime = -1;
    /**
     * Set when lastMessID grows during a batch, so Get saves the tag time a second time after the
     * loop and then clears the flag.
     */
    private boolean updMessID = false;

    /**
     * Must be called before Get. Example: an auth_time taken 40 minutes ago gives 2,400,000 ms,
     * which reaches the 1,800,000 ms (30 minute) limit and sets bCheckToken. An auth_time of 0 or
     * less never sets it, and a flag already set is not cleared here.
     */
    public void Init(String channel, String sTime, long auth_time, String sjabber, long lastMessageID)
    {
        lastMessID = lastMessageID;

        try
        {
            // A null or non-numeric sTime makes parseLong throw, and pushTime becomes -1, which
            // disables the already-delivered check in Get.
            pushTime = Long.parseLong(sTime);
        }
        catch (Exception e)
        {
            pushTime = -1;
        }

        if (auth_time > 0 && (System.currentTimeMillis() - auth_time >= 1000 * 60 * 30)) //более получаса - проверяем
            bCheckToken = true;

        get = new SenderGET(channel, "-100500", "0");
        jabber = sjabber;
        pn = new PushNotif(App.applicationContext);
        // bInit is set only after the sender and the PushNotif exist.
        bInit = true;
    }

    public void SetTime(String sTime)
    {
        // Forwards the time to the sender and fails if Init has not run.
        get.SetTime(sTime);
    }

    public void SetPushTime(String sTime)
    {
        try
        {
            FileLog.d("my", "In -> " + "SetPushTime -> time = " + sTime);
            // Unlike Init, a value that fails to parse leaves the previous pushTime unchanged.
            pushTime = Long.parseLong(sTime);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Passes timeout and max to the sender and waits for its batch, then works in three stages. It
     * first purges stale notAddToHistory entries, then runs a loop that sorts events by action
     * into local maps and flags. Finally a series of blocks applies those to G.uiCollection and
     * fills a Params created by whichever block first has something to report. It returns null for
     * an empty batch or when no block produced anything.
     */
    public Params Get(int timeout, int max)
    {
        List<MyJSONObject> lGetMess = get.Get(timeout, max);//ждем очередного сообщения

        StrGen sd = new StrGen();

        // Runs before the empty check, so the reader's time is stored even when a poll brings no
        // events.
        Config.getInstance().SaveTagTime(jabber, get.reader.time, lastMessID);

        // An empty batch also skips the notAddToHistory purge below.
        if (lGetMess == null || lGetMess.size() == 0)
            return null;

        // Users to hand to G.uiCollection.Update, keyed by username. For message events the first
        // userdata in the batch is kept, while loadHistory and updateClient events merge later
        // data into it through Update.
        Map<String, UICollection.UserData> mUpdateUser = new HashMap<String, UICollection.UserData>();
        // newClientHaveNoAnswer puts a client here and clientHaveNoAnswerSolved removes it, so
        // order within a batch decides the result: solved after new cancels it, solved before new
        // does not.
        Map<String, UICollection.UserData> mUpdateNA = new HashMap<String, UICollection.UserData>();
        // Messages per client from message and addToHistory events; history fetched after the loop
        // replaces a client's list wholesale.
        Map<String, List<UICollection.Message>> mMessages = new HashMap<String, List<UICollection.Message>>();
        Map<String, List<UICollection.TemplCategory>> mNewMessTemplCatecories = new HashMap<String, List<UICollection.TemplCategory>>();
        // Site id to the template structure built by UICollection.Template.create. It is filled
        // together with the categories map, and only when both parse.
        Map<String, Map<String, Map<String, List<UICollection.Template>>>> mNewMessTemplates = new HashMap<String, Map<String, Map<String, List<UICollection.Template>>>>();
        Map<String, List<String>> mNewQuestionCategories = new HashMap<String, List<String>>();

        //по ним построем уведомления всплывающие
        Map<String, Boolean> notifMapMess = new HashMap<String, Boolean>();
        // Clients that produced a target notification in this batch.
        Map<String, Boolean> notifMapTarget = new HashMap<String, Boolean>();
        // Operator jid to the online value from operatorsOnlineUpdated, or -1 when the value
        // cannot be read as an int.
        Map<String, Integer> mUpdateOnlineOpers = new HashMap<String, Integer>();
        // talkID to the latest typing text, filled only when the operator may view typing.
        Map<String, String> mTyping = new HashMap<String, String>();
        // Site ids whose templates changed; key and value are both the site id.
        Map<String, String> mUpdMessTemplate = new HashMap<String, String>();

        Map<String, String[]> m_mess_descr = new HashMap<String, String[]>();//описание клиента,сайт_домен (для уведомления)
        Map<String, List<String>> m_mess = new HashMap<String, List<String>>();//текст последних сообщений для каждого клиента
        Map<String, List<String>> m_target = new HashMap<String, List<String>>();//таргет
        // Keeps clients in the order of their first message in the batch, which the per-client
        // HashMaps cannot preserve.
        List<String> l_pos_mess = new ArrayList<String>();//список для сохранения позиций уведомлений
        List<String> l_pos_target = new ArrayList<String>();//список для сохранения позиций уведомлений

        // Clients seen for the first time by this instance, returned as subscribeOnUsers.
        MyJSONArray sbscr_users = MyJSONArray.create();
        // -100 means no status change arrived; the last accepted operatorStatusChangedInAnotherApp
        // in the batch wins.
        int operator_status = -100;

        // Clients whose no-answer state was reset by an updateClient, returned as
        // lUnDelNoAnsNotif.
        List<String> mark_as_answered_users = new ArrayList<String>();

        //{логин клиента, id сообщения, текст}
        List<String[]> lEditMess = new ArrayList<String[]>();
        //{логин клиента, id сообщения}
        List<String[]> lDeleteMess = new ArrayList<String[]>();
        // Keyed by username, so only the last status event per client survives the batch.
        Map<String, MyJSONObject> mMessStatus = new HashMap<String, MyJSONObject>();
        List<String> mark_as_read = new ArrayList<String>();
        // Clients whose allMessagesReaded event carried close = 1.
        List<String> mark_as_closed_chats = new ArrayList<String>();
        // Holds the last operator_typing event per client username.
        Map<String, MyJSONObject> mOperatorTyping = new HashMap<String, MyJSONObject>();

        // Counts every accepted message event, so three messages from one client give 3.
        int cntNewMess = 0;

        // Set by most event kinds. When true, the batch is applied to G.uiCollection and the
        // contact lists are rebuilt.
        boolean bUpdate = false;

        // Site id to its new parameters; a later newSiteParams for the same site replaces the
        // earlier one.
        MyJSONObject site_params = MyJSONObject.create();
        //чистим устаревшие записи notAddToHistory
        try
        {
            // Stale keys are collected first and removed after the iteration, because removing
            // through the map while iterating its entry set would throw
            // ConcurrentModificationException. Example: an entry recorded 31 minutes ago is
            // 1,860,000 ms old, above the 1,800,000 ms limit, and is removed. An entry set to null
            // by an earlier addToHistory match is removed regardless of age.
            synchronized (notAddToHistory)
            {
                List<String> removeMess = new ArrayList<String>();

                Iterator<Map.Entry<String, Long>> it = notAddToHistory.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry<String, Long> pairs = it.next();
                    String key = pairs.getKey();
                    Long time_of_created = pairs.getValue();
                    // Null or empty keys are skipped and so are never purged.
                    if (key == null || key.isEmpty())
                        continue;

                    if (time_of_created == null)
                    {
                        removeMess.add(key);
                        continue;
                    }

                    if ((System.currentTimeMillis() - time_of_created) > (1000 * 60 * 30))
                        removeMess.add(key);
                }

                if (removeMess.size() > 0)
                {
                    for (int i = 0; i < removeMess.size(); i++)
                        notAddToHistory.remove(removeMess.get(i));
                }
            }
        }
        catch (Exception e)
        {
        }

        // Empty means no newAuthorization arrived; the last one in the batch wins.
        String authtoken = "";

        //обработка пришедших данных - разнесение по соответствующим мапам Params
        MyJSONObject jo_coopbrowse = null;
        // Set when any updateMessageTemplates event has a site id, even if its data could not be
        // parsed.
        boolean bUpdTempl = false;
        // Set by every updateClient event with valid userdata and returned as bUpdateUserInfo.
        boolean bUpdateUserInfo = false;
        // Set when an edit, delete or status change touches curUsername, and returned as
        // bUpdateChat.
        boolean bUpdMessInChat = false;
        // Set by any operatorsOnlineUpdated event, even one with empty data.
        boolean bUpdOpers = false;
        for (MyJSONObject jo : lGetMess)
        {
            // Kept in a field, so it still holds the last action after Get returns, until Release
            // clears it.
            actiontype = jo.Get_str("action");

            long time = jo.Get_long("time", -1);
            FileLog.d("my", "actiontype = " + actiontype);
            if(actiontype.equals(action_allMessagesReaded)){
                FileLog.d("my", action_allMessagesReaded + " : " + jo.toString());
            }
            //данные, уже полученные через пуш
            boolean bOlddata = pushTime > 0 && time > 0 && time <= pushTime;

            if (actiontype.equals(action_ping) && !bOlddata)
            {
                FileLog.d("run_in", "ping");
            }
            else if (actiontype.equals(action_typing) && !bOlddata)
            {
                FileLog.d("run_in", "typing");

                // Typing is collected only when the operator has the typing permission. The
                // permission refreshed from site params later in this call only affects following
                // calls.
                if (Main.operAuth != null && Main.operAuth.bCanViewTyping)
                    mTyping.put(jo.Get_str("talkID"), jo.Get_str("text"));

            }
            else if (actiontype.equals(action_operator_typing) && !bOlddata)
            {
                FileLog.d("run_in", "operator_typing");

                // Keyed by the client's username; a later event for the same client replaces the
                // earlier one.
                mOperatorTyping.put(jo.Get_str("username"), jo);
            }
            else if (actiontype.equals(action_message) && !bOlddata)
            {
                FileLog.d("run_in", "message");

                // A message without an operator is attributed to this operator before the Message
                // is built from the event.
                if (jo.Get_str("operator").isEmpty() && Main.operAuth != null)
                {
                    jo.Put("operator", Main.operAuth.sJabber);
                }

                UICollection.UserData userData = UICollection.UserData.create(jo.Get_obj("userdata"));
                // Events whose userdata or message cannot be built are skipped entirely.
                UICollection.Message mess = userData != null ? UICollection.Message.New(userData.username, jo, sdf) : null;

                if (userData != null && mess != null)
                {
                    try
                    {
                        // A non-numeric sid throws and is ignored, leaving lastMessID as it was.
                        // Example: with lastMessID 120, sid "125" raises it to 125.
                        if (Long.valueOf(mess.sid) > lastMessID)
                        {
                            lastMessID = Long.valueOf(mess.sid);
                            updMessID = true;
                        }
                    }
                    catch (Exception ex)
                    {
                    }

                    // Reports the message back to the server as "readed" when it belongs to
                    // curUsername, otherwise "delivered". The org id falls back to the raw "orgID"
                    // of the event's userdata when the parsed one is empty.
                    API.SetChatMessageStatus(userData.orgid.isEmpty() ? jo.Get_obj("userdata").Get_str("orgID") : userData.orgid, userData.siteid, userData.talkid, userData.username, mess.sid, curUsername != null && curUsername.equals(userData.username) ? "readed" : "delivered", "0");

                    UICollection.UserData tmp = mUpdateUser.get(userData.username);

                    if (tmp == null)
                        mUpdateUser.put(userData.username, userData);

                    List<UICollection.Message> lm = mMessages.get(userData.username);

                    if (lm == null)
                    {
                        lm = new ArrayList<UICollection.Message>();
                        mMessages.put(userData.username, lm);
                    }

                    lm.add(mess);

                    notifMapMess.put(userData.username, true);//там где есть сообщения всего произошло обновление - добавлям в мап

                    cntNewMess++;
                    List<String> m_cur_mess = m_mess.get(userData.username);

                    String site_domain;

                    synchronized (G.uiCollection)
                    {
                        site_domain = G.uiCollection.GetSiteDomain(userData.siteid);
                    }

                    // A client's first message in the batch fixes its place in l_pos_mess. Later
                    // messages only extend its text list, and the description pair is overwritten
                    // with the latest values.
                    if (m_cur_mess == null)
                    {
                        m_cur_mess = new ArrayList<String>();
                        m_mess.put(userData.username, m_cur_mess);
                        l_pos_mess.add(userData.username);
                    }

                    m_mess_descr.put(userData.username, new String[]{userData.descr, site_domain});
                    m_cur_mess.add(sd.g(mess.time, ": ", mess.text));

                    // The notification creator receives every message individually, in batch
                    // order.
                    NotifCreator.getInstance().UpdateMess(site_domain, userData.username, userData.descr, mess.text, mess.time);

                    // Clients first seen by this instance are queued for subscription.
                    if (subscribedUsers.get(userData.username) == null)
                    {
                        sbscr_users.put(userData.username);//сохраняем пользователя
                        subscribedUsers.put(userData.username, true);
                    }
                    bUpdate = true;
                }
            }
            else if (actiontype.equals(action_add_to_history) && !bOlddata)
            {

                //отправка сообщения с другого устройства - добавляем
                FileLog.d("run_in", "addToHistory");

                // An addToHistory carrying this device's push token came from this device and is
                // skipped with continue.
                String token = jo.Get_str("senderToken");

                if (token.equals(pn.GetToken()))
                    continue;

                String username = jo.Get_str("username");

                UICollection.Message mess = UICollection.Message.New(username, jo, sdf);

                if (!username.isEmpty() && mess != null)
                {
                    try
                    {
                        if (Long.valueOf(mess.sid) > lastMessID)
                        {
                            lastMessID = Long.valueOf(mess.sid);
                            updMessID = true;
                        }
                    }
                    catch (Exception ex)
                    {
                    }

                    synchronized (notAddToHistory)
                    {
                        // An sid not in notAddToHistory is added to the client's messages. A
                        // listed sid is suppressed once and its value set to null, so the next
                        // purge drops it; because get then returns null, a second event with the
                        // same sid in this batch is added. These events update neither users nor
                        // notifications.
                        if (notAddToHistory.get(mess.sid) == null)
                        {
                            List<UICollection.Message> lm = mMessages.get(username);

                            if (lm == null)
                            {
                                lm = new ArrayList<UICollection.Message>();
                                mMessages.put(username, lm);
                            }

                            lm.add(mess);

                            bUpdate = true;
                        }
                        else
                            notAddToHistory.put(mess.sid, null);
                    }
                }
            }
            else if (actiontype.equals(action_new_client_no_ans))
            {
                FileLog.d("run_in", "newClientHaveNoAnswer");
                //обновление статуса без ответа текущего пользователя
                UICollection.UserData uNa = UICollection.UserData.create(jo.Get_obj("userdata"));
                if (uNa != null)
                {
                    mUpdateNA.put(uNa.username, uNa);
                }
            }
            else if (actiontype.equals(action_client_have_no_answer_solved))
            {
                FileLog.d("run_in", "clientHaveNoAnswerSolved");
                //обноление статуса без ответа текущего пользователя
                UICollection.UserData uNa = UICollection.UserData.create(jo.Get_obj("userdata"));

                if (uNa != null)
                {
                    mUpdateNA.remove(uNa.username);
                }
            }
            else if (actiontype.equals(action_load_history))
            {
                FileLog.d("run_in", "loadHistory");

                //если пользователя еще нет в коллекции - помещаем его в мап loadHistory, а потом выгружаем список вместе с остальными
                UICollection.UserData userData = UICollection.UserData.create(jo.Get_obj("userdata"), 2);

                if (userData != null)
                {
                    // Merged into the pending user update, and the client is subscribed if new.
                    UICollection.UserData ud = mUpdateUser.get(userData.username);

                    if (ud == null)
                        mUpdateUser.put(userData.username, userData);
                    else
                        ud.Update(userData);

                    if (subscribedUsers.get(userData.username) == null)
                    {
                        sbscr_users.put(userData.username);//сохраняем пользователя
                        subscribedUsers.put(userData.username, true);
                    }

                    synchronized (G.uiCollection)
                    {
                        if (G.uiCollection.GetUser(userData.username) == null)
                            loadHistory.put(userData.username, true);

                        bUpdate = true;
                    }
                }
            }
            else if (actiontype.equals(action_update_client) || actiontype.equals(action_new_target_client))
            {
                FileLog.d("run_in", "updateClient || newTargetClient");

                // updateClient is always processed; newTargetClient only when the
                // "key_notif_get_target" preference is on, which defaults to true.
                boolean bNewTargetSetting = true;

                if (actiontype.equals(action_new_target_client))
                {
                    synchronized (Config.pref_settings)
                    {
                        bNewTargetSetting = Config.pref_settings.Get_bool("key_notif_get_target", true);
                    }
                }

                if (bNewTargetSetting)
                {
                    UICollection.UserData userData = UICollection.UserData.create(jo.Get_obj("userdata"));
                    if (userData != null)
                    {
                        boolean bOnlineUser = true;

                        if (actiontype.equals(action_new_target_client))//новый (пришел таргет)
                        {
                            if (subscribedUsers.get(userData.username) == null)
                            {
                                sbscr_users.put(userData.username);//сохраняем пользователя
                                subscribedUsers.put(userData.username, true);
                            }

                            //нам надо проверить - приходил ли ранее таргет
                            if (last_notif_target != null && last_notif_target.get(userData.username) != null)
                                last_notif_target.remove(userData.username);
                            else
                            {
                                List<String> m_cur_target = m_target.get(userData.username);
                                // The position is recorded only on the client's first target in
                                // the batch. m_target.put below replaces any earlier list, so the
                                // latest target wins but keeps the first position.
                                if (m_cur_target == null)
                                    l_pos_target.add(userData.username);

                                // Filled as {site domain, description, target}.
                                List<String> notif_target = new ArrayList<String>();

                                String site_domain;

                                synchronized (G.uiCollection)
                                {
                                    site_domain = G.uiCollection.GetSiteDomain(userData.siteid);
                                    notif_target.add(site_domain);
                                }

                                notif_target.add(userData.descr);
                                notif_target.add(userData.target);

                                m_target.put(userData.username, notif_target);

                                notifMapTarget.put(userData.username, true);
                                NotifCreator.getInstance().UpdateTarget(site_domain, userData.username, userData.descr, userData.target);
                            }
                        }
                        else// существующие
                        {
                            synchronized (G.uiCollection)
                            {
                                // An updateClient for a client the collection does not hold as
                                // subscribed still updates the no-answer state, but is not merged
                                // into mUpdateUser.
                                bOnlineUser = G.uiCollection.GetSubscribeUser(userData.username) != null;
                            }


                            //обновление статуса без ответа текущего пользователя
                            synchronized (G.uiCollection)
                            {
                                UICollection.UserData uNa = G.uiCollection.GetUser(userData.username);
                                // A client flagged haveNoAnswer whose type in the event differs
                                // from the stored type has its type set to -1 in the collection at
                                // once and is queued in mark_as_answered_users.
                                if (uNa != null && uNa.haveNoAnswer && uNa.type != userData.type)
                                {
                                    G.uiCollection.UpdateUser_setTypeAuto(userData.username, -1);
                                    mark_as_answered_users.add(userData.username);
                                }
                                bUpdateUserInfo = true;
                            }
                        }

                        // Always true for newTargetClient, so target clients are merged even when
                        // the collection does not hold them as subscribed.
                        if (bOnlineUser)
                        {
                            UICollection.UserData tmp = mUpdateUser.get(userData.username);

                            if (tmp == null)
                                mUpdateUser.put(userData.username, userData);
                            else
                                tmp.Update(userData);
                        }

                        bUpdate = true;
                    }
                }
            }
            else if (actiontype.equals(action_operator_online_updated))
            {
                FileLog.d("run_in", "operatorsOnlineUpdated");

                //перезашедший/зашедший оператор
                MyJSONObject opers;
                // "data" maps operator jids to online values. bUpdOpers is set even when it is
                // missing or empty, while bUpdate needs at least one entry.
                if ((opers = jo.Get_obj("data")) != null && opers.length() > 0)
                {
                    Iterator<String> keys = opers.keys();
                    while (keys.hasNext())
                    {
                        String jid = keys.next();
                        int online = opers.Get_int(jid, -1);
                        mUpdateOnlineOpers.put(jid, online);
                        bUpdate = true;
                    }
                }

                bUpdOpers = true;
            }
            else if (actiontype.equals(action_update_message_templates))
            {
                FileLog.d("run_in", "updateMessageTemplates");

                String site_id = jo.Get_str("siteID");

                // An event without siteID is ignored. With one, the site is reported in
                // mUpdMessTempl even if its data yields no templates, and the structures are
                // stored only when categories parse and a non-empty template map results.
                if (!site_id.isEmpty())
                {
                    mUpdMessTemplate.put(site_id, site_id);

                    MyJSONObject obj = jo.Get_obj("data");
                    if (obj != null && obj.length() > 0)
                    {
                        List<UICollection.TemplCategory> lTemplCat = UICollection.TemplCategory.create(obj.Get_obj("categories"));
                        if (lTemplCat != null)
                        {
                            Map<String, Map<String, List<UICollection.Template>>> mTempl = UICollection.Template.create(lTemplCat, obj);
                            if (mTempl != null && mTempl.size() > 0)
                            {
                                mNewMessTemplCatecories.put(site_id, lTemplCat);
                                mNewMessTemplates.put(site_id, mTempl);
                            }
                        }
                    }

                    bUpdTempl = true;
                }
            }
            else if (actiontype.equals(action_update_question_categories))
            {
                FileLog.d("run_in", "updateQuestionCategories");

                String site_id = jo.Get_str("siteID");

                if (!site_id.isEmpty())
                {
                    // Empty strings are dropped from the array, and the site's categories are
                    // replaced only when at least one non-empty entry remains.
                    MyJSONArray array = jo.Get_arr("data");
                    if (array != null && array.length() > 0)
                    {
                        List<String> q_cat = new ArrayList<String>();
                        for (int j = 0; j < array.length(); j++)
                        {
                            String tmp = array.Get_str(j);
                            if (!tmp.isEmpty())
                                q_cat.add(tmp);
                        }

                        if (q_cat.size() > 0)
                        {
                            mNewQuestionCategories.put(site_id, q_cat);
                            bUpdate = true;
                        }
                    }
                }
            }
            else if (actiontype.equals(action_new_authorization))
            {
                FileLog.d("run_in", "newAuthorization");

                // The latest newAuthorization token, if non-empty, is returned as Params.token.
                authtoken = jo.Get_str("token");
            }
            else if (actiontype.equals(action_edit_message))
            {
                FileLog.d("run_in", "editMessage");

                //мы отредактировали сообщение в чате
                String[] username_mess_id = {jo.Get_str("username"), jo.Get_str("id"), jo.Get_str("text")};//логин клиента, id сообщения, текст

                // Client, message id and text must all be non-empty. The edit is applied to the
                // collection after the loop whether or not that client is current.
                if (!username_mess_id[0].isEmpty() && !username_mess_id[1].isEmpty() && !username_mess_id[2].isEmpty())
                {
                    lEditMess.add(username_mess_id);

                    if (curUsername != null && curUsername.equals(username_mess_id[0]))
                        bUpdMessInChat = true;
                }
            }
            else if (actiontype.equals(action_delete_message))
            {
                //мы удалили сообщение в чате
                String[] username_mess_id = {jo.Get_str("username"), jo.Get_str("id")};//логин клиента, id сообщения

                // Client and message id must both be non-empty; deletions are applied after edits
                // and status changes.
                if (!username_mess_id[0].isEmpty() && !username_mess_id[1].isEmpty())
                {
                    lDeleteMess.add(username_mess_id);

                    if (curUsername != null && curUsername.equals(username_mess_id[0]))
                        bUpdMessInChat = true;
                }
            }

            else if (actiontype.equals(action_new_site_params))
            {
                FileLog.d("run_in", "newSiteParams");

                String site_id = jo.Get_str("siteID");

                site_params.Put(site_id, jo.Get_obj("params"));
            }
            else if (actiontype.equals(action_sendCoopBrowserUrlToOperator))
            {
                FileLog.d("run_in", "sendCoopBrowserUrlToOperator");

                String originalUrl = jo.Get_str("originalUrl");
                String username = jo.Get_str("username");
                String descr = jo.Get_str("descr");
                String url = jo.Get_str("url");

                // Only an event with all four fields non-empty is kept, and the last such event in
                // the batch is returned as coopbrowse.
                if (!originalUrl.isEmpty() && !username.isEmpty() && !descr.isEmpty() && !url.isEmpty())
                {
                    jo_coopbrowse = jo;
                }
            }
            else if (actiontype.equals(action_change_message_status))
            {
                FileLog.d("run_in", "changeMessageStatus");

                String status = jo.Get_str("status");
                // Only "readed" and "delivered" are accepted; other statuses are ignored.
                if (status.equals("readed") || status.equals("delivered"))
                {
                    String username = jo.Get_str("username");
                    String id = jo.Get_str("id");

                    if (!username.isEmpty() && !id.isEmpty() && !status.isEmpty())
                    {
                        mMessStatus.put(username, jo);

                        if (curUsername != null && curUsername.equals(username))
                            bUpdMessInChat = true;
                    }
                }
            }
            else if (actiontype.equals(action_operatorStatusChangedInAnotherApp))
            {
                FileLog.d("run_in", "operatorStatusChangedInAnotherApp");
                // Get_int defaults to -100, the same value that means no change, so an event
                // without a status has no effect.
                if (!jo.Get_str("token").equals("unknownToken") && !jo.Get_str("token").equals(pn.GetToken()))
                    operator_status = jo.Get_int("status", -100);
            }
            else if (actiontype.equals(action_allMessagesReaded) && !bOlddata)
            {
                FileLog.d("run_in", action_allMessagesReaded);

                // Non-empty usernames are marked read; a close value of 1 also queues the chat for
                // closing.
                String _username = jo.Get_str("username");

                if (!_username.isEmpty())
                    mark_as_read.add(_username);

                if (jo.Get_int("close", 0) == 1)
                    mark_as_closed_chats.add(_username);

            }
            else if (actiontype.equals("snippet"))
            {
                // The whole event goes to the image viewer singleton, and nothing in Params
                // reflects it.
                ChatImageViewer.getInstance().SetPreview(jo);
            }
            else
            {
                FileLog.d("run_in", "unknown action : " + actiontype);
            }
        }

        // Reached for every non-empty batch, whatever actions it held.
        Config.getInstance().Pong();

        // The tag time was already saved before processing. It is saved again only when lastMessID
        // grew, so the stored id matches the newest processed message.
        if (updMessID)
        {
            Config.getInstance().SaveTagTime(jabber, get.reader.time, lastMessID);
            updMessID = false;
        }

        //ищем текущего оператора в новых параметрах сайтов
        UICollection.Operator operator = null;
        // break only leaves the loop over one site's operators, so when several sites list this
        // operator, the entry from the last matching site is used.
        Iterator<String> keys = site_params.keys();
        while (keys.hasNext())
        {
            MyJSONObject jo = site_params.Get_obj(keys.next());
            MyJSONArray ja = jo.Get_arr("operators");
            for (int i = 0; i < ja.length(); i++)
            {
                MyJSONObject joOper = ja.Get_jsonobj(i);
                String jab = joOper.Get_str("jabber");

                if (jab.equals(jabber))
                {
                    operator = UICollection.Operator.create(joOper);
                    if (operator != null)
                        break;
                }
            }
        }

        // Refreshes the typing permission used by the typing branch in later calls; without a
        // match the permission stays as it was.
        if (operator != null && Main.operAuth != null)
            Main.operAuth.bCanViewTyping = operator.bCanViewTyping;

        // Stays null until some block below has something to report; each block creates it on
        // first need.
        Params params = null;

        if (mTyping.size() > 0)
        {
            params = new Params();
            params.mTyping = mTyping;
        }

        //пользователи, историю которых надо запросить с сервера
        MyJSONArray lHistoryUsers = MyJSONArray.create();

        // Everything down to the mass history request runs only when the batch left at least one
        // client in mUpdateNA, so loadHistory waits for such a batch.
        if(mUpdateNA.size() > 0)//ЭТО отложенность -> клиенты без ответа
        {
            Iterator<Map.Entry<String, UICollection.UserData>> it = mUpdateNA.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, UICollection.UserData> pairs = it.next();
                UICollection.UserData value = pairs.getValue();
                synchronized (G.uiCollection)
                {
                    // The client is looked up in memory first, then in the database. A known
                    // client with stored messages gets a no-answer entry {site domain,
                    // description, last text, last time}; a known client without messages gets
                    // nothing. An unknown client is queued for the history request and dropped
                    // from loadHistory so it is not queued twice.
                    UICollection.User user = G.uiCollection.GetUser(value.username);
                    if (user == null)
                        user = G.uiCollection.GetUserDB(value.username);
                    if (user != null)
                    {
                        List<UICollection.Message> m_mess_tmp = G.uiCollection.SelectMessages(value.username);

                        if (m_mess_tmp != null && m_mess_tmp.size() > 0)
                        {
                            if (params == null)
                                params = new Params();

                            if (params.notifMapNA == null)
                                params.notifMapNA = new HashMap<String, Boolean>();

                            if (params.l_pos_noans == null)
                                params.l_pos_noans = new ArrayList<String>();

                            if (params.m_na == null)
                                params.m_na = new HashMap<String, List<String>>();

                            // Marked with newStatus and put into the user update, replacing any
                            // userdata collected from events.
                            value.newStatus = true;
                            mUpdateUser.put(pairs.getKey().toString(), value);
                            bUpdate = true;
                            params.notifMapNA.put(value.username, true);
                            params.l_pos_noans.add(value.username);//список для сохранения позиций уведомлений

                            List<String> user_arr = new ArrayList<String>();
                            user_arr.add(G.uiCollection.GetSiteDomain(value.siteid));
                            user_arr.add(value.descr);
                            user_arr.add(m_mess_tmp.get(m_mess_tmp.size() - 1).text);//текст последнего рег. сообщения
                            user_arr.add(m_mess_tmp.get(m_mess_tmp.size() - 1).time);//время последнего рег. сообщения
                            params.m_na.put(value.username, user_arr);
                        }
                    }
                    else
                    {
                        lHistoryUsers.Put(value.username);
                        loadHistory.remove(value.username);
                    }
                }
            }

            // loadHistory is drained here, and all its clients join the same request.
            if (loadHistory.size() > 0)
            {
                for (Map.Entry<String, Boolean> entry : loadHistory.entrySet())
                    lHistoryUsers.put(entry.getKey());
                loadHistory.clear();
            }

            if (lHistoryUsers.length() > 0)
            {
                StructMassGetHistory history = MassGetHistory(lHistoryUsers);

                // The result is used only when both its users and its messages are non-empty.
                if (history != null && history.userdata.size() > 0 && history.messages.size() > 0)
                {
                    if (params == null)
                        params = new Params();

                    if (params.notifMapNA == null)
                        params.notifMapNA = new HashMap<String, Boolean>();

                    if (params.l_pos_noans == null)
                        params.l_pos_noans = new ArrayList<String>();

                    if (params.m_na == null)
                        params.m_na = new HashMap<String, List<String>>();

                    // Every returned user is marked with newStatus, gets a no-answer notification
                    // flag and position, and is subscribed if new.
                    for (Map.Entry<String, UICollection.UserData> entry : history.userdata.entrySet())
                    {
                        String key = entry.getKey();
                        UICollection.UserData value = entry.getValue();
                        value.newStatus = true;
                        mUpdateUser.put(entry.getKey(), value);
                        params.notifMapNA.put(key, true);
                        params.l_pos_noans.add(key);

                        if (subscribedUsers.get(key) == null)
                        {
                            sbscr_users.put(key);
                            subscribedUsers.put(key, true);
                        }
                    }

                    // Fetched history replaces any messages for that client gathered from this
                    // batch's events.
                    for (Map.Entry<String, List<UICollection.Message>> entry : history.messages.entrySet())
                        mMessages.put(entry.getKey(), entry.getValue());

                    //{сайт_домен, описание клиента, текст, время}
                    for (Map.Entry<String, List<String>> entry : history.textMessages.entrySet())
                    {
                        // Each entry feeds both NotifCreator.UpdateNoAns and Params.m_na, so the
                        // notification and the returned data come from the same four values.
                        String key = entry.getKey();
                        List<String> value = entry.getValue();
                        NotifCreator.getInstance().UpdateNoAns(value.get(0), key, value.get(1), value.get(2), value.get(3));
                        params.m_na.put(key, value);
                    }

                    bUpdate = true;
                }
            }
        }

        if(operator_status != -100)
        {
            if(params == null)
                params = new Params();
            params.operStatus = operator_status;
        }

        // Message notification data is attached only when some client has messages. mMessages may
        // hold only addToHistory or fetched history, in which case m_mess can be empty.
        if (mMessages.size() > 0)
        {
            if (params == null)
                params = new Params();

            params.mMessages = mMessages;
            params.m_mess = m_mess;
            params.m_mess_descr = m_mess_descr;
            params.l_pos_mess = l_pos_mess;
            params.cntNewMess = cntNewMess;
            params.notifMapMess = notifMapMess;
        }

        if (m_target.size() > 0)
        {
            if (params == null)
                params = new Params();

            //сайт ник таргет
            params.m_target = m_target;
            params.notifMapTarget = notifMapTarget;
            params.l_pos_target = l_pos_target;
        }

        if (sbscr_users.length() > 0)
        {
            if (params == null)
                params = new Params();

            params.subscribeOnUsers = sbscr_users;
        }

        if (mark_as_read.size() > 0)
        {
            // Read marks are written to the collection immediately and force the full update
            // below.
            synchronized (G.uiCollection)
            {
                G.uiCollection.UpdateMessStatus(mark_as_read);
            }

            if (params == null)
                params = new Params();

            params.unReaded = mark_as_read;
            bUpdate = true;
        }

        if (bUpdate)
        {
            // Applies the collected users, messages, templates, categories and online operators in
            // one Update while holding the collection lock. It then refreshes curUsername's data
            // and the user lists and rebuilds the contact lists and selection maps. mOnlineOpers
            // is set on every such pass, even when contacts are null.
            synchronized (G.uiCollection)
            {
                G.uiCollection.Update
                        (
                                mUpdateUser,
                                mMessages,
                                mNewMessTemplates,
                                mNewMessTemplCatecories,
                                mNewQuestionCategories,
                                mUpdateOnlineOpers,
                                jabber
                        );

                if (curUsername != null)//нужно обновить информацию о текущем пользователе
                    G.uiCollection.Update(curUsername, -1);

                G.uiCollection.UpdateUsers();

                Main.AddDrawLog("GetContacts - 7");
                // When GetContacts or GetSelectMap returns null, the list fields stay null.
                StructGetContacts sgc = G.uiCollection.GetContacts();
                if (sgc != null)
                {
                    StructGetSelectMap sgsm = G.uiCollection.GetSelectMap(sgc.lGroupsLast, sgc.lUsersLast, sgc.lGroupsAll, sgc.lUsersAll);
                    if (sgsm != null)
                    {
                        if (params == null)
                            params = new Params();

                        params.lGroupsLast = sgc.lGroupsLast;
                        params.lUsersLast = sgc.lUsersLast;
                        params.mSeletMapLast = sgsm.last;

                        params.lGroupsAll = sgc.lGroupsAll;
                        params.lUsersAll = sgc.lUsersAll;
                        params.mSelectMapAll = sgsm.all;
                    }
                }

                if (params == null)
                    params = new Params();

                params.mOnlineOpers = G.uiCollection.GetOnlineOpersOnSite();
            }
        }

        if (bUpdTempl)
        {
            // When the full update already ran, the templates were applied with it; otherwise the
            // same Update call is made here so template changes are not lost.
            if (!bUpdate)
                synchronized (G.uiCollection)
                {
                    G.uiCollection.Update(mUpdateUser, mMessages, mNewMessTemplates, mNewMessTemplCatecories, mNewQuestionCategories, mUpdateOnlineOpers, jabber);
                }

            if (params == null)
                params = new Params();

            params.mUpdMessTempl = mUpdMessTemplate;
        }

        // Edits, status changes and deletions are applied directly, in this order. They add
        // nothing to Params apart from bUpdateChat set in the loop.
        if (lEditMess.size() > 0)
        {
            synchronized (G.uiCollection)
            {
                G.uiCollection.Update(lEditMess);
            }
        }

        if (mMessStatus.size() > 0)
        {
            synchronized (G.uiCollection)
            {
                G.uiCollection.UpdateMessagesStatus(mMessStatus);
            }
        }

        if (lDeleteMess.size() > 0)
        {
            synchronized (G.uiCollection)
            {
                G.uiCollection.Update(lDeleteMess);
            }
        }

        if (bUpdateUserInfo)
        {
            if (params == null)
                params = new Params();

            params.bUpdateUserInfo = bUpdateUserInfo;
        }

        if (bUpdMessInChat)
        {
            if (params == null)
                params = new Params();

            params.bUpdateChat = bUpdMessInChat;
        }

        if (!authtoken.isEmpty())
        {
            if(params == null)
                params = new Params();

            params.token = authtoken;
        }

        if (jo_coopbrowse != null)//запрос соработничества от чата
        {
            if (params == null)
                params = new Params();

            params.coopbrowse = jo_coopbrowse;
        }

        if (bUpdOpers)
        {
            if (params == null)
                params = new Params();

            params.bUpdateOpers = bUpdOpers;

            synchronized (G.uiCollection)
            {
                // The chat operator snapshot is read after all updates above have been applied.
                params.chatOpers = G.uiCollection.GetChatOpers();
            }
        }

        if (mark_as_answered_users.size() > 0)
        {
            if (params == null)
                params = new Params();

            params.lUnDelNoAnsNotif = mark_as_answered_users;
        }

        if (mark_as_closed_chats.size() > 0)
        {
            params.closeChats = mark_as_closed_chats;
        }

        if (mOperatorTyping.size() > 0)
        {
            if (params == null)
                params = new Params();

            params.operatorTypingText = new HashMap<String, String>();
            params.typingOperator = new HashMap<String, UICollection.Operator>();

            // For each client, a typing operator is looked up by the login in the event's
            // "operator" field, and that event's text is returned beside it.
            for (Map.Entry<String, MyJSONObject> entry : mOperatorTyping.entrySet())
            {
                String key = entry.getKey();
                MyJSONObject value = entry.getValue();
                params.operatorTypingText.put(key, value.Get_str("text"));

                synchronized (G.uiCollection)
                {
                    params.typingOperator.put(key, G.uiCollection.getOperatorByLogin(value.Get_str("operator")));
                }
            }
        }

        lGetMess.clear();

        return params;
    }

    /**
     * Requests history for all given clients in one API call. It returns null when the list is
     * empty, the response code is not 1, or the "data" or "userdata" object is empty. "userdata"
     * is parsed into users keyed by username, and "data" maps each username to a message array. A
     * client whose message list is empty is removed from the users; messages for a client without
     * userdata are skipped; users missing from "data" stay in the users map. The method is
     * synchronized on the instance.
     */
    private synchronized StructMassGetHistory MassGetHistory(MyJSONArray usernames)
    {
        if (usernames == null || usernames.length() == 0)
            return null;

        MyJSONObject jo = API.MassGetHistory(usernames);

        int code = jo.Get_int("code", -1);
        if (code != 1)
            return null;

        MyJSONObject msgdata = jo.Get_obj("data");
        if (msgdata.length() == 0)
            return null;

        MyJSONObject userdata = jo.Get_obj("userdata");
        if (userdata.length() == 0)
            return null;

        Map<String, UICollection.UserData> mUsrData = new HashMap<String, UICollection.UserData>();
        Iterator<String> keys = userdata.keys();
        while (keys.hasNext())
        {
            String key = keys.next();

            if (key == null || key.isEmpty())
                continue;

            UICollection.UserData ud = UICollection.UserData.create(userdata.Get_obj(key));
            if (ud == null)
                continue;

            // Keyed by the username inside the user object, while the message loop below looks
            // users up by the "data" key.
            mUsrData.put(ud.username, ud);
        }

        Map<String, List<UICollection.Message>> mMess = new HashMap<String, List<UICollection.Message>>();
        Map<String, List<String>> mTextMess = new HashMap<String, List<String>>();
        keys = msgdata.keys();
        while (keys.hasNext())
        {
            String key = keys.next();

            if (key == null || key.isEmpty())
                continue;

            List<UICollection.Message> lm = UICollection.Message.New(key, msgdata.Get_arr(key));
            if (lm == null || lm.size() == 0)
            {
                //без сообщений пользователь не нужен
                mUsrData.remove(key);
                continue;
            }

            UICollection.UserData ud = mUsrData.get(key);

            if (ud == null)
                continue;

            mMess.put(key, lm);

            List<String> text = new ArrayList<String>();
            synchronized (G.uiCollection)
            {
                text.add(G.uiCollection.GetSiteDomain(ud.siteid));
            }
            text.add(ud.descr);
            // The last element of the list supplies the text and time, giving {site domain,
            // description, text, time}.
            text.add(lm.get(lm.size() - 1).text);
            text.add(lm.get(lm.size() - 1).time);

            mTextMess.put(key, text);
        }

        return new StructMassGetHistory(mUsrData, mMess, mTextMess);
    }

    /**
     * Stops and drops the sender and clears the subscription record, the static curUsername,
     * last_notif_target and notAddToHistory. It also resets the flags and lastMessID. loadHistory,
     * pushTime and the tag time stored through Config are left untouched, and Init is required
     * before Get can run again.
     */
    public void Release()
    {
        if (get != null)
        {
            get.Release();
            get = null;
        }

        actiontype = null;
        jabber = null;
        curUsername = null;
        bCheckToken = false;
        bInit = false;
        if (subscribedUsers != null)
            subscribedUsers.clear();
        else
            subscribedUsers = new HashMap<String, Boolean>();

        last_notif_target = null;
        synchronized (notAddToHistory)
        {
            notAddToHistory.clear();
        }

        pn = null;
        lastMessID = -1;
        updMessID = false;
    }

    /**
     * Result of one Get: every field stays null, empty, false or at its default unless the
     * matching part of the batch had data. The private fields can be read or written only by In
     * itself, as the outer class.
     */
    public static class Params
    {
        /**
         * Contact groups and user lists from GetContacts in "last" and "all" variants, each paired
         * with the selection map from GetSelectMap.
         */
        public List<UICollection.Site> lGroupsLast = null;
        public List<UICollection.Site> lGroupsAll = null;

        public List<List<UICollection.User>> lUsersLast = null;
        public List<List<UICollection.User>> lUsersAll = null;

        public Map<String, Integer[]> mSeletMapLast = null;
        public Map<String, Integer[]> mSelectMapAll = null;

        /**
         * Set on every pass that applied the full update.
         */
        public Map<String, List<UICollection.Operator>> mOnlineOpers = null;

        /**
         * talkID to the latest typing text of a client.
         */
        public Map<String, String> mTyping = null;
        /**
         * Keyed by client username: the operator found by login, alongside operatorTypingText
         * holding that event's text.
         */
        public Map<String, UICollection.Operator> typingOperator = null;
        public Map<String, String> operatorTypingText = null;

        //ключ - siteid
        public Map<String, String> mUpdMessTempl = null;

        private Map<String, String[]> m_mess_descr = null;//описание клиента, сайт_домен (для уведомления) -  {descr, site_domain}

        public Map<String, List<UICollection.Message>> mMessages = null;
        private Map<String, List<String>> m_mess = null;//текст последних сообщений для каждого клиента
        public Map<String, List<String>> m_target = null;//таргет
        /**
         * Client username to {site domain, description, last message text, last message time} for
         * no-answer notifications; l_pos_noans keeps their order.
         */
        public Map<String, List<String>> m_na = null;
        private List<String> l_pos_mess = null;//список для сохранения позиций уведомлений
        private List<String> l_pos_target = null;
        public List<String> l_pos_noans = null;
        /**
         * Clients whose messages were marked read in this batch.
         */
        public List<String> unReaded = null;

        /**
         * Number of accepted message events in the batch.
         */
        public int cntNewMess = 0;

        /**
         * -100 means no status change arrived from another app.
         */
        public int operStatus = -100;

        private  Map<String, Boolean> notifMapMess = null;
        private  Map<String, Boolean> notifMapTarget = null;
        private  Map<String, Boolean> notifMapNA = null;

        /**
         * Clients to subscribe to, each at most once per In instance until Release.
         */
        public MyJSONArray subscribeOnUsers = null;
        /**
         * Empty when no new authorisation token arrived.
         */
        public String token = "";
        /**
         * The last co-browsing request event with originalUrl, username, descr and url all
         * non-empty.
         */
        public MyJSONObject coopbrowse = null;
        public boolean bUpdateUserInfo = false;
        public boolean bUpdateChat = false;
        public boolean bUpdateOpers = false;
        /**
         * Clients whose no-answer state was reset by an updateClient.
         */
        public List<String> lUnDelNoAnsNotif = null;
        /**
         * Clients whose allMessagesReaded event carried close = 1.
         */
        public List<String> closeChats = null;
        /**
         * Chat operators read after the batch was applied; set only together with bUpdateOpers.
         */
        public StructGetChatOpers chatOpers = null;
    }
}
