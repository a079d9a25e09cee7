package com.renvovan.rbchat.logic.sns_friend;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.renvovan.rbchat.AppHarness;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.FriendsListProvider;
import com.renvovan.rbchat.logic.contact.FriendListFragment;
import com.renvovan.rbchat.logic.main.LoginActivity;
import com.renvovan.rbchat.logic.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.MessageFormat;

import stubserver.Store;
import stubserver.StubServer;

/**
 * What the tests of the contacts and friend screens share: the server stand-in with the accounts
 * alice and bob, the app logged in as alice on its main screen, and reading what the screens show.
 */
public abstract class FriendsTesting
{
	protected final AppHarness app = new AppHarness();
	protected StubServer server;
	protected Store.User alice;
	protected Store.User bob;
	protected MainActivity main;

	@Before
	public void startAndLogin() throws Exception
	{
		server = startServer();
		alice = AppHarness.account(server, "alice", "secret1");
		bob = AppHarness.account(server, "bob", "secret2");
		beforeLogin();
		main = login(app, "alice", "secret1");
	}

	/** What a test class sets up on the server before alice logs in. */
	protected void beforeLogin()
	{
	}

	@After
	public void stop()
	{
		AppHarness.release();
		server.stop();
	}

	/** The server stand-in, with the app's state reset as a new process has it. */
	public static StubServer startServer() throws Exception
	{
		AppHarness.resetAppState();
		shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		return AppHarness.startServer();
	}

	/** Makes a and b friends on the server. */
	public static void makeFriends(StubServer server, Store.User a, Store.User b)
	{
		synchronized (server.store)
		{
			server.store.friendsOf(a.uid).add(b.uid);
			server.store.friendsOf(b.uid).add(a.uid);
		}
	}

	/** Launches the app and logs in as loginName, up to the main screen with the roster loaded. */
	public static MainActivity login(AppHarness app, String loginName, String password) throws Exception
	{
		app.launch();
		LoginActivity login = app.pickNode("test");
		AppHarness.submitLogin(login, loginName, password);
		app.runUntil("the main screen", () -> app.showing(MainActivity.class), 30_000);
		return (MainActivity) app.current();
	}

	/** Shows the contacts tab of the main screen; its fragment. */
	public static FriendListFragment openContactsTab(AppHarness app, MainActivity main) throws InterruptedException
	{
		((ViewPager) main.findViewById(R.id.contentViewPager)).setCurrentItem(1);
		app.runUntil("the contacts tab", () -> contactsOf(main) != null && contactsOf(main).getView() != null, 10_000);
		return contactsOf(main);
	}

	private static FriendListFragment contactsOf(MainActivity main)
	{
		for (Fragment f : main.getSupportFragmentManager().getFragments())
		{
			if (f instanceof FriendListFragment)
				return (FriendListFragment) f;
		}
		return null;
	}

	/** The list of the contacts tab. */
	public static RecyclerView usersOf(FriendListFragment contacts)
	{
		return contacts.getView().findViewById(R.id.usersRecyclerView);
	}

	public static FriendsListProvider roster()
	{
		return MyApplication.getInstance2().getIMClientManager().getFriendsListProvider();
	}

	/** The item view at an adapter position of a list, once laid out. */
	public static View row(RecyclerView list, int position)
	{
		RecyclerView.ViewHolder vh = list.findViewHolderForAdapterPosition(position);
		return vh == null ? null : vh.itemView;
	}

	public static String text(View parent, int id)
	{
		if (parent == null)
			return null;
		TextView v = parent.findViewById(id);
		return v == null ? null : v.getText().toString();
	}

	/** The text of the latest toast, plain or with the app's own view. */
	public static String latestToast()
	{
		Toast t = ShadowToast.getLatestToast();
		if (t == null)
			return null;
		if (t.getView() != null && t.getView().findViewById(R.id.common_toast_text) != null)
			return text(t.getView(), R.id.common_toast_text);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The latest dialog, if it is showing. */
	public static Dialog dialog()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Taps a button of the latest dialog (R.id.fw_alert_dialog_btnPositive, ...). */
	public static void tapDialog(int buttonId)
	{
		dialog().findViewById(buttonId).performClick();
	}

	/** A string of the app with its MessageFormat arguments. */
	public static String format(int stringId, Object... args)
	{
		return MessageFormat.format(AppHarness.app().getString(stringId), args);
	}
}
