/*
 * Robolectric tests that drive the wallet screens against a StubServer started anew for each test.
 * setUp resets the app, grants notifications, creates two accounts and makes them friends in the
 * server store. Each test logs in as alice through the login UI, acts on the screens, then checks
 * balances or pay-password answers on the server over plain HTTP. The other accounts never touch
 * the UI: rest() and api() post JSON straight to the server, and rest() first registers a fresh
 * token for the acting user in the store.
 */
package com.renvovan.lan.activity.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvovan.lan.activity.SafeSettingActivity;
import com.renvovan.lan.view.PacketPopup;
import com.renvovan.lan.view.PasswordInput;
import com.renvovan.rbchat.AppHarness;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.main.LoginActivity;
import com.renvovan.rbchat.logic.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import stubserver.Store;
import stubserver.StubServer;
import stubserver.WalletCalls;

/**
 * The wallet: balance, pay password, payout accounts, withdraw, bills and red packets, through the
 * wallet screens over the server stand-in. The other user acts by its own calls to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletTest
{
	/**
	 * Shared by every test and helper here to start screens, run the looper for fixed times and
	 * wait for conditions under a named time limit.
	 */
	private final AppHarness app = new AppHarness();
	private StubServer server;
	/**
	 * alice is the account logged into the app; bob, and carol in the group test, act only through
	 * direct server calls.
	 */
	private Store.User alice, bob;

	@Before
	public void setUp() throws Exception
	{
		AppHarness.resetAppState();
		shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// Started anew for each test and stopped in tearDown, after the app harness is released.
		// The three key=value settings are handed over as given.
		server = AppHarness.startServer("setting.amount_bag_state=1", "setting.red_packet_state=1", "setting.safe_state=1");
		alice = AppHarness.account(server, "alice", "secret1");
		bob = AppHarness.account(server, "bob", "secret2");
		// The store is changed under its own lock, the same lock every helper here takes before
		// touching it. Both directions are added so each account lists the other as a friend.
		synchronized (server.store)
		{
			server.store.friendsOf(alice.uid).add(bob.uid);
			server.store.friendsOf(bob.uid).add(alice.uid);
		}
	}

	@After
	public void tearDown()
	{
		AppHarness.release();
		server.stop();
	}

	@Test
	public void walletShowsTheBalanceAndHasAPayPasswordSetByTwoMatchingEntries() throws Exception
	{
		// Credited before login, so the wallet's first load already shows ¥20.00.
		WalletCalls.credit(server, alice.uid, "20");
		login();
		MyWalletActivity wallet = (MyWalletActivity) app.start(new Intent(AppHarness.app(), MyWalletActivity.class));
		TextView money = wallet.findViewById(R.id.tvMoney);
		app.runUntil("the balance", () -> "¥20.00".equals(money.getText().toString()), 10_000);

		// no pay password yet: the wallet asks for one
		app.runUntil("the pay password screen", () -> app.showing(PayPasswordActivity.class), 10_000);
		PayPasswordActivity pay = (PayPasswordActivity) app.current();
		type(pay, "123456");
		type(pay, "654321");
		// Two different entries make the screen toast the mismatch and stay open. The server still
		// refuses 123456 with 10024, so nothing was saved.
		assertEquals(pay.getString(R.string.etPasswordDifferent), ShadowToast.getTextOfLatestToast());
		assertFalse(pay.isFinishing());
		assertEquals(10024, verify("123456").get("code").getAsInt());
		// After the mismatch, entering 123456 once more is enough for the screen to finish; the
		// test needs no fresh pair of entries.
		type(pay, "123456");
		app.runUntil("the pay password set", pay::isFinishing, 10_000);

		// The app's own user record now reports is_pay as 1, and the server accepts only the
		// password that was set.
		assertEquals(Integer.valueOf(1), MyApplication.user.is_pay());
		assertEquals(0, verify("123456").get("code").getAsInt());
		assertEquals(10024, verify("654321").get("code").getAsInt());
	}

	@Test
	public void thePayPasswordIsChangedFromTheSafetySettings() throws Exception
	{
		login();
		// Set straight through the API rather than the screens, so this test covers only the
		// change made from the safety settings.
		setPayPassword("123456");
		SafeSettingActivity safe = (SafeSettingActivity) app.start(new Intent(AppHarness.app(), SafeSettingActivity.class));
		safe.findViewById(R.id.tvResetPayPassword).performClick();
		app.runUntil("the pay password screen", () -> app.showing(PayPasswordActivity.class), 10_000);
		PayPasswordActivity pay = (PayPasswordActivity) app.current();
		type(pay, "246810");
		// Typing the new password twice finishes the screen. Afterwards the server accepts the new
		// password and refuses the old one with 10024.
		type(pay, "246810");
		app.runUntil("the pay password changed", pay::isFinishing, 10_000);

		assertEquals(0, verify("246810").get("code").getAsInt());
		assertEquals(10024, verify("123456").get("code").getAsInt());
	}

	@Test
	public void payoutAccountsAreAddedAndDeletedAndAWithdrawalTakesTheAmount() throws Exception
	{
		WalletCalls.credit(server, alice.uid, "20");
		login();
		ChoiceWithdrawActivity choice = (ChoiceWithdrawActivity) app.start(new Intent(AppHarness.app(), ChoiceWithdrawActivity.class));
		// The first payout account is added through its form, which closes once the account is
		// saved.
		choice.findViewById(R.id.flAddAlipay).performClick();
		app.runUntil("the Alipay form", () -> app.showing(AddAlipayActivity.class), 10_000);
		Activity alipay = app.current();
		((EditText) alipay.findViewById(R.id.etAlipayAccount)).setText("alice@pay.example");
		((EditText) alipay.findViewById(R.id.etAlipayName)).setText("Alice");
		alipay.findViewById(R.id.btnEnter).performClick();
		app.runUntil("the Alipay account added", alipay::isFinishing, 10_000);

		choice.findViewById(R.id.flAddBank).performClick();
		app.runUntil("the bank form", () -> app.showing(AddBankActivity.class), 10_000);
		Activity bank = app.current();
		// Confirming an empty bank form only shows the please-input toast that names the account
		// field.
		bank.findViewById(R.id.btnEnter).performClick();
		assertEquals(bank.getString(R.string.pleaseInput, bank.getString(R.string.account)), ShadowToast.getTextOfLatestToast());
		((EditText) bank.findViewById(R.id.etBankAccount)).setText("6222000011112222");
		((EditText) bank.findViewById(R.id.etAccountName)).setText("Alice");
		((EditText) bank.findViewById(R.id.tvBank)).setText("City Bank");
		bank.findViewById(R.id.btnEnter).performClick();
		app.runUntil("the bank account added", bank::isFinishing, 10_000);

		// a new look at the accounts: delete the bank card, choose the Alipay account
		choice = (ChoiceWithdrawActivity) app.start(new Intent(AppHarness.app(), ChoiceWithdrawActivity.class));
		// A newly started choice screen loads both lists again. The test waits until each list
		// holds the one account just added.
		RecyclerView banks = choice.findViewById(R.id.rvBank), alipays = choice.findViewById(R.id.rvAlipay);
		app.runUntil("the accounts", () -> banks.getAdapter().getItemCount() == 1 && alipays.getAdapter().getItemCount() == 1, 10_000);
		// The short extra run lets the lists lay out, so findViewHolderForAdapterPosition(0) below
		// returns a holder rather than null.
		app.run(200);
		banks.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvDelete).performClick();
		// Deleting asks for confirmation in a dialog, and its right button confirms. confirm is
		// kept so the later withdrawal answer can be told apart from it.
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.btn_dialog_right).performClick();
		app.runUntil("the bank card deleted", () -> banks.getAdapter().getItemCount() == 0, 10_000);
		// Tapping the remaining account picks it and finishes the choice screen right away, as the
		// assert on the next line shows.
		alipays.findViewHolderForAdapterPosition(0).itemView.performClick();
		assertTrue(choice.isFinishing());

		WithdrawActivity withdraw = (WithdrawActivity) app.start(new Intent(AppHarness.app(), WithdrawActivity.class));
		// The withdraw screen shows the account picked on the choice screen.
		assertEquals("alice@pay.example", ((TextView) withdraw.findViewById(R.id.tvAccount)).getText().toString());
		withdraw.findViewById(R.id.btnEnter).performClick();
		// Without an amount, confirming only toasts the amount prompt.
		assertEquals(withdraw.getString(R.string.etMoney), ShadowToast.getTextOfLatestToast());
		((EditText) withdraw.findViewById(R.id.etMoney)).setText("5");
		withdraw.findViewById(R.id.btnEnter).performClick();
		// The answer is a new dialog that is showing, hence the check against the earlier delete
		// confirmation. The server balance is then 20 - 5 = 15.00.
		app.runUntil("the withdrawal answer", () -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing(), 10_000);
		assertEquals("15.00", WalletCalls.balance(server, alice.uid));
	}

	@Test
	public void theRechargeStandInCreditsNothing() throws Exception
	{
		login();
		Activity charge = app.start(new Intent(AppHarness.app(), ChargeActivity.class));
		// an empty amount asks nothing
		charge.findViewById(R.id.btnEnter).performClick();
		app.run(300);
		// Either no dialog was ever shown or the last one is closed, so the empty tap opened
		// nothing.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		((EditText) charge.findViewById(R.id.etMoney)).setText("50");
		charge.findViewById(R.id.btnEnter).performClick();
		app.runUntil("the payment answer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10_000);
		// Even after the payment dialog for 50 shows, the balance is still 0.00.
		assertEquals("0.00", WalletCalls.balance(server, alice.uid));
	}

	@Test
	public void aBillOpensWithItsDate() throws Exception
	{
		// The test relies on this credit leaving an entry in the bill list, which it waits for
		// below.
		WalletCalls.credit(server, alice.uid, "20");
		login();
		BillActivity bills = (BillActivity) app.start(new Intent(AppHarness.app(), BillActivity.class));
		RecyclerView list = bills.findViewById(R.id.rvMain);
		app.runUntil("the bill", () -> list.getAdapter().getItemCount() > 0 && list.findViewHolderForAdapterPosition(0) != null, 10_000);
		list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.clMain).performClick();
		app.runUntil("the bill's detail", () -> app.showing(BillInfoActivity.class), 10_000);
		String time = ((TextView) app.current().findViewById(R.id.tvTime)).getText().toString();
		// Only the year prefix is checked, taken from the device clock, so the detail time must
		// start with the year. The time text doubles as the failure message.
		assertTrue(time, time.startsWith(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
	}

	@Test
	public void aFriendRedPacketAsksThePayPasswordAndIsOpenedOnTheOtherSide() throws Exception
	{
		// Ten is credited, while the packets below ask for 50 and then 3. The first must be
		// refused for balance, and the second leaves 7.00.
		WalletCalls.credit(server, alice.uid, "10");
		login();
		setPayPassword("123456");

		// The int argument is 0 here and 2 in the group test, where sendPacket also fills in a
		// count. sendPacket returns with the verify screen in front.
		SendPacketActivity send = sendPacket(SendPacketActivity.Companion.getIntent(AppHarness.app(), 0, bob.uid), "50");
		// a wrong pay password is refused and nothing is sent
		VerifyPayPasswordActivity verify = (VerifyPayPasswordActivity) app.current();
		type(verify, "000000");
		// The refusal toast is the string named after 10024, the same code verify() gets for a
		// wrong password.
		app.runUntil("the refusal", () -> verify.getString(R.string.e10024).equals(ShadowToast.getTextOfLatestToast()), 10_000);
		assertFalse(verify.isFinishing());
		// the right one lets it go: a balance too low is refused
		payWith(send, verify, "123456");
		// The balance refusal shows on the send screen once the verify result is handed back. The
		// send screen stays open, and the server balance stays at 10.00.
		app.runUntil("the refusal", () -> send.getString(R.string.e10023).equals(ShadowToast.getTextOfLatestToast()), 10_000);
		assertFalse(send.isFinishing());
		assertEquals("10.00", WalletCalls.balance(server, alice.uid));

		SendPacketActivity send2 = sendPacket(SendPacketActivity.Companion.getIntent(AppHarness.app(), 0, bob.uid), "3");
		payWith(send2, (VerifyPayPasswordActivity) app.current(), "123456");
		app.runUntil("the packet sent", send2::isFinishing, 10_000);
		assertEquals("7.00", WalletCalls.balance(server, alice.uid));
		// Taken from the server's message log, because bob's own open call below needs the id.
		String packetId = packetSentTo(bob.uid);

		// bob opens it: alice's chat gets the packet status message
		assertEquals(0, packetCall(bob, packetId).get("code").getAsInt());
		// Bob was never credited, so his whole balance is the packet.
		assertEquals("3.00", WalletCalls.balance(server, bob.uid));
		// The open made on the server must reach alice's app as a type-95 message in her chat with
		// bob.
		app.runUntil("the status message", () -> lastMessage(bob.uid, 95) != null, 10_000);

		// Opened directly by packet id from whatever screen is current.
		PacketInfoActivity.Companion.startActivity(app.current(), packetId);
		app.runUntil("the packet details", () -> app.showing(PacketInfoActivity.class), 10_000);
		RecyclerView takers = app.current().findViewById(R.id.rvMain);
		app.runUntil("who took it", () -> takers.getAdapter().getItemCount() == 1 && takers.findViewHolderForAdapterPosition(0) != null, 10_000);
		// The amount view of this row is looked up through the other R class, imported by its full
		// name, not through the app's R.
		TextView share = takers.findViewHolderForAdapterPosition(0).itemView.findViewById(com.white.sugar.im.R.id.tvMoney);
		assertEquals("3.00", share.getText().toString());
	}

	@Test
	public void aPacketFromAFriendIsOpenedInThePopup() throws Exception
	{
		// Here bob is the sender and gets the credit, while alice, logged in, only receives.
		WalletCalls.credit(server, bob.uid, "10");
		login();
		// The packet body is built by hand and posted as bob through rest(), so no sending screen
		// is involved. money is 4.5, and alice later gets all of it as 4.50.
		JsonObject packet = new JsonObject();
		packet.addProperty("money", 4.5);
		packet.addProperty("to", alice.uid);
		packet.addProperty("notes", "for you");
		packet.addProperty("msg_type", 3);
		packet.addProperty("amount", 1);
		packet.addProperty("reb_packet_type", 0);
		packet.addProperty("chat_type", 0);
		// rest() returns the inner reply decoded from returnValue; code 0 means the send went
		// through.
		assertEquals(0, rest(bob, 1019, 28, 38, packet).get("code").getAsInt());
		app.runUntil("the packet message", () -> lastMessage(bob.uid, 3) != null, 10_000);

		Activity main = app.current();
		// The popup is built and shown directly from the received message, so the test does not go
		// through the chat screen.
		PacketPopup popup = new PacketPopup(main, lastMessage(bob.uid, 3));
		popup.showAtLocation((View) main.findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
		popup.getContentView().findViewById(R.id.ivOpen).performClick();
		app.runUntil("the packet details", () -> app.showing(PacketInfoActivity.class), 10_000);
		TextView mine = app.current().findViewById(R.id.tvMoney);
		// The details screen's tvMoney shows alice's share once it has loaded, and the server has
		// paid the same 4.50.
		app.runUntil("my share", () -> "4.50".equals(mine.getText().toString()), 10_000);
		assertEquals("4.50", WalletCalls.balance(server, alice.uid));

		// opened once: a second look takes nothing more
		assertEquals(0, packetCall(alice, lastMessageId(bob.uid)).get("code").getAsInt());
		// A repeated open still answers 0, but the balance stays at 4.50, so the share is paid
		// once.
		assertEquals("4.50", WalletCalls.balance(server, alice.uid));
	}

	@Test
	public void aGroupPacketIsSharedAmongTheMembersWhoOpenIt() throws Exception
	{
		// A third account, so the group packet has two takers besides the sender.
		Store.User carol = AppHarness.account(server, "carol", "secret3");
		synchronized (server.store)
		{
			// The group is written straight into the store under its lock, with all three accounts
			// as members. Its ids and member count are strings.
			Store.Group g = new Store.Group("900");
			g.info.addProperty("g_id", "900");
			g.info.addProperty("g_name", "friends");
			g.info.addProperty("g_member_count", "3");
			for (Store.User u : new Store.User[]{alice, bob, carol})
			{
				JsonObject m = new JsonObject();
				m.addProperty("user_uid", u.uid);
				m.addProperty("g_id", "900");
				g.members.put(u.uid, m);
			}
			server.store.groups.put("900", g);
		}
		WalletCalls.credit(server, alice.uid, "10");
		login();
		setPayPassword("123456");

		// Type 2 addresses group "900", and sendPacket fills in a count of 2. Sending 6 leaves
		// 4.00 of alice's 10.
		SendPacketActivity send = sendPacket(SendPacketActivity.Companion.getIntent(AppHarness.app(), 2, "900"), "6");
		payWith(send, (VerifyPayPasswordActivity) app.current(), "123456");
		app.runUntil("the packet sent", send::isFinishing, 10_000);
		assertEquals("4.00", WalletCalls.balance(server, alice.uid));
		String packetId = packetSentTo("900");

		assertEquals(0, packetCall(bob, packetId).get("code").getAsInt());
		assertEquals(0, packetCall(carol, packetId).get("code").getAsInt());
		// all taken
		assertEquals(1, packetCall(alice, packetId).get("code").getAsInt());
		// Only the sum of both shares is checked. compareTo is used so that 6.00 and 6.0 count as
		// equal; for example, shares of 2.50 and 3.50 pass.
		assertEquals(0, new BigDecimal(WalletCalls.balance(server, bob.uid))
				.add(new BigDecimal(WalletCalls.balance(server, carol.uid))).compareTo(new BigDecimal("6.00")));
	}

	private void login() throws Exception
	{
		app.launch();
		LoginActivity login = app.pickNode("test");
		AppHarness.submitLogin(login, "alice", "secret1");
		app.runUntil("the main screen", () -> app.showing(MainActivity.class), 30_000);
		// Waited on separately from the main screen. Later asserts read MyApplication.user, and
		// api() calls use MyApplication.token.
		app.runUntil("the lan user", () -> MyApplication.user != null, 10_000);
	}

	/** Types a whole pay password into the screen's six-cell input. */
	private void type(Activity screen, String password) throws InterruptedException
	{
		PasswordInput input = screen.findViewById(R.id.passwordInput);
		// The whole password goes in with one setText. The run after it gives the screen time to
		// act on it before the caller checks toasts or finishing.
		input.getEditText().setText(password);
		app.run(300);
	}

	/** Fills in the amount on the packet screen and taps send: the pay password is asked. */
	private SendPacketActivity sendPacket(Intent intent, String amount) throws InterruptedException
	{
		SendPacketActivity send = (SendPacketActivity) app.start(intent);
		((EditText) send.findViewById(R.id.etMoney)).setText(amount);
		// A group packet (type 2 in the intent) also needs a share count, fixed here at 2.
		if (intent.getIntExtra("type", 0) == 2)
			((EditText) send.findViewById(R.id.etCount)).setText("2");
		send.findViewById(R.id.btnSendPacket).performClick();
		// Returns with the verify screen in front, so callers take it from app.current().
		app.runUntil("the pay password check", () -> app.showing(VerifyPayPasswordActivity.class), 10_000);
		return send;
	}

	/** Enters the pay password and hands its result back to the packet screen, as the system does. */
	private void payWith(SendPacketActivity send, VerifyPayPasswordActivity verify, String password) throws InterruptedException
	{
		type(verify, password);
		app.runUntil("the pay password accepted", verify::isFinishing, 10_000);
		// The finished verify screen's result code and data are passed to the send screen through
		// receiveResult. This is what makes the send screen go on with the send.
		shadowOf(send).receiveResult(verify.getIntent(), shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
	}

	private void setPayPassword(String password) throws Exception
	{
		// State 1 sets the password through the API with the app's own token, so login() must run
		// first.
		JsonObject q = new JsonObject();
		q.addProperty("state", 1);
		q.addProperty("pay_psw", password);
		assertEquals(0, api(MyApplication.token, "user/setPayPwd", q).get("code").getAsInt());
	}

	private JsonObject verify(String password) throws Exception
	{
		// State 4 checks a password: the tests get code 0 when it matches the one set and 10024
		// otherwise.
		JsonObject q = new JsonObject();
		q.addProperty("state", 4);
		q.addProperty("pay_psw", password);
		return api(MyApplication.token, "user/setPayPwd", q);
	}

	/** The id of the latest red packet message the server sent to a chat. */
	private String packetSentTo(String to)
	{
		// Walks the store's messages newest first, so the latest packet to that chat wins. ty 3
		// marks a packet message, and its m field is itself a JSON string holding reb_packet_id.
		synchronized (server.store)
		{
			for (int i = server.store.messages.size() - 1; i >= 0; i--)
			{
				Store.Msg m = server.store.messages.get(i);
				JsonObject body = JsonParser.parseString(m.data).getAsJsonObject();
				if (m.to.equals(to) && body.get("ty").getAsInt() == 3)
					return JsonParser.parseString(body.get("m").getAsString()).getAsJsonObject().get("reb_packet_id").getAsString();
			}
		}
		// No packet message to that chat was found, so the test fails here.
		throw new AssertionError("no packet sent to " + to);
	}

	/** The latest message of msgType in the app's chat with uid, or null. */
	private static Message lastMessage(String uid, int msgType)
	{
		// Reads the app-side list of the chat with uid and scans it from the end, so the latest
		// matching message is returned.
		List<Message> list = MyApplication.getInstance2().getIMClientManager().getMessagesProvider()
				.getMessages(AppHarness.app(), uid).getDataList();
		for (int i = list.size() - 1; i >= 0; i--)
		{
			if (list.get(i).getMsgType() == msgType)
				return list.get(i);
		}
		return null;
	}

	private static String lastMessageId(String uid)
	{
		Message m = lastMessage(uid, 3);
		assertNotNull(m);
		// The message text is the packet JSON, whose reb_packet_id is what packetCall needs.
		return JsonParser.parseString(m.getText()).getAsJsonObject().get("reb_packet_id").getAsString();
	}

	/** Opens a packet as user would: 1019-28-38 with msg_type 10. */
	private JsonObject packetCall(Store.User user, String packetId) throws Exception
	{
		JsonObject q = new JsonObject();
		q.addProperty("reb_packet_id", packetId);
		// The tests get code 0 for an open, including a repeated one, and 1 once a group packet's
		// shares are all gone.
		q.addProperty("msg_type", 10);
		return rest(user, 1019, 28, 38, q);
	}

	/** A "rest_post" call of user (with a token of its own); the answer's BaseResponse. */
	private JsonObject rest(Store.User user, int p, int j, int a, JsonObject newData) throws Exception
	{
		// Each call registers a fresh random token for user in the store, so any account can call
		// without logging into the app.
		String token = UUID.randomUUID().toString();
		synchronized (server.store)
		{
			server.store.tokens.put(token, user.uid);
		}
		newData.addProperty("token", token);
		JsonObject env = new JsonObject();
		env.addProperty("processorId", p);
		env.addProperty("jobDispatchId", j);
		env.addProperty("actionId", a);
		// The envelope's fields match DataFromClient's, and newData is sent as a JSON string. The
		// reply's returnValue is also a JSON string, so it is parsed a second time.
		env.addProperty("newData", newData.toString());
		env.addProperty("doInput", true);
		JsonObject answer = post("/rest_post", env);
		return JsonParser.parseString(answer.get("returnValue").getAsString()).getAsJsonObject();
	}

	private JsonObject api(String token, String path, JsonObject body) throws Exception
	{
		// Unlike rest(), api() puts the given token into the body and creates none.
		body.addProperty("token", token);
		return post("/api/" + path, body);
	}

	private JsonObject post(String path, JsonObject body) throws Exception
	{
		// Posts UTF-8 JSON to the server's local HTTP port and parses the whole reply as one JSON
		// object. An error status makes getInputStream throw, which fails the test.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.httpPort() + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream())
		{
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
	}
}
