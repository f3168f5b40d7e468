/*
 * Signs the operator in and hands the session to Main. SignIn checks the fields, then sends one
 * batched request from a worker thread: sign-in, status 1, visitors with new messages from the
 * last day, and unanswered history. DumpMain turns the answers into a StructGetAuthData. SignedIn
 * runs back on the UI thread and either shows an error or stores the data in Config and starts
 * Main as the task's only screen.
 */
package com.garbenia.verbox;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.garbenia.verbox.core.Config;
import com.garbenia.verbox.core.LocaleController;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.MySimpleDateFormat;
import com.garbenia.verbox.core.notif.PushNotif;
import com.garbenia.verbox.core.query.API;
import com.garbenia.verbox.core.query.struct.StructAuthOperator;
import com.garbenia.verbox.main.DumpMain;
import com.garbenia.verbox.main.struct.StructGetAuthData;

/**
 * The sign-in screen. Main passes "title" and "mess" when it signed the operator out with a reason.
 */
public class Auth extends AppCompatActivity
{
    /**
     * Shown when the request itself failed and no result came back. It is static, so the string is
     * read once, when the class loads.
     */
    public static String msg_error = LocaleController.getString("proizoshla_oshibka_poprobuyte_eshche_raz", R.string.proizoshla_oshibka_poprobuyte_eshche_raz);

    private EditText edLogin, edPassword;
    private Button btnSignIn;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth);

        edLogin = findViewById(R.id.edLogin);
        edPassword = findViewById(R.id.edPassword);
        btnSignIn = findViewById(R.id.btnSignIn);
        btnSignIn.setOnClickListener(v -> SignIn());

        String title = getIntent().getStringExtra("title"), mess = getIntent().getStringExtra("mess");
        // Checking savedInstanceState shows the message only on the first creation, so it does not
        // come back after a rotation.
        if (savedInstanceState == null && title != null && mess != null)
            ShowMessage(title, mess);
    }

    private void SignIn()
    {
        // Only the login is trimmed, so spaces in a password are kept as typed.
        final String login = edLogin.getText().toString().trim(), password = edPassword.getText().toString();

        if (login.isEmpty() || password.isEmpty())
        {
            ShowMessage(null, LocaleController.getString("vvedite_login_i_paroly", R.string.vvedite_login_i_paroly));
            return;
        }

        // Blocks a second sign-in while one is running; SignedIn enables the button again.
        btnSignIn.setEnabled(false);

        // The channel is not known before the server answers.
        final StructAuthOperator operator = new StructAuthOperator(login, password, "");
        new Thread(() ->
        {
            PushNotif pn = new PushNotif(getApplicationContext());
            // The token is made from the same login and password and goes out with them in the
            // request's common fields.
            String token = pn.GenerateToken(operator.jabber, operator.password);

            API api = new API(MyJSONObject.create().Put("login", operator.jabber).Put("password", operator.password).Put("token", token));
            api.AddMethod("operatorAuth", MyJSONObject.create());
            api.AddMethod("setOperatorStatus", MyJSONObject.create().Put("status", 1));
            // 24 * 3600 * 1000 ms is 86,400,000 ms, so dtFrom is this moment one day back.
            api.AddMethod("clientsWithNewMessages", MyJSONObject.create().Put("dtFrom",
                    new MySimpleDateFormat(MySimpleDateFormat.patternDateTime).Format(System.currentTimeMillis() - 24 * 3600 * 1000L, true)));
            api.AddMethod("massGetHistory", MyJSONObject.create().Put("haveNoAnswer", 1).Put("limit", 10));
            api.Send();

            // On any request error r stays null, which SignedIn reports with msg_error.
            final StructGetAuthData r = api.WasError() ? null : new DumpMain().GetAuthData(" (Auth)", api.data.Get_obj("operatorAuth"),
                    api.data.Get_obj("clientsWithNewMessages"), api.data.Get_obj("clientsInActiveChats"), api.data.Get_obj("massGetHistory"));

            runOnUiThread(() -> SignedIn(r));
        }).start();
    }

    /**
     * r is null when the request failed; a refused sign-in carries its message in r.errMess.
     */
    private void SignedIn(StructGetAuthData r)
    {
        // The worker thread can finish after the screen closed; then no UI is touched.
        if (isFinishing())
            return;

        btnSignIn.setEnabled(true);

        if (r == null || !r.errMess.isEmpty())
        {
            ShowMessage(LocaleController.getString("oshibka", R.string.oshibka), r == null ? msg_error : r.errMess);
            return;
        }

        r.data.auth_flag = true;
        Config.getInstance().data = r.data;

        // CLEAR_TASK with NEW_TASK leaves Main as the task's only activity, so Back does not
        // return to this screen.
        startActivity(new Intent(getApplicationContext(), Main.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    private void ShowMessage(String title, String mess)
    {
        new AlertDialog.Builder(this).setTitle(title).setMessage(mess).setPositiveButton(android.R.string.ok, null).show();
    }
}
