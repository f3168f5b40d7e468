package com.garbenia.verbox.core.face.chat.users.struct;

import com.garbenia.verbox.core.db.UICollection;

import java.util.List;
import java.util.Map;

/**
 * Site id to the operators online on it.
 */
public class StructGetChatOpers
{
    public Map<String, List<UICollection.Operator>> opers;

    public StructGetChatOpers(Map<String, List<UICollection.Operator>> opers)
    {
        this.opers = opers;
    }
}
