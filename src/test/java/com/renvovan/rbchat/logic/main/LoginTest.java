/*
 * Checks the login screen against a stub server started with visitor login allowed. Each test
 * resets the app's state, launches, picks the "test" node, and then logs in, is refused, logs in
 * as a visitor or leaves. Results are read from the shown screen, the IM client's connection, the
 * server's store (under its lock) and the saved preferences.
 */
package com.renvovan.rbchat.logic.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.selsatec.android.widget.alert.AlertDialog;
import com.renvovan.rbchat.AppHarness;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.alarm.AlarmsFragment;
import com.renvovan.rbchat.logic.main.loginimpl.LoginInfoToSave;
import com.renvovan.rbchat.utils.PreferencesToolkits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import net.renvovan.mobileimsdk.android.ClientCoreSDK;
import stubserver.Store;
import stubserver.StubServer;

/**
 * The login screen: account and password, visitor, the checks before a login, and leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	private final AppHarness app = new AppHarness();
	private StubServer server;

	@Before
	public void setUp() throws Exception
	{
		// Clears saved logins and settings so a previous test cannot log in automatically.
		AppHarness.resetAppState();
		shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// landfall_state=1 is the server setting the visitor test depends on.
		server = AppHarness.startServer("setting.landfall_state=1");
	}

	@After
	public void tearDown()
	{
		AppHarness.release();
		server.stop();
	}

	@Test
	public void loginOpensMainOnTheConversationListWithTheImLinkUp() throws Exception
	{
		Store.User alice = AppHarness.account(server, "alice", "secret1");
		app.launch();
		LoginActivity login = app.pickNode("test");
		// The name is typed in mixed case; the saved login below expects it lowercased.
		AppHarness.submitLogin(login, "Alice", "secret1");

		app.runUntil("the main screen", () -> app.showing(MainActivity.class), 30_000);
		MainActivity main = (MainActivity) app.current();
		ViewPager pager = main.findViewById(R.id.contentViewPager);
		assertEquals(0, pager.getCurrentItem());
		Fragment page = main.getSupportFragmentManager().getFragments().get(0);
		assertTrue(page instanceof AlarmsFragment);
		assertEquals(View.VISIBLE, page.getView().getVisibility());
		assertTrue(ClientCoreSDK.getInstance().isConnectedToServer());
		// The server's store is read under its own lock, as the server's threads also change it.
		synchronized (server.store)
		{
			assertTrue(server.im.isOnline(alice.uid));
		}
		assertEquals(alice.uid, MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid());
		// kept for the next start: the node (saved before the login, so under no user, where the
		// start reads it) and the login (the name as sent: lowercased)
		assertEquals("test", PreferencesToolkits.getAppDefaultSharedPreferences(AppHarness.app(), false)
				.getString(PreferencesToolkits.SHARED_PREFERENCES_INVITATION_CODE, ""));
		LoginInfoToSave saved = PreferencesToolkits.getDefaultLoginName(AppHarness.app());
		assertEquals("alice", saved.getLoginName());
		assertEquals("secret1", saved.getLoginPsw());
		assertTrue(saved.isAutoLogin());
		assertEquals(alice.uid, MyApplication.user.getUser_uid());
	}

	@Test
	public void aWrongPasswordIsRefusedWithItsMessage() throws Exception
	{
		AppHarness.account(server, "alice", "secret1");
		app.launch();
		LoginActivity login = app.pickNode("test");
		AppHarness.submitLogin(login, "alice", "wrong");

		// The refusal is awaited as the latest toast's exact text; the 1.5 s after it checks that
		// the screen stays on login.
		app.runUntil("the refusal", () -> "wrong login name or password".equals(ShadowToast.getTextOfLatestToast()), 20_000);
		app.run(1500);
		assertTrue(app.showing(LoginActivity.class));
		assertFalse(ClientCoreSDK.getInstance().isConnectedToServer());
		synchronized (server.store)
		{
			// No token may have been issued for the refused login.
			assertTrue(server.store.tokens.isEmpty());
		}
	}

	@Test
	public void anEmptyAccountIsRefusedBeforeAnyCall() throws Exception
	{
		List<String> loginCalls = new ArrayList<>();
		// Every call to REST endpoint "1009" is recorded and failed, so any login attempt would
		// show up in the list.
		server.rest("1009", call -> {
			loginCalls.add(call.newData);
			return StubServer.Answer.fail("no");
		});
		app.launch();
		LoginActivity login = app.pickNode("test");
		// Two spaces count as an empty name: the error is set on the name field and no call is
		// made.
		AppHarness.submitLogin(login, "  ", "secret1");
		app.run(1500);

		EditText uid = login.findViewById(R.id.login_form_uidEdit);
		assertEquals(login.getString(R.string.login_form_validate_login_name_empty), String.valueOf(uid.getError()));
		assertTrue(loginCalls.isEmpty());
		assertTrue(app.showing(LoginActivity.class));
	}

	@Test
	public void visitorLoginWhenTheServerAllowsIt() throws Exception
	{
		app.launch();
		LoginActivity login = app.pickNode("test");
		View visitor = login.findViewById(R.id.btnVisitor);
		assertEquals(View.VISIBLE, visitor.getVisibility());
		// The fields are left empty to show that visitor login needs no account or password.
		AppHarness.submitLogin(login, "", "");
		visitor.performClick();

		app.runUntil("the main screen", () -> app.showing(MainActivity.class), 30_000);
		assertTrue(ClientCoreSDK.getInstance().isConnectedToServer());
		String uid = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid();
		LoginInfoToSave saved = PreferencesToolkits.getDefaultLoginName(AppHarness.app());
		// A visitor's saved login name is "visitor" plus the uid it was given, with an empty
		// password.
		assertEquals("visitor" + uid, saved.getLoginName());
		assertEquals("", saved.getLoginPsw());
	}

	@Test
	public void backOnLoginAsksThenLogsOutAndExits() throws Exception
	{
		app.launch();
		LoginActivity login = app.pickNode("test");
		// Back on the login screen asks first; confirming logs out and kills the app's process,
		// which the shadow records instead of dying.
		login.onBackPressed();
		app.run(200);

		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		TextView message = confirm.findViewById(R.id.fw_alert_dialog_message);
		assertEquals(login.getString(R.string.login_form_exit_app_tip), message.getText().toString());
		confirm.findViewById(R.id.fw_alert_dialog_btnPositive).performClick();
		app.run(500);

		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(ClientCoreSDK.getInstance().isConnectedToServer());
	}
}
