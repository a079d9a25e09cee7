package com.renvovan.rbchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;

import com.renvovan.rbchat.logic.chat_group.impl.ProhibitSpeechCheckerProvider;
import com.renvovan.rbchat.logic.main.LoginActivity;
import com.renvovan.rbchat.service.GeniusService;
import com.renvovan.rbchat.network.http.AWSS3Config;
import com.renvovan.rbchat.service.GeniusService;
import com.renvovan.rbchat.sqlite.AlarmsHistoryTable;
import com.renvovan.rbchat.sqlite.ChatHistoryTable;
import com.renvovan.rbchat.sqlite.GroupChatHistoryTable;
import com.renvovan.rbchat.sqlite.MessageLanguageTable;
import com.renvovan.rbchat.sqlite.MyDataBase;
import com.renvovan.rbchat.sqlite.PrivateChatHistoryTable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.renvovan.mobileimsdk.android.ClientCoreSDK;
import stubserver.Store;
import stubserver.StubServer;

/**
 * Runs the app in Robolectric against the server stand-in: launches the manifest's launcher
 * activity, starts each activity the app starts, and runs the main looper while the app's
 * network work completes (the server answers from its own threads).
 */
public class AppHarness
{
	private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

	/**
	 * Starts the server stand-in on its usual ports (those the app is set to), waiting while
	 * another run holds them.
	 */
	public static StubServer startServer(String... settings) throws Exception
	{
		long deadline = System.currentTimeMillis() + 300_000;
		while (true)
		{
			// all three free first: a start that fails half-way keeps the ports it took
			if (free(7901) && free(8080) && free(9300))
			{
				try
				{
					return StubServer.start(StubServer.parse(settings));
				}
				catch (BindException e)
				{
					if (System.currentTimeMillis() > deadline)
						throw e;
				}
			}
			if (System.currentTimeMillis() > deadline)
				throw new BindException("the server stand-in's ports stay taken");
			Thread.sleep(500);
		}
	}

