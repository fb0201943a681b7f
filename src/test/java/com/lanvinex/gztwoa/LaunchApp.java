/*
 * Starts Backend, builds the launcher LoadingActivity, and gets from Backend the Intent that the
 * splash hands on. It then builds the activity that Intent names and prints every visible text
 * view in that activity's window. print walks the view tree depth first, so the listing follows
 * layout order.
 */
package com.lanvinex.gztwoa;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvinex.gztwoa.ui.main.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app from its launcher in Robolectric, against stubs/server, and prints
 * the screen it reaches. Run: mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Backend.start();
		Activity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		Intent next = Backend.next(splash);
		// The next screen's class is loaded by name from the Intent's component, so whatever
		// activity the splash chose can be built. The Intent itself is passed in, so that screen
		// sees the same extras.
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		System.out.println("Screen reached: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		// A hidden or gone group also hides its children, so returning here skips the whole
		// subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// A view with no id has View.NO_ID (-1), so a name is looked up only for positive ids
			// and is otherwise left empty.
			String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + " \"" + tv.getText() + "\""
					+ (tv.getHint() != null ? " hint \"" + tv.getHint() + "\"" : ""));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Children keep the same indent, so the printout is a flat list rather than a
				// nested one.
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
