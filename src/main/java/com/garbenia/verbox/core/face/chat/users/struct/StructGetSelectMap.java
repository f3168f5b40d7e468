package com.garbenia.verbox.core.face.chat.users.struct;

import java.util.Map;

/**
 * Username to its {group, child} position, in the last chats and in all visitors.
 */
public class StructGetSelectMap
{
    public Map<String, Integer[]> last;
    public Map<String, Integer[]> all;

    public StructGetSelectMap(Map<String, Integer[]> last, Map<String, Integer[]> all)
    {
        this.last = last;
        this.all = all;
    }
}
