/*
 * Holds the three maps from a bulk history fetch: user data, message lists and string lists, each
 * keyed by a String.
 */
package com.garbenia.verbox.core.query.get.struct;

import com.garbenia.verbox.core.db.UICollection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StructMassGetHistory
{
    /**
     * The constructor replaces these empty maps with its arguments, which may be null.
     */
    public Map<String, UICollection.UserData> userdata = new HashMap<>();
    public Map<String, List<UICollection.Message>> messages = new HashMap<>();
    public Map<String, List<String>> textMessages = new HashMap<>();

    public StructMassGetHistory(Map<String, UICollection.UserData> userdata, Map<String, List<UICollection.Message>> messages, Map<String, List<String>> textMessages)
    {
        this.userdata = userdata;
        this.messages = messages;
        this.textMessages = textMessages;
    }
}
