package com.garbenia.verbox.main.struct;

import com.garbenia.verbox.core.MyJSONArray;
import com.garbenia.verbox.core.db.UICollection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All missed chats (mapMissChats), split into the messages of users the collection already holds
 * (mapChatsOnUpdate) and the users new to it, whose data is still to be fetched (update).
 */
public class StructUpdateMissingChats
{
    public Map<String, List<UICollection.Message>> mapMissChats;
    public Map<String, List<UICollection.Message>> mapChatsOnUpdate = null;
    public MyJSONArray update = null;

    /**
     * A null map becomes an empty one.
     */
    public StructUpdateMissingChats(Map<String, List<UICollection.Message>> mapMissChats, MyJSONArray update)
    {
        this.mapMissChats = mapMissChats != null ? mapMissChats : new HashMap<String, List<UICollection.Message>>();
        this.update = update;
    }
}
