/*
 * An activity that lists a visitor's visited pages in a plain ListView. onCreate starts a thread
 * that sends one visitPages request with the intent's credentials and username and turns each page
 * into a two-line row. The adapter is set back on the UI thread once all rows are built.
 */
package com.garbenia.verbox;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.garbenia.verbox.core.LocaleController;
import com.garbenia.verbox.core.MyJSONArray;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.face.chat.AndroidUtilities;
import com.garbenia.verbox.core.query.API;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pages a visitor has visited, with their titles and times; the intent gives the operator's
 * "login" and "pass" and the visitor's "un".
 */
public class VisitPages extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(LocaleController.getString("poseshchennye_stranicy", R.string.poseshchennye_stranicy));

        final ListView list = new ListView(this);
        setContentView(list);

        final Intent intent = getIntent();
        // The request runs on its own thread because Android forbids network calls on the main
        // thread.
        new Thread(() ->
        {
            // The intent's "pass" extra is sent under the key "password".
            API api = new API(MyJSONObject.create().Put("login", intent.getStringExtra("login")).Put("password", intent.getStringExtra("pass")));
            api.AddMethod("visitPages", MyJSONObject.create().Put("username", intent.getStringExtra("un")));
            api.Send();

            final List<Map<String, String>> rows = new ArrayList<>();
            // The result is read under the method's name, then its "pages" array.
            MyJSONArray pages = api.data.Get_obj("visitPages").Get_arr("pages");
            for (int i = 0; i < pages.length(); i++)
            {
                Map<String, String> row = new HashMap<>();
                row.put("title", pages.Get_jsonobj(i).Get_str("title"));
                // The second line joins time and url with two spaces, e.g. "time  url".
                row.put("time", pages.Get_jsonobj(i).Get_str("time") + "  " + pages.Get_jsonobj(i).Get_str("url"));
                rows.add(row);
            }

            // Views may only be touched on the UI thread; the keys "title" and "time" fill text1
            // and text2 of the two-line item.
            AndroidUtilities.runOnUIThread(() -> list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                    new String[]{"title", "time"}, new int[]{android.R.id.text1, android.R.id.text2})));
        }).start();
    }
}
