/*
 * Drives MainActivity end to end against Backend after a login. It covers tab switching and the
 * exit dialog, logging out followed by registering a new account, push broadcasts, forced,
 * optional and absent updates, and how web page URLs steer the bottom bar and session expiry.
 * start writes the package's versionCode before the activity is built, so the update check sees
 * that version, and then waits until the user's nickname has been stored. ProfileTest reuses
 * start, main and shown. setUp calls Backend.loggedIn, so each test begins with a logged-in user.
 */
package com.lanvinex.gztwoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.lanvinex.gztwoa.data_stroage.sharedpreferences.UserInfo_SF_Util;
import com.lanvinex.gztwoa.net.RequestFactory;
import com.lanvinex.gztwoa.receiver.MessageReceiver;
import com.lanvinex.gztwoa.service.UpdateAppService;
import com.lanvinex.gztwoa.ui.app.AppMainFragment2;
import com.lanvinex.gztwoa.ui.card.CardMainFragment;
import com.lanvinex.gztwoa.ui.gorup.GroupMainFragment;
import com.lanvinex.gztwoa.ui.info.InfoMainFragment;
import com.lanvinex.gztwoa.ui.main.LoginActivity;
import com.lanvinex.gztwoa.ui.main.MainActivity;
import com.lanvinex.gztwoa.ui.main.SimpleRegisterActivity;
import com.lanvinex.gztwoa.ui.main.fragment.WebFragment;
import com.lanvinex.gztwoa.widget.UpdateDialog;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

