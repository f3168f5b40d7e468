/*
 * Holds a username and a ChatAdapter row holder; the constructor and Reset both set an empty name
 * and a null holder.
 */
package com.garbenia.verbox.core.face.chat.struct;

import com.garbenia.verbox.core.face.chat.ChatAdapter;

public class StructEditMessage {
    public String username;
    public ChatAdapter.ViewHolder vh;

    public StructEditMessage() {
        username = "";
        vh = null;
    }

    public void Reset() {
        username = "";
        vh = null;
    }
}
