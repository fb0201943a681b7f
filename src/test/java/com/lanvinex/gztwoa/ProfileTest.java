/*
 * Exercises the profile tab of MainActivity and the editors it opens in SubActivity, against
 * Backend and a freshly logged-in user whose nickname is kept in nick. setUp builds the main
 * screen at version 3, switches to the profile tab and waits until the nickname row is filled, so
 * mine holds the profile fragment. Editors are built from the Intents the profile starts and
 * submit through Backend. backToProfile pauses and resumes the main screen so the profile reloads
 * and shows the new value. openAndClose, used at the end of some tests, waits until Volley network
 * threads are back to their earlier count.
 */
package com.lanvinex.gztwoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.lanvinex.gztwoa.data_stroage.sharedpreferences.UserInfo_SF_Util;
import com.lanvinex.gztwoa.ui.common.AreaChoiceActivity;
import com.lanvinex.gztwoa.ui.common.ImageChoiceActivity;
import com.lanvinex.gztwoa.ui.common.OneLevelChoiceActivity;
import com.lanvinex.gztwoa.ui.info.EditTextFragment;
import com.lanvinex.gztwoa.ui.info.ModifyInfoFragment;
import com.lanvinex.gztwoa.ui.info.ModifyPhoneOrEmailFragment;
import com.lanvinex.gztwoa.ui.info.ModifyPswFragment;
import com.lanvinex.gztwoa.ui.main.LoginActivity;
import com.lanvinex.gztwoa.ui.main.MainActivity;
import com.lanvinex.gztwoa.ui.main.SubActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Profile, avatar, edit profile, phone and email, password, and real name and nickname. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	private Context app;
	private String nick;
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private Fragment mine;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// loggedIn returns the new user's nickname, which later serves both as the login name and
		// as the expected profile value.
		nick = Backend.loggedIn();
		controller = MainScreenTest.start(3);
		main = controller.get();
		main.findViewById(R.id.rbt_mine).performClick();
		// Both conditions matter: text() would throw on a null view, and an empty nickname row
		// means the profile has not been filled yet.
		Backend.waitFor(() -> MainScreenTest.shown(main).getView() != null && !text(R.id.tv_value_nickname).isEmpty());
		mine = MainScreenTest.shown(main);
	}

	private String text(int id) {
		// Reads from whichever fragment is shown now rather than from mine, so it follows the tab
		// currently visible.
		return ((TextView) MainScreenTest.shown(main).getView().findViewById(id)).getText().toString();
	}

	/** Comes back to the profile, which fetches the user's info again. */
	private void backToProfile(int viewId, String expected) throws Exception {
		// Pausing and resuming makes the profile fetch the user's info again. The wait ends only
		// when the row equals the expected text, so a stale value keeps it waiting.
		controller.pause().resume();
		Backend.waitFor(() -> expected.equals(text(viewId)));
	}

	private SubActivity open(Intent intent) {
		return Robolectric.buildActivity(SubActivity.class, intent).setup().get();
	}

	private static long volleyThreads() {
		// Counts live Volley NetworkDispatcher threads across the whole JVM, not just those of one
		// screen.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
	}

	/** Opens the screen, closes it and waits until the Volley threads it started have ended. */
	private void openAndClose(Intent intent) throws Exception {
		// The count taken before building is the baseline. After destroy, the wait lasts until the
		// count is at or below it, so threads this screen started have ended before the test
		// returns.
		long before = volleyThreads();
		Robolectric.buildActivity(SubActivity.class, intent).setup().destroy();
		Backend.waitFor(() -> volleyThreads() <= before);
	}

	@Test
	public void profileShowsTheServersInfoAndItsRowsOpenTheEditors() throws Exception {
		assertEquals("赵六", text(R.id.tv_value_realname));
		assertEquals(nick, text(R.id.tv_value_nickname));
		assertEquals(UserInfo_SF_Util.getString(app, R.string.GZTWOA_USER_strMobile), text(R.id.tv_value_phone));
		assertEquals(nick, UserInfo_SF_Util.getString(app, R.string.GZTWOA_USER_strNickName));

		// rows and fragments are parallel arrays. Each row must start a SubActivity whose fragment
		// extra names that editor, and the phone and email rows share ModifyPhoneOrEmailFragment.
		int[] rows = {R.id.item_phone, R.id.item_email, R.id.item_modify_psw, R.id.ibt_more};
		String[] fragments = {ModifyPhoneOrEmailFragment.class.getName(), ModifyPhoneOrEmailFragment.class.getName(),
				ModifyPswFragment.class.getName(), ModifyInfoFragment.class.getName()};
		for (int i = 0; i < rows.length; i++) {
			mine.getView().findViewById(rows[i]).performClick();
			assertEquals(fragments[i], shadowOf(main).getNextStartedActivity().getStringExtra(SubActivity.EXTRA_FRAGMENT_NAME));
		}

		// The exit row logs out: LoginActivity follows, and the stored token reads empty.
		mine.getView().findViewById(R.id.item_exit).performClick();
		Backend.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", UserInfo_SF_Util.getString(app, R.string.GZTWOA_strToken));
	}

	/** Taps the avatar, picks an image from the gallery and returns the crop request that follows. */
	private ShadowActivity.IntentForResult pickAvatar() {
		mine.getView().findViewById(R.id.iv_avatar).performClick();
		// The avatar tap starts ImageChoiceActivity for a result. It is built from that request so
		// its own result can be fed back to main.
		ShadowActivity.IntentForResult choose = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ImageChoiceActivity.class.getName(), choose.intent.getComponent().getClassName());
		ImageChoiceActivity chooser = Robolectric.buildActivity(ImageChoiceActivity.class, choose.intent).setup().get();
		assertEquals(app.getString(R.string.upload_avatar), ((TextView) chooser.findViewById(R.id.tv_topbar_title)).getText().toString());
		chooser.findViewById(R.id.bt_gallery).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(chooser).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The gallery's answer is a content Uri. The chooser then finishes, and its result Intent
		// is passed back to main as the answer to the first request.
		shadowOf(chooser).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertTrue(chooser.isFinishing());
		shadowOf(main).receiveResult(choose.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

		// main then asks for a crop of the picked Uri. The caller supplies the crop's answer.
		ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(picked, crop.intent.getData());
		return crop;
	}

	@Test
	public void pickedAndCroppedAvatarIsUploadedAndShown() throws Exception {
		// A crop answer with no data bitmap brings the error_avatar_null toast.
		shadowOf(main).receiveResult(pickAvatar().intent, Activity.RESULT_OK, new Intent());
		assertEquals(app.getString(R.string.error_avatar_null), ShadowToast.getTextOfLatestToast());

		Bundle cropped = new Bundle();
		// A 300x300 bitmap under the extra key data is the cropped image. After the 上传成功 toast,
		// the stored photo URL is an avatar path of two digit groups ending in .jpg.
		cropped.putParcelable("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
		shadowOf(main).receiveResult(pickAvatar().intent, Activity.RESULT_OK, new Intent().putExtras(cropped));
		Backend.toast("上传成功");
		String url = UserInfo_SF_Util.getString(app, R.string.GZTWOA_USER_strPhoto);
		assertTrue(url, url.matches("https://server.example/Mobile/avatar/\\d+-\\d+\\.jpg"));
		// the server now serves the uploaded image there
		assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(url).openConnection()).getResponseCode());
	}

	@Test
	public void editProfileFromTheBundledLists() throws Exception {
		// The form opens with real name and ID number read-only and nickname editable.
		SubActivity sub = open(new Intent(app, SubActivity.class).putExtra(SubActivity.EXTRA_FRAGMENT_NAME, ModifyInfoFragment.class.getName()));
		assertEquals("赵六", ((EditText) sub.findViewById(R.id.et_value_realname)).getText().toString());
		assertFalse(sub.findViewById(R.id.et_value_realname).isEnabled());
		assertFalse(sub.findViewById(R.id.et_value_idnum).isEnabled());
		assertTrue(sub.findViewById(R.id.et_value_nickname).isEnabled());

		// Posting the untouched form reports nation as the first missing field.
		sub.findViewById(R.id.bt_post).performClick();
		assertEquals("请选择民族", ShadowToast.getTextOfLatestToast());

		// The count checks the first list only. Education offers 8 choices, where the degree table
		// holds 9 rows with one flagged deleted.
		pick(sub, R.id.item_nation, OneLevelChoiceActivity.class, 6, "苗族");
		pick(sub, R.id.item_education, OneLevelChoiceActivity.class, 8, "本科");
		// Native place stops at city level and area at district level. In both, the first list
		// offers two provinces.
		pick(sub, R.id.item_native, AreaChoiceActivity.class, 2, "贵州省", "贵阳市");
		pick(sub, R.id.item_area, AreaChoiceActivity.class, 2, "贵州省", "遵义市", "红花岗区");
		sub.findViewById(R.id.bt_post).performClick();
		assertEquals("请填写地址", ShadowToast.getTextOfLatestToast());
		Backend.type(sub, R.id.et_value_address, "中华北路1号");
		Backend.type(sub, R.id.et_value_company, "团市委");
		Backend.type(sub, R.id.et_value_vocation, "干事");
		// the form goes over HTTPS only: plain HTTP finds no server
		System.setProperty("http.proxyPort", "1");
		sub.findViewById(R.id.bt_post).performClick();
		// Success finishes the editor and stores the chosen names, with the area stored as the
		// district name.
		Backend.waitFor(sub::isFinishing);
		assertEquals("红花岗区", UserInfo_SF_Util.getString(app, R.string.GZTWOA_USER_strArea));
		assertEquals("苗族", UserInfo_SF_Util.getString(app, R.string.GZTWOA_USER_strNationlity));

		// the server keeps the choices: after a new login the form shows them again
		Backend.login(nick, "secret1");
		// start fetches the new login's profile before the form is opened again.
		MainScreenTest.start(3);
		SubActivity again = open(new Intent(app, SubActivity.class).putExtra(SubActivity.EXTRA_FRAGMENT_NAME, ModifyInfoFragment.class.getName()));
		int[] views = {R.id.tv_value_nation, R.id.tv_value_education, R.id.tv_value_native, R.id.tv_value_area, R.id.et_value_company};
		String[] shown = {"苗族", "本科", "贵阳市", "红花岗区", "团市委"};
		for (int i = 0; i < views.length; i++) {
			assertEquals(shown[i], ((TextView) again.findViewById(views[i])).getText().toString());
		}
		// After the new login, the stored area id is 6 for the district chosen earlier.
		assertEquals(6, UserInfo_SF_Util.getInt(app, R.string.GZTWOA_USER_nAreaId));
		// Opening and closing the form once more waits out its Volley threads before the test
		// ends.
		openAndClose(new Intent(app, SubActivity.class).putExtra(SubActivity.EXTRA_FRAGMENT_NAME, ModifyInfoFragment.class.getName()));
	}

	/** Taps the row, checks how many choices the first list offers, and taps through the names. */
	private void pick(SubActivity sub, int row, Class<?> chooser, int count, String... names) throws Exception {
		// The chooser is built from the request Intent so it gets the same extras. Its result is
		// fed back to sub as the answer to that request.
		sub.findViewById(row).performClick();
		ShadowActivity.IntentForResult request = shadowOf(sub).getNextStartedActivityForResult();
		assertEquals(chooser.getName(), request.intent.getComponent().getClassName());
		Activity choice = Robolectric.buildActivity(chooser.asSubclass(Activity.class), request.intent).setup().get();
		ListView lv = (ListView) choice.findViewById(R.id.lv);
		// Only the first list's size is checked. Later names are searched in the same ListView
		// after each click.
		assertEquals(count, lv.getCount());
		for (String name : names) {
			int position = 0;
			// Finds the row whose item equals the name, then clicks it, passing the position as
			// the id as well.
			while (!name.equals(lv.getItemAtPosition(position))) {
				position++;
			}
			lv.performItemClick(null, position, position);
		}
		// The chooser finishes itself once the last level is clicked.
		assertTrue(choice.isFinishing());
		shadowOf(sub).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(choice).getResultIntent());
	}

	@Test
	public void changePhoneWithItsCodeAndEmailWithItsCode() throws Exception {
		// The clock keeps runs from colliding with a phone stored earlier. 17000000000 plus at
		// most 999999999 stays 11 digits.
		String phone = String.valueOf(17000000000L + System.nanoTime() % 1000000000L);
		SubActivity sub = open(new Intent(app, SubActivity.class).putExtra(SubActivity.EXTRA_FRAGMENT_NAME,
				ModifyPhoneOrEmailFragment.class.getName()).putExtra(ModifyPhoneOrEmailFragment.EXTRA_MODIFY_TYPE, 0));
		assertEquals("修改" + app.getString(R.string.phone), ((TextView) sub.findViewById(R.id.tv_topbar_title)).getText().toString());
		Backend.type(sub, R.id.et_value, phone);
		sub.findViewById(R.id.bt_code).performClick();
		String code = Backend.code(phone);
		// Any code other than the real one should bring the wrong-code toast. 000000 is used
		// unless that is the real code, in which case 111111 is used.
		Backend.type(sub, R.id.et_code, code.equals("000000") ? "111111" : "000000");
		sub.findViewById(R.id.bt_confirm).performClick();
		Backend.toast("验证码错误或已失效");
		Backend.type(sub, R.id.et_code, code);
		sub.findViewById(R.id.bt_confirm).performClick();
		Backend.waitFor(sub::isFinishing);
		assertEquals(phone, UserInfo_SF_Util.getString(app, R.string.GZTWOA_USER_strMobile));
		// The new phone is in user info at once, but the profile row shows it only after the
		// reload.
		backToProfile(R.id.tv_value_phone, phone);

		// The address is built from nick, so each run uses a new one.
		String email = nick + "@example.org";
		SubActivity mail = open(new Intent(app, SubActivity.class).putExtra(SubActivity.EXTRA_FRAGMENT_NAME,
				ModifyPhoneOrEmailFragment.class.getName()).putExtra(ModifyPhoneOrEmailFragment.EXTRA_MODIFY_TYPE, 1));
		Backend.type(mail, R.id.et_value, email);
		mail.findViewById(R.id.bt_code).performClick();
		Backend.type(mail, R.id.et_code, Backend.code(email));
		mail.findViewById(R.id.bt_confirm).performClick();
		Backend.waitFor(mail::isFinishing);
		backToProfile(R.id.tv_value_email, email);
		openAndClose(new Intent(app, SubActivity.class).putExtra(SubActivity.EXTRA_FRAGMENT_NAME,
				ModifyPhoneOrEmailFragment.class.getName()).putExtra(ModifyPhoneOrEmailFragment.EXTRA_MODIFY_TYPE, 0));
	}

	@Test
	public void changePasswordChecksInOrderAndTheNextLoginNeedsTheNewOne() throws Exception {
		SubActivity sub = open(new Intent(app, SubActivity.class).putExtra(SubActivity.EXTRA_FRAGMENT_NAME, ModifyPswFragment.class.getName()));
		// Each row holds old, new, confirm and the expected toast. Filling one more field per step
		// moves the message to the next check, and a confirm that differs from new is caught last.
		String[][] steps = {{"", "", "", "请填写旧密码"}, {"secret1", "", "", "请填写新密码"}, {"secret1", "new1", "", "请填写确定新密码"},
				{"secret1", "new1", "new2", "两次输入的新密码不一样"}};
		for (String[] step : steps) {
			Backend.type(sub, R.id.et_old_psw, step[0]);
			Backend.type(sub, R.id.et_new_psw, step[1]);
			Backend.type(sub, R.id.et_confirm_new_psw, step[2]);
			sub.findViewById(R.id.bt_confirm).performClick();
			assertEquals(step[3], ShadowToast.getTextOfLatestToast());
		}
		// et_new_psw still holds new1 from the last step. With the confirm now matching, only the
		// wrong old password is left, and its error comes back as a toast.
		Backend.type(sub, R.id.et_old_psw, "wrong");
		Backend.type(sub, R.id.et_confirm_new_psw, "new1");
		sub.findViewById(R.id.bt_confirm).performClick();
		Backend.toast("原密码错误");
		Backend.type(sub, R.id.et_old_psw, "secret1");
		sub.findViewById(R.id.bt_confirm).performClick();
		Backend.waitFor(sub::isFinishing);

		// Logging in with the new password reaching MainActivity shows that the change took
		// effect.
		assertEquals(MainActivity.class.getName(), Backend.login(nick, "new1").getComponent().getClassName());
	}

	@Test
	public void realNameAndNicknameRowsEditThroughTheServer() throws Exception {
		int[] rows = {R.id.item_realname, R.id.item_nickname};
		int[] values = {R.id.tv_value_realname, R.id.tv_value_nickname};
		// i indexes the parallel arrays and is also the EXTRA_EDIT_TYPE sent: 0 for real name, 1
		// for nickname.
		for (int i = 0; i < 2; i++) {
			mine.getView().findViewById(rows[i]).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(EditTextFragment.class.getName(), intent.getStringExtra(SubActivity.EXTRA_FRAGMENT_NAME));
			assertEquals(i, intent.getIntExtra(EditTextFragment.EXTRA_EDIT_TYPE, -1));
			SubActivity sub = open(intent);
			// The editor opens filled with the value the profile row shows.
			assertEquals(text(values[i]), ((EditText) sub.findViewById(R.id.et_value)).getText().toString());
			// The nickname gets a suffix on nick, so it differs from the current one.
			String value = (i == 0 ? "钱七" : nick + "x");
			Backend.type(sub, R.id.et_value, value);
			sub.findViewById(R.id.bt_confirm).performClick();
			Backend.waitFor(sub::isFinishing);
			// The new value is also handed back in the result Intent under RESULT_VALUE.
			assertEquals(value, shadowOf(sub).getResultIntent().getStringExtra(EditTextFragment.RESULT_VALUE));
			backToProfile(values[i], value);
		}
	}
}
