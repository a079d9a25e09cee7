/*
 * Drives the app's start-up in Robolectric against a StubServer that each test starts with its own
 * settings. The tests cover a plain launch through the splash to the login screen's node list, a
 * relaunch that skips login with a saved invitation code and account, a forced update that stops
 * the start, and the code screen shown when the node list can't be read. setUp resets the shared
 * app state before each test. tearDown releases the app and stops whichever server is left in the
 * field, so a test that swaps servers must store the last one there.
 */
package com.renvovan.rbchat.logic.main;

import static com.renvovan.rbchat.AccountTesting.dialogShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.renvovan.lan.LanUtil;
import com.renvovan.rbchat.AppHarness;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.main.loginimpl.LoginInfoToSave;
import com.renvovan.rbchat.utils.PreferencesToolkits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;

import stubserver.StubServer;

/**
 * The app's start: the launcher, the saved node with auto-login, and the invitation code entry.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	/**
	 * One harness per test instance, used to launch screens and to wait on labelled conditions
	 * with a timeout in milliseconds.
	 */
	private final AppHarness app = new AppHarness();
	/**
	 * Stays null until a test starts a server; tearDown stops only a non-null one.
	 */
	private StubServer server;

	@Before
	public void setUp()
	{
		AppHarness.resetAppState();
		shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
	}

	@After
	public void tearDown()
	{
		AppHarness.release();
		if (server != null)
			server.stop();
	}

	@Test
	public void launchWithNoSavedNodeGoesFromSplashToLogin() throws Exception
	{
		server = AppHarness.startServer();
		assertTrue(app.launch() instanceof SplashActivity);
		app.runUntil("the login screen", () -> app.showing(LoginActivity.class), 20_000);
		Spinner nodes = app.current().findViewById(R.id.spinner_server_selector);
		// The node list fills in after the screen shows, so its size is polled; it ends with two
		// entries, the node named "test" at position 1.
		app.runUntil("the node list", () -> nodes.getCount() == 2, 20_000);
		assertEquals("test", nodes.getItemAtPosition(1));
	}

	@Test
	public void restartWithSavedNodeAndLoginOpensMainWithoutLogin() throws Exception
	{
		server = AppHarness.startServer("sensitive.words=foo,bar", "setting.sensitive_version=2");
		AppHarness.account(server, "alice", "secret1");
		// Saving the invitation code and the login before launch is what lets this start skip the
		// login screen, as the assertFalse below checks.
		PreferencesToolkits.setInvitationCode(AppHarness.app(), "test");
		PreferencesToolkits.saveDefaultLoginName(AppHarness.app(), new LoginInfoToSave("alice", "secret1", true));

		app.launch();
		app.runUntil("the main screen", () -> app.showing(MainActivity.class), 30_000);
		assertFalse(app.started(LoginActivity.class));
		// The object store config comes from the saved node and points at the loopback address the
		// StubServer runs on.
		assertEquals("127.0.0.1", MyApplication.s3Config.ip);
		// the settings and the sensitive words of the saved node
		app.runUntil("the sensitive words", () -> "foo|bar".equals(LanUtil.getStringData(AppHarness.app(), "shield")), 10_000);
	}

	@Test
	public void aForcedUpdateInSettingsThatComeAfterTheFadeHoldsTheStart() throws Exception
	{
		server = AppHarness.startServer("setting.need_update=1", "setting.force_update=1");
		PreferencesToolkits.setInvitationCode(AppHarness.app(), "test");
		// the server holds its answers while the fade ends and the node's config loads
		synchronized (server.store)
		{
			// Launch and the 4000 ms run happen while this thread holds the store's monitor;
			// leaving the block releases the server's held answers, including the update flags.
			app.launch();
			app.run(4000);
		}
		String offer = AppHarness.app().getString(R.string.login_form_have_latest_version_descrption);
		app.runUntil("the update offer", () -> dialogShows(offer), 20_000);
		// The extra second shows that the update dialog stops the start rather than only delaying
		// the login screen.
		app.run(1000);
		assertFalse(app.started(LoginActivity.class));
	}

	@Test
	public void withNoNodeListTheInvitationCodeIsEnteredOnCodeActivity() throws Exception
	{
		// the object store is down (its port drops every connection): the login screen can't
		// list the nodes and asks for a code
		server = AppHarness.startServer("s3.port=9301");
		// The server is started with s3.port=9301, and holdPort then takes 9300, where every
		// connection is accepted and closed at once.
		ServerSocket down = holdPort(9300);
		app.launch();
		// This is the longest wait in the file, because the code screen shows only after the login
		// screen fails to read the node list.
		app.runUntil("the code screen", () -> app.showing(CodeActivity.class), 60_000);
		// The failing setup is torn down and a server with default settings is started, so the
		// code entered next can be looked up; the field is updated for tearDown.
		server.stop();
		down.close();
		server = AppHarness.startServer();
		CodeActivity code = (CodeActivity) app.current();

		EditText field = findEditText(code);
		field.setText("test");
		findJoinButton(code).performClick();

		// Waiting on serviceSetting as well makes sure the node's settings have loaded before the
		// saved code and config are checked.
		app.runUntil("the login screen", () -> app.showing(LoginActivity.class) && MyApplication.serviceSetting != null, 20_000);
		assertEquals("test", PreferencesToolkits.getInvitationCode(AppHarness.app()));
		assertEquals("127.0.0.1", MyApplication.s3Config.ip);
		Spinner nodes = app.current().findViewById(R.id.spinner_server_selector);
		assertEquals("test", nodes.getSelectedItem());
		// After joining by code, the selector shows that code's node and can't be changed.
		assertFalse(nodes.isEnabled());
	}

	@Test
	public void anUnknownCodeIsRefused() throws Exception
	{
		server = AppHarness.startServer();
		// The code screen is started directly, without the splash or login.
		CodeActivity code = (CodeActivity) app.start(new Intent(AppHarness.app(), CodeActivity.class));
		findEditText(code).setText("nosuchnode");
		findJoinButton(code).performClick();
		String invalid = code.getString(R.string.invalid_code);
		app.runUntil("the refusal", () -> invalid.equals(ShadowToast.getTextOfLatestToast()), 20_000);
		// A refused code leaves the saved invitation code as the empty string and keeps the code
		// screen open.
		assertEquals("", PreferencesToolkits.getInvitationCode(AppHarness.app()));
		assertTrue(app.showing(CodeActivity.class));
	}

	/** Takes the port (waiting while another run has it) and drops every connection to it. */
	private static ServerSocket holdPort(int port) throws Exception
	{
		// Binding is retried every 500 ms for as long as it fails with BindException, so this
		// blocks until the port is free; other exceptions go to the caller.
		while (true)
		{
			try
			{
				// The socket is bound to loopback only, with a backlog of 50.
				ServerSocket s = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
				Thread t = new Thread(() -> {
					// Once the caller closes the socket, accept throws, the catch swallows it and
					// isClosed ends the loop.
					while (!s.isClosed())
					{
						try
						{
							s.accept().close();
						}
						catch (Exception e)
						{
							// closed
						}
					}
				});
				// As a daemon, the thread never keeps the JVM alive if the socket is left open.
				t.setDaemon(true);
				t.start();
				return s;
			}
			catch (BindException e)
			{
				Thread.sleep(500);
			}
		}
	}

	private static EditText findEditText(CodeActivity code)
	{
		// Both finders match by class alone in the window's view tree, with no id, so they rely on
		// what AppHarness.find returns for the code screen's layout.
		return AppHarness.find(code.getWindow().getDecorView(), EditText.class);
	}

	private static Button findJoinButton(CodeActivity code)
	{
		return AppHarness.find(code.getWindow().getDecorView(), Button.class);
	}
}
