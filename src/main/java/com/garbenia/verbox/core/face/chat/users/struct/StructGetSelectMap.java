package com.garbenia.verbox.core.face.chat.users.struct;

import java.util.Map;

/**
 * Username to its {group, child} position, in the last chats (res1) and in all visitors (res2).
 */
public class StructGetSelectMap
{
    public Map<String, Integer[]> res1;
    public Map<String, Integer[]> res2;

    public StructGetSelectMap(Map<String, Integer[]> res1, Map<String, Integer[]> res2)
    {
        this.res1 = res1;
        this.res2 = res2;
    }
}
