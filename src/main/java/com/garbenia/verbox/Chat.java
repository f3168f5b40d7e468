/*
 * Shows one visitor's chat and the tools around it. Messages come from G.uiCollection, always
 * under a lock on it, and are merged with MessagesSender's queued ones. The open visitor, the
 * panel state and the saved scroll rows live in static fields, so a recreated fragment reopens the
 * same chat. Typing runs a delayed template search on a shared single thread; its result goes into
 * App.sr, which backs the list above the text box. The menu actions send requests through API,
 * MessagesSender or NewUserInfo.
 */
package com.garbenia.verbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.erevacation.magiclist.ReordableListViewFragmentMy;
import com.garbenia.verbox.core.FileLog;
import com.garbenia.verbox.core.LocaleController;
import com.garbenia.verbox.core.MessagesSender;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.db.UICollection;
import com.garbenia.verbox.core.face.chat.AndroidUtilities;
import com.garbenia.verbox.core.face.chat.ChatAdapter;
import com.garbenia.verbox.core.face.chat.main.searchtempls.anim.HideSearchResult;
import com.garbenia.verbox.core.face.chat.main.searchtempls.anim.ShowSearchResult;
import com.garbenia.verbox.core.face.chat.main.viewholder.ViewHolder;
import com.garbenia.verbox.core.face.chat.struct.StructEditMessage;
import com.garbenia.verbox.core.query.API;
import com.garbenia.verbox.core.query.Connection;
import com.garbenia.verbox.main.DumpMain;
import com.hbisoft.pickit.PickiT;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The open chat with a visitor and its templates panel.
 */
public class Chat extends Fragment
{
    /**
     * The open visitor, or null when no chat is shown. It is static, so onViewCreated of a new
     * instance can reload that chat.
     */
    public static UICollection.User curUser = null;
    public static boolean bShowChat = false;
    public static boolean bShowTempl = false;
    public static boolean isFirstOpenChat = true;

    /**
     * Username to the first visible row when that chat was left scrolled up; a chat without an
     * entry opens at its last message.
     */
    private static final Map<String, Integer> positions = new HashMap<>();
    /**
     * One thread for all instances, so searches run one at a time and in the order they were
     * scheduled.
     */
    private static final ScheduledExecutorService searcher = Executors.newSingleThreadScheduledExecutor();
    /**
     * For calls whose answer this screen does not use.
     */
    private static final API.Callback none = (result, message, data) -> {};

    public LinearLayout root = null;
    public boolean bHideTempls = true;
    public ChatAdapter adapter = null;
    /**
     * Turns the content URI of a picked file into a file path in onActivityResult.
     */
    public PickiT pickiT = null;

    private View llChat, pbLoading;
    private ListView lvChat;
    private TextView tvTyping;
    private ReordableListViewFragmentMy templs = null;
    /**
     * While editMessage.username is empty, no message is being edited (see IsEditingMessage).
     */
    private final StructEditMessage editMessage = new StructEditMessage();
    private EditText etMessage;
    private ListView lvSearch;
    /**
     * The template of each row of the templates panel; null for a category and the "add" row.
     */
    private final List<UICollection.Template> templRows = new ArrayList<>();
    /**
     * True while the text box is filled by the app, which is no search.
     */
    private boolean bSetText = false;

    /**
     * Clears every static field that outlives the fragment, including all saved scroll rows.
     */
    public static void ResetStatic()
    {
        curUser = null;
        bShowChat = false;
        bShowTempl = false;
        isFirstOpenChat = true;
        positions.clear();
    }

    /**
     * After this, the next LoadMessages of that visitor opens at the last message.
     */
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
        tvTyping = v.findViewById(R.id.tvTyping);
        lvChat = v.findViewById(R.id.lvChat);

        adapter = new ChatAdapter(inflater.getContext());
        lvChat.setAdapter(adapter);
        lvChat.setOnItemClickListener(adapter);
        lvChat.setOnItemLongClickListener(adapter);
        pickiT = new PickiT(inflater.getContext());

