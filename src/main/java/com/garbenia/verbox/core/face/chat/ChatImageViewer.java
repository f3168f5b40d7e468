package com.garbenia.verbox.core.face.chat;

import com.garbenia.verbox.Main;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.face.chat.struct.StructPreviewImage;

import java.util.HashMap;
import java.util.Map;

/**
 * Previews of the images that visitors share in the chat.
 */
public class ChatImageViewer
{
    private static final ChatImageViewer instance = new ChatImageViewer();

    /**
     * By the image's own URL.
     */
    private final Map<String, StructPreviewImage> previews = new HashMap<>();

    public static ChatImageViewer getInstance()
    {
        return instance;
    }

    /**
     * Keeps a "snippet" event's preview of its image and redraws the chat.
     */
    public void SetPreview(MyJSONObject snippet)
    {
        synchronized (previews)
        {
            previews.put(snippet.Get_str("originalUrl"), new StructPreviewImage(snippet.Get_str("originalUrl"), snippet.Get_str("previewUrl"),
                    snippet.Get_int("previewWidth", 0), snippet.Get_int("previewHeight", 0)));
        }
        Main.hCmd(Main.cmd_chat_adapter_update_del_notif, 0, 0, new String[0]);
    }

    /**
     * The preview of the image at the URL, or null.
     */
    public StructPreviewImage Get(String url)
    {
        synchronized (previews)
        {
            return previews.get(url);
        }
    }
}
