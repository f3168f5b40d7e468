package com.garbenia.verbox;

import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.erevacation.magiclist.ReordableListViewFragmentMy;
import com.garbenia.verbox.core.db.UICollection;
import com.garbenia.verbox.core.face.chat.ChatAdapter;
import com.hbisoft.pickit.PickiT;

import java.util.List;

/**
 * The open chat with a visitor and its templates panel.
 */
public class Chat extends Fragment
{
    public static UICollection.User curUser = null;
    public static boolean bShowChat = false;
    public static boolean bShowTempl = false;
    public static boolean isFirstOpenChat = true;

    public LinearLayout root = null;
    public boolean bHideTempls = true;
    public ChatAdapter adapter = null;
    public PickiT pickiT = null;

    public static void ResetStatic()
    {
        throw new UnsupportedOperationException("gap");
    }

    public static void ResetPosiion(String username)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void HideChat()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void SetTempls(ReordableListViewFragmentMy templs)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void EndLoading()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void HideSoftKeyboard()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ShowTempls(boolean show)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ShowTempls(boolean show, boolean animate)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ScrollBottom()
    {
        throw new UnsupportedOperationException("gap");
    }

    public boolean IsScrollBottom()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void UpdateChat(boolean scrollBottom)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void LoadMessages(UICollection.User user)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void clearChat()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void UpdateHistory()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void CloseDialog()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void SendToCrm()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void RitoricQuestion()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void CreateRemind()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ShowMarkSend(UICollection.User user)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ShowCompleteQSend(UICollection.User user)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ShowCompleteQAll()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ShowSendSMS(UICollection.User user)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ShowEmailSend(UICollection.User user)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void SendEmail(UICollection.User user)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ShowProcUser(UICollection.User user)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void SendFile()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void SendPhoto()
    {
        throw new UnsupportedOperationException("gap");
    }

    public boolean IsEditingMessage()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void CancelEditingMessage()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ShowFooter(String typingText, UICollection.Operator typingOperator, String operatorTypingText)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void UpdateTemplates(String siteid)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ShowMenu(ChatAdapter.ViewHolder vh)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ShowCancleDialog(ChatAdapter.ViewHolder vh)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ShowMenu(String text, boolean withTitle)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ShowMenu(ChatAdapter.Item item)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ShowMenuLinks(List<String> links)
    {
        throw new UnsupportedOperationException("gap");
    }

    public boolean DeleteUser(String username)
    {
        throw new UnsupportedOperationException("gap");
    }

    public boolean DeleteUser(String[] usernames)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ShowTemplEdit(String curUser, String ques, String ans, String tags)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void RemoveTempl(String curUser, String key)
    {
        throw new UnsupportedOperationException("gap");
    }
}
