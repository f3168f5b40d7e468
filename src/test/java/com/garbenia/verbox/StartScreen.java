package com.garbenia.verbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.face.ForegroundDetector;
import com.garbenia.verbox.core.listner.PushListnerWrapper;
import com.garbenia.verbox.core.query.Connection;
import com.garbenia.verbox.core.service.PushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.List;

import chatserver.ChatServer;

/**
 * Not a test: the README's start command. It starts the stand-in server, launches Main with
 * Robolectric as its host and follows the activities it starts. With -Dverbox.login and
 * -Dverbox.password it signs in on the sign-in screen as a user would, and with -Dverbox.relaunch
 * it then launches Main again on the saved session; -Dverbox.steps then does what a user would
 * (see step), or with "background:T" leaves Main in the background, where a visitor writes T. It prints each screen it reached (the activity
 * and the texts shown) and writes a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen
{
    private static int shown = 0, toasts = 0;

    @Test
    public void start() throws Exception
    {
        ChatServer server = ChatServer.start(0);
        App.domain = server.url();
        App.push = server.pushUrl();
        System.out.println("Chat stand-in server at " + server.url());

        ActivityController<? extends Activity> screen = launch(new Intent(RuntimeEnvironment.getApplication(), Main.class));
        show(screen.get());

        String login = System.getProperty("verbox.login");
        if (screen.get() instanceof Auth && login != null)
        {
            screen = signIn((Auth) screen.get(), login, System.getProperty("verbox.password", ""), screen);
            show(screen.get());

            if (screen.get() instanceof Main && System.getProperty("verbox.relaunch") != null)
            {
                leave(screen);
                screen = relaunch();
                show(screen.get());
            }

            String steps = System.getProperty("verbox.steps");
            for (String step : steps == null || !(screen.get() instanceof Main) ? new String[0] : steps.split("\\|"))
            {
                System.out.println("Step: " + step);
                if (step.startsWith("background:"))
                {
                    background(screen);
                    System.out.println("Notifications:" + visitorWrites(step.substring(11)));
                    continue;
                }
                boolean away = step.startsWith("away:");
                if (away)
                    screen.pause().stop();
                step(screen.get(), away ? "wait" + step.substring(4) : step);
                if (away)
                {
                    screen.restart().resume();
                    settle();
                }
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // A notification's tap (CLEAR_TOP) ends the Main it replaces.
                if (next != null && (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
                    leave(screen);
                if (next != null && next.getComponent() != null)
                    screen = launch(next);
                show(screen.get());
            }
        }
        server.stop();
    }

    /**
     * Starts the activity of the intent and, while it finishes at once, the one it started
     * instead; then lets it settle.
     */
    static ActivityController<? extends Activity> launch(Intent intent) throws InterruptedException
    {
        while (true)
        {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).create();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (!controller.get().isFinishing() || next == null)
            {
                controller.start().postCreate(null).resume().visible();
                settle();
                return controller;
            }
            intent = next;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent)
    {
        try
        {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Types the login and password and presses the button; follows to Main when Auth starts it,
     * else stays on Auth (its controller).
     */
    static ActivityController<? extends Activity> signIn(Auth auth, String login, String password, ActivityController<? extends Activity> authScreen) throws InterruptedException
    {
        ((TextView) auth.findViewById(R.id.edLogin)).setText(login);
        ((TextView) auth.findViewById(R.id.edPassword)).setText(password);
        auth.findViewById(R.id.btnSignIn).performClick();
        settle();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? authScreen : launch(next);
    }

    /**
     * One step of -Dverbox.steps, as a user would do it: "tap:T" or "hold:T" clicks or long-presses
     * what shows the text T (an item of the open dialog or popup menu first, then a view of the
     * screen, then an item of the options menu), or the view of the id "@name"; "type:T" types T
     * into the first visible text box (the open dialog's first); "pick:F" answers the open file
     * chooser with the file at the path F; "wait:N" lets the app run N seconds, while the stand-in
     * server's visitor side can be used at its printed address; "notif:T" taps the notification
     * titled T. ("away:N" and "background:T", which need the screen, are in start.)
     */
    static void step(Activity activity, String step) throws Exception
    {
        String arg = step.substring(step.indexOf(':') + 1);
        boolean hold = step.startsWith("hold:");
        Dialog dialog = dialog(activity);
        View screen = activity.getWindow().getDecorView();
        View top = dialog != null ? dialog.getWindow().getDecorView() : screen;
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && !shadowOf(popup).isShowing())
            popup = null;

        if (step.startsWith("notif:"))
        {
            for (Notification n : posted())
                if (arg.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    activity.startActivity(shadowOf(n.contentIntent).getSavedIntent());
        }
        else if (step.startsWith("wait:"))
            for (long end = System.currentTimeMillis() + Long.parseLong(arg) * 1000; System.currentTimeMillis() < end; )
                settle();
        else if (step.startsWith("pick:"))
        {
            Uri uri = Uri.parse("content://picked/" + new File(arg).getName());
            shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(arg));
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        }
        else if (step.startsWith("type:"))
        {
            View box = findBox(top);
            ((TextView) (box != null ? box : findBox(screen))).setText(arg);
        }
        else if (popup != null && item(popup.getMenu(), arg) != null)
        {
            popup.dismiss();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item(popup.getMenu(), arg));
        }
        else
        {
            View v = null;
            for (View root : new View[]{top, screen})
                if (v == null)
                    v = arg.startsWith("@") ? root.findViewById(R.id.class.getField(arg.substring(1)).getInt(null)) : find(root, arg);
            if (v == null)
            {
                Menu menu = new PopupMenu(activity, top).getMenu();
                activity.onCreateOptionsMenu(menu);
                activity.onPrepareOptionsMenu(menu);
                MenuItem item = item(menu, arg);
                if (item == null)
                    throw new IllegalArgumentException("Nothing shows " + arg);
                activity.onOptionsItemSelected(item);
            }
            else
                click(v, hold);
        }
        settle();
    }

    /**
     * The latest dialog while it is open over the activity, or null.
     */
    private static Dialog dialog(Activity activity)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context context = dialog != null && dialog.isShowing() ? dialog.getContext() : null;
        while (context instanceof ContextWrapper && context != activity)
            context = ((ContextWrapper) context).getBaseContext();
        return context == activity ? dialog : null;
    }

    private static MenuItem item(Menu menu, String title)
    {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible() && title.contentEquals(menu.getItem(i).getTitle()))
                return menu.getItem(i);
        return null;
    }

    /**
     * A row of a list is clicked through its list, any other view through itself or the nearest
     * clickable view that holds it.
     */
    private static void click(View v, boolean hold)
    {
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent())
            if (row.getParent() instanceof AdapterView)
            {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                if (hold)
                    list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
                else
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        while (!(hold ? v.isLongClickable() : v.isClickable()) && v.getParent() instanceof View)
            v = (View) v.getParent();
        if (hold)
            v.performLongClick();
        else
            v.performClick();
    }

    private static View findBox(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof EditText)
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = findBox(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Leaves the activity: it pauses, stops and is destroyed, and Main's listener ends.
     */
    static void leave(ActivityController<? extends Activity> screen) throws InterruptedException
    {
        screen.pause().stop().destroy();
        for (int i = 0; i < 150 && listening(); i++)
            Thread.sleep(100);
    }

    /**
     * As after the process was ended: Main's and the collection's memory are dropped while the
     * saved session and the database stay, and Main is launched again.
     */
    static ActivityController<? extends Activity> relaunch() throws InterruptedException
    {
        Main.resetstatic(true);
        G.uiCollection.bInitDB = false;
        return launch(new Intent(RuntimeEnvironment.getApplication(), Main.class));
    }

    private static boolean listening()
    {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().startsWith(Main.class.getName() + "$Listner"))
                    return true;
        return false;
    }

    /**
     * Main stops, as when the user leaves the app, and PushService starts; returns once its push
     * socket is up.
     */
    static ServiceController<PushService> background(ActivityController<? extends Activity> screen) throws InterruptedException
    {
        screen.pause().stop();
        // The activities that earlier screens left started (Robolectric keeps them) stop too.
        while (ForegroundDetector.isForeground())
            new ForegroundDetector().onActivityStopped(null);
        ServiceController<PushService> service = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        await(() -> PushListnerWrapper.Status() == 0);
        return service;
    }

    /**
     * A new visitor of the site both seeded operators serve writes the text; returns the
     * notifications shown once one of them shows it, "title: text" a line.
     */
    static String visitorWrites(String text) throws InterruptedException
    {
        Connection open = new Connection("visitor/open", Collections.singletonMap("Content-Type", "application/json"));
        open.Send(MyJSONObject.create().Put("siteID", "101").Put("descr", "Пётр").toString(), null);
        Connection write = new Connection("visitor/message", Collections.singletonMap("Content-Type", "application/json"));
        write.Send(MyJSONObject.create().Put("username", open.jsonResponse.Get_str("username")).Put("text", text).toString(), null);
        await(() -> notifications().contains(text));
        return notifications();
    }

    /**
     * The notifications shown, "title: text" a line.
     */
    static String notifications()
    {
        StringBuilder texts = new StringBuilder();
        for (Notification n : posted())
            texts.append("\n  ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        return texts.toString();
    }

    private static List<Notification> posted()
    {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Lets the app run, a second of its clock at a time, until the condition holds (30 s at most).
     */
    static void await(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
    }

    /**
     * Lets the main looper and the background tasks run until the looper has had nothing to do for
     * a second while Main's listener, where it runs, waits in its long poll, so that what the
     * server sent has arrived (three seconds at most).
     */
    static void settle() throws InterruptedException
    {
        for (int quiet = 0, i = 0; quiet < 10 && i < 30; i++)
        {
            quiet = shadowOf(Looper.getMainLooper()).isIdle() && polling() ? quiet + 1 : 0;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static boolean polling()
    {
        try
        {
            Field sf = Main.class.getDeclaredField("sf");
            sf.setAccessible(true);
            if (Main.Instance == null || sf.get(Main.Instance) == null)
                return true;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
        {
            String frames = Arrays.toString(stack);
            if (frames.contains(Main.class.getName() + "$Listner") && frames.contains("Socket"))
                return true;
        }
        return false;
    }

    static void show(Activity activity) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + texts(root));

        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);

        if (!posted().isEmpty())
            System.out.println("Notifications:" + notifications());

        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; popup != null && shadowOf(popup).isShowing() && i < popup.getMenu().size(); i++)
            if (popup.getMenu().getItem(i).isVisible())
                System.out.println("Menu item: " + popup.getMenu().getItem(i).getTitle());

        if (ShadowToast.shownToastCount() > toasts)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();

        // A dialog open over the screen is printed and drawn over its middle.
        Dialog dialog = dialog(activity);
        if (dialog != null)
        {
            View dialogRoot = dialog.getWindow().getDecorView();
            System.out.println("Dialog:" + texts(dialogRoot));
            canvas.translate((width - dialogRoot.getWidth()) / 2f, (height - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, (++shown) + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * The texts of the visible views, one a line.
     */
    static String texts(View root)
    {
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        return texts.toString();
    }

    /**
     * The visible view that shows the text, or null.
     */
    static View find(View view, String text)
    {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void collectTexts(View view, StringBuilder texts)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
        {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0)
                texts.append("\n  ").append(text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