/** The main screen, push messages, in-app update and web pages, after a real login. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A fresh login per test means the stored user info and tokens belong to a logged-in user
		// before any activity is built.
		Backend.loggedIn();
	}

	/** Starts MainActivity as an app of that version and waits for the user's info. */
	static ActivityController<MainActivity> start(int versionCode) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The versionCode goes into Robolectric's package info before the activity exists. In
		// these tests, 1 gives a forced update dialog, 2 an optional one and 3 none.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// A non-empty nickname is taken as the sign that the profile answer has been saved, so
		// callers can read stored user info right after start returns.
		Backend.waitFor(() -> !UserInfo_SF_Util.getString(app, R.string.GZTWOA_USER_strNickName).isEmpty());
		return controller;
	}

	static MainActivity main(int versionCode) throws Exception {
		return start(versionCode).get();
	}

	/**
	 * The visible tab is taken to be the first fragment in the manager that is not hidden. Null
	 * comes back when every fragment is hidden or none has been added.
	 */
	static Fragment shown(MainActivity activity) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (!fragment.isHidden()) {
				return fragment;
			}
		}
		return null;
	}

	private static WebView webView(Fragment fragment) {
		// Web-backed tabs keep their WebView under id wv. getView() is null until the fragment's
		// view exists, so this is only called on a fragment already shown.
		return (WebView) fragment.getView().findViewById(R.id.wv);
	}

	@Test
	public void tabsShowTheirFragmentsAndBackAsksToExit() throws Exception {
		// Version 3 brings no update dialog, so the latest dialog read later in this test is the
		// exit dialog.
		MainActivity activity = main(3);
		assertEquals("赵六", UserInfo_SF_Util.getString(app, R.string.GZTWOA_USER_strRealName));
		Fragment msg = shown(activity);
		assertEquals(WebFragment.class, msg.getClass());
		// The first tab loads chat with the stored token id and the core token in its query, so
		// the URL shows that both were in place before the page loaded.
		String url = shadowOf(webView(msg)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://server.example/Mobile/chat/index?loginid="
				+ UserInfo_SF_Util.getInt(app, R.string.GZTWOA_nTokenId) + "&logintoken=" + RequestFactory.getUN_LOCK_CORETOKEN(app)));

		// tabs and fragments are parallel arrays: clicking tabs[i] must leave fragments[i] shown.
		// The last tab's WebView is checked for the friend page after the loop.
		int[] tabs = {R.id.rbt_application, R.id.rbt_group, R.id.rbt_mine, R.id.ibt_info};
		Class<?>[] fragments = {AppMainFragment2.class, GroupMainFragment.class, InfoMainFragment.class, CardMainFragment.class};
		for (int i = 0; i < tabs.length; i++) {
			activity.findViewById(tabs[i]).performClick();
			// The condition is already true, so this call is made only for whatever
			// Backend.waitFor does before returning; it runs before the shown fragment is read.
			Backend.waitFor(() -> true);
			assertEquals(fragments[i], shown(activity).getClass());
		}
		assertTrue(shadowOf(webView(shown(activity))).getLastLoadedUrl().contains("/Mobile/friend/index?loginid="));

		// The first back press opens the exit dialog, and cancel closes it without finishing. A
		// second back press followed by confirm finishes the activity.
		activity.onBackPressed();
		Dialog exit = ShadowDialog.getLatestDialog();
		exit.findViewById(R.id.bt_exit_cancel).performClick();
		assertFalse(exit.isShowing());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_exit_confirm).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitAccountTellsTheServerAndOpensLogin() throws Exception {
		MainActivity activity = main(3);
		// The push token saved in the XGPush preferences is looked up in Backend's log, which
		// shows that the app registered it for this user.
		String token = app.getSharedPreferences("XGPush", Context.MODE_PRIVATE).getString("token", null);
		assertTrue(Backend.line(": " + token).contains("PUSH device token of user"));
		// Menu item 3 logs out. The wait is for the next started activity, then the checks are
		// that it is LoginActivity, that the logged token line ends in (none), and that the stored
		// user id is 0.
		shadowOf(activity).clickMenuItem(3);
		Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Backend.line("PUSH device token of user").endsWith("(none)"));
		assertEquals(0, UserInfo_SF_Util.getInt(app, R.string.GZTWOA_nUserId));

		// a new account registered next is the one whose profile is fetched
		String mobile = String.valueOf(16000000000L + System.nanoTime() % 1000000000L);
		SimpleRegisterActivity register = Robolectric.buildActivity(SimpleRegisterActivity.class).setup().get();
		Backend.type(register, R.id.et_phone, mobile);
		register.findViewById(R.id.bt_vercode).performClick();
		Backend.type(register, R.id.et_username, "n" + mobile);
		Backend.type(register, R.id.et_psw, "pw123");
		Backend.type(register, R.id.et_confirm_psw, "pw123");
		// The code is read back from Backend for this number only after bt_vercode has requested
		// it, so the request has to come first.
		Backend.type(register, R.id.et_vercode, Backend.code(mobile));
		register.findViewById(R.id.bt_register).performClick();
		// The Intent that registration hands on is taken from Backend.next. Then main(3) fetches
		// the profile, which must now be the new account's.
		Backend.next(register);
		main(3);
		assertEquals("n" + mobile, UserInfo_SF_Util.getString(app, R.string.GZTWOA_USER_strNickName));
	}

	@Test
	public void pushMessagesRefreshTheChatOrShowTheDot() throws Exception {
		MainActivity activity = main(3);
		String token = app.getSharedPreferences("XGPush", Context.MODE_PRIVATE).getString("token", null);
		assertTrue(Backend.line(": " + token).contains("PUSH device token of user"));
		WebView chat = webView(shown(activity));

		// A running task whose top activity is MainActivity counts as the foreground case. The
		// three sends below show that this case updates the screen, while no tasks yields a
		// notification.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// The custom content carries two user ids, which reach the chat page as the arguments of
		// the chatGetMsg JavaScript call.
		Intent push = new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE)
				.putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, "{\"userid\":\"12\",\"fuserid\":\"34\"}");
		app.sendBroadcast(push);
		Backend.waitFor(() -> true);
		assertEquals("javascript:chatGetMsg('12','34')", shadowOf(chat).getLastLoadedUrl());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());

		// With the profile tab shown instead of chat, the same push makes the unread dot iv_new
		// visible.
		activity.findViewById(R.id.rbt_mine).performClick();
		app.sendBroadcast(push);
		Backend.waitFor(() -> true);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_new).getVisibility());

		// With no running tasks, the same push becomes exactly one notification.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		app.sendBroadcast(push);
		Backend.waitFor(() -> true);
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void pushMessageIsIgnoredWhenLoggedOut() throws Exception {
		// With user info cleared, the receiver drops the push and sends no broadcast of its own.
		UserInfo_SF_Util.clean(app);
		new MessageReceiver().onReceive(app, new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE));
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	private View updateDialogButton(int id) throws Exception {
		// The dialog appears only once the update check is answered, so this waits until the
		// latest dialog contains bt_update_now before looking up the requested button.
		Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.bt_update_now) != null);
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	@Test
	public void forcedUpdateHidesLaterAndDownloadsThePackage() throws Exception {
		MainActivity activity = main(1);
		// A forced update (version 1) hides the "later" button and makes the dialog not
		// cancelable, so updating is the only way on.
		assertEquals(View.GONE, updateDialogButton(R.id.bt_next_time).getVisibility());
		assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
		updateDialogButton(R.id.bt_update_now).performClick();
		// Robolectric does not run started services by itself, so the service is built below from
		// this same Intent.
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(UpdateAppService.class.getName(), service.getComponent().getClassName());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildService(UpdateAppService.class, service).create().startCommand(0, 1);
		Backend.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		// The install Intent must point at an APK typed as a package archive. Its size equal to
		// the served file shows the whole file was written.
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(new File("stubs/server/gztwoa-1.2.apk").length(), apk.length());
		// kept in the app's own folder, where no other app can replace it before the install
		assertEquals(new File(app.getFilesDir(), "data"), apk.getParentFile());
	}

	@Test
	public void optionalUpdateKeepsLaterAndFailedDownloadNotifies() throws Exception {
		// Version 2 gets an optional update. "Later" closes the dialog, and the download URL stays
		// in user info.
		main(2);
		updateDialogButton(R.id.bt_next_time).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(UserInfo_SF_Util.getString(app, R.string.GZTWOA_APP_UPDATE_URL).endsWith("/gztwoa-1.2.apk"));

		// Pointing the stored URL at a missing file makes the download fail. The service, started
		// without the dialog, takes the URL from user info. The wait is for a 下载失败 notification,
		// and no install activity may follow.
		UserInfo_SF_Util.setString(app, R.string.GZTWOA_APP_UPDATE_URL, "https://server.example/Mobile/download/missing.apk");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildService(UpdateAppService.class, new Intent().putExtra("titleId", R.string.app_name)).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Backend.waitFor(() -> {
			Notification n = shadowOf(notifications).getNotification(0);
			return n != null && "下载失败".equals(String.valueOf(shadowOf(n).getContentText()));
		});
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void noNewerReleaseNoDialog() throws Exception {
		MainActivity activity = main(3);
		// the appversion answer has been handled
		Backend.waitFor(() -> Backend.pending(activity) == 0);
		// Every shown dialog is checked, not only the latest, so an update dialog hidden behind
		// another would still fail the test.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof UpdateDialog);
		}
	}

	@Test
	public void pagesHideOrShowTheMenuAndShowErrorLogsOut() throws Exception {
		MainActivity activity = main(3);
		WebView chat = webView(shown(activity));
		View bottom = activity.findViewById(R.id.layout_bottom);
		// URLs are fed straight to the WebView's client. ishidenav=1 hides the bottom bar and the
		// info button, ISHIDE=1 (other case) also hides the bar, and a URL with neither shows it
		// again.
		shadowOf(chat).getWebViewClient().onPageStarted(chat, "https://server.example/Mobile/Chat/chat?ishidenav=1&fuserid=3", null);
		assertEquals(View.GONE, bottom.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ibt_info).getVisibility());
		shadowOf(chat).getWebViewClient().onPageStarted(chat, "https://server.example/Mobile/chat/index?ISHIDE=1", null);
		assertEquals(View.GONE, bottom.getVisibility());
		shadowOf(chat).getWebViewClient().onPageStarted(chat, "https://server.example/Mobile/chat/index", null);
		assertEquals(View.VISIBLE, bottom.getVisibility());

		// A showerror URL shows its message parameter as a toast, opens LoginActivity, finishes
		// the main screen and zeroes the stored user id.
		shadowOf(chat).getWebViewClient().onPageStarted(chat,
				"https://server.example/Mobile/Mobile/showerror?message=%E7%99%BB%E5%BD%95%E5%B7%B2%E8%BF%87%E6%9C%9F&x=1", null);
		assertEquals("登录已过期", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertEquals(0, UserInfo_SF_Util.getInt(app, R.string.GZTWOA_nUserId));
	}
}
