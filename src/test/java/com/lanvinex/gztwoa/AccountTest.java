/*
 * Robolectric tests drive the login, quick registration, full registration and identity
 * confirmation screens against the server that Backend starts. Each test gets a fresh nickname and
 * mobile, so accounts from earlier tests in the same server process do not collide.
 * Backend.register creates accounts directly over HTTPS, while screens are built by Robolectric
 * and driven by typing and clicks. Assertions read the next started intent, the latest toast,
 * saved preference values and lines the server prints, such as the verification code it sends.
 */
package com.lanvinex.gztwoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvinex.gztwoa.data_stroage.sharedpreferences.Default_SP_Util;
import com.lanvinex.gztwoa.data_stroage.sharedpreferences.UserInfo_SF_Util;
import com.lanvinex.gztwoa.net.Config;
import com.lanvinex.gztwoa.net.RequestFactory;
import com.lanvinex.gztwoa.net.encryption.Md5Encode;
import com.lanvinex.gztwoa.ui.main.InfoConfirmActivity;
import com.lanvinex.gztwoa.ui.main.LoginActivity;
import com.lanvinex.gztwoa.ui.main.MainActivity;
import com.lanvinex.gztwoa.ui.main.RegisterActivity;
import com.lanvinex.gztwoa.ui.main.SimpleRegisterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, quick registration, full registration and confirm identity, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Static, so it keeps counting across test methods even though JUnit makes a new instance for
	 * each; it is appended to nick and mobile so two equal nanoTime reads still give distinct
	 * values.
	 */
	private static int counter;

	private String nick;
	private String mobile;

	@Before
	public void setUp() throws Exception {
		// Starts the server process only on the first call, but every call points the proxy
		// properties at it again, undoing the port changes that loginErrors and the login test
		// make.
		Backend.start();
		RequestFactory.cleanCache(RuntimeEnvironment.getApplication());
		counter++;
		// nanoTime modulo 100000000 gives at most eight digits, then the counter is appended, e.g.
		// 12345678 and 1 give user123456781.
		nick = "user" + System.nanoTime() % 100000000 + counter;
		// Adds less than 1000000000 plus the counter to 13000000000, e.g. 13000000000 + 123456789
		// + 2 = 13123456791, so the result stays 11 digits.
		mobile = String.valueOf(13000000000L + System.nanoTime() % 1000000000L + counter);
	}

	@Test
	public void loginStoresTheSessionAndOpensMain() throws Exception {
		// A real name and ID make the user confirmed, so login leads to MainActivity instead of
		// InfoConfirmActivity as in confirmIdentityThenLoginGoesStraightIn.
		Backend.register(nick, mobile, "secret1", "张三", "520102199001011234");
		// the app speaks HTTPS only: plain HTTP finds no server
		System.setProperty("http.proxyPort", "1");
		// Backend.login builds LoginActivity, types the name and password, clicks login and
		// returns the intent of the screen opened next.
		Intent next = Backend.login(nick, "secret1");

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		android.content.Context app = RuntimeEnvironment.getApplication();
		assertTrue(UserInfo_SF_Util.getInt(app, R.string.GZTWOA_nTokenId) > 0);
		assertFalse(UserInfo_SF_Util.getString(app, R.string.GZTWOA_strToken).isEmpty());
		String salt = UserInfo_SF_Util.getString(app, R.string.GZTWOA_strSalt);
		// The saved password is Md5Encode.generatePassword of the salt the server returned
		// followed by the plain password.
		assertEquals(Md5Encode.generatePassword(salt + "secret1"), UserInfo_SF_Util.getString(app, R.string.GZTWOA_strPsw));
		// the stored core token opens with the password hash: the web pages' logintoken
		assertEquals(32, RequestFactory.getUN_LOCK_CORETOKEN(app).length());
		// the last login name is prefilled next time
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A fresh LoginActivity fills the username field from the saved login name when it is
		// created.
		assertEquals(nick, ((EditText) again.findViewById(R.id.et_username)).getText().toString());
		assertEquals(nick, Default_SP_Util.getLoginName(app));
	}

	@Test
	public void loginErrors() throws Exception {
		Backend.register(nick, mobile, "secret1", "张三", "520102199001011234");
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The empty username is caught before any request, so the hint toast can be read at once
		// without running the looper.
		Backend.type(activity, R.id.et_username, "");
		activity.findViewById(R.id.bt_login).performClick();
		assertEquals(activity.getString(R.string.hint_username), ShadowToast.getTextOfLatestToast());
		// The mobile passes the name check just as a nickname would; the password field is still
		// empty, so the password hint is the next toast.
		Backend.type(activity, R.id.et_username, mobile);
		activity.findViewById(R.id.bt_login).performClick();
		assertEquals(activity.getString(R.string.hint_password), ShadowToast.getTextOfLatestToast());

		Backend.type(activity, R.id.et_psw, "wrong");
		activity.findViewById(R.id.bt_login).performClick();
		// The wrong-password answer comes back from the server asynchronously, so Backend.toast
		// runs the looper until the server's message is shown.
		Backend.toast("用户名或密码错误");
		// no user id stays behind for the next start to take as logged in
		assertEquals(0, UserInfo_SF_Util.getInt(activity, R.string.GZTWOA_nUserId));

		// From here every request goes to port 1, so even the right password fails to connect; the
		// network error toast must appear and the activity must stay open.
		Backend.down();
		Backend.type(activity, R.id.et_psw, "secret1");
		activity.findViewById(R.id.bt_login).performClick();
		Backend.toast(activity.getString(R.string.error_network));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void registerButtonOpensQuickRegistration() throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.findViewById(R.id.bt_register).performClick();
		// The login screen's register button opens the quick form, not RegisterActivity.
		assertEquals(SimpleRegisterActivity.class.getName(), Backend.next(activity).getComponent().getClassName());
	}

	@Test
	public void quickRegistrationCountsDownAndOpensMain() throws Exception {
		SimpleRegisterActivity activity = Robolectric.buildActivity(SimpleRegisterActivity.class).setup().get();
		Backend.type(activity, R.id.et_phone, mobile);
		Button btVerCode = (Button) activity.findViewById(R.id.bt_vercode);
		btVerCode.performClick();
		// The button is disabled once the code request goes out; its text then counts the seconds
		// left, 60 or already 59 if a tick passed before the check.
		Backend.waitFor(() -> !btVerCode.isEnabled());
		assertTrue(btVerCode.getText().toString().matches("(60|59)" + activity.getString(R.string.second)));

		Backend.type(activity, R.id.et_username, nick);
		Backend.type(activity, R.id.et_psw, "pw123");
		// The mismatched confirmation is rejected locally, so the toast is read immediately.
		Backend.type(activity, R.id.et_confirm_psw, "pw124");
		activity.findViewById(R.id.bt_register).performClick();
		assertEquals(activity.getString(R.string.confirm_psw) + activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());

		Backend.type(activity, R.id.et_confirm_psw, "pw123");
		// Backend.code takes the last word of the newest server line containing " to <mobile>: ",
		// which is the code just sent.
		Backend.type(activity, R.id.et_vercode, Backend.code(mobile));
		activity.findViewById(R.id.bt_register).performClick();
		assertEquals(MainActivity.class.getName(), Backend.next(activity).getComponent().getClassName());
		int loginId = UserInfo_SF_Util.getInt(activity, R.string.GZTWOA_nLoginId);
		assertTrue(loginId > 0);
		// The saved login id goes into the chat URL's query, so Config.getUrl reflects the new
		// session right after registration.
		assertTrue(Config.getUrl(activity, "chat").contains("?loginid=" + loginId + "&"));
		assertFalse(UserInfo_SF_Util.getString(activity, R.string.GZTWOA_strToken).isEmpty());

		SimpleRegisterActivity other = Robolectric.buildActivity(SimpleRegisterActivity.class).setup().get();
		// Going back from the quick form opens LoginActivity rather than only closing.
		other.onBackPressed();
		assertEquals(LoginActivity.class.getName(), Backend.next(other).getComponent().getClassName());
	}

	@Test
	public void fullRegistrationSendsThePoliticalStatusId() throws Exception {
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		Backend.type(activity, R.id.et_phone, mobile);
		activity.findViewById(R.id.bt_vercode).performClick();
		Backend.type(activity, R.id.et_username, nick);
		Backend.type(activity, R.id.et_realname, "李四");
		Backend.type(activity, R.id.et_email, "li@example.org");
		Backend.type(activity, R.id.et_psw, "pw123");
		Backend.type(activity, R.id.et_confirm_psw, "pw123");
		Backend.type(activity, R.id.et_idnum, "520102199202021234");
		Backend.type(activity, R.id.et_vercode, Backend.code(mobile));
		activity.findViewById(R.id.bt_register).performClick();
		// All other fields are filled and valid, so the only error left is the unselected
		// political status.
		assertEquals(activity.getString(R.string.error_please_selected) + activity.getString(R.string.political_status),
				ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.bt_political_status).performClick();
		ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// Picks the row at position 3 of the dialog's list; the button shows its label while the
		// server line shows id 0, so the list position is not the id that is sent.
		list.performItemClick(null, 3, 3);
		assertEquals("群众", ((Button) activity.findViewById(R.id.bt_political_status)).getText().toString());

		activity.findViewById(R.id.bt_register).performClick();
		assertEquals(MainActivity.class.getName(), Backend.next(activity).getComponent().getClassName());
		// Backend.line waits up to 10 s for the newest server line containing the text.
		assertTrue(Backend.line("REGISTERED user").endsWith(nick + " political status 0"));
	}

	/**
	 * Depth-first search of the view tree that returns the first ListView found, or null when
	 * there is none; used to reach the list inside the latest dialog's window.
	 */
	private static ListView findList(android.view.View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ListView found = findList(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void confirmIdentityThenLoginGoesStraightIn() throws Exception {
		// An empty real name and ID leave the user unconfirmed, so login opens InfoConfirmActivity
		// with a non-empty code extra.
		Backend.register(nick, mobile, "secret1", "", "");
		Intent next = Backend.login(nick, "secret1");
		assertEquals(InfoConfirmActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.getStringExtra(InfoConfirmActivity.EXTRA_CODE).isEmpty());

		// Built from the login's intent so the activity receives EXTRA_CODE; the real name field
		// starts empty because none was registered.
		InfoConfirmActivity activity = Robolectric.buildActivity(InfoConfirmActivity.class, next).setup().get();
		assertEquals("", ((EditText) activity.findViewById(R.id.et_realname)).getText().toString());
		Backend.type(activity, R.id.et_realname, "王五");
		Backend.type(activity, R.id.et_id, "520102199303031234");
		Backend.type(activity, R.id.et_phone, mobile);
		activity.findViewById(R.id.bt_vercode).performClick();
		// the code that registration sent is replaced once the server answers this request
		Backend.waitFor(() -> !activity.findViewById(R.id.bt_vercode).isEnabled());
		Backend.type(activity, R.id.et_vercode, Backend.code(mobile));
		activity.findViewById(R.id.bt_confirm).performClick();
		assertEquals(MainActivity.class.getName(), Backend.next(activity).getComponent().getClassName());

		// Once the user is confirmed, logging in with the mobile instead of the nickname goes
		// straight to MainActivity.
		assertEquals(MainActivity.class.getName(), Backend.login(mobile, "secret1").getComponent().getClassName());
	}

	@Test
	public void wrongCodeIsRefused() throws Exception {
		SimpleRegisterActivity activity = Robolectric.buildActivity(SimpleRegisterActivity.class).setup().get();
		Backend.type(activity, R.id.et_phone, mobile);
		activity.findViewById(R.id.bt_vercode).performClick();
		String code = Backend.code(mobile);
		Backend.type(activity, R.id.et_username, nick);
		Backend.type(activity, R.id.et_psw, "pw123");
		Backend.type(activity, R.id.et_confirm_psw, "pw123");
		// Chooses a six-digit code that always differs from the one sent: 000000, or 111111 if the
		// sent code is 000000.
		Backend.type(activity, R.id.et_vercode, code.equals("000000") ? "111111" : "000000");
		activity.findViewById(R.id.bt_register).performClick();
		Backend.toast("验证码错误或已失效");
	}
}
