package com.garbenia.verbox.main;

import android.content.Context;

import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.db.UICollection;
import com.garbenia.verbox.core.query.get.In;
import com.garbenia.verbox.main.struct.StructAuthData;
import com.garbenia.verbox.main.struct.StructGetAuthData;
import com.garbenia.verbox.main.struct.StructUpdateMissingChats;

import java.util.List;
import java.util.Map;

/**
 * Applies the server's answers for Main and the push listener to the collection and the saved
 * session.
 */
public class DumpMain
{
    public void SaveOperStatus(int status, String from)
    {
        throw new UnsupportedOperationException("gap");
    }

    public In.Params GetParamsForUpdIface()
    {
        throw new UnsupportedOperationException("gap");
    }

    public StructUpdateMissingChats UpdateMissingChats(Map<String, List<UICollection.Message>> missChats, String jabber)
    {
        throw new UnsupportedOperationException("gap");
    }

    public Map<String, List<UICollection.Message>> GetMissingChats(MyJSONObject clientsWithNewMessages, MyJSONObject massGetHistory)
    {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * "" on success, else the error to show.
     */
    public String UpdateAuth(Context context, StructAuthData data)
    {
        throw new UnsupportedOperationException("gap");
    }

    public StructGetAuthData GetAuthData(String logSuffix, MyJSONObject operatorAuth, MyJSONObject clientsWithNewMessages, MyJSONObject clientsInActiveChats, MyJSONObject massGetHistory)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void UpdateMassGetHistory(MyJSONObject massGetHistory)
    {
        throw new UnsupportedOperationException("gap");
    }
}
