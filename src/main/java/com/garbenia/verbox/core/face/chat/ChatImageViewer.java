package com.garbenia.verbox.core.face.chat;

import com.garbenia.verbox.core.MyJSONObject;

/**
 * Previews of the images that visitors share in the chat.
 */
public class ChatImageViewer
{
    private static final ChatImageViewer instance = new ChatImageViewer();

    public static ChatImageViewer getInstance()
    {
        return instance;
    }

    public void SetPreview(MyJSONObject snippet)
    {
        throw new UnsupportedOperationException("gap");
    }
}
