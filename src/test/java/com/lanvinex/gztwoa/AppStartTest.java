/*
 * Robolectric tests of the launcher LoadingActivity. With no saved user id, it sizes the top image
 * to the screen width, creates the local database and opens LoginActivity; with a saved id, it
 * opens MainActivity. Each test clears the user preferences first, so logins from other tests do
 * not carry over.
 */
package com.lanvinex.gztwoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;

import com.lanvinex.gztwoa.data_stroage.sharedpreferences.UserInfo_SF_Util;


import com.lanvinex.gztwoa.ui.main.LoadingActivity;
import com.lanvinex.gztwoa.ui.main.LoginActivity;
import com.lanvinex.gztwoa.ui.main.MainActivity;
import com.lanvinex.gztwoa.util.WidgetSizeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application and the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherSizesTheLogoAndOpensLoginWithoutSavedUser() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		UserInfo_SF_Util.clean(app);
		LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		ViewGroup.LayoutParams lp = activity.findViewById(R.id.iv_top).getLayoutParams();
		assertEquals(WidgetSizeUtil.getScreenWidth(activity), lp.width);
		// The height is the width times 120 / 300 in integer arithmetic, e.g. a 480 px wide screen
		// gives 57600 / 300 = 192 px.
		assertEquals(lp.width * 120 / 300, lp.height);
		assertEquals(LoginActivity.class.getName(), Backend.next(activity).getComponent().getClassName());
		assertTrue(app.getDatabasePath("gzoa.db").exists());
	}

	@Test
	public void launcherOpensMainWithSavedUser() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		UserInfo_SF_Util.clean(app);
		// A saved user id alone, with no token and no server started, is enough for the launcher
		// to skip the login screen.
		UserInfo_SF_Util.setInt(app, R.string.GZTWOA_nUserId, 1001);
		LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), Backend.next(activity).getComponent().getClassName());
	}
}
