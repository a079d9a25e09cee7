/*
 * Tests sign-up, forgot password and the safety screens in Robolectric, each test starting its own
 * StubServer with the settings it needs. Most flows begin on the login screen reached by launch
 * and pickNode("test"). Sign-up goes through openRegister and fillForm, and the logged-in tests go
 * through logIn. Results are checked on screen, through toasts and dialogs, and in server.store or
 * ProfileCalls, which are read only inside synchronized (server.store) because the server's
 * threads write them. handBack chains screens back after sign-up so the login form can be checked,
 * and tearDown stops the server left in the field.
 */
package com.renvovan.rbchat.logic.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.renvovan.rbchat.AccountTesting.dialogShows;
import static com.renvovan.rbchat.AccountTesting.handBack;
import static com.renvovan.rbchat.AccountTesting.pickAvatarFromAlbum;
import static com.renvovan.rbchat.AccountTesting.status;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renvovan.lan.activity.LanguageActivity;
import com.renvovan.lan.activity.PasswordQuestionActivity;
import com.renvovan.lan.activity.PhoneActivity;
import com.renvovan.lan.activity.ResetPasswordActivity;
import com.renvovan.lan.activity.SafeSettingActivity;
import com.renvovan.lan.activity.wallet.PayPasswordActivity;
import com.renvovan.rbchat.AppHarness;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.sendlocation.utils.LocationSPUtils;
import com.renvovan.rbchat.logic.main.LoginActivity;
import com.renvovan.rbchat.logic.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubserver.ProfileCalls;
import stubserver.Store;
import stubserver.StubServer;

