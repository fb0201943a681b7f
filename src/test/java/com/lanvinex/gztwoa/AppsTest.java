/*
 * Robolectric tests of the application tab and its app screens, run against the server after
 * Backend.loggedIn logs in a fresh confirmed user before each test. They drive the My and All
 * lists in MainActivity and SubActivity, follow the authorization screen an ungranted app starts
 * for a result, and feed that result back through grant. The paged All list is driven by synthetic
 * drags on its pull-to-refresh view, with the main looper idled between steps so scrolling and
 * page requests settle.
 */
package com.lanvinex.gztwoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lanvinex.gztwoa.model.App;
import com.lanvinex.gztwoa.net.Config;
import com.lanvinex.gztwoa.ui.app.AppAuthorizationFragment;
import com.lanvinex.gztwoa.ui.app.AppMainFragment;
import com.lanvinex.gztwoa.ui.main.MainActivity;
import com.lanvinex.gztwoa.ui.main.SubActivity;
import com.lanvinex.gztwoa.ui.main.fragment.SubWebFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** My and all apps, granting app permissions, and the paged app lists. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {

	@Before
	public void setUp() throws Exception {
		Backend.loggedIn();
	}

	/**
	 * Casts the adapter's item at that position to the App model the rows are built from.
	 */
	private static App app(ListView lv, int position) {
		return (App) lv.getAdapter().getItem(position);
	}

	/** Opens the authorization screen the intent asks for, taps its button and hands its result back. */
	private static Intent grant(Activity from, ShadowActivity.IntentForResult request, String... uncheck) throws Exception {
		// Builds the SubActivity the request would open and checks every optional box except those
		// whose tag is listed in uncheck, so an empty uncheck grants every optional key.
		SubActivity sub = Robolectric.buildActivity(SubActivity.class, request.intent).setup().get();
		ViewGroup optional = (ViewGroup) sub.findViewById(R.id.layout_optional_permissions);
		for (int i = 0; i < optional.getChildCount(); i++) {
			CheckBox cb = (CheckBox) optional.getChildAt(i).findViewById(R.id.cb_value);
			cb.setChecked(!java.util.Arrays.asList(uncheck).contains(cb.getTag()));
		}
		// The button posts the choice; the screen finishes only after the server answers, so
		// waitFor runs the looper until then.
		sub.findViewById(R.id.bt_option).performClick();
		Backend.waitFor(sub::isFinishing);
		Intent result = shadowOf(sub).getResultIntent();
		// Hands the result to the starting activity under the original intent, so it matches the
		// pending request as a real return would.
		shadowOf(from).receiveResult(request.intent, Activity.RESULT_OK, result);
		return result;
	}

	@Test
	public void myAndAllAppsOpenGrantAndRemove() throws Exception {
		MainActivity main = MainScreenTest.main(3);
		main.findViewById(R.id.rbt_application).performClick();
		// A condition that is already true makes waitFor idle the main looper once, letting the
		// tab switch take effect.
		Backend.waitFor(() -> true);
		Fragment fragment = MainScreenTest.shown(main);
		ListView lv = (ListView) fragment.getView().findViewById(R.id.lv);
		fragment.getView().findViewById(R.id.rbt_all_app).performClick();
		// The All tab's list is filled from the server asynchronously; the test waits until all 25
		// rows are in.
		Backend.waitFor(() -> lv.getAdapter().getCount() == 25);

		// an ungranted row asks for authorization
		lv.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AppAuthorizationFragment.class.getName(), request.intent.getStringExtra(SubActivity.EXTRA_FRAGMENT_NAME));
		// With nothing unchecked, every optional key is granted and the result lists msg,realname.
		assertEquals("msg,realname", grant(main, request).getStringExtra(AppAuthorizationFragment.RESULT_MYAU));

		// now granted, it opens
		lv.performItemClick(null, 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(SubWebFragment.class.getName(), open.getStringExtra(SubActivity.EXTRA_FRAGMENT_NAME));
		// The opened URL is the app's strAppUrl followed by Config.appendUrl, and the web page
		// loads exactly that URL.
		assertEquals(app(lv, 0).strAppUrl + Config.appendUrl(main), open.getStringExtra("url"));
		SubActivity page = Robolectric.buildActivity(SubActivity.class, open).setup().get();
		assertEquals(open.getStringExtra("url"), shadowOf((android.webkit.WebView) page.findViewById(R.id.wv)).getLastLoadedUrl());

		fragment.getView().findViewById(R.id.rbt_my_app).performClick();
		// The My tab now holds only the app just granted.
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(null, 0, 0);
		assertEquals(SubWebFragment.class.getName(), shadowOf(main).getNextStartedActivity().getStringExtra(SubActivity.EXTRA_FRAGMENT_NAME));

		// the row's option button: open, permissions, remove
		View row = lv.getAdapter().getView(0, null, lv);
		row.findViewById(R.id.ibt_option).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_open).performClick();
		assertEquals(app(lv, 0).strAppUrl + Config.appendUrl(main), shadowOf(main).getNextStartedActivity().getStringExtra("url"));
		row.findViewById(R.id.ibt_option).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_jurisdiction).performClick();
		assertEquals(AppAuthorizationFragment.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra(SubActivity.EXTRA_FRAGMENT_NAME));
		row.findViewById(R.id.ibt_option).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_remove).performClick();
		// Removal goes through the server, so the My list empties only once the answer is handled.
		Backend.waitFor(() -> lv.getAdapter().getCount() == 0);
		fragment.getView().findViewById(R.id.rbt_all_app).performClick();
		// Back in All, the removed app has an empty grant and its row hides the option button.
		assertEquals("", app(lv, 0).strMyPrivilege);
		assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.ibt_option).getVisibility());
	}

	@Test
	public void authorizationListsMustAndOptionalKeysAndPostsTheChecked() throws Exception {
		App app = new App();
		app.nAppID = 3;
		app.strPrivilege = "realname,idcard";
		app.strOptionalPrivilege = "all";
		// Two must keys, the optional set given as all, and an existing grant of three keys.
		app.strMyPrivilege = "realname,idcard,email";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubActivity.class)
				.putExtra(SubActivity.EXTRA_FRAGMENT_NAME, AppAuthorizationFragment.class.getName())
				.putExtra(AppAuthorizationFragment.EXTRA_APP, app);
		SubActivity sub = Robolectric.buildActivity(SubActivity.class, intent).setup().get();
		ViewGroup must = (ViewGroup) sub.findViewById(R.id.layout_must_permissions);
		ViewGroup optional = (ViewGroup) sub.findViewById(R.id.layout_optional_permissions);
		assertEquals(2, must.getChildCount());
		assertFalse(must.getChildAt(0).findViewById(R.id.cb_value).isEnabled());
		// all expands to seven optional rows, while the must keys show as disabled checkboxes.
		assertEquals(7, optional.getChildCount());
		int checked = 0;
		for (int i = 0; i < 7; i++) {
			CheckBox cb = (CheckBox) optional.getChildAt(i).findViewById(R.id.cb_value);
			checked += cb.isChecked() ? 1 : 0;
		}
		// Three optional boxes start checked, matching the three keys of the existing grant.
		assertEquals(3, checked);

		for (int i = 0; i < 7; i++) {
			CheckBox cb = (CheckBox) optional.getChildAt(i).findViewById(R.id.cb_value);
			cb.setChecked("mobile".equals(cb.getTag()) || "msg".equals(cb.getTag()));
		}
		sub.findViewById(R.id.bt_option).performClick();
		Backend.waitFor(sub::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(sub).getResultCode());
		// The result lists the checked optional keys in row order, msg then mobile, followed by
		// the must keys.
		assertEquals("msg,mobile,realname,idcard", shadowOf(sub).getResultIntent().getStringExtra(AppAuthorizationFragment.RESULT_MYAU));

		// the server keeps the must keys and the keys posted on
		MainActivity main = MainScreenTest.main(3);
		main.findViewById(R.id.rbt_application).performClick();
		Backend.waitFor(() -> true);
		ListView lv = (ListView) MainScreenTest.shown(main).getView().findViewById(R.id.lv);
		Backend.waitFor(() -> lv.getAdapter().getCount() == 1);
		// The server's stored grant lists the must keys first, then the posted optional ones.
		assertEquals("realname,idcard,mobile,msg", app(lv, 0).strMyPrivilege);

		// an app that gives no optional keys and has no grant yet
		app.strOptionalPrivilege = null;
		app.strMyPrivilege = null;
		sub = Robolectric.buildActivity(SubActivity.class, intent.putExtra(AppAuthorizationFragment.EXTRA_APP, app)).setup().get();
		// With null optional and grant fields, no optional rows are built.
		assertEquals(0, ((ViewGroup) sub.findViewById(R.id.layout_optional_permissions)).getChildCount());
	}

	/**
	 * Sends a vertical drag at x = 100: a down, ten evenly spaced moves 10 ms apart and an up at
	 * 120 ms, e.g. 100 to 300 moves 20 px per step.
	 */
	private static void drag(View view, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void pagedListsLoadByDragAndStopAtTheLastPage() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubActivity.class)
				.putExtra(SubActivity.EXTRA_FRAGMENT_NAME, AppMainFragment.class.getName());
		SubActivity sub = Robolectric.buildActivity(SubActivity.class, intent).setup().get();
		Backend.waitFor(() -> true);
		sub.findViewById(R.id.rbt_all_app).performClick();
		Backend.waitFor(() -> true);
		// The All list is the second child fragment of the first fragment shown in the
		// SubActivity.
		Fragment allList = sub.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(1);
		View all = allList.getView();
		ListView lv = (ListView) all.findViewById(R.id.lv);
		View p2rv = all.findViewById(R.id.p2rv);
		// Nothing is loaded until the list is first pulled.
		assertEquals(0, lv.getCount());

		// Pulling down loads page 1, which brings 20 rows.
		drag(p2rv, 100, 300);
		Backend.waitFor(() -> lv.getCount() == 20);
		lv.setSelection(19);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// After scrolling to the last row, dragging up loads page 2, which adds only 5 rows; the
		// total of 25 marks the last page.
		drag(p2rv, 300, 100);
		Backend.waitFor(() -> lv.getCount() == 25);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		lv.setSelection(24);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// At the last row of the last page, another drag up must not queue a request.
		drag(p2rv, 300, 100);
		// no page-3 request is sent
		assertEquals(0, Backend.pending(allList));
		assertEquals(25, lv.getCount());

		// pull down starts again at page 1
		lv.setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// A refresh replaces the list with page 1's 20 rows instead of adding to the 25.
		drag(p2rv, 100, 300);
		Backend.waitFor(() -> lv.getCount() == 20);

		// an All row asks for authorization through the parent, and the result reaches the list
		lv.performItemClick(null, 1, 1);
		ShadowActivity.IntentForResult request = shadowOf(sub).getNextStartedActivityForResult();
		assertEquals(app(lv, 1).nAppID, ((App) request.intent.getSerializableExtra(AppAuthorizationFragment.EXTRA_APP)).nAppID);
		grant(sub, request, "email");
		// With email left unchecked, the row's strMyPrivilege becomes ,realname,mobile, showing
		// that the returned grant was written back to this list row.
		assertEquals(",realname,mobile", app(lv, 1).strMyPrivilege);
	}
}
