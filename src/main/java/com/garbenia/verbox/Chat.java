package com.garbenia.verbox;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.erevacation.magiclist.ReordableListViewFragmentMy;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.db.UICollection;
import com.garbenia.verbox.core.face.chat.ChatAdapter;
import com.garbenia.verbox.core.face.chat.struct.StructEditMessage;
import com.hbisoft.pickit.PickiT;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The open chat with a visitor and its templates panel.
 */
public class Chat extends Fragment
{
    public static UICollection.User curUser = null;
    public static boolean bShowChat = false;
    public static boolean bShowTempl = false;
    public static boolean isFirstOpenChat = true;

    /**
     * Username to the first visible row when that chat was left scrolled up; a chat without an
     * entry opens at its last message.
     */
    private static final Map<String, Integer> positions = new HashMap<>();

    public LinearLayout root = null;
    public boolean bHideTempls = true;
    public ChatAdapter adapter = null;
    public PickiT pickiT = null;

    private View llChat, pbLoading;
    private ListView lvChat;
    private TextView tvTyping;
    private ReordableListViewFragmentMy templs = null;
    private final StructEditMessage editMessage = new StructEditMessage();

    public static void ResetStatic()
    {
        curUser = null;
        bShowChat = false;
        bShowTempl = false;
        isFirstOpenChat = true;
        positions.clear();
    }

    public static void ResetPosiion(String username)
    {
        positions.remove(username);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.chat, container, false);

        llChat = v.findViewById(R.id.llChat);
        pbLoading = v.findViewById(R.id.pbChatLoading);
        tvTyping = (TextView) v.findViewById(R.id.tvTyping);
        lvChat = (ListView) v.findViewById(R.id.lvChat);

