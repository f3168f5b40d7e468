/*
 * Runs the operator's main screen: an action bar with a user header and tabs, plus a sliding menu
 * that holds the users list, the user info panel and the chat. A first start runs the OnCreate
 * task, then FirstInit on a single worker thread to log in and sync chats, then a Listner polled
 * on a scheduler that posts each update to ListnerHandler. Worker code reaches the screen through
 * the static hCmd, hUsers and hListner methods, which post through Instance to three handlers on
 * the main thread. Static state such as bInit, operAuth and curUser outlives the activity until
 * resetstatic clears it.
 */
package com.garbenia.verbox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.astuetz.PagerSlidingTabStrip;
import com.bumptech.glide.Glide;
import com.erevacation.magiclist.ReordableListViewFragmentMy;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.Iconify;
import com.garbenia.verbox.core.Avatar;
import com.garbenia.verbox.core.BuildVars;
import com.garbenia.verbox.core.Config;
import com.garbenia.verbox.core.FileLog;
import com.garbenia.verbox.core.LocaleController;
import com.garbenia.verbox.core.MessagesSender;
import com.garbenia.verbox.core.MyJSONArray;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.MySimpleDateFormat;
import com.garbenia.verbox.core.StrGen;
import com.garbenia.verbox.core.Typefaces;
import com.garbenia.verbox.core.db.UICollection;
import com.garbenia.verbox.core.db.uicollection.Messenger;
import com.garbenia.verbox.core.dialog.BatteryOptimization;
import com.garbenia.verbox.core.dialog.CloseApp;
import com.garbenia.verbox.core.face.ForegroundDetector;
import com.garbenia.verbox.core.face.chat.AndroidUtilities;
import com.garbenia.verbox.core.face.chat.ChatAdapter;
import com.garbenia.verbox.core.face.chat.users.UsersLastFragment;
import com.garbenia.verbox.core.face.chat.users.struct.StructGetContacts;
import com.garbenia.verbox.core.face.chat.users.struct.StructGetSelectMap;
import com.garbenia.verbox.core.notif.NotifCreator;
import com.garbenia.verbox.core.notif.PushNotif;
import com.garbenia.verbox.core.query.API;
import com.garbenia.verbox.core.query.get.In;
import com.garbenia.verbox.core.service.PushService;
import com.garbenia.verbox.icons.FontAwesome5BrandsModule;
import com.garbenia.verbox.icons.FontAwesome5LightIcons;
import com.garbenia.verbox.icons.FontAwesome5LightModule;
import com.garbenia.verbox.icons.FontAwesome5SolidModule;
import com.garbenia.verbox.main.DumpMain;
import com.garbenia.verbox.main.struct.StructAuthData;
import com.garbenia.verbox.main.struct.StructGetAuthData;
import com.garbenia.verbox.main.struct.StructPrefFields;
import com.garbenia.verbox.main.struct.StructUpdateMissingChats;
import com.garbenia.verbox.main.struct.StructUsernameUpdAndDel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Main extends AppCompatActivity
{
	/**
	 * The cmd_ constants are message codes for CmdHandler, which also handles the bare codes 1, 3,
	 * 4 and 7 to 12. A new code must avoid all of these values, because handleMessage runs only
	 * the first branch whose code matches.
	 */
	public static final int cmd_chat_adapter_update_del_notif = 38;
	public static final int cmd_delete_notif = 22;
	public static final int cmd_expand_collapse_online_users = 37;
	public static final int cmd_init_proc = 31;
	public static final int cmd_notif_click = 20;
	public static final int cmd_remove_templ = 19;
	public static final int cmd_show_add_templ = 18;
	public static final int cmd_show_cancle_dialog = 39;
	public static final int cmd_show_content = 26;
	public static final int cmd_show_context_menu_hide_user = 35;
	public static final int cmd_show_copy_dialog = 6;
	public static final int cmd_show_copy_dialog_no_title = 16;
	public static final int cmd_show_copy_dialog_no_title_links = 34;
	public static final int cmd_show_email_send = 14;
	public static final int cmd_show_first_init_dialog = 33;
	public static final int cmd_show_paid_dialog = 17;
	public static final int cmd_show_phone_send = 15;
	public static final int cmd_show_proc_user = 21;
	public static final int cmd_show_procmess_dialog = 5;
	public static final int cmd_show_send_email = 40;
	public static final int cmd_show_toast = 29;
	public static final int cmd_show_visitpages = 24;
	public static final int cmd_smenu_show_content = 0;
	public static final int cmd_update_action_bar = 23;
	public static final int cmd_update_load_text = 28;
	public static final int cmd_update_userinfo = 30;
	public static final int cmd_update_users = 36;

	/**
	 * Cleared in stop and in resetstatic. AddDrawLog in this class has an empty body, so it adds
	 * nothing to this list.
	 */
	public final static List<String> drawLog = new ArrayList<>();

	/**
	 * Set by onCreate, onStart and onResume, and read by the static entry points from worker
	 * threads. volatile makes the latest activity visible to those threads. Every static helper
	 * returns quietly while this is still null.
	 */
	public static volatile Main Instance = null;

	public final static String logout_mess_1 = LocaleController.getString("soedinenie_bylo_razorvano_po_prichine_vhoda_s_drugogo_ustroystva", R.string.soedinenie_bylo_razorvano_po_prichine_vhoda_s_drugogo_ustroystva);
	public final static String logout_title_1 = LocaleController.getString("chat_message", R.string.chat_message);
	public final static String logout_title_2 = LocaleController.getString("oshibka", R.string.oshibka);

	/**
	 * Both are static, so they outlive the activity object. bInit turns true only at the end of a
	 * successful OnCreate task; a Main recreated after that skips initialization and rebuilds its
	 * screen from curUser and the collection. bLaunchIn marks that push startup has already run
	 * for this visible period, and stop clears it again.
	 */
	private static boolean bInit = false, bLaunchIn = false;
	/**
	 * True from onSaveInstanceState until the next onResume. While it is set, onKeyUp does not
	 * call onBackPressed.
	 */
	private static boolean bOnSaveInstance = false;
	/**
	 * The values used are 1 (online item), 2 (depart item), -1 (invisible item) and 0.
	 * setOperStatus treats 0 like 2, and every request to the server sends 0 in place of 2.
	 */
	public static int operStatus = 1;
	public static boolean bCreate = false;
	/**
	 * When set, the next onResume of an initialized app clears it and rebuilds both user lists
	 * with UpdateUsersList.
	 */
	public static boolean bUpdate = false;
	/**
	 * Time in milliseconds of the last stop. Listner sends checkToken only when at least 360000
	 * ms, six minutes, have passed since then. OnCreate reloads it from saved preferences and
	 * falls back to 0 when the saved text does not parse.
	 */
	private static long stopTime = 0;
	/**
	 * Copy of the operator's login data. OnCreate and FirstInit set it. It is null until init, and
	 * menu actions that need it do nothing while it is null.
	 */
	public static UICollection.OperatorAuth operAuth = null;
	/**
	 * The user whose chat is open; null means no chat is shown. It is static, so a recreated
	 * activity can restore the header and the info panel in onCreate.
	 */
	private static UICollection.User curUser = null;
	static Menu mymenu = null;
	/**
	 * Raised by onPause and consumed by the next Listner pass, which may then run checkToken.
	 */
	static boolean bCheckToken = false;
	private static boolean activityVisible = false;
	/**
	 * Height difference between the window's root view and the layout when no keyboard is shown.
	 * It stays -1 until the first layout pass records it.
	 */
	public static int keyDiff = -1;
	/**
	 * changeCount counts the recorded changes of that baseline. changeRootMode asks for two of
	 * them on a fresh start (0) and one on a recreated activity (1) before keyboard detection
	 * begins.
	 */
	public static int changeCount = 0;
	public static int changeRootMode = -1;
	Button barBtnBack;
	private RelativeLayout barContent;
	private ImageView barIvUser;
	private PagerSlidingTabStrip barTabs;
	private View barTabsBm;
	private TextView barTvBackBtnNotif;
	private TextView barTvUserMenuArrow;
	private TextView barTvUserName;
	private TextView barTvUserSite;
	private Button btnUserMenuFinishQuestion;
	private Button btnUserMenuSwitch;
	private ProgressDialog dialog;
	OnCreate initTask;
	private LinearLayout llUserName;
	/**
	 * Texts that OnCreate and UpdateUsersList post to the loading label.
	 */
	final String proc_auth_update = LocaleController.getString("obnovlenie_dannyh", R.string.obnovlenie_dannyh);
	final String proc_new_clients = LocaleController.getString("dobavlenie_klientov", R.string.dobavlenie_klientov);
	private Users users = null;
	private UserInfo userInfo = null;
	private NewUserInfo newUserInfo = null;
	public Chat chat = null;
	private SlidingMenu smenu = null;
	/**
	 * Each popup is created on the first tap and kept for later taps.
	 */
	private PopupMenu userMenu = null, userMenuSwitch = null, userMenuFinishQuestion = null;
	private Listner listner = null;
	/**
	 * The FirstInit that is queued or running. stop cancels it and clears the field, and every
	 * retry path stores the new instance here before queuing it.
	 */
	FirstInit fi = null;
	/**
	 * Null while no listener is scheduled. startListner schedules only then, so repeated onStart
	 * and onResume calls do not add extra passes.
	 */
	private ScheduledFuture sf = null;
	/**
	 * The listener's scheduler, which sf runs on; shut down with sf at each stop.
	 */
	private ScheduledExecutorService ses = null;
	/**
	 * A single worker thread, so FirstInit runs and their retries never run at the same time. It
	 * is shut down in onDestroy.
	 */
	private ExecutorService es = Executors.newFixedThreadPool(1);
	/**
	 * Talk id of the open chat. It is the key for typing text from the server.
	 */
	private String curTalkID = null;
	/**
	 * Username of the open chat. It is the key for new messages and for operator typing, and is
	 * set together with the static curUsername beside it.
	 */
	private String curUsername = null;
	/**
	 * Name of whichever of onPause or onSaveInstanceState ran last. onPause uses it to set
	 * bBackExit, and onStop clears it.
	 */
	private String sPrevMethod = "";
	/**
	 * When true and no logout is under way, onDestroy starts PushService again.
	 */
	private boolean bBackExit = false;
	/**
	 * Set by operLogout before it calls stop. It keeps onStop from restarting PushService, and it
	 * is handed to FirstInit.Stop so that a cancelled FirstInit also logs out on the server.
	 */
	private boolean bLogout = false;
	MenuItem miStatus = null;
	MenuItem miOnline = null;
	MenuItem miDepart = null;
	MenuItem miInvis = null;
	MenuItem miOperName = null;
	MenuItem miCheckInRunnable = null;
	MenuItem miMainOther = null;
	/**
	 * sJabber values of the operators listed in the switch menu, in item-id order, so an item id
	 * is a direct index into this list.
	 */
	final List<String> switchOpers = new ArrayList<>();
	private App app = null;
	/**
	 * Each handler keeps only a WeakReference to this activity. They are created while the
	 * activity is built on the main thread, so their messages run on the main thread.
	 */
	private final ListnerHandler hListner = new ListnerHandler(this);
	private final UsersHandler hUsers = new UsersHandler(this);
	private final CmdHandler hCmd = new CmdHandler(this);
	/**
	 * Helper used here and from FirstInit and Listner on worker threads, to build update params
	 * and to apply auth data.
	 */
	final DumpMain main = new DumpMain();
	LinearLayout root = null;
	ViewGroup vg = null;

	/**
	 * Picks the NewUserInfo panel from API 16 (JELLY_BEAN) up and UserInfo below it. onCreate
	 * fills exactly one of userInfo or newUserInfo to match.
	 */
	public static boolean isShowNewUserInfo()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	private static void activityResumed() {
		activityVisible = true;
	}

	private static void activityPaused() {
		activityVisible = false;
	}

	/**
	 * The what argument is not passed on. The message always has code 1, which ListnerHandler does
	 * not read. A null obj makes the handler build fresh params itself.
	 */
	public static void hListner(int what, Object obj)
	{
		if (Instance == null)
			return;

		Instance.handlerSendMessage(Instance.hListner, 1, obj);
	}

	/**
	 * obj must be a UICollection.User. UsersHandler opens that user's chat as if it were clicked
	 * in the list.
	 */
	public static void hUsers(Object obj)
	{
		if (Instance == null)
			return;

		Instance.handlerSendMessage(Instance.hUsers, 1, obj);
	}

	/**
	 * These overloads may be called from any thread, since they only post to hCmd. Nothing happens
	 * when no activity exists.
	 */
	public static void hCmd(int what)
	{
		if (Instance == null)
			return;

		Instance.handlerSendMessage(Instance.hCmd, what);
	}

	public static void hCmd(int what,int arg1)
	{
		if (Instance == null)
			return;

		Instance.handlerSendMessage(Instance.hCmd, what, arg1);
	}

	public static void hCmd(int what,Object obj)
	{
		if (Instance == null)
			return;

		Instance.handlerSendMessage(Instance.hCmd, what, obj);
	}

	public static void hCmd(int what,int arg1,int arg2,Object obj)
	{
		if (Instance == null)
			return;

		Instance.handlerSendMessage(Instance.hCmd, what, arg1, arg2, obj);
	}

	/**
	 * Returns false only when no activity exists; otherwise the users fragment is assumed to be
	 * attached.
	 */
	public static boolean RemoveUsers(List<String> un)
	{
		if (Instance == null)
			return false;

		Instance.users.RemoveUsers(un);
		return true;
	}

	public static void HideChat()
	{
		HideChat("");
	}

	/**
	 * Runs on the UI thread and reposts itself when called from another thread. A non-empty un
	 * closes the chat only when that user is the one open; an empty or null un closes whatever is
	 * open. On tablets the header is cleared. On phones onBack runs, and runs once more when the
	 * first call reports that it acted.
	 */
	public static void HideChat(final String un)
	{
		if(!AndroidUtilities.isOnMainThread())
		{
			AndroidUtilities.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					HideChat(un);
				}
			});
			return;
		}

		// only hide when no user is given or the given user is the one open in the chat
		if(un != null && !un.isEmpty())
		{
			if(Chat.curUser == null || !Chat.curUser.username.equals(un))
				return;
		}

		if(Instance != null)
		{
			if (AndroidUtilities.isTablet()) {
				Instance.showActionBarChatElements(null);
			} else {
				if(Instance.onBack())
					Instance.onBack();
			}
		}
	}

	private void handlerSendMessage(Handler handler, int what)
	{
		handler.sendMessage(handler.obtainMessage(what));
	}

	private void handlerSendMessage(Handler handler, int what, Object obj)
	{
		handler.sendMessage(handler.obtainMessage(what, obj));
	}

	/**
	 * arg2 is always 0 for this variant.
	 */
	private void handlerSendMessage(Handler handler, int what, int arg1)
	{
		handler.sendMessage(handler.obtainMessage(what, arg1, 0));
	}

	private void handlerSendMessage(Handler handler, int what, int arg1, int arg2, Object obj)
	{
		handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
	}

	/**
	 * The package always exists under its own name, so NameNotFoundException is rethrown as an
	 * unchecked exception instead of being returned.
	 */
	private String getAppVer()
	{
		String ver = null;
		try {
			ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
		return ver;
	}

	/**
	 * Caches the application object after the first success. It returns null when the cast fails,
	 * and callers treat null as a reason to skip that step.
	 */
	private App getApp()
	{
		if(app != null)
			return app;

		try {
			app = (App) App.applicationContext;
			return app;
		}
		catch (Exception e) {
			return null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		EventCounter.Save();

		AddDrawLog("Main - onCreate");

		// Instance is set before any view work, so static hCmd calls made during creation reach
		// this activity.
		Instance = this;

		AndroidUtilities.CheckStoragePermission(3);

		// The icon modules are registered once per process. A known key from the light module
		// tells whether that has already happened.
		if(Iconify.findIconForKey("fa-light-reply") == null) {
			Iconify.with(new FontAwesome5LightModule())
					.with(new FontAwesome5SolidModule())
					.with(new FontAwesome5BrandsModule());
		}

		BatteryOptimization.getInstance().Show(this, true);

		PushService.Start();

		// A recreated activity (bInit already true) needs one layout change before keyboard
		// detection starts; a fresh start needs two.
		if (bInit) {
			changeRootMode = 1;
		} else {
			changeRootMode = 0;
		}

		G.ver = getAppVer();

		// The resize mode is what turns the keyboard into a height change that the global-layout
		// listener below can see.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// If the lookup fails, the previous directory value is kept.
		try {
			G.curDir = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
		}

		ActionBar ab = getSupportActionBar();

		// vg is still null here, so the bar layout is inflated without a parent and attached by
		// setCustomView below.
		final View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.main_actionbar, vg);

		if (ab != null) {

			ab.setDisplayShowTitleEnabled(false);
			ab.setDisplayUseLogoEnabled(false);
			ab.setDisplayHomeAsUpEnabled(false);
			ab.setDisplayShowCustomEnabled(true);
			ab.setDisplayShowHomeEnabled(false);

			ab.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		}

		barTabs = v.findViewById(R.id.tabs);
		int mainColor = AndroidUtilities.getMainColor();
		barTabs.setActivateTextColor(mainColor);
		barTabs.setIndicatorColor(mainColor);

		barTabsBm = v.findViewById(R.id.tabsBottomLine);
		barContent = v.findViewById(R.id.content);
		barBtnBack = v.findViewById(R.id.btnBack);
		barBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onBack();
			}
		});

		barTvBackBtnNotif = v.findViewById(R.id.tvBackBtnNotif);

		// On tablets the tabs show only while no chat is open; otherwise the user header takes
		// their place.
		if(AndroidUtilities.isTablet())
		{
			if(curUser != null)
			{
				barTabs.setVisibility(View.GONE);
				barContent.setVisibility(View.VISIBLE);
				barTabsBm.setVisibility(View.GONE);
			}
			else
			{
				barTabs.setVisibility(View.VISIBLE);
				barTabsBm.setVisibility(View.VISIBLE);
			}

		}

		barIvUser = v.findViewById(R.id.ivUser);

		barTvUserName = v.findViewById(R.id.tvUserName);

		barTvUserSite = v.findViewById(R.id.tvUserSite);
		barTvUserSite.setTextColor(AndroidUtilities.getMainColor());

		barTvUserMenuArrow = v.findViewById(R.id.tvUserMenuArrow);
		barTvUserMenuArrow.setTextColor(AndroidUtilities.getMainColor());

		llUserName = v.findViewById(R.id.llUserName);
		llUserName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup and its listener are built once. Only the visibility of its items is
				// refreshed on each tap.
				if (userMenu == null) {

					ContextThemeWrapper ctw = new ContextThemeWrapper(getApplicationContext(), R.style.MyPopupMenu);
					userMenu = new PopupMenu(ctw, barTvUserMenuArrow);

					userMenu.getMenuInflater().inflate(R.menu.user_menu, userMenu.getMenu());

					userMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
								// Toggles the info panel, and closes the keyboard and the
								// templates panel.
								case R.id.itemShowUserInfo: {
									if (smenu.isSecondaryMenuShowing())
										smenu.showContent();
									else
										smenu.showSecondaryMenu();


									if(chat != null) {
										chat.HideSoftKeyboard();
										chat.ShowTempls(false);
									}

									break;

								}
								case R.id.mark: {
									chat.ShowMarkSend(curUser);
									break;
								}
								case R.id.itemVisitPages: {
									showVisitPages();
									break;
								}
								case R.id.itemBan:
								{
									newUserInfo.SetBan("1",Main.this);
									break;
								}
								case R.id.itemUnBan:
								{
									newUserInfo.SetBan("0",Main.this);
									break;
								}
								case R.id.itemSendChat:
								{
									if(userInfo != null)
										userInfo.ShowSendChat(Main.this);
									else if(newUserInfo != null)
										newUserInfo.ShowSendChat(Main.this);

									break;
								}
								case R.id.itemMakeCall:
								{
									if (curUser != null && curUser.phone != null && !curUser.phone.isEmpty()) {
										AndroidUtilities.Call(curUser.phone);
									}
									break;
								}
								case R.id.itemCloseDialog:
								{
									chat.CloseDialog();
									break;
								}
								// Returns to the chat, clears the shown messages and reloads the
								// history.
								case R.id.itemLoadHist: {
									if (smenu == null)
										break;

									smenu.showContent();

									if (chat == null)
										break;

									chat.clearChat();
									chat.UpdateHistory();
									break;
								}
								case R.id.itemSendToCrm:
								{
									chat.SendToCrm();
									break;
								}
								case R.id.itemRitoric:
								{
									chat.RitoricQuestion();
									break;
								}
								case R.id.itemCreateRemind:
								{
									chat.CreateRemind();
									break;
								}
								default:
									break;
							}
							return true;
						}
					});
				}

				// Visibility is worked out again on each tap because the open user can change. Ban
				// or UnBan follows the ban flag, Close needs a non-empty dialog, Visit pages needs
				// a user without messenger options, and Call needs a phone number.
				if(curUser != null) {
					MenuItem miBan = userMenu.getMenu().findItem(R.id.itemBan);
					MenuItem miUnBan = userMenu.getMenu().findItem(R.id.itemUnBan);

					miBan.setVisible(!curUser.bBan);
					miUnBan.setVisible(curUser.bBan);

					MenuItem miCloseDialog = userMenu.getMenu().findItem(R.id.itemCloseDialog);

					miCloseDialog.setVisible(curUser != null && curUser.dialog != null && curUser.dialog.length() > 0);

					MenuItem mi = userMenu.getMenu().findItem(R.id.itemVisitPages);
					mi.setVisible(curUser.messenger_opt.length() == 0);

					mi = userMenu.getMenu().findItem(R.id.itemMakeCall);
					mi.setVisible(curUser.phone != null && !curUser.phone.isEmpty());
				}

				userMenu.show();
			}
		});

		btnUserMenuSwitch = v.findViewById(R.id.btnSwitchUser);
		btnUserMenuSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (curUser == null)
					return;

				// The switch menu is rebuilt on every tap from the operators available for the
				// user's site. Each item id is its index in switchOpers. With no operators the
				// menu is not shown at all.
				if (userMenuSwitch == null) {

					ContextThemeWrapper ctw = new ContextThemeWrapper(getApplicationContext(), R.style.MyPopupMenu);
					userMenuSwitch = new PopupMenu(ctw, btnUserMenuSwitch);
				}
				Menu m = userMenuSwitch.getMenu();
				m.clear();
				switchOpers.clear();
				List<UICollection.Operator> oo = null;
				synchronized (G.uiCollection) {
					oo = G.uiCollection.GetOpersOnSwitch(curUser.siteid);
				}
				if(oo != null && !oo.isEmpty())
				{
					for(int i = 0; i < oo.size(); i++)
					{
						UICollection.Operator o = oo.get(i);
						switchOpers.add(o.sJabber);
						m.add(Menu.NONE, i, Menu.NONE, o.sFio);
					}

					userMenuSwitch.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Ids beyond the list are ignored, which covers a list cleared by
							// updateMiSwitch after the menu opened.
							if(switchOpers.size() != 0) {
								if (item.getItemId() < switchOpers.size()) {
									if(userInfo != null)
										userInfo.SwitchUser(Main.this, switchOpers.get(item.getItemId()));
									else if(newUserInfo != null)
										newUserInfo.SwitchUser(Main.this, switchOpers.get(item.getItemId()));
								}
							}

							return true;
						}
					});

					userMenuSwitch.show();
				}
			}
		});

		btnUserMenuFinishQuestion = v.findViewById(R.id.btnFinishQuestion);

		btnUserMenuFinishQuestion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (curUser == null)
					return;

				// Built once. It offers the current question, all questions, SMS, email and mark,
				// and each acts only when the chat fragment exists.
				if (userMenuFinishQuestion == null) {

					ContextThemeWrapper ctw = new ContextThemeWrapper(getApplicationContext(), R.style.MyPopupMenu);
					userMenuFinishQuestion = new PopupMenu(ctw, btnUserMenuFinishQuestion);

					userMenuFinishQuestion.getMenuInflater().inflate(R.menu.user_menu_finish_question, userMenuFinishQuestion.getMenu());

					userMenuFinishQuestion.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
								case R.id.itemHandleCur: {

									if(chat != null) {
										chat.ShowCompleteQSend(curUser);
									}

									break;
								}
								case R.id.itemHandleAll: {
									if(chat != null)
									chat.ShowCompleteQAll();

									break;
								}
								case R.id.itemHandleSms: {
									if(chat != null)
									chat.ShowSendSMS(curUser);
									break;
								}
								case R.id.itemHandleEmail: {
									if(chat != null)
									chat.ShowEmailSend(curUser);
									break;
								}
								case R.id.itemHandleMark: {
									if(chat != null)
									chat.ShowMarkSend(curUser);
									break;
								}

							}
							return true;
						}
					});
				}

				Menu m = userMenuFinishQuestion.getMenu();
				MenuItem mi = m.findItem(R.id.itemHandleSms);
				// SMS and email appear only when the user has those contacts, and "all" appears
				// only when more than one client is waiting for an answer.
				mi.setVisible(!curUser.phone.isEmpty());

				mi = m.findItem(R.id.itemHandleEmail);
				mi.setVisible(!curUser.email.isEmpty());

				mi = m.findItem(R.id.itemHandleAll);
				mi.setVisible(UICollection.cntWithoutAnswer > 1);

				userMenuFinishQuestion.show();
			}
		});

		// The custom bar above is set up first; setContentView then creates the fragments that are
		// looked up below.
		setContentView(R.layout.main);

		AddDrawLog("Main - onCreate - users init 1");
		// The users fragment is looked up again further down, after the sliding menu gets its
		// layouts, because on phones it lives in the menu layout.
		users = (Users) getSupportFragmentManager().findFragmentById(R.id.frag_users);

		smenu = findViewById(R.id.slidingmenulayout);

		root = findViewById(R.id.rootLayout);

		setDpi();

		// detects the soft keyboard by the difference between the root view and the layout height
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						if(getApp() == null)
							return;

						// Example: a window root 1920 px tall and a layout 1800 px tall give a
						// baseline of 120. When a keyboard shrinks the layout to 1000, the
						// difference of 920 exceeds 120 and counts as a keyboard.
						int keyDiff = root.getRootView().getHeight() - root.getHeight();
						// the first layout passes only record the height difference without a keyboard
						if(Main.keyDiff < 0 || changeRootMode == 0 && changeCount < 2 || changeRootMode == 1 && changeCount < 1)
						{
							if(Main.keyDiff != keyDiff)
							{
								Main.keyDiff = keyDiff;

								changeCount++;
							}

							return;
						}

						// The keyboard height is stored per orientation as the difference minus
						// the no-keyboard difference, 920 - 120 = 800 in the example. The layout
						// height with the keyboard is stored only the first time.
						if (keyDiff > Main.keyDiff)
						{
							// The chat scrolls to the bottom only when the keyboard newly appears,
							// not on every later layout pass.
							if (!getApp().bKeyboardShow)
							{
								chat.ScrollBottom();
							}

							getApp().bKeyboardShow = true;
							chat.ShowTempls(false);

							if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
							{
								getApp().keyHeightShowLand = keyDiff - getApp().keyHeightHideLand;
								if (getApp().rootHeightWithKeyLand == 0)
									getApp().rootHeightWithKeyLand = root.getHeight();
							}
							else
							{
								getApp().keyHeightShowPort = keyDiff - getApp().keyHeightHidePort;
								if (getApp().rootHeightWithKeyPort == 0)
									getApp().rootHeightWithKeyPort = root.getHeight();
							}
						}
						else
						{
							// Without a keyboard, the templates panel is shown again once if it
							// was hidden. The no-keyboard difference and layout height are then
							// saved for the current orientation.
							getApp().bKeyboardShow = false;

							if (!chat.bHideTempls)
							{
								chat.ShowTempls(true, false);
								chat.bHideTempls = true;
							}

							if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
							{
								getApp().keyHeightHideLand = keyDiff;
								getApp().rootHeightLand = root.getHeight();
							}
							else
							{
								getApp().keyHeightHidePort = keyDiff;
								getApp().rootHeightPort = root.getHeight();
							}
						}
					}
				});

		// Landscape tablets keep the users list in the layout, so the sliding menu only holds the
		// info panel on the right, and sliding is allowed only while a chat is shown.
		if (AndroidUtilities.isTablet() && !AndroidUtilities.isPort())
		{
			smenu.setMode(SlidingMenu.RIGHT);

			if(!isShowNewUserInfo())
				smenu.setMenu(R.layout.frag_user_info);
			else
				smenu.setMenu(R.layout.frag_new_user_info);

			smenu.setShadowDrawable(R.drawable.shadow);
			smenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			smenu.setSlidingEnabled(Chat.bShowChat);

			barTabs.setVisibility(View.VISIBLE);
			barTabsBm.setVisibility(View.GONE);

			barBtnBack.setVisibility(View.GONE);

			if(curUser != null)
				barContent.setVisibility(View.VISIBLE);
			else
				barContent.setVisibility(View.INVISIBLE);


			// The loading label exists only in the tablet layout. It is handed to the application
			// so CmdHandler can update it.
			TextView tvLoadingStatus = findViewById(R.id.tvLoadingStatus);

			if(tvLoadingStatus != null && getApp() != null)
				getApp().tvLoadingStatus = tvLoadingStatus;

		}
		else
		{
			// Phones and portrait tablets slide the users list in from the left and the info panel
			// from the right.
			smenu.setMode(SlidingMenu.LEFT_RIGHT);

			smenu.setMenu(R.layout.frag_users);

			if(users == null)
			{
				AddDrawLog("Main - onCreate - users init 2");
				users = (Users) getSupportFragmentManager().findFragmentById(R.id.frag_users);
			}

			smenu.setShadowDrawable(new ColorDrawable(Color.TRANSPARENT));

			if(!isShowNewUserInfo())
				smenu.setSecondaryMenu(R.layout.frag_user_info);
			else
				smenu.setSecondaryMenu(R.layout.frag_new_user_info);

			smenu.setSecondaryShadowDrawable(R.drawable.shadowright);

			smenu.setOnOpenListener(new SlidingMenu.OnOpenListener()
			{
				@Override
				public void onOpen() {

					// Each side uses its own behind offset, set just as that side starts to open.
					smenu.setBehindOffsetRes(R.dimen.slidingmenu_offset_left);
				}
			});

			smenu.setOnOpenSecondaryListener(new SlidingMenu.OnOpenListener()
			{
				@Override
				public void onOpen() {

					smenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
				}
			});

			smenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

				// After either menu opens, the bar is switched to match the side that is showing.
				public void onOpened() {

					updateActionBar(null);
				}
			});

			smenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {

				// Closing a menu always returns to the chat header.
				public void onClosed()
				{
					barTabs.setVisibility(View.GONE);
					barTabsBm.setVisibility(View.GONE);

					barContent.setVisibility(View.VISIBLE);
				}
			});
		}

		if(users == null)
		{
			AddDrawLog("Main - onCreate - users init 3");
			users = (Users) getSupportFragmentManager().findFragmentById(R.id.frag_users);
		}

		// UserInfo is given hCmd so it can post commands such as the ban codes 3 and 4 to
		// CmdHandler. NewUserInfo gets no handler here.
		if(!isShowNewUserInfo()) {
			userInfo = (UserInfo) getSupportFragmentManager().findFragmentById(R.id.frag_user_info);
			userInfo.hMain = hCmd;

			if (curUser != null)
				userInfo.Update(curUser);
		}
		else
		{
			newUserInfo = (NewUserInfo)getSupportFragmentManager().findFragmentById(R.id.frag_new_user_info);

			if(curUser != null)
				newUserInfo.Update(curUser);
		}

		smenu.setContent(R.layout.frag_chat);

		chat = (Chat) getSupportFragmentManager().findFragmentById(R.id.frag_chat);

		// The chat fragment needs the root layout, which the keyboard listener also measures.
		chat.root = root;

		if(curUser == null)
			chat.HideChat();

		// The templates list fragment is handed to the chat, which shows and hides it.
		ReordableListViewFragmentMy templs = (ReordableListViewFragmentMy)getSupportFragmentManager().findFragmentById(R.id.frag_templs);
		chat.SetTempls(templs);

		smenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		smenu.setShadowWidthRes(R.dimen.shadow_width);
		smenu.setFadeDegree(0.35f);

		// First start: the bar and sliding stay off until the OnCreate task finishes.
		if (!bInit)
		{
			actionBarHide();

			smenu.setSlidingEnabled(false);

			bLaunchIn = true;

			// Auth data may already be in Config; otherwise it is loaded here. An error sends the
			// operator back to Auth with the message, and launch_main false logs out without one.
			StructAuthData data = Config.getInstance().data;
			if(data == null) {
				StructGetAuthData result = Config.getInstance().GetAuthData(" (Main)");

				if (!result.errMess.isEmpty()) {
					operLogout(logout_title_2, result.errMess);
					return;
				}

				data = result.data;
				if (!data.launch_main) {
					operLogout(null, null);
					return;
				}
			}

			initTask = new OnCreate(this, data);
			initTask.execute();
		}
		else
		{
			// Recreated after init: the badge, the operator copy and the header are restored from
			// static state without contacting the server.
			showGeneralNotif();

			if(operAuth == null)
			{
				synchronized (G.uiCollection)
				{
					operAuth = G.uiCollection.CloneOperAuth();
				}
			}

			if(curUser != null)
			{
				curUsername = curUser.username;

				barTvUserName.setText(curUser.getDescr());
				barTvUserSite.setText(getDomain(curUser));

				updateIcon(curUser);

				if(AndroidUtilities.isTablet())
				{
					if (AndroidUtilities.isPort())
						barTabs.setVisibility(View.GONE);
					else
						barTabs.setVisibility(View.VISIBLE);

					barTabsBm.setVisibility(View.GONE);

					barContent.setVisibility(View.VISIBLE);
				}
				else
				{
					barTabs.setVisibility(View.GONE);
					barTabsBm.setVisibility(View.GONE);
					barContent.setVisibility(View.VISIBLE);
				}
			}

			chat.EndLoading();

			if(userInfo != null && userInfo.rlUserInfo != null)
				userInfo.rlUserInfo.setVisibility(View.VISIBLE);

			if(AndroidUtilities.isTablet())
			{
				// On tablets the loading and main views are shown. When no chat is open, the menus
				// are closed through cmd_show_content.
				showTabMainLoading();

				if(curUser == null)
					hCmd.sendMessage(hCmd.obtainMessage(cmd_show_content));
			}
			else
			{
				if (curUser == null)
					barContent.setVisibility(View.GONE);
				else {
					barTabs.setVisibility(View.GONE);
					barTabsBm.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * override null reads the real menu state. true acts as if the users menu were open, and false
	 * as if the chat were shown; smenuShowMenu and smenuShowContent pass these before they move
	 * the menu. The status and overflow items are visible only while the users list shows.
	 */
	private void updateActionBar(Boolean override)
	{
		boolean isOpen,isSecondOpen;

		if(override == null)
		{
			isOpen = smenu.isMenuShowing();
			isSecondOpen = smenu.isSecondaryMenuShowing();
		}
		else
		{
			isOpen = override;
			isSecondOpen = false;
		}

		boolean fShowActions = false;

		if (!isOpen && !isSecondOpen)
		{
			barTabs.setVisibility(View.GONE);
			barTabsBm.setVisibility(View.GONE);

			barContent.setVisibility(View.VISIBLE);
		}
		else if(isSecondOpen)
		{
			barTabs.setVisibility(View.GONE);
			barTabsBm.setVisibility(View.GONE);

			barContent.setVisibility(View.VISIBLE);


			if(chat != null) {
				chat.HideSoftKeyboard();
				chat.ShowTempls(false);
			}
		}
		else
		{
			fShowActions = true;

			// A hidden bar means this is the first display after init: the bar appears, loading
			// ends, and a chat named by the intent opens if there is one.
			if(!actionBarIsShow())
			{
				actionBarShow();

				chat.EndLoading();

				if(showClickChat(""))
				{
					barContent.setVisibility(View.VISIBLE);

					barTabs.setVisibility(View.GONE);
					barTabsBm.setVisibility(View.GONE);

					fShowActions = false;
				}
				else
				{
					barContent.setVisibility(View.GONE);

					barTabs.setVisibility(View.VISIBLE);
					barTabsBm.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				// With the bar already visible, opening the users menu closes the current chat:
				// the header goes, and curUser, curTalkID and curUsername are cleared.
				barContent.setVisibility(View.GONE);

				barTabs.setVisibility(View.VISIBLE);
				barTabsBm.setVisibility(View.VISIBLE);

				if(chat != null) {
					chat.HideSoftKeyboard();
					chat.ShowTempls(false);
				}

				curUser = null;
				curTalkID = null;

				curUsername = null;
				In.curUsername = null;
			}

			if(btnUserMenuSwitch != null)
				btnUserMenuSwitch.setVisibility(View.GONE);

			if(btnUserMenuFinishQuestion != null)
				btnUserMenuFinishQuestion.setVisibility(View.GONE);

			Chat.bShowChat = false;
		}

		if(miStatus != null)
			miStatus.setVisible(fShowActions);

		if(miMainOther != null)
			miMainOther.setVisible(fShowActions);
	}


	/**
	 * Only sets the bigHdpi flag, for densities from XXHIGH up and for XHIGH on API 23 (M); the
	 * other checks only log. Any exception is swallowed.
	 */
	private void setDpi()
	{
		try
		{
		int dpi = getResources().getDisplayMetrics().densityDpi;
		FileLog.d("my","-= dpi = " + dpi);
		if (dpi >= DisplayMetrics.DENSITY_DEFAULT && dpi < DisplayMetrics.DENSITY_HIGH)
			FileLog.d("my", "-= DisplayMetrics.DENSITY_DEFAULT");
		if (dpi >= DisplayMetrics.DENSITY_HIGH && dpi < DisplayMetrics.DENSITY_LOW)
			FileLog.d("my", "-= DisplayMetrics.DENSITY_HIGH");
		if (dpi >= DisplayMetrics.DENSITY_LOW && dpi < DisplayMetrics.DENSITY_MEDIUM)
			FileLog.d("my", "-= DisplayMetrics.DENSITY_LOW");
		if (dpi >= DisplayMetrics.DENSITY_MEDIUM && dpi < DisplayMetrics.DENSITY_TV)
			FileLog.d("my","-= DisplayMetrics.DENSITY_MEDIUM");
		if (dpi >= DisplayMetrics.DENSITY_TV && dpi < DisplayMetrics.DENSITY_XHIGH)
			FileLog.d("my","-= DisplayMetrics.DENSITY_TV");
		if (dpi >= DisplayMetrics.DENSITY_XHIGH && dpi < DisplayMetrics.DENSITY_XXHIGH)
			FileLog.d("my","-= DisplayMetrics.DENSITY_XHIGH");
		if (dpi >= DisplayMetrics.DENSITY_XHIGH && dpi < DisplayMetrics.DENSITY_XXHIGH && Build.VERSION.SDK_INT==Build.VERSION_CODES.M)
		{
			FileLog.d("my","-= DisplayMetrics.DENSITY_XHIGH : " + Build.VERSION.SDK_INT);
			G.bigHdpi = true;
		}
		if (dpi >= DisplayMetrics.DENSITY_XXHIGH && dpi < DisplayMetrics.DENSITY_XXXHIGH) {
			FileLog.d("my", "-= DisplayMetrics.DENSITY_XXHIGH");
			G.bigHdpi = true;
		}
		if (dpi >= DisplayMetrics.DENSITY_XXXHIGH)
		{
			FileLog.d("my", "-= DisplayMetrics.DENSITY_XXXHIGH");
			G.bigHdpi = true;
		}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * onCreate sets bLaunchIn on a fresh start and stop clears it, so this block runs only when
	 * returning after a stop. Push then restarts and the saved status is applied to the menu.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		Main.Instance = this;

		bLogout = false;

		if (!bLaunchIn)
		{
			PushService.Start();
			bLaunchIn = true;
			setOperStatus(Main.operStatus, "Main : onStart");
		}

		// startListner does nothing when a listener is already scheduled.
		startListner();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		FileLog.d("onResume");

		activityResumed();

		Instance = this;

		PushService.Start();

		bLaunchIn = true;

		startListner();

		bOnSaveInstance = false;

		// With init done, this either rebuilds the lists when bUpdate asks for it, or opens the
		// chat named by the intent, or shows the users menu when no chat is open.
		if(bInit)
		{
			FileLog.d("onResume - bUpdate = " + bUpdate);

			if (bUpdate)
			{
				FileLog.d("onResume - 1");

				bUpdate = false;

				AddDrawLog("Main - onResume - ");
				new UpdateUsersList(this).execute();
			}
			else
			{
				FileLog.d("onResume - 2");

				if (!isShowChat())
				{
					if (curUser == null)
					{
						FileLog.d("onResume - 3");
						smenuShowMenu();
					}
				}
				else
					showClickChat("");
			}

			// Restores the typing key after a recreation.
			if (curUser != null)
				curTalkID = curUser.talkid;
		}
		else
		{

			// bInit and bCreate are set together by OnCreate and cleared together by resetstatic.
			if (bCreate)
			{
				FileLog.d("onResume - 4");
				if (!isShowChat())
				{
					if(curUser == null)
					{
						FileLog.d("onResume - 5");
						smenuShowMenu();
					}
				}
			}

		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		activityPaused();

		// The next Listner pass may send checkToken, if six minutes have passed since the last
		// stop.
		bCheckToken = true;

		if(chat != null && Chat.bShowTempl)
			chat.ShowTempls(false);

		// bBackExit ends up true unless onSaveInstanceState ran just before this pause on API 10
		// (GINGERBREAD_MR1). onSaveInstanceState also clears it when it runs after the pause.
		bBackExit = !(sPrevMethod.equals("onSaveInstanceState") && Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1);

		sPrevMethod = "onPause";
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		bOnSaveInstance = true;

		bBackExit = false;
		sPrevMethod = "onSaveInstanceState";
	}

	@Override
	protected void onStop()
	{

		FileLog.d("onStop");

		super.onStop();

		// During logout, push is not restarted.
		if(!bLogout)
		{
			PushService.Start();
		}

		stop();

		sPrevMethod = "";
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		FileLog.d("onRequestPermissionsResult - " + requestCode + " ; " + grantResults.length);
		// Request code 0 retries sending a file and 1 retries sending a photo. A denied or empty
		// result does nothing.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			switch (requestCode)
			{
				case 0:
				{
					chat.SendFile();
					break;
				}
				case 1: {

					chat.SendPhoto();
					break;
				}
			}
		}
	}

	/**
	 * Removes the files pickiT copied for sending. Failures are ignored so stop and trimming can
	 * always finish.
	 */
	public void deleteTemporaryFileInPickiT() {
		try {
			if (chat != null && chat.pickiT != null) {
				FileLog.d("deleteTemporaryFileInPickiT : 1");
				chat.pickiT.deleteTemporaryFile(Instance);
			}
		}catch (Exception e){

		}
	}


	/**
	 * Called on every stop, on close and on logout. The running FirstInit is cancelled first, with
	 * bLogout so it can log out on the server. The listener stops next, and only then are the
	 * operator login and status saved and the stop time recorded for the six-minute token rule.
	 */
	private void stop()
	{
		drawLog.clear();

		bLaunchIn = false;

		if(fi != null) {
			fi.Stop(bLogout);
			fi = null;
		}

		stopListner();

		Config.getInstance().Save(operAuth == null ? "" : operAuth.sJabber, operStatus);

		stopTime = System.currentTimeMillis();


		Avatar.Clear();

		if(BuildVars.IMAGE_PREVIEW)
		{
			try {
				Glide.get(App.applicationContext).clearMemory();
			} catch (Exception e) {
			}
		}

		deleteTemporaryFileInPickiT();
	}

	/**
	 * The menu items are kept in fields because setOperStatus returns early while they are null.
	 * Once init is done, the stored status is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.mymenu, menu);

		miStatus = menu.findItem(R.id.itemStatus);
		miOnline = menu.findItem(R.id.itemSetOnline);
		miDepart = menu.findItem(R.id.itemSetDepart);
		miInvis = menu.findItem(R.id.itemSetInvis);
		miOperName = menu.findItem(R.id.itemOperName);
		miCheckInRunnable = menu.findItem(R.id.itemCheckInRunnable);
		miMainOther = menu.findItem(R.id.itemMainOther);

		// Overflow icon drawn from the light icon font at 28 dp, with alpha 210 out of 255.
		IconDrawable i = new IconDrawable(getApplicationContext(), FontAwesome5LightIcons.fa_light_ellipsis_v)
				.alpha(210).color(getResources().getColor(R.color.prefItemSec));

		i.sizeDp(28);

		miMainOther.setIcon(i);

		if(bInit)
		{
			updateMi(curUser);
			updateProcQueBtn(curUser);
			setOperStatus(Main.operStatus, "Main : onCreateOptionsMenu");
		}

		Main.mymenu = menu;
		return true;
	}

	/**
	 * Full close: search state and notifications are reset, stop and resetstatic clear everything,
	 * and System.exit ends the process after finish.
	 */
	public void CloseApp()
	{
		if(getApp() != null)
		{
			getApp().sr.Reset();
			getApp().sf_p = null;
			getApp().bResetSearchResult = true;
		}

		NotifCreator.getInstance().CancleAllNotifications();

		stop();

		resetstatic(false);

		finish();


		System.exit(0);
	}

	@Override
	public void onTrimMemory(int level)
	{
		// TRIM_MEMORY_COMPLETE finishes the activity and drops static session state through Trim,
		// keeping the collection data. RUNNING_CRITICAL only empties the image caches and
		// temporary files.
		if (level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
		{
			FileLog.d("TRIM_MEMORY_COMPLETE");

			Trim();
		}
		else
		if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
		{
			FileLog.d("TRIM_MEMORY_RUNNING_CRITICAL");

			Avatar.Clear();

			if(BuildVars.IMAGE_PREVIEW)
			{
				try {
					Glide.get(App.applicationContext).clearMemory();
				} catch (Exception e) {
				}
			}

			deleteTemporaryFileInPickiT();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.itemClose: {

				if(operAuth == null)
					break;

				PushNotif pn = new PushNotif(getApplicationContext());
				new CloseApp(Main.this,getLayoutInflater(),null,Main.this,operAuth.sJabber,pn.GetToken()).Show();

				break;
			}

			// Each status item updates the collection and the menu at once, then SetOperOnline
			// sends the change with the old value kept for rollback. Example: from online, Depart
			// sets 2 locally, passes 0 to the task, and restores 1 if the request fails.
			case R.id.itemSetOnline: {

				if(miStatus != null && operAuth != null)
				{
				synchronized (G.uiCollection)
				{
					G.uiCollection.oper.status = 1;
				}

				int old = operStatus;
				setOperStatus(1, "Main : onOptionsItemSelected");
				new SetOperOnline(this, 1, old).execute();
				}

				break;
			}

			case R.id.itemSetDepart: {
				if (miStatus != null && operAuth != null)
				{
					synchronized (G.uiCollection)
					{
						G.uiCollection.oper.status = 2;
					}

					int old = operStatus;
					setOperStatus(2, "Main : onOptionsItemSelected");
					new SetOperOnline(this, 0, old).execute();
				}
				break;
			}

			case R.id.itemSetInvis: {
				if(miStatus != null && operAuth != null)
				{
					synchronized (G.uiCollection)
					{
						G.uiCollection.oper.status = -1;
					}

					int old = operStatus;
					setOperStatus(-1, "Main : onOptionsItemSelected");
					new SetOperOnline(this, -1, old).execute();
				}

				break;
			}

			case R.id.itemCheckInRunnable:
			{
				CheckInRunnable();
				break;
			}

			case R.id.itemExit:
			{
				// OperatorLogout receives the login, password and token, and the task sends only
				// the token. The progress dialog stays up until its result arrives.
				if (miStatus != null && operAuth != null) {

					showPrcessDialog(StrGen.G(LocaleController.getString("podoghdite", R.string.podoghdite), "..."));

					new OperatorLogout(this).execute(operAuth.sJabber,operAuth.sJabberPassword,new PushNotif(getApplicationContext()).GetToken());
				}

				break;
			}

			case R.id.itemSettings:
			{
				// Forces a full list refresh on return from settings.
				Users.bUpdateAll = true;
				startActivity(new Intent(this, Settings.class));
				break;
			}

			case R.id.itemShowDrawLog:
			{
				ShowDrawLog();
				break;
			}

			case R.id.itemSearch:
			{
				showSearchDialog();
				break;
			}

		}
		// super also runs for items handled above.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The dialog sends the typed tag to SearchByHashTag and shows a progress dialog until the
	 * result arrives. A failing show is ignored.
	 */
	private void showSearchDialog()
	{
		LayoutInflater inflater = getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.search_by_tag, null);

		final EditText edHashTag = dialogView.findViewById(R.id.edHashtag);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogView);
		builder.setCancelable(true);
		builder.setPositiveButton(LocaleController.getString("search_btn", R.string.search_btn), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				showPrcessDialog(StrGen.G(LocaleController.getString("podoghdite", R.string.podoghdite), "..."));
				new SearchByHashTag(Main.Instance, edHashTag.getText().toString()).execute();
			}
		});
		try {
		builder.show();
		} catch (Exception e) {

		}
	}

	/**
	 * Applies a status to the menu, the operator copies and the chat. While any status item is
	 * still null nothing happens, including to Main.operStatus. The menu hides the current status
	 * and offers the other two: 1 hides Online, -1 hides Invisible, and 0 or 2 hide Depart.
	 */
	public void setOperStatus(int operStatus, String from)
	{
		FileLog.d("setOperStatus : " + from);

		if(miStatus == null || miOnline == null || miInvis == null || miDepart == null)
			return;

		Main.operStatus = operStatus;

		if (operAuth != null) {
			operAuth.status = operStatus;

			if(miOperName != null)
				miOperName.setTitle(operAuth.sFio);
		}

		synchronized (G.uiCollection)
		{
			if(G.uiCollection.oper != null)
				G.uiCollection.oper.status = operStatus;
		}

		if(chat != null)
			chat.UpdateChat(false);

		switch (operStatus)
		{
			case 1:
			{
				Avatar.Set(operAuth,miStatus);
				miOnline.setVisible(false);
				miInvis.setVisible(true);
				miDepart.setVisible(true);
				break;
			}
			case -1:
			{
				Avatar.Set(operAuth,miStatus);
				miOnline.setVisible(true);
				miInvis.setVisible(false);
				miDepart.setVisible(true);
				break;
			}
			case 0:
			case 2:
			{
				Avatar.Set(operAuth,miStatus);
				miOnline.setVisible(true);
				miInvis.setVisible(true);
				miDepart.setVisible(false);
				break;
			}
		}
	}

	/**
	 * Only an initialized app is reset. resetstatic(true) keeps the collection and the unanswered
	 * counters.
	 */
	public void Trim()
	{
		if(bInit)
		{
			resetstatic(true);
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Shuts down the FirstInit worker; submitFirstInit drops any later retry.
		es.shutdown();

		if(bBackExit && !bLogout)
			PushService.Start();
	}

	/**
	 * trim true is the memory-trim path and keeps the collection data, the counters and the key
	 * set. false, used on logout and close, also recreates the collection.
	 */
	public static void resetstatic(boolean trim)
	{
		drawLog.clear();

		bInit = false;

		bCreate = false;

		bLaunchIn = false;

		operStatus = 1;
		operAuth = null;
		curUser = null;
		Users.ResetStatic();
		Chat.ResetStatic();

		G.in.bCheckToken = false;
		G.in.Release();

		G.curDir = "";

		Avatar.Clear();

		if(BuildVars.IMAGE_PREVIEW)
		{
			try {
				Glide.get(App.applicationContext).clearMemory();
			} catch (Exception e) {
			}
		}

		bCheckToken = false;

		Typefaces.reset();

		stopTime = 0;

		if (!trim) {

			G.uiCollection.Create();
			UICollection.cntWithoutAnswer = 0;
			UICollection.sitesClientDataKeys.clear();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Back first cancels message editing, then closes the templates panel, then moves through
		// the menus. The key is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (chat != null && chat.IsEditingMessage())
			{
				chat.CancelEditingMessage();
				return true;
			}
			if (chat != null && Chat.bShowTempl)
			{
				chat.ShowTempls(false);
				return true;
			}
			if (AndroidUtilities.isTablet() && !AndroidUtilities.isPort())
			{
				if(smenu.isSecondaryMenuShowing())
					smenu.showContent();
				else if(!bOnSaveInstance)
					onBackPressed();
			}
			else {
				if (!onBack() && !bOnSaveInstance)
					onBackPressed();
			}

			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Returns whether back was handled. The info panel closes to the chat, and on phones and
	 * portrait tablets the chat opens the users menu. With the users menu open, or on landscape
	 * tablets, it returns false and the caller may leave the activity.
	 */
	private boolean onBack()
	{
		boolean isOpen = smenu.isMenuShowing();
		boolean isSSOpen = smenu.isSecondaryMenuShowing();

		FileLog.d("onBack - 1");
		if(isOpen || isSSOpen)
		{
			if (isSSOpen)
			{
				FileLog.d("onBack - 3");
				smenu.showContent();
				return true;
			}
			else
				return false;
		}
		else
		{
			if (AndroidUtilities.isTablet() && !AndroidUtilities.isPort())
			{
				FileLog.d("onBack - 2 - 1");
				return false;
			}
			else
			{
				FileLog.d("onBack - 2 - 2");
				smenu.showMenu();
				return true;
			}
		}
	}

	/**
	 * bSet clears the intent action so the same notification does not open its chat again on the
	 * next resume.
	 */
	private String getAction(boolean bSet)
	{
		Intent intent = getIntent();
		if (intent == null)
			return "";

		String action = intent.getAction();
		if(action == null)
			return "";

		if(bSet)
			intent.setAction("");

		return action;
	}

	/**
	 * Reads the intent without consuming it. Returns true when the notification names a user still
	 * in the collection; NOTIF_STATUS_PRESS names the chat that was open.
	 */
	private boolean isShowChat()
	{
		boolean fShowChat = false;

		String s = "";

		String action = getAction(false);
		if(!action.isEmpty())
		{
			switch (action)
			{
				case "com.garbenia.verbox.NOTIF_MESS_OPEN": {

					s = NotifCreator.getInstance().GetLastMessUn();

					break;
				}
				case "com.garbenia.verbox.NOTIF_TARGET_OPEN": {

					s = NotifCreator.getInstance().GetLastTargetUn();

					break;
				}
				case "com.garbenia.verbox.NOTIF_NOANS_OPEN": {

					s = NotifCreator.getInstance().GetLastNoAnsUn();

					break;
				}
				case "com.garbenia.verbox.NOTIF_STATUS_PRESS": {

					s = curUsername == null ? "" : curUsername;

					break;
				}
			}
			if (!s.isEmpty())
			{
				UICollection.User user = null;
				synchronized (G.uiCollection)
				{
					user = G.uiCollection.Get(s);
				}
				if (user != null)
					fShowChat = true;
			}
		}

		// the notification points to a user that no longer exists
		if(!fShowChat && !s.isEmpty())
		{
			NotifCreator.getInstance().DeleteLast(s);
			NotifCreator.getInstance().Notify(false);
		}

		return fShowChat;
	}

	/**
	 * action is an action string from cmd_notif_click; an empty action takes and consumes the
	 * activity's own intent action. Returns true when a chat was opened.
	 */
	private boolean showClickChat(String action)
	{

		if(action == null || action.isEmpty())
			action  = getAction(true);

		// With no action, the users menu opens only when no chat is open.
		if(action.isEmpty())
		{
			if(Chat.curUser == null)
				smenuShowMenu();
			return false;
		}

		String s = "";

		switch (action)
		{
			case "com.garbenia.verbox.NOTIF_MESS_OPEN": {

				s = NotifCreator.getInstance().GetLastMessUn();

				break;
			}
			case "com.garbenia.verbox.NOTIF_TARGET_OPEN": {

				s = NotifCreator.getInstance().GetLastTargetUn();

				break;
			}
			case "com.garbenia.verbox.NOTIF_NOANS_OPEN": {

				s = NotifCreator.getInstance().GetLastNoAnsUn();

				break;
			}
			case "com.garbenia.verbox.NOTIF_STATUS_PRESS": {

				s = curUsername == null ? "" : curUsername;

				break;
			}
		}

		// An unknown action or an empty username shows the users menu.
		if (s.isEmpty())
		{
			smenuShowMenu();

			return false;
		}

		UICollection.User user = null;
		synchronized (G.uiCollection)
		{
			user = G.uiCollection.Get(s);
		}
		// The user is gone: its notification is dropped and the users menu is shown.
		if (user == null)
		{
			NotifCreator.getInstance().DeleteLast(s);
			NotifCreator.getInstance().Notify(false);

			smenuShowMenu();

			return false;
		}

		In.Params params = null;

		synchronized (G.uiCollection)
		{
			// The user's notification mark is cleared and the lists are rebuilt under the
			// collection lock, so the selection and the counts match.
			user.notif = -1;

			G.uiCollection.UpdateUserNotif(user.username, -1);

			AddDrawLog("GetContacts - 1");

			StructGetContacts contacts = G.uiCollection.GetContacts();

			if(contacts != null)
			{
				StructGetSelectMap selectMap = G.uiCollection.GetSelectMap(contacts.lGroupsLast, contacts.lUsersLast, contacts.lGroupsAll, contacts.lUsersAll);
				if(selectMap != null)
				{
					params = new In.Params();
					params.lGroupsLast = contacts.lGroupsLast;
					params.lUsersLast = contacts.lUsersLast;
					params.mSeletMapLast = selectMap.last;
					params.lGroupsAll = contacts.lGroupsAll;
					params.lUsersAll = contacts.lUsersAll;
					params.mSelectMapAll = selectMap.all;
					params.mOnlineOpers = G.uiCollection.GetOnlineOpersOnSite();
				}
			}
		}

		// The row is selected before the lists refresh.
		if(params != null && users != null)
		{
			users.SelectRow(user.username);
			users.UpdateLast(params.lGroupsLast, params.lUsersLast, params.mSeletMapLast,  params.mOnlineOpers);
			users.UpdateAll(params.lGroupsAll, params.lUsersAll, params.mSelectMapAll,  params.mOnlineOpers);
		}

		showGeneralNotif();

		NotifCreator.getInstance().DeleteLast(s);
		NotifCreator.getInstance().Notify(false);

		chat.ShowTempls(false);

		// bClick false makes showChat always leave the menus, without animation.
		showChat(user, false);

		return true;
	}

	private String getToken()
	{
		return new PushNotif(getApplicationContext()).GetToken();
	}

	/**
	 * Order matters here. Notifications and the auth flag are saved while operAuth still exists.
	 * bLogout is set before stop, so FirstInit logs out on the server and onStop skips push.
	 * resetstatic then clears operAuth. The Auth activity replaces the task, and title and message
	 * are passed only when both are non-empty.
	 */
	private void operLogout(String title, String body)
	{
		if(getApp() != null)
		{
			getApp().sr.Reset();
			getApp().sf_p = null;
			getApp().bResetSearchResult = true;
		}

		NotifCreator.getInstance().ResetAll();
		NotifCreator.getInstance().CancleAllNotifications();
		NotifCreator.getInstance().Save();
		Config.getInstance().SetAuthFlag(operAuth == null ? "" : operAuth.sJabber);

		operStatus = 1;

		bLogout = true;

		stop();

		resetstatic(false);

		Intent intent = new Intent(getApplicationContext(), Auth.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

		if(body != null && !body.isEmpty() && title != null && !title.isEmpty())
		{
			intent.putExtra("mess", body);
			intent.putExtra("title", title);
		}

		startActivity(intent);

		finish();
	}

	public void showPrcessDialog(String m)
	{
		try {
			if(dialog == null)
				dialog = ProgressDialog.show(Main.this, "", m, true);
			else
				dialog.show();
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * hide keeps the dialog so showPrcessDialog can reuse it.
	 */
	public void hideProcessDialog()
	{
		if(dialog != null)
			dialog.hide();
	}

	/**
	 * Blocks the calling thread, polling every 100 ms, until the left menu reports it is open. On
	 * phones and portrait tablets it updates the bar and opens the menu without animation. A
	 * landscape tablet has no left menu (its users list is part of the layout), so nothing is done.
	 */
	private void smenuShowMenu()
	{
		if(smenu != null && !smenu.isMenuShowing() && (!AndroidUtilities.isTablet() || AndroidUtilities.isPort()))
		{
			FileLog.d("smenuShowMenu - 1");
			while (!smenu.isMenuShowing())
			{
				FileLog.d("smenuShowMenu - 2");
				if(!AndroidUtilities.isTablet() || AndroidUtilities.isPort())
				{
					updateActionBar(true);
					smenu.showMenu(false);
				}

				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * True when either menu covers the chat.
	 */
	private boolean isNeedShowContent()
	{
		return smenu != null && (smenu.isMenuShowing() || smenu.isSecondaryMenuShowing());
	}

	/**
	 * With animate the menus slide away. Without animation, the bar is switched to the chat header
	 * before each attempt.
	 */
	private void smenuShowContent(boolean animate)
	{
		if(!isNeedShowContent())
			return;

		while (smenu.isMenuShowing() || smenu.isSecondaryMenuShowing())
		{
			if(!animate)
				updateActionBar(false);

			smenu.showContent(animate);

			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
	}

	private void actionBarHide()
	{
		ActionBar ab = getSupportActionBar();
		if (ab == null)
			return;

		ab.hide();
	}

	private void actionBarShow()
	{
		ActionBar ab = getSupportActionBar();
		if (ab == null)
			return;

		ab.show();
	}

	private boolean actionBarIsShow()
	{
		ActionBar ab = getSupportActionBar();
		return ab != null && ab.isShowing();
	}

	/**
	 * Either view may be missing from the current layout.
	 */
	private void showTabMainLoading()
	{
		View v = findViewById(R.id.mainLoading);
		if(v != null)
		v.setVisibility(View.VISIBLE);

		v = findViewById(R.id.mainView);
		if(v != null)
		v.setVisibility(View.VISIBLE);
	}

	private void updateIcon(UICollection.User user)
	{
		// INVISIBLE keeps the header's layout unchanged while no user is open.
		if(user == null)
		{
			barIvUser.setVisibility(View.INVISIBLE);
			return;
		}

		barIvUser.setVisibility(View.VISIBLE);

		Avatar.Set(user, barIvUser);
	}

	/**
	 * Null params or null fields become empty collections, so the lists are cleared instead of
	 * receiving null.
	 */
	private void Update(In.Params params)
	{
		if(params == null)
		{
			Update(new ArrayList<UICollection.Site>(), new ArrayList<List<UICollection.User>>(),
					new HashMap<String, Integer[]>(), new ArrayList<UICollection.Site>(),
					new ArrayList<List<UICollection.User>>(), new HashMap<String, Integer[]>(),
					new HashMap<String, List<UICollection.Operator>>());

			return;
		}

		Update(params.lGroupsLast != null ? params.lGroupsLast : new ArrayList<UICollection.Site>(),
			   params.lUsersLast != null ? params.lUsersLast : new ArrayList<List<UICollection.User>>(),
			   params.mSeletMapLast != null ? params.mSeletMapLast : new HashMap<String, Integer[]>(),

			   params.lGroupsAll != null ? params.lGroupsAll : new ArrayList<UICollection.Site>(),
			   params.lUsersAll != null ? params.lUsersAll : new ArrayList<List<UICollection.User>>(),
			   params.mSelectMapAll != null ? params.mSelectMapAll : new HashMap<String, Integer[]>(),
			   params.mOnlineOpers != null ? params.mOnlineOpers : new HashMap<String, List<UICollection.Operator>>());
	}

	private void Update(List<UICollection.Site> lGroupsLast, List<List<UICollection.User>> lUsersLast,
			Map<String, Integer[]> mSeletMapLast,
			List<UICollection.Site> lGroupsAll, List<List<UICollection.User>> lUsersAll,
			Map<String, Integer[]> mSelectMapAll,
			Map<String, List<UICollection.Operator>> mOnlineOpers)
	{
		AddDrawLog("Main - Update - 1");

		if(users == null)
		{
			return;
		}
		AddDrawLog("Main - Update - 2");

		users.UpdateLast(lGroupsLast, lUsersLast, mSeletMapLast, mOnlineOpers);
		users.UpdateAll(lGroupsAll, lUsersAll, mSelectMapAll, mOnlineOpers);
	}

	/**
	 * On landscape tablets the users list is always visible, so the status and overflow items
	 * stay. Elsewhere they show only while no chat is open.
	 */
	private void updateMi(UICollection.User user)
	{
		updateMiSwitch(user);

		if (AndroidUtilities.isTablet() && !AndroidUtilities.isPort())
		{
			if(miStatus != null) miStatus.setVisible(true);
			if(miMainOther != null) miMainOther.setVisible(true);
		}
		else
		{
			if(user != null)
			{
				if(miStatus != null) miStatus.setVisible(false);
				if(miMainOther != null) miMainOther.setVisible(false);
			}
			else
			{
				if(miStatus != null) miStatus.setVisible(true);
				if(miMainOther != null) miMainOther.setVisible(true);
			}
		}
	}

	/**
	 * switchOpers is rebuilt for the user's site, and the switch button shows only when that list
	 * is non-empty.
	 */
	private void updateMiSwitch(UICollection.User user)
	{

		switchOpers.clear();

		if(btnUserMenuSwitch == null) return;

		if(user != null) {
			List<UICollection.Operator> opers = null;
			synchronized (G.uiCollection) {
				opers = G.uiCollection.GetOpersOnSwitch(user.siteid);
			}
			if (opers == null || opers.size() == 0) {
				btnUserMenuSwitch.setVisibility(View.GONE);
				return;
			}

			for (int i = 0; i < opers.size(); i++) {
				UICollection.Operator o = opers.get(i);
				switchOpers.add(o.sJabber);
			}
			btnUserMenuSwitch.setVisibility(View.VISIBLE);
			return;
		}
		btnUserMenuSwitch.setVisibility(View.GONE);
	}

	/**
	 * user null closes the chat and locks sliding. Otherwise bClick false, as from a notification,
	 * always leaves the menus without animation; a click leaves them, animated, only for the first
	 * chat opened. curUser is set before the messages load.
	 */
	private void showChat(UICollection.User user, boolean bClick)
	{
		updateProcQueBtn(user);

		showActionBarChatElements(user);

		if(user == null)
		{
			curTalkID = null;
			curUser = null;

			curUsername = null;
			In.curUsername = null;

			smenu.setSlidingEnabled(false);
			return;
		}

		// On landscape tablets the tabs stay; the header appears when the first chat opens.
		if (AndroidUtilities.isTablet() && !AndroidUtilities.isPort())
		{
			if (curUser == null)
			{
				barContent.setVisibility(View.VISIBLE);

				barTabs.setVisibility(View.VISIBLE);
				barTabsBm.setVisibility(View.GONE);
			}
		}
		else
		{
			if (!bClick || Chat.isFirstOpenChat)
			{
				Chat.isFirstOpenChat = false;
				smenuShowContent(bClick);
			}

			if (barTabs != null && barContent.getVisibility() == View.GONE)
			{
				barContent.setVisibility(View.VISIBLE);
				barTabs.setVisibility(View.GONE);
				barTabsBm.setVisibility(View.GONE);
			}
		}

		smenu.setSlidingEnabled(true);

		if(userInfo != null) {
			userInfo.Update(user);

			userInfo.rlUserInfo.setVisibility(View.VISIBLE);
		}
		else
		{
			if(newUserInfo != null) {
				newUserInfo.Update(user);
			}
		}
		// The keys for typing and messages switch to the new user before LoadMessages runs.
		curTalkID = user.talkid;
		curUser = user;

		curUsername = curUser.username;
		In.curUsername = curUser.username;

		chat.LoadMessages(user);
	}

	/**
	 * Fills or clears the user header. Clearing it also closes the info panel, the keyboard and
	 * the templates panel.
	 */
	private void showActionBarChatElements(UICollection.User user)
	{
		updateMi(user);

		if(user != null)
		{

			llUserName.setVisibility(View.VISIBLE);

			barTvUserName.setText(user.getDescr());

			barTvUserSite.setText(getDomain(user));

			updateIcon(user);
		}
		else
		{
			llUserName.setVisibility(View.INVISIBLE);

			barTvUserName.setText("");
			barTvUserSite.setText("");

			updateIcon(null);

			if (smenu.isSecondaryMenuShowing())
				smenu.showContent();

			if(chat != null) {
				chat.HideSoftKeyboard();
				chat.ShowTempls(false);
			}
		}
	}

	/**
	 * Header subtitle. For a known messenger it is the group name, or else the source description;
	 * in every other case it is the site domain. Example: a user with messenger options and
	 * groupName "Sales" shows "Sales".
	 */
	private String getDomain(UICollection.User user)
	{
		Messenger messenger = null;

		if(!user.messenger_opt.Get_str("messenger").isEmpty())
		{
			synchronized (G.uiCollection)
			{
				messenger = G.uiCollection.GetMessenger(user.messenger_opt.Get_str("messenger"));
			}
		}

		if(messenger != null && !user.messenger_opt.Get_str("groupName").isEmpty())
		{
			return user.messenger_opt.Get_str("groupName");
		}
		else if(messenger != null && !user.messenger_opt.Get_obj("source").Get_str("descr").isEmpty())
		{
			return user.messenger_opt.Get_obj("source").Get_str("descr");
		}
		else
		{
			synchronized (G.uiCollection)
			{
				return G.uiCollection.GetSiteDomain(user.siteid);
			}
		}
	}

	/**
	 * The finish-question button is visible only for a user waiting for an answer.
	 */
	private void updateProcQueBtn(UICollection.User user)
	{
		if (btnUserMenuFinishQuestion == null)
			return;

		if(user != null && user.haveNoAnswer)
		{
			btnUserMenuFinishQuestion.setVisibility(View.VISIBLE);
			return;
		}

		btnUserMenuFinishQuestion.setVisibility(View.GONE);
	}

	/**
	 * The number of users with notifications is shown on the tab and on the back button, and both
	 * are hidden at zero. The app badge is updated afterwards.
	 */
	private void showGeneralNotif()
	{
		int notif = 0;
		synchronized (G.uiCollection)
		{
			notif = G.uiCollection.GetCountUsersWhithNotify();
		}
		if(users != null && users.tvTabNotif != null)
		if (notif > 0)
		{
			users.tvTabNotif.setText(String.valueOf(notif));
			users.tvTabNotif.setVisibility(View.VISIBLE);
		}
		else
			users.tvTabNotif.setVisibility(View.GONE);

		if(barTvBackBtnNotif != null)
		if (notif > 0)
		{
			barTvBackBtnNotif.setText(String.valueOf(notif));
			barTvBackBtnNotif.setVisibility(View.VISIBLE);
		}
		else
			barTvBackBtnNotif.setVisibility(View.GONE);

		NotifCreator.getInstance().UpdateNotifBadge();
	}

	/**
	 * Needs a logged-in operator and an open chat. The credentials and the username go to
	 * VisitPages as extras.
	 */
	private void showVisitPages()
	{
		if(operAuth == null)
			return;

		if(this.curUsername == null || this.curUsername.isEmpty())
			return;

		Intent intent = new Intent(this,VisitPages.class);
		intent.putExtra("login",operAuth.sJabber);
		intent.putExtra("pass",operAuth.sJabberPassword);
		intent.putExtra("un",this.curUsername);
		startActivity(intent);
	}

	/**
	 * Yes logs out locally even though the server logout failed.
	 */
	private void showDialogOnLogout(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(LocaleController.getString("oshibka", R.string.oshibka)).setMessage(message).setCancelable(false).setNegativeButton(LocaleController.getString("net", R.string.net),
				new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});builder.setPositiveButton(LocaleController.getString("da", R.string.da),
								new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int id)
											{
												operLogout(null, null);
												dialog.cancel();
											}});
											try {
												builder.show();
											}catch (Exception e){}
	}

	/**
	 * Shows the recent pass events of the listener.
	 */
	public void CheckInRunnable()
	{
		String s = listner != null ? "listner != null\n" + listner.getEvents() : "listner == null";
		showDialog("Check Listner", s , "", "");
	}

	/**
	 * An empty text leaves out that title or button.
	 */
	private void showDialog(String title, String message, String negativeText, String positiveText)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if(!title.isEmpty())
			builder.setTitle(title);

		builder.setMessage(message);
		builder.setCancelable(true);

		if(!negativeText.isEmpty())
		{
			builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
		}

		if(!positiveText.isEmpty())
		{
			builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
		}

		try {
			builder.show();
		} catch (Exception e) {

		}
	}

	private void submitFirstInit(FirstInit fi)
	{
		// A retry that arrives after onDestroy shut es down is dropped.
		if(!es.isShutdown())
			es.submit(fi);
	}

	/**
	 * Retry stores fi as the current FirstInit, so stop can cancel it, and then queues it. Cancel
	 * leaves init unfinished.
	 */
	private void showFirstInitDialog(String title,String description, final FirstInit fi)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(description).setCancelable(false).setPositiveButton(LocaleController.getString("povtority", R.string.povtority),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
						submitFirstInit(Main.this.fi = fi);
					}
				});builder.setNegativeButton(LocaleController.getString("otmena", R.string.otmena),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
		try {
			builder.show();
		} catch (Exception e) {

		}
	}

	/**
	 * A new FirstInit always starts at iteration 0.
	 */
	private FirstInit initFirstInit(boolean bAuth, MyJSONArray upd, MyJSONArray del, StructUpdateMissingChats splitMissingChats, String time, long lastMessID)
	{
		return new FirstInit(0, bAuth, upd, del, splitMissingChats, time, lastMessID);
	}

	/**
	 * The same Listner is reused while it exists. Its cancel flag is reset so that an earlier
	 * cancel does not end the next pass.
	 */
	private void startListner()
	{
		FileLog.d("startListner");

		if(listner == null)
			listner = new Listner();

		listner.bCancle = false;

		// The scheduler is created once per start and shut down at the stop. Because the delay
		// counts from the end of each pass, a long poll delays the next pass instead of stacking
		// passes.
		if(sf == null)
			sf = (ses = Executors.newSingleThreadScheduledExecutor()).scheduleWithFixedDelay(listner, 0, 1000, TimeUnit.MILLISECONDS);
	}

	/**
	 * The flag ends a pass that is already past its poll. cancel(true) interrupts a sleeping pass,
	 * and shutting down ses lets its thread end. The next start makes a new Listner.
	 */
	private void stopListner()
	{
		FileLog.d("stopListner");

		if(listner != null)
		{
			listner.cancle();
			listner = null;
		}

		if(sf != null)
		{
			sf.cancel(true);
			sf = null;
			ses.shutdown();
		}
	}

	public static void AddDrawLog(String s)
	{
	}

	public void ShowDrawLog()
	{
	}

	/**
	 * Opens the given user's chat as a list click, clearing that user's notification first.
	 */
	private static class UsersHandler extends Handler
	{
		private final WeakReference<Main> mActivity;

		private UsersHandler(Main activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (msg == null || msg.obj == null)
				return;

			final UICollection.User user = (UICollection.User)msg.obj;

			Main activity = mActivity.get();

			if (activity == null)
				return;

			activity.showGeneralNotif();

			NotifCreator.getInstance().DeleteLast(user.username);
			NotifCreator.getInstance().Notify(false);

			activity.chat.ShowTempls(false);
			activity.showChat(user, true);
		}
	}

	/**
	 * Applies one params object from the listener or from FirstInit to the whole screen. A null
	 * obj means params are built here from the current data.
	 */
	private static class ListnerHandler extends Handler
	{
		private final WeakReference<Main> mActivity;

		private ListnerHandler(Main activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			Main activity = mActivity.get();

			if (activity == null)
				return;

			In.Params params;

			if (msg.obj != null)
				params = (In.Params)msg.obj;
			else {
				Main.AddDrawLog("GetParamsForUpdIface - 7");
				params = activity.main.GetParamsForUpdIface();
			}

			if (params == null)
				return;

			// The operator lists changed, so the switch list and the chat operators are refreshed.
			if (params.bUpdateOpers)
			{
				activity.updateMiSwitch(curUser);

				if (activity.users != null)
					activity.users.UpdateChatOpers(params.chatOpers);
			}

			// another device has logged in with this account
			if (!params.token.isEmpty() && !params.token.equals(activity.getToken())) {
				activity.operLogout(logout_title_1, logout_mess_1);
				return;
			}

			// -100 means the update carries no status. A 0 from the server is shown as depart (2),
			// and every applied status restarts PushService.
			if (params.operStatus != -100) {

				if (params.operStatus == 0)
					activity.setOperStatus(2, "ListnerHandler : 1");
				else
					activity.setOperStatus(params.operStatus, "ListnerHandler : 2");

				PushService.Start();
			}

			if (activity.users != null)
			{
				String sTyping = null;

				// Typing text is keyed by talk id and operator typing by username; nulls clear the
				// footer.
				if (params.mTyping != null && activity.curTalkID != null && !activity.curTalkID.isEmpty())
					sTyping = params.mTyping.get(activity.curTalkID);

				UICollection.Operator oper = null;
				if (params.typingOperator != null && params.typingOperator.size() > 0)
					oper = params.typingOperator.get(activity.curUsername);

				String operatorTypingText = null;
				if(params.operatorTypingText != null && params.operatorTypingText.size() > 0)
					operatorTypingText = params.operatorTypingText.get(activity.curUsername);

				activity.chat.ShowFooter(sTyping, oper, operatorTypingText);

				List<UICollection.Message> listMessNew;

				// New messages for the open chat refresh it scrolled (true) and refresh the list.
				if (params.mMessages != null && activity.curUsername != null && !activity.curUsername.isEmpty() && params.mMessages.get(activity.curUsername) != null)
				{
					listMessNew = params.mMessages.get(activity.curUsername);

					if (listMessNew != null)
						activity.chat.UpdateChat(true);

					activity.users.Update();
				}

				// Each user with new messages has its saved scroll position reset.
				if (params.mMessages != null && params.mMessages.size() > 0)
				{
					Iterator<Map.Entry<String,List<UICollection.Message>>> ims = params.mMessages.entrySet().iterator();
					while (ims.hasNext())
					{
						Map.Entry<String,List<UICollection.Message>> entry = ims.next();
						String un = entry.getKey();

						listMessNew = params.mMessages.get(un);

						if (listMessNew != null && listMessNew.size() > 0)
						{
							Chat.ResetPosiion(un);
						}
					}
				}

				// A non-null lGroupsLast means both lists were rebuilt.
				if (params.lGroupsLast != null)
				{
					activity.users.UpdateLast(params.lGroupsLast, params.lUsersLast, params.mSeletMapLast, params.mOnlineOpers);
					activity.users.UpdateAll(params.lGroupsAll, params.lUsersAll, params.mSelectMapAll, params.mOnlineOpers);
				}

				// New messages, targets or unanswered items raise a notification. If the open user
				// is in l_pos_noans, its header and finish button are refreshed from the
				// collection.
				if (params.cntNewMess > 0 || (params.m_target != null && params.m_target.size() > 0) || (params.m_na != null && params.m_na.size() > 0))
				{
					NotifCreator.getInstance().Notify();

					if (params.l_pos_noans != null && params.l_pos_noans.size() > 0 && activity.curUsername != null && !activity.curUsername.isEmpty())
					{
						UICollection.User curUser = null;
						for (String s : params.l_pos_noans)
						{
							if (activity.curUsername.equals(s))
							{
								synchronized (G.uiCollection)
								{
									curUser = G.uiCollection.Get(activity.curUsername);
								}
								break;
							}
						}
						if(curUser != null)
						{
							activity.updateProcQueBtn(curUser);
							activity.showActionBarChatElements(curUser);
						}
					}
				}

				// A fresh copy of the open user replaces the static curUser, and the header and
				// info panel are redrawn from it.
				if (params.bUpdateUserInfo && curUser != null)
				{
					synchronized (G.uiCollection)
					{
						final UICollection.User user = G.uiCollection.Get(curUser.username);
						if(user != null)
							curUser = user;
					}

					activity.updateProcQueBtn(curUser);

					activity.barTvUserName.setText(curUser.getDescr());
					activity.barTvUserSite.setText(activity.getDomain(curUser));

					activity.updateIcon(curUser);

					if(!isShowNewUserInfo())
					{
						if (activity.userInfo != null)
						activity.userInfo.Update(curUser);
					}
					else
					{
						if (activity.newUserInfo != null)
						activity.newUserInfo.Update(curUser);
					}

				}

				if (params.bUpdateChat)
					activity.chat.UpdateChat(false);

				// Templates reload only when the open user's site id is among the changed keys.
				if (params.mUpdMessTempl != null && params.mUpdMessTempl.size() > 0 && curUser != null)
				{
					String siteid = curUser.siteid;
					Iterator<Map.Entry<String, String>> it = params.mUpdMessTempl.entrySet().iterator();

					boolean bUpd = false;

					while(it.hasNext())
					{
						Map.Entry<String, String> entry = it.next();
						if(siteid.equals(entry.getKey()))
						{
							bUpd = true;
							break;
						}
					}
					if(bUpd)
						activity.chat.UpdateTemplates(siteid);
				}

				// The listed unanswered notifications are removed and, if the open user is among
				// them, its header is refreshed. The list is emptied afterwards.
				if(params.lUnDelNoAnsNotif != null && params.lUnDelNoAnsNotif.size() > 0)
				{
					NotifCreator.getInstance().DeleteNotif(params.lUnDelNoAnsNotif);
					NotifCreator.getInstance().Notify(false);

					if(activity.curUsername != null && !activity.curUsername.isEmpty())
					{
						UICollection.User curUser = null;
						for (String s : params.lUnDelNoAnsNotif)
						{
							if (activity.curUsername.equals(s))
							{
								synchronized (G.uiCollection)
								{
									curUser = G.uiCollection.Get(activity.curUsername);
								}
								break;
							}
						}
						if(curUser != null)
						{
							activity.updateProcQueBtn(curUser);
							activity.showActionBarChatElements(curUser);
						}
					}

					params.lUnDelNoAnsNotif.clear();
				}

				// Read users lose their notifications and the list is redrawn.
				if(params.unReaded != null && params.unReaded.size() > 0)
				{
					NotifCreator.getInstance().DeleteNotif(params.unReaded);
					NotifCreator.getInstance().Notify(false);

					activity.users.Update();
				}
			}

			// Closed chats leave the lists even when no other part of the update applies.
			if (params.closeChats != null && params.closeChats.size() > 0) {
				if(activity.users != null) {
					activity.users.RemoveUsers(params.closeChats);
				}
			}

			activity.showGeneralNotif();
		}
	}

	/**
	 * Runs the commands posted through hCmd. Branches are tested in order and the first matching
	 * code wins.
	 */
	private static class CmdHandler extends Handler
	{
		private final WeakReference<Main> mActivity;

		private CmdHandler(Main activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			Main activity = mActivity.get();

			if (activity == null)
				return;

			if(msg.what == cmd_smenu_show_content)
			{
				if(activity.isNeedShowContent())
					activity.smenuShowContent(true);
			}
			else if(msg.what == cmd_show_context_menu_hide_user)
			{
				if(msg.obj == null)
					return;

				Main.AddDrawLog("ShowMenuOnlineUser - 1");

				activity.users.ShowMenuOnlineUser((UICollection.User)msg.obj);
			}
			else if (msg.what == cmd_expand_collapse_online_users)
			{
				activity.users.ExpandCollapasAll(msg.arg1);
			}
			else if (msg.what == cmd_update_users)
			{
				Main.AddDrawLog("UpdateAllForce - 1");
				activity.users.UpdateAllForce();
			}
			else if(msg.what == cmd_show_first_init_dialog)
			{
				if(msg.obj == null)
					return;

				StructFirstInitDialog s = (StructFirstInitDialog)msg.obj;
				activity.showFirstInitDialog(s.title, s.message, s.fi);
			}
			else if(msg.what == cmd_init_proc)
			{
				if(msg.obj == null)
					return;

				// The finished FirstInit is released. A null fi means it gave up: the operator is
				// logged out with its message, or with Auth.msg_error when the message is empty.
				// Otherwise the retry is queued at once, without a dialog.
				activity.fi = null;
				StructFirstInitDialog s = (StructFirstInitDialog)msg.obj;
				if(s.fi == null)
					activity.operLogout(logout_title_2,s.message.isEmpty() ? Auth.msg_error : s.message);
				else
					activity.submitFirstInit(activity.fi = s.fi);
			}
			else if (msg.what == 1) {
				if(activity.userInfo != null)
					activity.userInfo.ShowEdit(activity);
			}
			else if (msg.what == 3) {
				if(activity.userInfo != null)
					activity.userInfo.SetBan("1", activity);
				else if (activity.newUserInfo != null)
					activity.newUserInfo.SetBan("1", activity);
			}
			else if (msg.what == 4) {
				if(activity.userInfo != null)
					activity.userInfo.SetBan("0", activity);
				else if (activity.newUserInfo != null)
					activity.newUserInfo.SetBan("0", activity);
			}
			else if (msg.what == cmd_show_procmess_dialog) {

				activity.chat.ShowMenu((ChatAdapter.ViewHolder) msg.obj);
			}
			else if (msg.what == cmd_show_cancle_dialog) {

				activity.chat.ShowCancleDialog((ChatAdapter.ViewHolder) msg.obj);
			}
			else if (msg.what == cmd_show_copy_dialog) {

				if(msg.obj instanceof String)
					activity.chat.ShowMenu(msg.obj.toString(), true);
				else if(msg.obj instanceof ChatAdapter.Item)
					activity.chat.ShowMenu((ChatAdapter.Item) msg.obj);
			}
			else if (msg.what == cmd_show_copy_dialog_no_title) {

				activity.chat.ShowMenu(msg.obj.toString(), false);
			}
			else if (msg.what == cmd_show_copy_dialog_no_title_links) {

				List<String> l = (List<String>) msg.obj;

				activity.chat.ShowMenuLinks(l);
			}
			else if (msg.what == 7) {

				FileLog.e("this code not work 2");

			}
			else if (msg.what == 8) {
				if (operAuth == null)
					return;

				// obj is an Object[] of six: int, int, String, String, int, String. The operator
				// login is passed between the second and the third.
				Object[] o = (Object[]) msg.obj;

				activity.users.ShowMenuLastUsers(activity, (int) o[0], (int) o[1], operAuth.sJabber, (String) o[2], (String) o[3], (int) o[4], (String) o[5]);
			}
			else if (msg.what == 9) {
				if (operAuth == null)
					return;

				Object[] o = (Object[]) msg.obj;

				// obj is an Object[] of three: String, List<String>, String.
				activity.users.ShowMenuLastUsers(activity, (String) o[0], (List<String>) o[1], operAuth.sJabber, (String) o[2]);
			}
			else if (msg.what == 10) {

				// obj is one username or an array of them. On tablets, if DeleteUser reports that
				// the open chat was removed, the header is cleared. arg1 == 1 is passed on to
				// DeleteNotif.
				if (AndroidUtilities.isTablet() && msg.obj != null && (((msg.obj instanceof String) ? activity.chat.DeleteUser((String) msg.obj) : activity.chat.DeleteUser((String[]) msg.obj))))
				{
					activity.showChat(null, true);
				}

				if(msg.obj instanceof String)
					NotifCreator.getInstance().DeleteNotif(new String[]{(String) msg.obj},msg.arg1 == 1);
				else
					NotifCreator.getInstance().DeleteNotif((String[])msg.obj, msg.arg1 == 1);

				NotifCreator.getInstance().Notify(false);
			}
			else if (msg.what == 11) {

				activity.chat.ShowProcUser(curUser);

			}
			else if (msg.what == 12) {

				if(activity.userInfo != null)
					activity.userInfo.ShowSendChat(activity);

				if(activity.newUserInfo != null)
					activity.newUserInfo.ShowSendChat(activity);
			}
			else if (msg.what == cmd_show_phone_send) {

				activity.chat.ShowSendSMS(curUser);

			}

			else if (msg.what == cmd_show_email_send) {

				activity.chat.ShowEmailSend(curUser);

			}
			else if (msg.what == cmd_show_send_email) {

				activity.chat.SendEmail(curUser);

			}
			else if (msg.what == cmd_show_paid_dialog) {

				if(activity.userInfo != null)
					activity.userInfo.ShowPaidVersionAdvertiseDialog(activity);

			}
			else if (msg.what == cmd_show_add_templ) {

				String username = "",ques = "",ans = "",tags = "";

				if(msg.obj != null)
				{
					// obj is a String[4] of username, question, answer and tags. A null obj opens
					// an empty editor.
					String[] sa = (String[])msg.obj;

					username = sa[0];
					ques = sa[1];
					ans = sa[2];
					tags = sa[3];
				}

				activity.chat.ShowTemplEdit(username,ques,ans,tags);

			}
			else if (msg.what == cmd_remove_templ) {

				String key = "",username = "";

				if(msg.obj != null)
				{
					// obj is a String[2]: the key, then the username.
					String[] sa = (String[])msg.obj;

					key = sa[0];
					username = sa[1];
				}

				activity.chat.RemoveTempl(username, key);

			}
			else if (msg.what == cmd_notif_click) {

				// obj carries a notification action. Null or empty uses the activity's own intent.
				activity.showClickChat(msg.obj == null ? "" : msg.obj.toString());

			}
			else if (msg.what == cmd_show_proc_user) {

				if(msg.obj != null)
					activity.chat.ShowProcUser((UICollection.User)msg.obj);

			}
			else if (msg.what == cmd_delete_notif) {

				// arg1 == 1 is passed on to DeleteNotif. If the open user is in the array, its
				// header and finish button are refreshed.
				String[] sa = (String[])msg.obj;

				if(sa != null && sa.length > 0)
				{
					NotifCreator.getInstance().DeleteNotif(sa, msg.arg1 == 1);
					NotifCreator.getInstance().Notify(false);

					if(activity.curUsername != null && !activity.curUsername.isEmpty())
					{
						UICollection.User curUser = null;
						for (String s : sa)
						{
							if (activity.curUsername.equals(s))
							{
								synchronized (G.uiCollection)
								{
									curUser = G.uiCollection.Get(activity.curUsername);
								}
								break;
							}
						}
						if(curUser != null)
						{
							activity.updateProcQueBtn(curUser);
							activity.showActionBarChatElements(curUser);
						}
					}
				}
			}
			else if (msg.what == cmd_chat_adapter_update_del_notif) {

				String[] sa = (String[])msg.obj;

				if(sa != null && sa.length > 0)
				{
					NotifCreator.getInstance().DeleteNotif(sa, msg.arg1 == 1);
					NotifCreator.getInstance().Notify(false);

					if(activity.curUsername != null && !activity.curUsername.isEmpty())
					{
						UICollection.User curUser = null;
						for (String s : sa)
						{
							if (activity.curUsername.equals(s))
							{
								synchronized (G.uiCollection)
								{
									curUser = G.uiCollection.Get(activity.curUsername);
								}
								break;
							}
						}
						if(curUser != null)
						{
							activity.updateProcQueBtn(curUser);
							activity.showActionBarChatElements(curUser);
						}
					}
				}

				// Then the chat list redraws and scrolls to the bottom.
				if (activity.chat.adapter != null) {
					activity.chat.adapter.notifyDataSetChanged();
					activity.chat.ScrollBottom();
				}
			}
			else if (msg.what == cmd_update_action_bar) {

				if(curUser != null)
				{
					activity.updateProcQueBtn(curUser);
					activity.showActionBarChatElements(curUser);
				}

			}
			else if (msg.what == cmd_show_visitpages) {

				activity.showVisitPages();

			}
			else if (msg.what == cmd_show_content) {

				activity.smenuShowContent(true);
			}
			else if (msg.what == cmd_update_load_text) {

				if (activity.getApp() != null && activity.getApp().tvLoadingStatus != null)
				{
					// Empty text hides the label.
					String s = msg.obj.toString();
					if (!s.isEmpty()) {
						activity.getApp().tvLoadingStatus.setVisibility(View.VISIBLE);
						activity.getApp().tvLoadingStatus.setText(s);
					}
					else
						activity.getApp().tvLoadingStatus.setVisibility(View.GONE);
				}

			}
			else if (msg.what == cmd_show_toast) {

				// Toasts appear only when ForegroundDetector allows them.
				if (ForegroundDetector.isShowToast())
					Toast.makeText(activity.getBaseContext(),msg.obj.toString(),Toast.LENGTH_LONG).show();

			}
			else if (msg.what == cmd_update_userinfo) {

				if(activity.userInfo != null)
				{
					if(curUser != null)
						activity.userInfo.Update(curUser);
				}
				else if (activity.newUserInfo != null)
				{
					if(curUser != null) {
						activity.newUserInfo.Update(curUser);
					}
				}

			}

		}
	}

	/**
	 * Rebuilds both user lists. doInBackground takes a snapshot of the collection under its lock;
	 * onPostExecute hands it to the fragment and reopens the chat or the menu. The fields start
	 * empty, so a null contacts result still clears the lists.
	 */
	private static class UpdateUsersList extends AsyncTask<Void, Void, Boolean>
	{
		private List<UICollection.Site> sites = new ArrayList<>();
		private List<UICollection.Site> sitesTalks = new ArrayList<>();
		private List<List<UICollection.User>> sitesUsers = new ArrayList<>();
		private List<List<UICollection.User>> talks = new ArrayList<>();
		private Map<String, Integer[]> selectedForAll = new HashMap<>();
		private Map<String, Integer[]> selectedForLast = new HashMap<>();
		private Map<String, List<UICollection.Operator>> onlineOpers = new HashMap<>();
		private final WeakReference<Main> mActivity;

		private UpdateUsersList(Main activity)
		{
			mActivity = new WeakReference<>(activity);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			Main c = mActivity.get();
			if (c == null)
				return true;

			// The loading text is posted through hCmd because views cannot be touched from this
			// thread.
			c.hCmd.sendMessage(c.hCmd.obtainMessage(cmd_update_load_text, c.proc_new_clients));

			StructGetSelectMap selectMap;
			synchronized (G.uiCollection)
			{
				AddDrawLog("GetContacts - 2");

				StructGetContacts contacts = G.uiCollection.GetContacts();
				if(contacts != null)
				{
					sitesTalks = contacts.lGroupsLast;
					talks = contacts.lUsersLast;
					sites = contacts.lGroupsAll;
					sitesUsers = contacts.lUsersAll;
				}

				selectMap = G.uiCollection.GetSelectMap(sitesTalks, talks, sites, sitesUsers);
				onlineOpers = G.uiCollection.GetOnlineOpersOnSite();
			}

			if(selectMap != null)
			{
				selectedForLast = selectMap.last;
				selectedForAll = selectMap.all;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean res)
		{
			Main c = mActivity.get();
			if (c == null)
				return;

			c.Update(sitesTalks, talks, selectedForLast, sites, sitesUsers, selectedForAll, onlineOpers);

			if (AndroidUtilities.isTablet() && !AndroidUtilities.isPort())
			{
				c.chat.EndLoading();
				c.showTabMainLoading();
			}
			else
			{
				c.smenu.setSlidingEnabled(true);
				c.chat.EndLoading();
			}

			c.actionBarShow();

			// A chat named by the intent opens; otherwise the users menu shows if no chat is open.
			if (!c.showClickChat(""))
			{
				FileLog.d("smenuShowMenu - 4");

				if (Chat.curUser == null)
					c.smenuShowMenu();
			}
			else
				FileLog.d("chat was showing");

			// The chat keeps its bottom position only if it was already at the bottom.
			c.chat.UpdateChat(c.chat.IsScrollBottom());

			if (c.curUsername != null && !c.curUsername.isEmpty())
			{
				NotifCreator.getInstance().DeleteLast(c.curUsername);
				NotifCreator.getInstance().Notify(false);
			}

			c.showGeneralNotif();
		}
	}

	/**
	 * Logs out on the server with the token in params[2]. A null result or a code other than "1"
	 * returns null, and the activity then asks whether to log out anyway.
	 */
	private static class OperatorLogout extends AsyncTask<String, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(String... params) {

			MyJSONObject result = API.OperatorLogout(params[2]);

			if (result == null || !result.Get_str("code").equals("1"))
				return null;

			return true;
		}

		@Override
		protected void onPostExecute(Boolean res)
		{
			Main c = mActivity.get();
			if (c == null)
				return;

			c.hideProcessDialog();

			if(res == null || !res)
			{
				c.showDialogOnLogout(LocaleController.getString("ne_udalosy_otregistrirovatysya_na_servere_prodolghity", R.string.ne_udalosy_otregistrirovatysya_na_servere_prodolghity));
			}
			else
			{
				c.operLogout(null, null);
			}
		}

		private final WeakReference<Main> mActivity;

		private OperatorLogout(Main activity) {
			mActivity = new WeakReference<>(activity);
		}
	}

	/**
	 * Opens a client by the tag text cc. The returned userdata becomes a user with loadhistory 2,
	 * stored in the collection; without userdata, the server's descr becomes the error message.
	 */
	private static class SearchByHashTag extends AsyncTask<Void, Void, UICollection.User>
	{
		private String errMessage = "";
		private final WeakReference<Main> mActivity;
		private String cc;

		private SearchByHashTag(Main activity, String cc)
		{
			mActivity = new WeakReference<>(activity);
			this.cc = cc;
		}

		@Override
		protected UICollection.User doInBackground(Void... params)
		{
			MyJSONObject result = API.OpenClientByCc(cc);

			UICollection.User user = UICollection.User.create(result.Get_obj("userdata"));
			if(user != null)
			{
				user.loadhistory = 2;

				Map<String, UICollection.User> map = new HashMap<>();
				map.put(user.username, user);

				synchronized (G.uiCollection)
				{
					G.uiCollection.Update(map);
				}
			}
			else
				errMessage = result.Get_str("descr");

			return user;
		}

		@Override
		protected void onPostExecute(final UICollection.User user)
		{
			final Main c = mActivity.get();
			if (c == null)
				return;

			c.hideProcessDialog();

			if(user == null)
			{
				if(errMessage.isEmpty())
					errMessage = LocaleController.getString("obyekt_ne_nayden_vozmozhno_on_uzhe_byl_udalon", R.string.obyekt_ne_nayden_vozmozhno_on_uzhe_byl_udalon);

				c.showDialog(LocaleController.getString("soobshcheniye_sistemy", R.string.soobshcheniye_sistemy), errMessage,
						LocaleController.getString("mymenu_close_app", R.string.mymenu_close_app), "");
			}
			else
			{
				// The lists refresh first, and the chat opens 500 ms later as a click.
				Main.hListner(0, null);

				AndroidUtilities.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						c.showChat(user, true);
					}
				}, 500);
			}
		}
	}

	/**
	 * Sends a status change, and a 2 would be sent as 0. On success the config and the stored
	 * operator data are saved; on failure the menu returns to prevstatus with a toast. Example:
	 * invisible from online gives newstatus -1 and prevstatus 1.
	 */
	private static class SetOperOnline extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params) {

			Main c = mActivity.get();
			if (c == null)
				return false;

			MyJSONObject result = API.SetOperatorStatus(newstatus != 2 ? newstatus : 0);

			if (result == null || !result.Get_str("code").equals("1"))
				return false;

			Config.getInstance().Save(Main.operAuth == null ? "" : Main.operAuth.sJabber, Main.operStatus);
			synchronized (G.uiCollection)
			{
				G.uiCollection.SaveOperAuth();
			}

			return true;

		}

		@Override
		protected void onPostExecute(Boolean res)
		{
			Main c = mActivity.get();
			if (c == null)
				return;

			if(!res)
			{
				c.setOperStatus(prevstatus, "SetOperOnline Task");

				Toast.makeText(c.getBaseContext(),LocaleController.getString("ne_udalosy_izmenity_status", R.string.ne_udalosy_izmenity_status),Toast.LENGTH_LONG).show();
			}
			else
				PushService.Start();
		}

		private WeakReference<Main> mActivity;
		private int newstatus;
		private int prevstatus;

		private SetOperOnline(Main activity, int status, int preV)
		{
			mActivity = new WeakReference<>(activity);
			newstatus = status;
			prevstatus = preV;
		}
	}

	/**
	 * First-start setup in the background. A null result is an error and leads to logout with
	 * errMess. On success onPostExecute shows the screen, applies the lists and the status, queues
	 * FirstInit and starts the listener, in that order.
	 */
	private static class OnCreate extends AsyncTask<Void, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(Void... params) {

			Main c = mActivity.get();
			if (c == null)
				return false;

			c.hCmd.sendMessage(c.hCmd.obtainMessage(cmd_update_load_text, ""));

			// Settings are filled under their own lock.
			synchronized (Config.pref_settings)
			{
				Config.FillSettings();
			}

			boolean bInitOperAuth;
			synchronized (G.uiCollection)
			{
				// The database is opened once per process; a later task reuses it.
				if(!G.uiCollection.bInitDB)
				{
					G.uiCollection.ResetUsers();
					G.uiCollection.InitDB(c.getApplicationContext(), login, pass, channel, org,channelGCM, pOperStatus);
				}
				bInitOperAuth = G.uiCollection.bInitOperAuth;
			}

			// bAuth is true after a login on the Auth screen, and its data is applied and saved.
			// Otherwise the operator data must already be in the database: ErrCode 6 is returned
			// when bInitOperAuth is false, and 7 when no operator can be created from it.
			if(bAuth)
			{
				c.hCmd.sendMessage(c.hCmd.obtainMessage(cmd_update_load_text, c.proc_auth_update));

				operAuth = data.operatorAuth;
				mapMissChats = c.main.UpdateMissingChats(data.missChats, operAuth.sJabber);
				errMess = c.main.UpdateAuth(c.getApplicationContext(), data);
				if(!errMess.isEmpty())
				{
					return null;
				}

				synchronized (G.uiCollection)
				{
					operAuth = G.uiCollection.CloneOperAuth();
				}

				Config.getInstance().SavePrefAuth(operAuth.sJabber, "auth_flag", true, "main_logout", false);
			}
			else
			{
				if(!bInitOperAuth)
				{
					errMess = StrGen.G(LocaleController.getString("ne_udalosy_inicializirovaty_dannye_operatora", R.string.ne_udalosy_inicializirovaty_dannye_operatora), " (ErrCode 6).");
					return null;
				}

				synchronized (G.uiCollection)
				{
					operAuth = UICollection.OperatorAuth.create(G.uiCollection.GetOperAuth());
				}
				if(operAuth == null)
				{
					errMess = StrGen.G(LocaleController.getString("ne_udalosy_inicializirovaty_dannye_operatora", R.string.ne_udalosy_inicializirovaty_dannye_operatora), " (ErrCode 7).");
					return null;
				}

				Config.getInstance().SavePrefAuth(operAuth.sJabber, "cur_auth", false);
			}

			// Users listed for deletion are removed with their messages and notifications before
			// the params are built.
			synchronized (G.uiCollection)
			{
				usersUpdAndDel = G.uiCollection.GetUsernameUpdAndDel();
			}
			if(usersUpdAndDel != null)
			{
				synchronized (G.uiCollection)
				{
					G.uiCollection.DeleteUsersAndMess(usersUpdAndDel.del);
				}

				if(usersUpdAndDel.del != null && usersUpdAndDel.del.length() > 0)
				NotifCreator.getInstance().DeleteLast(usersUpdAndDel.del);
			}

			AddDrawLog("GetParamsForUpdIface - 6");

			this.params = c.main.GetParamsForUpdIface();

			Config.getInstance().FillHiddenUsers(operAuth.sJabber);

			// Stored group conditions, the status and the stop time come from the operator's
			// preferences.
			StructPrefFields p = Config.getInstance().GetPrefFields(operAuth.sJabber);
			if(p != null)
			{
				if(p.jsonGCULast != null && p.jsonGCULast.length() > 0)
				{
					UsersLastFragment.groupsCondition = p.jsonGCULast;
				}

				if(p.jsonGCUAll != null && p.jsonGCUAll.length() > 0)
				{
					UsersLastFragment.groupsCondition = p.jsonGCUAll;
				}

				Main.operStatus = p.operStatus;

				pOperStatus = p.operStatus;

				try
				{
					// A missing or invalid stored stop time becomes 0.
					stopTime = Long.parseLong(p.stopTime);
				}
				catch(Exception e)
				{
					stopTime = 0;
				}

				// After a fresh login, the stored status is sent right away.
				if(bAuth)
					API.SetOperatorStatus(Main.operStatus != 2 ? Main.operStatus : 0);
			}

			if(!G.in.bInit)
				G.in.Init(channel, data.push_time, local_time, login, lastMessID);

			if(operAuth == null)
			{
				synchronized (G.uiCollection)
				{
					operAuth = G.uiCollection.CloneOperAuth();
				}
			}

			// Glide requires clearDiskCache to run off the main thread, and this method does.
			if(BuildVars.IMAGE_PREVIEW)
			Glide.get(App.applicationContext).clearDiskCache();

			// Set last, so any earlier return leaves init undone.
			bInit = true;
			bCreate = true;

			return true;
		}

		@Override
		protected void onPostExecute(Boolean res)
		{
			Main c = mActivity.get();
			if (c == null)
				return;

			// Cleared so that a later fresh start loads the auth data again.
			Config.getInstance().data = null;

			if (c.getApp() != null && c.getApp().tvLoadingStatus != null)
				c.getApp().tvLoadingStatus.setVisibility(View.GONE);

			if(res == null)
			{
				c.operLogout(logout_title_2, errMess.isEmpty() ? Auth.msg_error : errMess);
			}
			else
			{
				if (AndroidUtilities.isTablet() && !AndroidUtilities.isPort())
				{
					FileLog.d("OnCreate Post : 2");
					c.chat.EndLoading();

					c.showTabMainLoading();
					c.actionBarShow();
				}
				else
				{
					FileLog.d("OnCreate Post : 1");

					c.smenu.setSlidingEnabled(true);
					if (!c.isShowChat())
					{
						c.smenuShowMenu();
					}
					else
					{
						if (!c.actionBarIsShow())
							c.actionBarShow();

						c.showClickChat("");
					}
				}

				c.Update(params);

				c.setOperStatus(Main.operStatus, "OnCreate Runnable");

				if (bAuth)
				{
					PushService.Start();
				}

				MyJSONArray un = null,unDel = null;
				if(usersUpdAndDel != null)
				{
					un = usersUpdAndDel.upd;
					unDel = usersUpdAndDel.del;

					if (unDel != null && unDel.length() > 0)
						NotifCreator.getInstance().Notify(false);
				}

				c.showGeneralNotif();

				// FirstInit gets the update and deletion lists and the missing chats gathered
				// above. The listener starts after it is queued.
				c.fi = c.initFirstInit(bAuth, un, unDel, mapMissChats, time, lastMessID);
				c.submitFirstInit(c.fi);

				c.startListner();
			}
		}

		private StructUpdateMissingChats mapMissChats = null;
		private StructUsernameUpdAndDel usersUpdAndDel = null;
		private In.Params params = null;
		StructAuthData data = null;

		String errMess;
		String login, pass, channel, org,channelGCM, time;
		long lastMessID,local_time;
		int pOperStatus;
		boolean bAuth;

		/**
		 * Runs on the UI thread when the task is created, and copies the auth fields that the
		 * background work uses.
		 */
		private OnCreate(Main main, StructAuthData data) {
			mActivity = new WeakReference<>(main);

			this.data = data;

			G.setTimeDiff((int) this.data.diff_msec);
			this.login = data.login;
			this.pass = data.pass;
			this.channel = data.operatorChannel;
			this.channelGCM = data.operatorChannelGCM;
			this.org = data.org;
			this.time = data.time;
			this.lastMessID = data.last_mess_id;
			this.pOperStatus = data.operatorStatus;
			this.local_time = data.local_time;
			this.bAuth = data.auth_flag;
		}

		private final WeakReference<Main> mActivity;
	}

	/**
	 * Brings the session in line with the server on the single worker. Without bAuth, one batched
	 * login request runs first; after that, subscriptions and short histories are sent. Each
	 * failure posts a new FirstInit with iteration plus one instead of looping here, and bCancle
	 * is checked between the steps.
	 */
	private class FirstInit implements Runnable
	{

		private boolean bCancle = false;
		private boolean bLogout = false;

		private MyJSONArray upd, del;
		private boolean bAuth;
		private StructUpdateMissingChats splitMissingChats;
		String errMess;
		private String time;
		private long lastMessID;
		private int iteration;

		private FirstInit(int iteration, boolean bAuth, MyJSONArray upd, MyJSONArray del, StructUpdateMissingChats splitMissingChats, String time, long lastMessID)
		{
			this.upd = upd;
			if (upd == null)
				this.upd = MyJSONArray.create();
			this.del = del;
			this.bAuth = bAuth;
			errMess = "";
			this.splitMissingChats = splitMissingChats;
			if(this.splitMissingChats == null)
				this.splitMissingChats = new StructUpdateMissingChats(null,null);
			this.time = time;
			this.lastMessID = lastMessID;
			this.iteration = iteration;
		}

		/**
		 * Called from stop on the UI thread. The flags take effect at the next check in run.
		 */
		private void Stop(boolean fLogout)
		{
			bLogout = fLogout;
			bCancle = true;
		}

		@Override
		public void run()
		{
			if(bCancle)
				return;

			UICollection.OperatorAuth operAuth;
			synchronized (G.uiCollection)
			{
				operAuth = G.uiCollection.CloneOperAuth();
			}
			if (operAuth == null)
				return;

			PushNotif pn = new PushNotif(getApplicationContext());
			String token = pn.GenerateToken(operAuth.sJabber,operAuth.sJabberPassword);

			API api = new API(MyJSONObject.create().Put("login",operAuth.sJabber).Put("password",operAuth.sJabberPassword).Put("token",token));

			// The first batch holds the login, the current status (2 sent as 0), new messages
			// since the last id or time, the subscribe and unsubscribe lists, and up to 10
			// unanswered histories.
			if (!bAuth)
			{
				api.AddMethod("operatorAuth",MyJSONObject.create());

				api.AddMethod("setOperatorStatus",MyJSONObject.create().Put("status",Main.operStatus == 2 ? 0 : Main.operStatus));

				MyJSONObject newMessagesParams = MyJSONObject.create();

				// lastMessID wins over time, and time holds milliseconds as text. With neither,
				// new messages are not requested.
				if(lastMessID > 0)
					newMessagesParams.Put("lastReceiveID",lastMessID);
				else if(!time.isEmpty())
					newMessagesParams.Put("dtFrom",new MySimpleDateFormat(MySimpleDateFormat.patternDateTime).Format(Long.parseLong(time),true));

				if(newMessagesParams.length() > 0)
				{
					newMessagesParams.Put("clientsInActiveChats",upd);
					api.AddMethod("clientsWithNewMessages",newMessagesParams);
				}

				if(upd != null && upd.length() > 0)
					api.AddMethod("subscribeOnUsers",MyJSONObject.create().Put("users",upd));

				if(del != null && del.length() > 0)
					api.AddMethod("unsubscribeFromUsers",MyJSONObject.create().Put("users",del));

				api.AddMethod("massGetHistory",MyJSONObject.create().Put("haveNoAnswer", 1).Put("limit", 10));
			}

			if (!bAuth)
			{
				api.Send();
				if(api.WasError())
				{
					// Three attempts in all: iterations 0 and 1 retry silently through
					// cmd_init_proc, and a failure at 2 gives up and logs out.
					if(iteration >= 2)
					{
						hCmd.sendMessage(hCmd.obtainMessage(cmd_init_proc, new StructFirstInitDialog(logout_title_2, LocaleController.getString("ne_udalos_avtorizovatsya", R.string.ne_udalos_avtorizovatsya), null)));
					}
					else
						hCmd.sendMessage(hCmd.obtainMessage(cmd_init_proc, new StructFirstInitDialog("", "", new FirstInit(++iteration, false, upd, del, splitMissingChats, time, lastMessID))));

					return;
				}

				Config.getInstance().SavePrefAuth(Main.operAuth.sJabber, "main_logout", false);

				StructGetAuthData result = main.GetAuthData(" (Main)",api.data.Get_obj("operatorAuth"),api.data.Get_obj("clientsWithNewMessages"),api.data.Get_obj("clientsInActiveChats"),api.data.Get_obj("massGetHistory"));

				if(!result.errMess.isEmpty())
				{
					hCmd.sendMessage(hCmd.obtainMessage(cmd_init_proc, new StructFirstInitDialog(logout_title_2, result.errMess, null)));
					return;
				}

				// After each step a cancel ends the run, and during logout the server session is
				// closed with the token.
				if(bCancle)
				{
					if(bLogout)
						API.OperatorLogout(token);

					return;
				}

				StructAuthData data = result.data;

				splitMissingChats = main.UpdateMissingChats(data.missChats, operAuth.sJabber);

				UICollection.OperatorAuth operatorAuth = data.operatorAuth;

				if(bCancle)
				{
					if(bLogout)
						API.OperatorLogout(token);

					return;
				}

				Config.getInstance().SavePrefAuth(operatorAuth.sJabber, "operatorChannel", operatorAuth.sOperatorChannel,
					"operatorChannelGCM", operatorAuth.sOperatorChannelGCM, "org", operatorAuth.sOrg, "cur_auth", true);

				if(bCancle)
				{
					if(bLogout)
						API.OperatorLogout(token);

					return;
				}

				// The static operator copy is replaced before UpdateAuth applies the rest.
				Main.operAuth = operatorAuth;

				errMess = main.UpdateAuth(getApplicationContext(), data);
				if(!errMess.isEmpty())
				{
					hCmd.sendMessage(hCmd.obtainMessage(cmd_init_proc, new StructFirstInitDialog(logout_title_2, errMess, null)));
					return;
				}

				// If chats were missing, the screen is refreshed now, before the second batch.
				if(splitMissingChats.mapMissChats.size() > 0)
				{
					AddDrawLog("GetParamsForUpdIface - 4");
					hListner.sendMessage(hListner.obtainMessage(0, main.GetParamsForUpdIface()));
				}
			}

			if(bCancle)
				return;

			api = new API(MyJSONObject.create());

			// With bAuth the first batch was skipped, so the subscriptions are sent here.
			if(bAuth)
			{
				if(upd != null && upd.length() > 0)
					api.AddMethod("subscribeOnUsers",MyJSONObject.create().Put("users",upd));

				if(del != null && del.length() > 0)
					api.AddMethod("unsubscribeFromUsers",MyJSONObject.create().Put("users",del));
			}

			MyJSONArray un = MyJSONArray.create(splitMissingChats.mapMissChats);

			// Missing chats are subscribed in the same request under a separate call name,
			// subscribeOnUsers2.
			if(un.length() > 0)
				api.AddMethod("subscribeOnUsers",MyJSONObject.create().Put("users",un),"subscribeOnUsers2");

			// Histories of 2 messages each are requested for upd after filtering it with the
			// missing chats, or for the missing chats' update list when nothing remains.
			MyJSONArray unf = upd.FilterUnique(splitMissingChats.mapMissChats);
			if(unf.length() == 0 && splitMissingChats.update != null && splitMissingChats.update.length() > 0)
				unf = splitMissingChats.update;
			if(unf.length() > 0)
				api.AddMethod("massGetHistory",MyJSONObject.create().Put("usernames",unf).Put("limit", 2));

			api.Send();
			if(api.WasError())
			{
				// Retries here use bAuth true, so the login is not repeated. Starting from
				// iteration 0, failures at 0, 1 and 2 retry silently; at 3 a dialog offers one
				// more try with empty lists, and every later failure does the same.
				if(iteration >= 3)
				{
					hCmd.sendMessage(hCmd.obtainMessage(cmd_show_first_init_dialog, new StructFirstInitDialog(logout_title_2, LocaleController.getString("ne_udalos_peredat_informatsiyu_na_server", R.string.ne_udalos_peredat_informatsiyu_na_server), new FirstInit(++iteration, true, MyJSONArray.create(), MyJSONArray.create(), splitMissingChats, "", -1))));
				}
				else
					hCmd.sendMessage(hCmd.obtainMessage(cmd_init_proc, new StructFirstInitDialog("", "", new FirstInit(++iteration, true, upd, del, splitMissingChats, "", -1))));

				return;
			}

			main.UpdateMassGetHistory(api.data.Get_obj("massGetHistory"));

			AddDrawLog("GetParamsForUpdIface - 5");

			// A full refresh of the screen ends the run.
			hListner.sendMessage(hListner.obtainMessage(0, main.GetParamsForUpdIface()));
		}

	}

	/**
	 * fi null means give up, and CmdHandler then logs out.
	 */
	private class StructFirstInitDialog
	{
		public String title;
		public String message;
		private FirstInit fi;

		private StructFirstInitDialog(String title, String mess, FirstInit fi)
		{
			this.title = title;
			this.message = mess;
			this.fi = fi;

		}
	}

	/**
	 * The same instance is scheduled again after each pass, so its fields persist across passes.
	 * checkToken and updateUsers keep a failed request to resend, and storedStatus keeps the
	 * server's stored status, or -100 when there is none.
	 */
	private class Listner implements Runnable
	{

		private boolean bCancle = false;
		private boolean bFirst = true;
		private API checkToken = null, updateUsers = null;
		private int storedStatus = -100;

		/**
		 * While a request waits for resend, no new one is built.
		 */
		private boolean isRepeatApiSend()
		{
			return checkToken != null || updateUsers != null;
		}

		private void cancle()
		{
			bCancle = true;
		}

		/**
		 * Returns false only when the server answered without code 1, which makes the caller log
		 * out. A send failure returns true: in the background with no other activity launched, the
		 * request is dropped; otherwise it is kept for the next pass.
		 */
		private boolean checkToken()
		{
			API api = null;

			if (!isRepeatApiSend())
			{
				StructUsernameUpdAndDel usernameUpdAndDel;
				synchronized (G.uiCollection)
				{
					usernameUpdAndDel = G.uiCollection.GetUsernameUpdAndDel();
				}
				// Deleted users are removed first and the screen is refreshed.
				if (usernameUpdAndDel != null)
				{
					if (usernameUpdAndDel.del != null && usernameUpdAndDel.del.length() > 0)
					{
						synchronized (G.uiCollection)
						{
							G.uiCollection.DeleteUsersAndMess(usernameUpdAndDel.del);
						}

						if (usernameUpdAndDel.del != null && usernameUpdAndDel.del.length() > 0)
						{
							NotifCreator.getInstance().DeleteLast(usernameUpdAndDel.del);
						}

						AddDrawLog("GetParamsForUpdIface - 1");

						hListner.sendMessage(hListner.obtainMessage(0, main.GetParamsForUpdIface()));
					}
				}


				api = new API(MyJSONObject.create());

				api.AddMethod("checkToken",MyJSONObject.create().Put("avatars_size", Avatar.Size()));

				String time = Config.getInstance().GetLastModified(getApplicationContext(), operAuth.sJabber);
				long lastMessID = Config.getInstance().GetLastMessID(getApplicationContext(), operAuth.sJabber);

				MyJSONObject newMessagesParams = MyJSONObject.create();

				if(lastMessID > 0)
					newMessagesParams.Put("lastReceiveID",lastMessID);
				else if(!time.isEmpty())
					newMessagesParams.Put("dtFrom",new MySimpleDateFormat(MySimpleDateFormat.patternDateTime).Format(Long.parseLong(time),true));

				api.AddMethod("clientsWithNewMessages",newMessagesParams);
				api.AddMethod("massGetHistory",MyJSONObject.create().Put("haveNoAnswer", 1).Put("limit", 10));
			}
			else
			{
				api = checkToken;
				if(api == null)
					return true;
			}

			api.Send();

			FileLog.d("checkToken - gogogogo");
			if (api.WasError())
			{
				FileLog.d("checkToken - \u043e\u0448\u0438\u0431\u043a\u0430");
				if (ForegroundDetector.isBackground() && !ForegroundDetector.isLaunchOtherActivity())
					return true;
				else
					checkToken = api;

				return true;
			}

			StructUsernameUpdAndDel usernameUpdAndDel;
			synchronized (G.uiCollection)
			{
				usernameUpdAndDel = G.uiCollection.GetUsernameUpdAndDel();
			}

			checkToken = null;

			MyJSONObject res = api.data.Get_obj("checkToken");
			if (res != null && res.length() > 0 && res.Get_int("code",0) == 1)
			{
				MyJSONObject comet = res.Get_obj("comet");

				// The server time is applied only for a new request, not for a resent one.
				if (G.in.bInit && !isRepeatApiSend() && !comet.Get_str("time").isEmpty())
				{
					FileLog.d("Reader SetTime");

					G.in.SetTime(comet.Get_str("time"));
				}

				storedStatus = res.Get_int("storedOperatorStatus",-100);

				// A stored 0 or 2 both become 0 here, and ListnerHandler then shows 0 as 2.
				if(storedStatus == 2)
					storedStatus = 0;

				StructUpdateMissingChats splitMissingChats = main.UpdateMissingChats(main.GetMissingChats(api.data.Get_obj("clientsWithNewMessages").Get_obj("clientsWithNewMessages"), api.data.Get_obj("massGetHistory")), operAuth.sJabber);

				MyJSONArray unp = MyJSONArray.create(splitMissingChats.mapMissChats);
				MyJSONArray unUpd = MyJSONArray.create();
				if(usernameUpdAndDel != null && usernameUpdAndDel.upd != null && usernameUpdAndDel.upd.length() > 0)
					unUpd = usernameUpdAndDel.upd.FilterUnique(splitMissingChats.mapMissChats);

				if(unp.length() > 0)
				{
					AddDrawLog("GetParamsForUpdIface - 2");

					In.Params params = main.GetParamsForUpdIface();
					// If the open chat is among the missing ones, its messages are attached so the
					// handler refreshes the chat.
					if (curUser != null && splitMissingChats.mapMissChats.get(curUser.username) != null && splitMissingChats.mapChatsOnUpdate != null)
					{
						params.mMessages = splitMissingChats.mapChatsOnUpdate;
					}
					hListner.sendMessage(hListner.obtainMessage(0, params));
				}

				updateUsers(unp, unUpd);

				return true;
			}

			return false;
		}

		/**
		 * Subscribes the missing chats and loads 2-message histories for the rest. When nothing
		 * was added, no request is sent; a failed request is kept for resend.
		 */
		private void updateUsers(MyJSONArray unp, MyJSONArray unUpd)
		{
			API api = null;
			if (!isRepeatApiSend())
			{
				api = new API(MyJSONObject.create());

				if(unp.length() > 0)
					api.AddMethod("subscribeOnUsers",MyJSONObject.create().Put("users", unp));

				if(unUpd.length() > 0)
					api.AddMethod("massGetHistory",MyJSONObject.create().Put("usernames", unUpd).Put("limit", 2));
			}
			else
			{
				api = updateUsers;
				if(api == null)
					return;
			}

			if (api.WillBeSending())
			{
				api.Send();

				if (!api.WasError())
				{
					main.UpdateMassGetHistory(api.data.Get_obj("massGetHistory"));
					updateUsers = null;

					AddDrawLog("GetParamsForUpdIface - 3");
					hListner.sendMessage(hListner.obtainMessage(0, main.GetParamsForUpdIface()));
				}
				else
				{
					updateUsers = api;
				}
			}
		}

		/**
		 * A repeat of the last event is not added, so a, a, b is stored as a, b.
		 */
		private void addEvent(String event)
		{
			synchronized (lastEvents)
			{
				if (!lastEvents.isEmpty() && lastEvents.get(lastEvents.size() - 1).equals(event))
					return;

				lastEvents.add(event);
			}
		}

		private final List<String> lastEvents = new ArrayList<>();

		public String getEvents() {

			String s = "";

			synchronized (lastEvents)
			{
				Iterator<String> i = lastEvents.iterator();
				while (i.hasNext())
				{
					s += i.next() + "\n";
				}
			}

			return s;
		}

		// one pass of the polling loop
		private void main()
		{
			// A pass starts the sender, may check the token, sends a pong, polls, and then posts
			// the result to ListnerHandler.
			long sleep = 1000;

			try
			{
				MessagesSender.Start();

				if (!G.in.bInit)
				{
					addEvent("!G.in.bInit : notInit");
					return;
				}

				// This reads as (operAuth != null && bCheckToken) || isRepeatApiSend(), so a
				// pending resend runs on every pass even without a login.
				if (operAuth != null && bCheckToken || isRepeatApiSend())
				{
					bCheckToken = false;

					// The token is checked only after 360000 ms (six minutes) since the last stop,
					// and a resend ignores that limit. bCheckToken is already cleared, so a short
					// pause does not lead to a check later.
					if(System.currentTimeMillis() - stopTime >= 360000 || isRepeatApiSend())
					{
						if (!checkToken())
						{
							addEvent("operLogout");
							operLogout(logout_title_2, LocaleController.getString("vash_token_nedeystvitelen", R.string.vash_token_nedeystvitelen));
							return;
						}

						// A check still waiting for resend also retries a waiting updateUsers
						// request.
						if (checkToken != null)
							updateUsers(MyJSONArray.create(), MyJSONArray.create());
					}
				}

				// The first pass sends a pong at once; later passes use the configured delay and
				// the operator login.
				if(bFirst)
					Config.getInstance().Pong();
				else
					Config.getInstance().Pong(Config.getInstance().GetDelayMsecAfterPong(),operAuth == null ? null : operAuth.sJabber);

				In.Params params = G.in.Get(5000, 15000);
				bFirst = false;

				// The pass sleeps 100 ms after an empty poll and 1000 ms otherwise. The scheduler
				// adds its own 1000 ms delay after the pass ends.
				sleep = (params == null ? 100 : 1000);

				// A stored status forces a params object to exist, so the handler sees the status
				// on each pass.
				if (storedStatus != -100) {
					if(params == null)
						params = new In.Params();

					params.operStatus = storedStatus;
				}

				// A cancel that arrives after the poll discards its result.
				if (bCancle)
				{
					bCancle = false;
					addEvent("wasCanceled");
					return;
				}

				if(params != null && params.subscribeOnUsers != null && params.subscribeOnUsers.length() > 0 && operAuth != null)
				{
					API.SubscribeOnUsers(params.subscribeOnUsers);
				}

				// A null params is still posted, and ListnerHandler then builds the params itself.
				hListner.sendMessage(hListner.obtainMessage(0, params));

				addEvent("Listner working");
			}
			catch (Exception e)
			{
				FileLog.d("my","InRunnable : \u041e\u0448\u0438\u0431\u043a\u0430 : " + e.toString());
				// The pass ends without sleeping. Catching here matters because an exception
				// escaping run would stop scheduleWithFixedDelay from running later passes.
				addEvent(e.toString());
				e.printStackTrace();
				return;
			}

			try
			{
				// cancel(true) in stopListner interrupts this sleep.
				Thread.sleep(sleep);
			}
			catch (Exception e) {}
		}

		@Override
		public void run()
		{
			main();
		}
	}
}
