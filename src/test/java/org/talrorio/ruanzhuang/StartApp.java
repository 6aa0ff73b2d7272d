/*
 * Runs the launch path once and prints, for the welcome screen and then for the screen it opens,
 * the text of every visible text view. start builds WelcomeActivity, lets its delay pass, takes
 * the intent it started and builds that screen from it, then waits for its list to fill before
 * printing. show and texts walk the view tree depth first, appending each non-empty text in
 * brackets.
 */
package org.talrorio.ruanzhuang;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.talrorio.ruanzhuang.activity.MainActivity;
import org.talrorio.ruanzhuang.activity.WelcomeActivity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The app's start (README): WelcomeActivity launched under Robolectric against the mall server stand-in,
 * then the main screen it opens; prints what each shows. Not a test: surefire runs it only when named.
 */
public class StartApp extends AppCase {

	@Test
	public void start() throws Exception {
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		show(welcome);
		// 2100 ms of idling lets the welcome screen's delayed start run.
		idleFor(2100);
		// peek leaves the intent queued, so getNextStartedActivity on the next line still returns
		// it.
		waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		System.out.println("WelcomeActivity started " + next.getComponent().getShortClassName());
		final Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		waitFor(() -> {
			ListView list = (ListView) main.findViewById(android.R.id.list);
			// A screen without a list view is not waited for; otherwise at least one item must be
			// loaded.
			return list == null || list.getCount() > 0;
		});
		// A further half second lets late updates reach the views before printing.
		idleFor(500);
		show(main);
	}

	private static void show(Activity activity) {
		StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName() + " shows:");
		texts(activity.getWindow().getDecorView(), sb);
		System.out.println(sb);
	}

	private static void texts(View v, StringBuilder sb) {
		// A view that is not visible is skipped together with all its children, so hidden texts
		// are not printed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out; a Button is a TextView, so its label is printed too.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(" [").append(((TextView) v).getText()).append(']');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