	private static boolean free(int port)
	{
		try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")))
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/** The app-wide state a process starts with (Robolectric keeps static fields between tests). */
	public static void resetAppState()
	{
		MyApplication.s3Config = new AWSS3Config();
		MyApplication.serviceSetting = null;
		MyApplication.user = null;
		MyApplication.token = null;
		MyApplication.appHearthCheckFlag = -1;
		// the groups' send-rate checkers (an earlier test's counts of a group id)
		ProhibitSpeechCheckerProvider.getInstance().clear();
		// the local databases: each test is a new install, so the singletons that hold an earlier
		// test's (closed) databases go too: the app's tables and the AWS SDK's transfer records
		for (Class<?> c : new Class<?>[]{MyDataBase.class, AlarmsHistoryTable.class, ChatHistoryTable.class,
				PrivateChatHistoryTable.class, GroupChatHistoryTable.class, MessageLanguageTable.class})
			clearStatic(c, c);
		Class<?> updater = transferClass("TransferStatusUpdater");
		Class<?> dbUtil = transferClass("TransferDBUtil");
		clearStatic(updater, updater);
		clearStatic(updater, dbUtil);
		try
		{
			Field listeners = updater.getDeclaredField("LISTENERS");
			listeners.setAccessible(true);
			((Map<?, ?>) listeners.get(null)).clear();
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
		clearStatic(dbUtil, transferClass("TransferDBBase"));
		clearStatic(TransferNetworkLossHandler.class, TransferNetworkLossHandler.class);
		// the service that the main screen binds, as the system would start it
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), GeniusService.class),
				Robolectric.setupService(GeniusService.class).onBind(null));
	}

	/** A class of the AWS SDK's TransferUtility (most are package-private). */
	private static Class<?> transferClass(String name)
	{
		try
		{
			return Class.forName("com.amazonaws.mobileconnectors.s3.transferutility." + name);
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Sets c's static fields of the given type to null (a counter of c's to 0). */
	private static void clearStatic(Class<?> c, Class<?> type)
	{
		for (Field f : c.getDeclaredFields())
		{
			if (!Modifier.isStatic(f.getModifiers()) || (f.getType() != type && f.getType() != AtomicInteger.class))
				continue;
			try
			{
				f.setAccessible(true);
				if (f.getType() == type)
					f.set(null, null);
				else
					((AtomicInteger) f.get(null)).set(0);
			}
			catch (IllegalAccessException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** Ends what a test leaves running: the IM link. */
	public static void release()
	{
		ClientCoreSDK.getInstance().release();
	}

	public static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Launches the activity of the manifest's launcher intent, as the home screen does. */
	public Activity launch()
	{
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(intent);
	}

	/** Starts the activity of an explicit intent of the app. */
	@SuppressWarnings("unchecked")
	public Activity start(Intent intent)
	{
		try
		{
			ComponentName c = intent.getComponent();
			bindServices();
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(c.getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			started.add(controller);
			return controller.get();
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Robolectric binds no service by itself: the main screen's GeniusService is handed over here. */
	private static void bindServices()
	{
		GeniusService service = Robolectric.setupService(GeniusService.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), GeniusService.class), service.onBind(null));
	}

	/**
	 * Runs the main looper (and its clock) until cond holds, starting each activity of the app
	 * that gets started meanwhile.
	 */
	public void runUntil(String what, BooleanSupplier cond, long timeoutMs) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			followStarted();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out waiting for " + what + "; shown: " + describe(current()));
			Thread.sleep(20);
		}
	}

	/** Runs the main looper for a while. */
	public void run(long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			followStarted();
			Thread.sleep(20);
		}
	}

	private void followStarted()
	{
		Intent next;
		while ((next = shadowOf(app()).getNextStartedActivity()) != null)
		{
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName()))
				start(next);
		}
	}

	/** The latest started activity that is not finishing. */
	public Activity current()
	{
		for (int i = started.size() - 1; i >= 0; i--)
		{
			Activity a = started.get(i).get();
			if (!a.isFinishing() && !a.isDestroyed())
				return a;
		}
		return null;
	}

	/** Whether the latest live activity is of cls. */
	public boolean showing(Class<? extends Activity> cls)
	{
		Activity a = current();
		return a != null && cls.isInstance(a);
	}

	/** Makes an account on the server, as a registration does. */
	public static Store.User account(StubServer server, String loginName, String password)
	{
		synchronized (server.store)
		{
			Store.User u = server.store.newUser();
			u.password = password;
			u.info.addProperty("user_mail", loginName);
			u.info.addProperty("nickname", loginName);
			return u;
		}
	}

	/**
	 * On the login screen: agrees to the first-launch agreement, picks the node once the node
	 * list is in and waits for its settings.
	 */
	public LoginActivity pickNode(String node) throws InterruptedException
	{
		runUntil("the login screen", () -> showing(LoginActivity.class), 20_000);
		LoginActivity login = (LoginActivity) current();
		agreeFirstLaunch(this);
		Spinner nodes = login.findViewById(R.id.spinner_server_selector);
		runUntil("the node list", () -> nodes.getCount() > 1 || !nodes.isEnabled(), 20_000);
		for (int i = 0; i < nodes.getCount(); i++)
		{
			if (node.equals(nodes.getItemAtPosition(i)) && nodes.getSelectedItemPosition() != i)
				nodes.setSelection(i);
		}
		runUntil("the node's settings", () -> MyApplication.serviceSetting != null, 20_000);
		return login;
	}

	/** On the login screen: fills in the form, agrees to the terms and taps Login. */
	public static void submitLogin(LoginActivity login, String loginName, String password)
	{
		((EditText) login.findViewById(R.id.login_form_uidEdit)).setText(loginName);
		((EditText) login.findViewById(R.id.login_form_passwordEdit)).setText(password);
		((CheckBox) login.findViewById(R.id.login_form_agreeLisenseCb)).setChecked(true);
		login.findViewById(R.id.login_form_submigBtn).performClick();
	}

	/** Agrees in the login screen's first-launch agreement dialog, if it shows. */
	public static void agreeFirstLaunch(AppHarness h)
	{
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing() && d.findViewById(R.id.btn_agree) != null)
			d.findViewById(R.id.btn_agree).performClick();
	}

	/** Whether an activity of cls was started. */
	public boolean started(Class<? extends Activity> cls)
	{
		for (ActivityController<? extends Activity> c : started)
		{
			if (cls.isInstance(c.get()))
				return true;
		}
		return false;
	}

	/** The first view of type cls in v's tree. */
	public static <T extends View> T find(View v, Class<T> cls)
	{
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
			{
				T found = find(g.getChildAt(i), cls);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The activity's class and the texts shown in its window. */
	public static String describe(Activity a)
	{
		if (a == null)
			return "(no activity)";
		List<String> texts = new ArrayList<>();
		collectTexts(a.getWindow().getDecorView(), texts);
		return a.getClass().getSimpleName() + " " + texts;
	}

	public static void collectTexts(View v, List<String> texts)
	{
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				collectTexts(g.getChildAt(i), texts);
		}
	}
}