        adapter = new ChatAdapter(inflater.getContext());
        lvChat.setAdapter(adapter);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // a recreated screen shows the chat that was open
        if (curUser != null)
            LoadMessages(curUser);
    }

    /**
     * Empties the chat and hides it: no visitor is open.
     */
    public void HideChat()
    {
        SavePosition();

        curUser = null;
        bShowChat = false;

        adapter.Set(null);
        llChat.setVisibility(View.GONE);
        tvTyping.setVisibility(View.GONE);
    }

    /**
     * Keeps the templates panel; it stays hidden until ShowTempls(true).
     */
    public void SetTempls(ReordableListViewFragmentMy templs)
    {
        this.templs = templs;

        if (templs != null && templs.getView() != null)
            templs.getView().setVisibility(View.GONE);
    }

    public void EndLoading()
    {
        pbLoading.setVisibility(View.GONE);
    }

    public void HideSoftKeyboard()
    {
        View v = getView();
        if (v == null)
            return;

        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void ShowTempls(boolean show)
    {
        ShowTempls(show, true);
    }

    public void ShowTempls(boolean show, boolean animate)
    {
        bShowTempl = show;

        View v = templs == null ? null : templs.getView();
        int visibility = show ? View.VISIBLE : View.GONE;
        if (v == null || v.getVisibility() == visibility)
            return;

        if (animate)
            v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), show ? android.R.anim.fade_in : android.R.anim.fade_out));
        v.setVisibility(visibility);
    }

    public void ScrollBottom()
    {
        if (lvChat != null && adapter.getCount() > 0)
            lvChat.setSelection(adapter.getCount() - 1);
    }

    /**
     * True also while the list has not been laid out yet.
     */
    public boolean IsScrollBottom()
    {
        return lvChat == null || lvChat.getChildCount() == 0 || lvChat.getLastVisiblePosition() >= adapter.getCount() - 1;
    }

    /**
     * Rereads the open visitor's messages; nothing happens while no visitor is open.
     */
    public void UpdateChat(boolean scrollBottom)
    {
        if (curUser == null || adapter == null)
            return;

        adapter.Set(SelectMessages(curUser.username));

        if (scrollBottom)
            ScrollBottom();
    }

    /**
     * Shows the visitor's messages at the position the chat was left at, else at the last one.
     */
    public void LoadMessages(UICollection.User user)
    {
        SavePosition();

        curUser = user;
        bShowChat = true;

        adapter.Set(SelectMessages(user.username));
        llChat.setVisibility(View.VISIBLE);

        Integer pos = positions.get(user.username);
        if (pos != null)
            lvChat.setSelection(pos);
        else
            ScrollBottom();
    }

    private static List<UICollection.Message> SelectMessages(String username)
    {
        synchronized (G.uiCollection)
        {
            return G.uiCollection.SelectMessages(username);
        }
    }

    private void SavePosition()
    {
        if (curUser == null)
            return;

        if (IsScrollBottom())
            positions.remove(curUser.username);
        else
            positions.put(curUser.username, lvChat.getFirstVisiblePosition());
    }

    public void clearChat()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void UpdateHistory()
    {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The dialog closes: the chat hides and leaves the lists.
     */
    public void CloseDialog()
    {
        final String username = curUser.username;
        NewUserInfo.Send("closeDialog", curUser, MyJSONObject.create(), () -> Main.HideChat(username));
    }

    public void SendToCrm()
    {
        NewUserInfo.Send("sendToCrm", curUser, MyJSONObject.create(), null);
    }

    /**
     * The visitor's question needs no answer: he no longer waits.
     */
    public void RitoricQuestion()
    {
        NewUserInfo.Send("ritoricQuestion", curUser, MyJSONObject.create(), null);
    }

    /**
     * Asks when and what to remind of.
     */
    public void CreateRemind()
    {
        final UICollection.User user = curUser;
        NewUserInfo.Ask(getActivity(), getString(R.string.kogda_napomnity), "", time ->
                NewUserInfo.Ask(getActivity(), getString(R.string.o_chem_napomnity), "", text ->
                        NewUserInfo.Send("createRemind", user, MyJSONObject.create().Put("time", time).Put("text", text), null)));
    }

    /**
     * Asks the visitor to rate the chat.
     */
    public void ShowMarkSend(UICollection.User user)
    {
        NewUserInfo.Send("sendMark", user, MyJSONObject.create(), null);
    }

    /**
     * The visitor's question is handled, under the site's question category that the operator picks.
     */
    public void ShowCompleteQSend(final UICollection.User user)
    {
        final List<String> categories;
        synchronized (G.uiCollection)
        {
            categories = G.uiCollection.GetQuestionCategories(user.siteid);
        }
        final NewUserInfo.Answer complete = category -> NewUserInfo.Send("completeQuestion", user, MyJSONObject.create().Put("category", category), null);

        if (categories.isEmpty())
            complete.Take("");
        else
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.kategoriya_voprosa)
                    .setItems(categories.toArray(new CharSequence[0]), (dialog, which) -> complete.Take(categories.get(which)))
                    .show();
    }

    /**
     * Every waiting visitor's question is handled.
     */
    public void ShowCompleteQAll()
    {
        NewUserInfo.Send("completeAllQuestions", null, MyJSONObject.create(), null);
    }

    /**
     * Asks for a text and has it sent to the visitor's phone.
     */
    public void ShowSendSMS(final UICollection.User user)
    {
        NewUserInfo.Ask(getActivity(), user.phone, "", text -> NewUserInfo.Send("sendSms", user, MyJSONObject.create().Put("text", text), null));
    }

    public void ShowEmailSend(UICollection.User user)
    {
        SendEmail(user);
    }

    /**
     * Asks for a text and has it sent to the visitor's e-mail address.
     */
    public void SendEmail(final UICollection.User user)
    {
        NewUserInfo.Ask(getActivity(), user.email, "", text ->
                NewUserInfo.Send("sendEmail", user, MyJSONObject.create().Put("email", user.email).Put("text", text), null));
    }

    /**
     * Offers what the finish-question menu offers for the visitor.
     */
    public void ShowProcUser(final UICollection.User user)
    {
        List<CharSequence> items = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
        items.add(getString(R.string.zavershity_vopros));
        actions.add(() -> ShowCompleteQSend(user));
        if (!user.phone.isEmpty())
        {
            items.add(getString(R.string.otpravity_sms));
            actions.add(() -> ShowSendSMS(user));
        }
        if (!user.email.isEmpty())
        {
            items.add(getString(R.string.otpravity_email));
            actions.add(() -> ShowEmailSend(user));
        }
        items.add(getString(R.string.postavity_metku));
        actions.add(() -> ShowMarkSend(user));

        new AlertDialog.Builder(getActivity())
                .setTitle(user.getDescr())
                .setItems(items.toArray(new CharSequence[0]), (dialog, which) -> actions.get(which).run())
                .show();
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
        return !editMessage.username.isEmpty();
    }

    public void CancelEditingMessage()
    {
        editMessage.Reset();
    }

    public void ShowFooter(String typingText, UICollection.Operator typingOperator, String operatorTypingText)
    {
        String s = "";

        if (typingText != null && !typingText.isEmpty())
            s = getString(R.string.posetitely_pechataet) + " " + typingText;

        if (typingOperator != null)
        {
            if (!s.isEmpty())
                s += "\n";
            s += typingOperator.sFio + " " + getString(R.string.pechataet) + (operatorTypingText == null ? "" : " " + operatorTypingText);
        }

        tvTyping.setText(s);
        tvTyping.setVisibility(s.isEmpty() ? View.GONE : View.VISIBLE);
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
        if (curUser == null || !curUser.username.equals(username))
            return false;

        HideChat();
        positions.remove(username);
        return true;
    }

    public boolean DeleteUser(String[] usernames)
    {
        for (String un : usernames)
            if (DeleteUser(un))
                return true;

        return false;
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
