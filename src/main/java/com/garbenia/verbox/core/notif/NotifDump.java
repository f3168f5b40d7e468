/*
 * Main takes one push event, reads its userdata, and reads the site domain and the target setting,
 * each under its own lock. It then fills the shared NotifCreator through the update call that
 * matches the action and calls Notify only after one of those branches has filled it. An event
 * without valid userdata, a message that fails to parse, an empty history or an unhandled action
 * returns before Notify.
 */
package com.garbenia.verbox.core.notif;

import com.garbenia.verbox.G;
import com.garbenia.verbox.core.Config;
import com.garbenia.verbox.core.FileLog;
import com.garbenia.verbox.core.MyJSONArray;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.MySimpleDateFormat;
import com.garbenia.verbox.core.db.UICollection;
import com.garbenia.verbox.core.query.API;

/**
 * Turns the events that arrive through the push socket into notifications: a visitor's message,
 * a new target visitor (unless key_notif_get_target is off) and a visitor left without an answer,
 * with his last message. Other events show nothing.
 */
public class NotifDump
{
    /**
     * Put in front of the action in the debug log line.
     */
    public String notifTag = "";

    public void Main(MyJSONObject pushText)
    {
        String action = pushText.Get_str("action");
        FileLog.d(notifTag + action);
        UICollection.UserData ud = UICollection.UserData.create(pushText.Get_obj("userdata"));
        if (ud == null)
            return;

        String site;
        boolean target;
        synchronized (G.uiCollection)
        {
            site = G.uiCollection.GetSiteDomain(ud.siteid);
        }
        synchronized (Config.pref_settings)
        {
            // Defaults to true, so target notifications show until the setting is turned off.
            target = Config.pref_settings.Get_bool("key_notif_get_target", true);
        }

        NotifCreator nc = NotifCreator.getInstance();
        if (action.equals("message"))
        {
            UICollection.Message m = UICollection.Message.New(ud.username, pushText, new MySimpleDateFormat());
            if (m == null)
                return;
            nc.UpdateMess(site, ud.username, ud.descr, m.text, m.time);
        }
        else if (action.equals("newTargetClient") && target)
            nc.UpdateTarget(site, ud.username, ud.descr, ud.target);
        else if (action.equals("newClientHaveNoAnswer"))
        {
            // A blocking server call made on the calling thread; of the array it returns, only the
            // last element is shown.
            MyJSONArray history = API.MassGetHistory(MyJSONArray.create().Put(ud.username)).Get_obj("data").Get_arr(ud.username);
            if (history.length() == 0)
                return;
            MyJSONObject last = history.Get_jsonobj(history.length() - 1);
            nc.UpdateNoAns(site, ud.username, ud.descr, last.Get_str("text"), last.Get_str("date"));
        }
        else
            return;
        nc.Notify();
    }
}