        etMessage = v.findViewById(R.id.etMessage);
        v.findViewById(R.id.btnSend).setOnClickListener(b -> Send());
        v.findViewById(R.id.btnTempls).setOnClickListener(b -> ShowTempls(!bShowTempl));
        // Main's permission result calls SendFile (request 0) or SendPhoto (1) when it had to ask
        v.findViewById(R.id.btnAttach).setOnClickListener(b -> new AlertDialog.Builder(getActivity())
                .setItems(new CharSequence[]{LocaleController.getString("fayl", R.string.fayl), LocaleController.getString("izobrazhenie", R.string.izobrazhenie)}, (d, which) ->
                {
                    // The item index is also the permission request code, so the items must stay
                    // in the order file, then image.
                    if (!AndroidUtilities.CheckStoragePermission(which))
                        return;
                    if (which == 0)
                        SendFile();
                    else
                        SendPhoto();
                }).show());

        // The search results are kept on the App and shared with the adapter below.
        final App app = (App) inflater.getContext().getApplicationContext();
        lvSearch = v.findViewById(R.id.lvSearch);
        lvSearch.setAdapter(new BaseAdapter()
        {
            public int getCount()
            {
                return app.sr.templsName.size();
            }

            public Object getItem(int position)
            {
                return app.sr.templsName.get(position);
            }

            public long getItemId(int position)
            {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent)
            {
                // A recycled row keeps its holder in its tag, which the next line sets, so it is
                // not built again.
                ViewHolder h = convertView != null ? (ViewHolder) convertView.getTag()
                        : new ViewHolder((TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false)) {};
                h.tv1.setTag(h);
                h.Set(app.sr.templsName.get(position));
                return h.tv1;
            }
        });
        // templsName and templsText are filled together, so a row's index finds its answer.
        lvSearch.setOnItemClickListener((parent, view, position, id) -> SetText(app.sr.templsText.get(position)));
        etMessage.addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            public void afterTextChanged(Editable s)
            {
                // Every edit runs a search. The text is lowercased so that the match is not
                // case-sensitive.
                Search(app, s.toString().trim().toLowerCase());
            }
        });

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
        // Runs before curUser is cleared, because SavePosition needs it.
        SavePosition();

        curUser = null;
        bShowChat = false;

        adapter.Set(null, null);
        llChat.setVisibility(View.GONE);
        tvTyping.setVisibility(View.GONE);
    }

    /**
     * Keeps the templates panel; it stays hidden until ShowTempls(true).
     */
    public void SetTempls(ReordableListViewFragmentMy templs)
    {
        this.templs = templs;

        // Without the panel's view, no listeners are set and the stored panel is left as it is.
        if (templs == null || templs.getView() == null)
            return;

        templs.getView().setVisibility(View.GONE);
        // A tap puts a template's answer in the text box, or adds a template; a long press offers
        // to edit or remove it.
        templs.setOnItemClickListener((parent, view, position, id) ->
        {
            // templRows has one entry per row. A template tap fills the text box, and a null in
            // the last row is the add row. A category header is also null, so tapping it does
            // nothing.
            if (templRows.get(position) != null)
            {
                SetText(templRows.get(position).ans);
                ShowTempls(false);
            }
            else if (position == templRows.size() - 1)
                Main.hCmd(Main.cmd_show_add_templ, null);
        });
        templs.setOnItemLongClickListener((parent, view, position, id) ->
        {
            final UICollection.Template t = templRows.get(position);
            if (t != null)
                new AlertDialog.Builder(getActivity()).setTitle(t.ques)
                        .setItems(new CharSequence[]{LocaleController.getString("izmenity", R.string.izmenity), LocaleController.getString("udality", R.string.udality)}, (d, which) ->
                        {
                            if (which == 0)
                                Main.hCmd(Main.cmd_show_add_templ, new String[]{curUser.username, t.ques, t.ans, t.tags});
                            else
                                Main.hCmd(Main.cmd_remove_templ, new String[]{t.id, curUser.username});
                        }).show();
            // Returning true for every row, headers too, keeps a click from also firing.
            return true;
        });
        // Fills the panel at once if a chat is already open.
        if (curUser != null)
            UpdateTemplates(curUser.siteid);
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
        // The flag is set even without a view, so it always holds the last request.
        bShowTempl = show;

        View v = templs == null ? null : templs.getView();
        int visibility = show ? View.VISIBLE : View.GONE;
        // Leaving early when the view is already in that state keeps the fade from replaying.
        if (v == null || v.getVisibility() == visibility)
            return;

        if (animate)
            v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), show ? android.R.anim.fade_in : android.R.anim.fade_out));
        v.setVisibility(visibility);
    }

    public void ScrollBottom()
    {
        // An empty list is skipped; otherwise the last index is count - 1.
        if (lvChat != null && adapter.getCount() > 0)
            lvChat.setSelection(adapter.getCount() - 1);
    }

    /**
     * True also while the list has not been laid out yet.
     */
    public boolean IsScrollBottom()
    {
        // With 20 messages, a last visible row of 19 counts as the bottom. With no laid-out rows,
        // childCount is 0 and the result is true.
        return lvChat == null || lvChat.getChildCount() == 0 || lvChat.getLastVisiblePosition() >= adapter.getCount() - 1;
    }

    /**
     * Rereads the open visitor's messages; nothing happens while no visitor is open.
     */
    public void UpdateChat(boolean scrollBottom)
    {
        if (curUser == null || adapter == null)
            return;

        // Stored messages and the messages still queued in MessagesSender for this visitor are
        // shown together.
        adapter.Set(SelectMessages(curUser.username), MessagesSender.Get(curUser.username));

        if (scrollBottom)
            ScrollBottom();
    }

    /**
     * Shows the visitor's messages at the position the chat was left at, else at the last one. An
     * edit of another visitor's message ends, and its text leaves the text box.
     */
    public void LoadMessages(UICollection.User user)
    {
        // Saves the scroll of the visitor being left before curUser changes.
        SavePosition();

        if (IsEditingMessage() && !editMessage.username.equals(user.username))
        {
            CancelEditingMessage();
            SetText("");
        }

        curUser = user;
        bShowChat = true;

        adapter.Set(SelectMessages(user.username), MessagesSender.Get(user.username));
        llChat.setVisibility(View.VISIBLE);
        UpdateTemplates(user.siteid);

        // The saved value is the first visible row; setSelection puts that row back at the top.
        Integer pos = positions.get(user.username);
        if (pos != null)
            lvChat.setSelection(pos);
        else
            ScrollBottom();
    }

    private static List<UICollection.Message> SelectMessages(String username)
    {
        // G.uiCollection is shared with other threads, so every read here locks on it.
        synchronized (G.uiCollection)
        {
            return G.uiCollection.SelectMessages(username);
        }
    }

    private void SavePosition()
    {
        if (curUser == null)
            return;

        // At the bottom the entry is dropped, so the chat reopens at its newest message, including
        // ones that came in meanwhile.
        if (IsScrollBottom())
            positions.remove(curUser.username);
        else
            positions.put(curUser.username, lvChat.getFirstVisiblePosition());
    }

    private static Map<String, List<UICollection.Template>> Templates(String siteid)
    {
        synchronized (G.uiCollection)
        {
            return G.uiCollection.GetTemplates(siteid);
        }
    }

    /**
     * Fills the text box; that is no search.
     */
    private void SetText(String text)
    {
        // setText calls the TextWatcher right away, so Search sees bSetText true and clears the
        // results instead of searching.
        bSetText = true;
        etMessage.setText(text);
        // Puts the cursor after the inserted text.
        etMessage.setSelection(text.length());
        bSetText = false;
    }

    /**
     * Sends the text box: the change of the message being edited, else a new message through
     * MessagesSender, which shows at once. An empty text sends nothing.
     */
    private void Send()
    {
        // Because of trim, text made only of spaces counts as empty.
        String text = etMessage.getText().toString().trim();
        if (text.isEmpty() || curUser == null)
            return;

        // An edit is sent by the message's server id taken from the held row.
        if (IsEditingMessage())
            API.call("editMessage", MyJSONObject.create().Put("username", editMessage.username).Put("id", editMessage.vh.item.message.sid).Put("text", text), none);
        else
            MessagesSender.Add(curUser.username, text);

        // Both paths end the edit, empty the box, and scroll to the bottom.
        CancelEditingMessage();
        SetText("");
        UpdateChat(true);
    }

    /**
     * Finds the open visitor's site's templates with the text in their question, answer or tags a
     * moment after typing stops (App.sf_p), and shows them above the text box.
     */
    private void Search(final App app, final String text)
    {
        // Each keystroke cancels the pending search without interrupting one already running, then
        // waits again. Three letters typed 100 ms apart run one search, 300 ms after the third.
        if (app.sf_p != null)
            app.sf_p.cancel(false);
        app.sf_p = null;
        // A result that arrives after this flag is set true again is dropped at its check below.
        app.bResetSearchResult = false;

        // Taken now, so the background search uses the visitor open while typing.
        final UICollection.User user = curUser;
        final List<String> names = new ArrayList<>(), texts = new ArrayList<>();
        // In these cases an empty result is shown, which hides the list.
        if (bSetText || text.isEmpty() || user == null || IsEditingMessage())
        {
            ShowSearchResult(app, names, texts);
            return;
        }
        app.sf_p = searcher.schedule(() ->
        {
            for (List<UICollection.Template> list : Templates(user.siteid).values())
                for (UICollection.Template t : list)
                    if ((t.ques + "\n" + t.ans + "\n" + t.tags).toLowerCase().contains(text))
                    {
                        names.add(t.ques);
                        texts.add(t.ans);
                    }
            // Views may be changed only on the UI thread.
            AndroidUtilities.runOnUIThread(() ->
            {
                if (!app.bResetSearchResult)
                    ShowSearchResult(app, names, texts);
            });
        }, 300, TimeUnit.MILLISECONDS);
    }

    private void ShowSearchResult(App app, List<String> names, List<String> texts)
    {
        // Names and answers are added together so their indices stay aligned.
        app.sr.Reset();
        app.sr.templsName.addAll(names);
        app.sr.templsText.addAll(texts);
        ((BaseAdapter) lvSearch.getAdapter()).notifyDataSetChanged();

        // 48 dp per row with at most three rows shown: at density 2 a row is 96 px, so five
        // results open to 288 px.
        int row = (int) (48 * getResources().getDisplayMetrics().density);
        if (!names.isEmpty())
            lvSearch.startAnimation(new ShowSearchResult(lvSearch, 200, row * Math.min(names.size(), 3)));
        else if (lvSearch.getVisibility() == View.VISIBLE)
            lvSearch.startAnimation(new HideSearchResult(lvSearch, 200));
    }

    /**
     * Empties the open visitor's chat, here and in the collection.
     */
    public void clearChat()
    {
        if (curUser == null)
            return;

        // Each pair is the username and the message's server id, passed to the collection's
        // Update.
        List<String[]> messages = new ArrayList<>();
        for (UICollection.Message m : SelectMessages(curUser.username))
            messages.add(new String[]{curUser.username, m.sid});
        synchronized (G.uiCollection)
        {
            G.uiCollection.Update(messages);
        }
        adapter.Set(null, null);
    }

    /**
     * Asks the server for the open visitor's whole history and shows it.
     */
    public void UpdateHistory()
    {
        if (curUser == null)
            return;

        pbLoading.setVisibility(View.VISIBLE);
        API.call("loadHistory", MyJSONObject.create().Put("username", curUser.username), (result, message, data) ->
        {
            // A result of 1 merges the history into the stored data. Loading ends and the chat
            // redraws either way.
            if (result == 1)
                new DumpMain().UpdateMassGetHistory(data);
            EndLoading();
            UpdateChat(true);
        });
    }

    /**
     * The dialog closes: the chat hides and leaves the lists.
     */
    public void CloseDialog()
    {
        // Taken before the call, so the callback hides this visitor even if another is open by
        // then.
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
        // The visitor is fixed now, so the reminder goes to them even if the operator switches
        // chats while the two prompts are open.
        final UICollection.User user = curUser;
        NewUserInfo.Ask(getActivity(), LocaleController.getString("kogda_napomnity", R.string.kogda_napomnity), "", time ->
                NewUserInfo.Ask(getActivity(), LocaleController.getString("o_chem_napomnity", R.string.o_chem_napomnity), "", text ->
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
        // Shared by both branches below.
        final NewUserInfo.Answer complete = category -> NewUserInfo.Send("completeQuestion", user, MyJSONObject.create().Put("category", category), null);

        // With no categories, the question completes at once with an empty category.
        if (categories.isEmpty())
            complete.Take("");
        else
            new AlertDialog.Builder(getActivity())
                    .setTitle(LocaleController.getString("kategoriya_voprosa", R.string.kategoriya_voprosa))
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
        // items and actions are filled in step, so the tapped index runs its own action. SMS and
        // e-mail appear only when a phone or an address is set.
        List<CharSequence> items = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
        items.add(LocaleController.getString("zavershity_vopros", R.string.zavershity_vopros));
        actions.add(() -> ShowCompleteQSend(user));
        if (!user.phone.isEmpty())
        {
            items.add(LocaleController.getString("otpravity_sms", R.string.otpravity_sms));
            actions.add(() -> ShowSendSMS(user));
        }
        if (!user.email.isEmpty())
        {
            items.add(LocaleController.getString("otpravity_email", R.string.otpravity_email));
            actions.add(() -> ShowEmailSend(user));
        }
        items.add(LocaleController.getString("postavity_metku", R.string.postavity_metku));
        actions.add(() -> ShowMarkSend(user));

        new AlertDialog.Builder(getActivity())
                .setTitle(user.getDescr())
                .setItems(items.toArray(new CharSequence[0]), (dialog, which) -> actions.get(which).run())
                .show();
    }

    public void SendFile()
    {
        // Request code 0 is for a file and 1 for an image. onActivityResult handles both the same
        // way.
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 0);
    }

    public void SendPhoto()
    {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), 1);
    }

    /**
     * Uploads the picked file to the open visitor in chunks; its link then shows in the chat, and
     * PickiT's copy is deleted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing happens for a cancelled pick, a result with no URI, or no open chat.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null || curUser == null)
            return;

        final Uri uri = data.getData();
        // The upload goes to the visitor that was open when the file was picked.
        final String username = curUser.username;
        new Thread(() ->
        {
            try
            {
                File f = new File(pickiT.getPath(uri));
                // The whole file is read into one array and sent Base64 without line breaks in a
                // single uploadFile call.
                byte[] bytes = new byte[(int) f.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(f)))
                {
                    in.readFully(bytes);
                }
                MyJSONObject res = MessagesSender.Call("uploadFile", MyJSONObject.create().Put("username", username).Put("name", f.getName())
                        .Put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)), new Connection.Controller());
                // A null answer leaves the chat unchanged; otherwise Sent records the upload for
                // that visitor.
                if (res != null)
                    MessagesSender.Sent(username, res);
            }
            catch (Exception e)
            {
                // Any failure is only logged, and the temporary file is still removed below.
                FileLog.e(e);
            }
            AndroidUtilities.runOnUIThread(() ->
            {
                // The removal runs through Main and is skipped when Main is gone.
                if (Main.Instance != null)
                    Main.Instance.deleteTemporaryFileInPickiT();
            });
        }).start();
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

        // The visitor's line comes first and the operator's follows on a new line. With neither,
        // the footer hides.
        if (typingText != null && !typingText.isEmpty())
            s = LocaleController.getString("posetitely_pechataet", R.string.posetitely_pechataet) + " " + typingText;

        if (typingOperator != null)
        {
            if (!s.isEmpty())
                s += "\n";
            s += typingOperator.sFio + " " + LocaleController.getString("pechataet", R.string.pechataet) + (operatorTypingText == null ? "" : " " + operatorTypingText);
        }

        tvTyping.setText(s);
        tvTyping.setVisibility(s.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Lists the templates of the open visitor's site in the panel by category, with an "add" row
     * last; another site's change leaves it as it is.
     */
    public void UpdateTemplates(String siteid)
    {
        // Only the open visitor's site can refresh the panel, and the panel must have been set.
        if (curUser == null || !curUser.siteid.equals(siteid) || templs == null)
            return;

        List<String> rows = new ArrayList<>();
        // Rebuilt in step with rows: each uppercased category header gets a null, followed by its
        // templates.
        templRows.clear();
        for (Map.Entry<String, List<UICollection.Template>> e : Templates(siteid).entrySet())
        {
            rows.add(e.getKey().toUpperCase());
            templRows.add(null);
            for (UICollection.Template t : e.getValue())
            {
                rows.add(t.ques);
                templRows.add(t);
            }
        }
        // The add row must stay last, since the tap handler finds it by the last index.
        rows.add(LocaleController.getString("dobavity_shablon", R.string.dobavity_shablon));
        templRows.add(null);
        templs.setItems(rows);
    }

    /**
     * The operator's own message: edit it in the text box, or delete it.
     */
    public void ShowMenu(final ChatAdapter.ViewHolder vh)
    {
        new AlertDialog.Builder(getActivity())
                .setItems(new CharSequence[]{LocaleController.getString("izmenity", R.string.izmenity), LocaleController.getString("udality", R.string.udality)}, (d, which) ->
                {
                    if (which == 0)
                    {
                        // Setting the username starts edit mode, so the next Send calls
                        // editMessage for this row.
                        editMessage.username = curUser.username;
                        editMessage.vh = vh;
                        SetText(vh.item.message.text);
                    }
                    else
                        API.call("deleteMessage", MyJSONObject.create().Put("username", curUser.username).Put("id", vh.item.message.sid), none);
                }).show();
    }

    /**
     * Offers to take back a message MessagesSender has not sent yet.
     */
    public void ShowCancleDialog(final ChatAdapter.ViewHolder vh)
    {
        new AlertDialog.Builder(getActivity()).setMessage(LocaleController.getString("otmenity_otpravku", R.string.otmenity_otpravku))
                .setPositiveButton(R.string.da, (d, which) ->
                {
                    // Takes the queued message out of MessagesSender, then redraws without
                    // scrolling.
                    MessagesSender.Cancel(vh.item.queued);
                    UpdateChat(false);
                })
                .setNegativeButton(R.string.net, null).show();
    }

    public void ShowMenu(String text, boolean withTitle)
    {
        ShowCopy(withTitle ? LocaleController.getString("chat_message", R.string.chat_message) : null, text);
    }

    public void ShowMenu(ChatAdapter.Item item)
    {
        ShowCopy(curUser.getDescr() + ", " + item.message.time, item.message.text);
    }

    private void ShowCopy(CharSequence title, final String text)
    {
        new AlertDialog.Builder(getActivity()).setTitle(title)
                .setItems(new CharSequence[]{LocaleController.getString("kopirovaty", R.string.kopirovaty)}, (d, which) -> Copy(text)).show();
    }

    private void Copy(String text)
    {
        ((ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * Opens one of the links or copies it.
     */
    public void ShowMenuLinks(final List<String> links)
    {
        // Each link gets two items: open at 2i and copy at 2i + 1. Item 3 is link 1, copy.
        List<String> items = new ArrayList<>();
        for (String link : links)
        {
            items.add(LocaleController.getString("otkryty", R.string.otkryty) + " " + link);
            items.add(LocaleController.getString("kopirovaty", R.string.kopirovaty) + " " + link);
        }
        new AlertDialog.Builder(getActivity()).setItems(items.toArray(new String[0]), (d, which) ->
        {
            String link = links.get(which / 2);
            if (which % 2 == 1)
                Copy(link);
            else
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.contains("://") ? link : "http://" + link)));
        }).show();
    }

    public boolean DeleteUser(String username)
    {
        // Only the open visitor's chat hides; the return value says whether it did.
        if (curUser == null || !curUser.username.equals(username))
            return false;

        HideChat();
        // Runs after HideChat, whose SavePosition may have stored this visitor's row again.
        positions.remove(username);
        return true;
    }

    public boolean DeleteUser(String[] usernames)
    {
        // Only one chat is open, so the first match ends the loop.
        for (String un : usernames)
            if (DeleteUser(un))
                return true;

        return false;
    }

    /**
     * Adds a template to the open visitor's site (ques empty) or edits the one with the question
     * ques.
     */
    public void ShowTemplEdit(String username, String ques, String ans, String tags)
    {
        if (Chat.curUser == null)
            return;

        final String siteid = Chat.curUser.siteid;
        String id = "";
        // Finds the id of a template with this question; if several match, the last one wins. An
        // empty ques leaves the id empty, and the server is asked to save a new template.
        for (List<UICollection.Template> list : Templates(siteid).values())
            for (UICollection.Template t : list)
                if (!ques.isEmpty() && t.ques.equals(ques))
                    id = t.id;

        final String templId = id;
        final LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);
        // The boxes are added as question, answer and tags, and Save reads children 0, 1 and 2 in
        // that same order.
        int[] hints = {R.string.vopros, R.string.otvet, R.string.tegi};
        String[] values = {ques, ans, tags};
        for (int i = 0; i < hints.length; i++)
        {
            EditText box = new EditText(getActivity());
            box.setHint(hints[i]);
            box.setText(values[i]);
            ll.addView(box);
        }
        new AlertDialog.Builder(getActivity()).setTitle(LocaleController.getString("shablony", R.string.shablony)).setView(ll)
                .setPositiveButton(R.string.sohranity, (d, which) -> API.call("saveMessageTemplate", MyJSONObject.create().Put("siteID", siteid).Put("id", templId)
                        .Put("ques", ((EditText) ll.getChildAt(0)).getText().toString()).Put("ans", ((EditText) ll.getChildAt(1)).getText().toString())
                        .Put("tags", ((EditText) ll.getChildAt(2)).getText().toString()), none))
                .setNegativeButton(R.string.otmena, null).show();
    }

    public void RemoveTempl(String username, String key)
    {
        // The template is removed from the open visitor's site by its id.
        if (Chat.curUser != null)
            API.call("removeMessageTemplate", MyJSONObject.create().Put("siteID", Chat.curUser.siteid).Put("id", key), none);
    }
}