/**
 * Sign-up (plain and by SMS code), forgot password, and the safety screens (security question,
 * change password, language, the safety menu) over the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest
{
	private final AppHarness app = new AppHarness();
	/**
	 * Set by each test; stays null if a test fails before starting one, which tearDown allows for.
	 */
	private StubServer server;

	@Before
	public void setUp()
	{
		AppHarness.resetAppState();
		// Camera and media permissions are granted before the avatar pick reaches the album.
		shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA
				, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO
				, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
	}

	@After
	public void tearDown()
	{
		AppHarness.release();
		if (server != null)
			server.stop();
	}

	@Test
	public void signUpWithAnAvatarThenLogInWithTheFilledForm() throws Exception
	{
		server = AppHarness.startServer("setting.register_state=1", "setting.invalid_state=1");
		app.launch();
		LoginActivity login = app.pickNode("test");
		RegisterActivity register = openRegister(login);

		fillForm(register, "Bob", "bob123", "secret1");
		((RadioButton) register.findViewById(R.id.register_form_womanCb)).setChecked(true);
		((EditText) register.findViewById(R.id.etInvite)).setText("inv42");
		pickAvatarFromAlbum(register, register.findViewById(com.white.sugar.im.R.id.ivHead), Color.BLUE);
		// The head view carries a tag once a picture is picked.
		assertNotNull(register.findViewById(com.white.sugar.im.R.id.ivHead).getTag());
		register.findViewById(R.id.register_form_submitBtn).performClick();

		app.runUntil("the success screen", () -> app.showing(RegisterSuccessActivity.class), 20_000);
		RegisterSuccessActivity success = (RegisterSuccessActivity) app.current();
		// The success screen shows the login name in its uid field and the nickname in its email
		// field.
		assertEquals("bob123", text(success, R.id.register_sucess_uid_text));
		assertEquals("Bob", text(success, R.id.register_sucess_email_text));
		Store.User bob;
		synchronized (server.store)
		{
			bob = server.store.userByLoginName("bob123");
			assertEquals("secret1", bob.password);
			assertEquals("Bob", bob.info.get("nickname").getAsString());
			// Choosing woman is stored as user_sex "0".
			assertEquals("0", bob.info.get("user_sex").getAsString());
			assertEquals("inv42", bob.info.get("invitation_code").getAsString());
		}
		String avatarUrl = "http://127.0.0.1:9300/rbchat/user_avatar/" + bob.uid + ".jpg";
		app.runUntil("the avatar in the object store", () -> status(avatarUrl) == 200, 20_000);

		success.findViewById(R.id.register_success_go_btn).performClick();
		// Handing success back to register, then register back to login, fills the login form with
		// the new account and password.
		handBack(success, register);
		handBack(register, login);
		assertEquals("bob123", text(login, R.id.login_form_uidEdit));
		assertEquals("secret1", text(login, R.id.login_form_passwordEdit));
		((CheckBox) login.findViewById(R.id.login_form_agreeLisenseCb)).setChecked(true);
		login.findViewById(R.id.login_form_submigBtn).performClick();
		app.runUntil("the main screen", () -> app.showing(MainActivity.class), 30_000);
	}

	@Test
	public void signUpIsRefusedForATakenAccountAndABadForm() throws Exception
	{
		server = AppHarness.startServer();
		AppHarness.account(server, "alice1", "secret1");
		app.launch();
		RegisterActivity register = openRegister(app.pickNode("test"));

		// an account of 6 to 18 lowercase letters and digits with both kinds, checked before any call
		fillForm(register, "Bob", "ABC123", "secret1");
		// "ABC123" is refused for its uppercase letters and "abcdef" for having no digit; each
		// refusal sets an error on the account field and makes no call.
		register.findViewById(R.id.register_form_submitBtn).performClick();
		assertEquals(register.getString(R.string.register_form_valid_mail), error(register, R.id.register_form_emailEdit));
		fillForm(register, "Bob", "abcdef", "secret1");
		register.findViewById(R.id.register_form_submitBtn).performClick();
		assertEquals(register.getString(R.string.register_form_valid_mail), error(register, R.id.register_form_emailEdit));
		// A password of one space is refused with the password error.
		fillForm(register, "Bob", "bob123", " ");
		register.findViewById(R.id.register_form_submitBtn).performClick();
		assertEquals(register.getString(R.string.register_form_valid_psw), error(register, R.id.register_form_passwordEdit));
		// A blank nickname is refused with the nickname error.
		fillForm(register, " ", "bob123", "secret1");
		register.findViewById(R.id.register_form_submitBtn).performClick();
		assertEquals(register.getString(R.string.register_form_valid_nick_name), error(register, R.id.resigter_form_nicknameEdit));
		synchronized (server.store)
		{
			// Only the seeded account exists, so none of the four forms reached the server.
			assertEquals(1, server.store.users.size());
		}

		// A valid form with a taken login name is refused by the server with a dialog, and the
		// existing account's password stays the same.
		fillForm(register, "Another Alice", "alice1", "other12");
		register.findViewById(R.id.register_form_submitBtn).performClick();
		app.runUntil("the refusal", () -> dialogShows(register.getString(R.string.register_form_error_mail_exist)), 20_000);
		assertTrue(app.showing(RegisterActivity.class));
		synchronized (server.store)
		{
			assertEquals(1, server.store.users.size());
			assertEquals("secret1", server.store.userByLoginName("alice1").password);
		}
	}

	@Test
	public void signUpBySmsCodeFillsTheLoginForm() throws Exception
	{
		// With is_sms_code=1, submitting the form leads to the phone screen instead of straight to
		// sign-up.
		server = AppHarness.startServer("setting.is_sms_code=1");
		app.launch();
		LoginActivity login = app.pickNode("test");
		RegisterActivity register = openRegister(login);
		fillForm(register, "Carol", "carol7", "secret1");
		register.findViewById(R.id.register_form_submitBtn).performClick();

		app.runUntil("the phone screen", () -> app.showing(PhoneActivity.class), 10_000);
		PhoneActivity phone = (PhoneActivity) app.current();
		((EditText) phone.findViewById(R.id.etArea)).setText("86");
		((EditText) phone.findViewById(R.id.etPhone)).setText("13800138000");
		Button verify = phone.findViewById(R.id.btnVerify);
		verify.performClick();
		// ProfileCalls.smsCode gives the code the server issued for that area and number, null
		// until Verify's request arrives.
		app.runUntil("the SMS code", () -> ProfileCalls.smsCode(server, "86", "13800138000") != null, 10_000);
		// Verify stays disabled once a code has been requested.
		assertFalse(verify.isEnabled());

		// a wrong code is refused by the server, with its message
		((EditText) phone.findViewById(R.id.etCode)).setText("x");
		phone.findViewById(R.id.btnOk).performClick();
		app.runUntil("the refusal", () -> dialogShows(phone.getString(R.string.e_10010)), 20_000);
		synchronized (server.store)
		{
			// A refused code creates no account.
			assertNull(server.store.userByLoginName("carol7"));
		}

		((EditText) phone.findViewById(R.id.etCode)).setText(ProfileCalls.smsCode(server, "86", "13800138000"));
		phone.findViewById(R.id.btnOk).performClick();
		app.runUntil("the success screen", () -> app.started(RegisterSuccessActivity.class), 20_000);
		synchronized (server.store)
		{
			// The account is created with the verified phone number.
			assertEquals("13800138000", server.store.userByLoginName("carol7").info.get("phone").getAsString());
		}
		// The handBack chain fills the login form with the new account and password.
		handBack(phone, register);
		handBack(register, login);
		assertEquals("carol7", text(login, R.id.login_form_uidEdit));
		assertEquals("secret1", text(login, R.id.login_form_passwordEdit));
	}

	@Test
	public void forgotPasswordSendsTheRequest() throws Exception
	{
		server = AppHarness.startServer();
		app.launch();
		LoginActivity login = app.pickNode("test");
		login.findViewById(R.id.login_form_forgotPswBtn).performClick();
		app.runUntil("the forgot password screen", () -> app.showing(ForgetPassWordActivity.class), 10_000);
		ForgetPassWordActivity forgot = (ForgetPassWordActivity) app.current();
		EditText mail = forgot.findViewById(R.id.forget_password_edit_text);

		mail.setText("not a mail");
		forgot.findViewById(R.id.forget_password_next_btn).performClick();
		// String.valueOf turns the error into text; it would read "null" if none were set.
		assertEquals(forgot.getString(R.string.forget_password_mail_address_invalid), String.valueOf(mail.getError()));

		// Spaces around the address are trimmed before it is sent; the server records the bare
		// address.
		mail.setText(" bob@example.com ");
		forgot.findViewById(R.id.forget_password_next_btn).performClick();
		app.runUntil("the notice", () -> dialogShows(forgot.getString(R.string.forget_password_send_request_message)), 20_000);
		synchronized (server.store)
		{
			// forgotPasswordMails keeps received addresses in order, so index 0 is the first
			// request.
			assertEquals("bob@example.com", ProfileCalls.of(server).forgotPasswordMails.get(0));
		}
	}

	@Test
	public void theSafetyMenuSetsTheSecurityQuestionAndOpensEachScreen() throws Exception
	{
		// The questions setting is a |-separated list, and the picker shows it in order, so index
		// 1 is the second question.
		server = AppHarness.startServer("questions=First pet?|First school?");
		Store.User alice = AppHarness.account(server, "alice1", "secret1");
		logIn("alice1", "secret1");
		SafeSettingActivity safe = (SafeSettingActivity) app.start(new Intent(AppHarness.app(), SafeSettingActivity.class));

		safe.findViewById(R.id.tvChangePassword).performClick();
		app.runUntil("the change password screen", () -> app.showing(ResetPasswordActivity.class), 10_000);
		app.current().finish();
		safe.findViewById(R.id.tvResetPayPassword).performClick();
		app.runUntil("the pay password screen", () -> app.showing(PayPasswordActivity.class), 10_000);
		// The pay password screen is opened with step 2.
		assertEquals(2, app.current().getIntent().getIntExtra("step", 0));
		app.current().finish();
		safe.findViewById(R.id.tvSetQuestion).performClick();
		app.runUntil("the security question screen", () -> app.showing(PasswordQuestionActivity.class), 10_000);
		PasswordQuestionActivity question = (PasswordQuestionActivity) app.current();
		// One second passes before the question screen is used.
		app.run(1000);

		// no question picked yet: refused before any call
		((EditText) question.findViewById(R.id.etQuestion)).setText("Rex");
		question.findViewById(R.id.titleRight).performClick();
		// With no question picked, saving shows a toast and makes no call.
		assertEquals(question.getString(R.string.tvQuestionHint), ShadowToast.getTextOfLatestToast());

		question.findViewById(R.id.tvQuestion).performClick();
		ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("First school?", picker.getItems()[1].toString());
		// Picking index 1 stores question_id 2 on the server, with the answer as typed.
		picker.clickOnItem(1);
		assertEquals("First school?", text(question, R.id.tvQuestion));
		question.findViewById(R.id.titleRight).performClick();
		// Waits until the server has recorded an answer for the uid.
		app.runUntil("the answer on the server", () -> {
			synchronized (server.store)
			{
				return ProfileCalls.of(server).securityAnswers.containsKey(alice.uid);
			}
		}, 10_000);
		synchronized (server.store)
		{
			assertEquals(2, ProfileCalls.of(server).securityAnswers.get(alice.uid).get("question_id").getAsInt());
			assertEquals("Rex", ProfileCalls.of(server).securityAnswers.get(alice.uid).get("answer").getAsString());
		}
	}

	@Test
	public void changeThePasswordThenLogInWithIt() throws Exception
	{
		server = AppHarness.startServer();
		Store.User alice = AppHarness.account(server, "alice1", "secret1");
		logIn("alice1", "secret1");
		ResetPasswordActivity reset = (ResetPasswordActivity) app.start(new Intent(AppHarness.app(), ResetPasswordActivity.class));
		EditText psw = reset.findViewById(R.id.etPassword), confirm = reset.findViewById(R.id.etConfirm);

		// Saving with both fields empty shows the new-password prompt as a toast.
		reset.findViewById(R.id.titleRight).performClick();
		assertEquals(reset.getString(R.string.user_info_update_user_psw_new_psw), ShadowToast.getTextOfLatestToast());
		// Five characters are refused as too short; the eight-character "newpass1" is accepted
		// below.
		psw.setText("12345");
		confirm.setText("12345");
		reset.findViewById(R.id.titleRight).performClick();
		assertEquals(reset.getString(R.string.etPasswordLength), ShadowToast.getTextOfLatestToast());
		psw.setText("newpass1");
		confirm.setText("newpass2");
		// Two different entries are refused, and the stored password is still the old one.
		reset.findViewById(R.id.titleRight).performClick();
		assertEquals(reset.getString(R.string.etPasswordDifferent), ShadowToast.getTextOfLatestToast());
		synchronized (server.store)
		{
			assertEquals("secret1", alice.password);
		}

		confirm.setText("newpass1");
		reset.findViewById(R.id.titleRight).performClick();
		// On success the screen closes itself and toasts setting_success; only then has the stored
		// password changed.
		app.runUntil("the screen to close", reset::isFinishing, 10_000);
		assertEquals(reset.getString(R.string.setting_success), ShadowToast.getTextOfLatestToast());
		synchronized (server.store)
		{
			assertEquals("newpass1", alice.password);
		}

		// Releasing and resetting the app state before using a new harness makes the next login a
		// fresh start, so it must use the new password.
		AppHarness.release();
		AppHarness.resetAppState();
		AppHarness next = new AppHarness();
		next.launch();
		AppHarness.submitLogin(next.pickNode("test"), "alice1", "newpass1");
		next.runUntil("the main screen", () -> next.showing(MainActivity.class), 30_000);
	}

	@Test
	public void chooseTheLanguageAndMessageTranslation() throws Exception
	{
		server = AppHarness.startServer("setting.translate_state=0");
		Store.User alice = AppHarness.account(server, "alice1", "secret1");
		logIn("alice1", "secret1");
		// The default locale is saved and restored in finally because choosing a language changes
		// it for the whole JVM.
		Locale before = Locale.getDefault();
		try
		{
			LanguageActivity language = (LanguageActivity) app.start(new Intent(AppHarness.app(), LanguageActivity.class));
			Switch translate = language.findViewById(R.id.switch1);
			// translate_state=0 leaves the switch off at first.
			assertFalse(translate.isChecked());
			translate.setChecked(true);
			// Row 1 is Chinese, as the asserts show, and saving restarts the app onto its main
			// screen.
			chooseLanguage(app, language, 1);

			assertEquals("zh", Locale.getDefault().getLanguage());
			assertEquals("zh", AppHarness.app().getResources().getConfiguration().getLocales().get(0).getLanguage());
			// The translation choice is saved per user, under the uid followed by msgTranslate.
			assertTrue(LocationSPUtils.getBoolean(AppHarness.app(), alice.uid + "msgTranslate", false));
			// the app restarts on its main screen, in the new language
			assertTrue(app.showing(MainActivity.class));
			// The restart carries FLAG_ACTIVITY_CLEAR_TASK, so it replaces the task.
			assertTrue((app.current().getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
			shows(app.current(), "暂无会话", "消息", "联系人", "商城", "更多");

			// the next start: a new process comes up in the system's language, the app keeps the choice
			AppHarness.release();
			AppHarness.resetAppState();
			// Qualifiers "en" set the system language to English and onCreate reruns the app's
			// start-up, so the Chinese texts after login show that the choice was kept.
			RuntimeEnvironment.setQualifiers("en");
			AppHarness.app().onCreate();
			AppHarness next = new AppHarness();
			next.launch();
			AppHarness.submitLogin(next.pickNode("test"), "alice1", "secret1");
			next.runUntil("the main screen", () -> next.showing(MainActivity.class), 30_000);
			((BottomNavigationView) next.current().findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.main_navigation_more);
			next.run(500);
			shows(next.current(), "暂无会话", "消息提示音", "帮助", "消息", "联系人", "商城", "更多");

			// Row 0 switches back to English, checked on the current screen.
			chooseLanguage(next, (LanguageActivity) next.start(new Intent(AppHarness.app(), LanguageActivity.class)), 0);
			shows(next.current(), "No conversations yet", "Messages", "Contacts", "Mall", "More");
		}
		finally
		{
			Locale.setDefault(before);
		}
	}

	// ------------------------------------------------------------------------------------------

	private void logIn(String loginName, String password) throws InterruptedException
	{
		app.launch();
		AppHarness.submitLogin(app.pickNode("test"), loginName, password);
		app.runUntil("the main screen", () -> app.showing(MainActivity.class), 30_000);
	}

	/** On the language screen: picks the row at position and saves. */
	private static void chooseLanguage(AppHarness h, LanguageActivity language, int position) throws InterruptedException
	{
		// Measuring and laying out the list creates the view holders that the click by position
		// needs.
		RecyclerView list = language.findViewById(R.id.rvMain);
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 2000);
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		// titleRight saves the choice, and 500 ms lets the change apply.
		language.findViewById(R.id.titleRight).performClick();
		h.run(500);
	}

	/** Asserts that each of texts shows in a's window. */
	private static void shows(Activity a, String... texts)
	{
		List<String> shown = new ArrayList<>();
		// Texts are gathered from the window's view tree; a failure message lists everything
		// shown.
		AppHarness.collectTexts(a.getWindow().getDecorView(), shown);
		for (String t : texts)
			assertTrue(t + " in " + shown, shown.contains(t));
	}

	/** From the login screen to the sign-up form, past its agreement dialog. */
	private RegisterActivity openRegister(LoginActivity login) throws InterruptedException
	{
		login.findViewById(R.id.login_form_registerBtn).performClick();
		app.runUntil("the sign-up form", () -> app.showing(RegisterActivity.class), 10_000);
		Dialog agreement = ShadowDialog.getLatestDialog();
		// Agreeing closes the dialog and ticks the license box, which is asserted before the form
		// is used.
		agreement.findViewById(R.id.btn_agree).performClick();
		RegisterActivity register = (RegisterActivity) app.current();
		assertTrue(((CheckBox) register.findViewById(R.id.register_form_agreeLisenseCb)).isChecked());
		return register;
	}

	/**
	 * Overwrites all three fields on each call, so every refusal case can reuse the one form.
	 */
	private static void fillForm(RegisterActivity register, String nickname, String account, String password)
	{
		((TextView) register.findViewById(R.id.resigter_form_nicknameEdit)).setText(nickname);
		((TextView) register.findViewById(R.id.register_form_emailEdit)).setText(account);
		((TextView) register.findViewById(R.id.register_form_passwordEdit)).setText(password);
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String error(Activity a, int id)
	{
		// String.valueOf turns a missing error into "null".
		return String.valueOf(((TextView) a.findViewById(id)).getError());
	}

}
