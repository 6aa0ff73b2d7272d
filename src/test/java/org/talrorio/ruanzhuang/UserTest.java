/*
 * Tests the user screens: the info screen logged out and logged in, leaving it while it loads, and
 * the my-info screen with logout. Tests that need a session call logIn first; the expected values
 * are read from the server's records for demo. assertStarted takes the next intent started from a
 * screen, checks its class and returns it so extras can be checked too.
 */
package org.talrorio.ruanzhuang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.talrorio.ruanzhuang.activity.LoginActivity;
import org.talrorio.ruanzhuang.activity.MallMyAddressActivity;
import org.talrorio.ruanzhuang.activity.MallOrdereAllOfMyActivity;
import org.talrorio.ruanzhuang.activity.MyInfoActivity;
import org.talrorio.ruanzhuang.activity.UserInfoActivity;
import org.talrorio.ruanzhuang.util.AppData;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;

public class UserTest extends AppCase {

	@Test
	public void loggedOutShowsTheLoginButton() throws Exception {
		// No logIn here, so the screen sees no session.
		UserInfoActivity user = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		assertEquals(View.VISIBLE, user.findViewById(R.id.login_bt).getVisibility());
		user.findViewById(R.id.login_bt).performClick();
		assertStarted(user, LoginActivity.class);
	}

	@Test
	public void loggedInShowsNameCountersAndChart() throws Exception {
		logIn("demo", "123456");
		UserInfoActivity user = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		PieChart chart = (PieChart) user.findViewById(R.id.chart1);
		// The chart gets its data only after the load, so this waits for the load to finish.
		waitFor(() -> chart.getData() != null);
		assertEquals(View.GONE, user.findViewById(R.id.login_bt).getVisibility());
		assertEquals("demo", text(user, R.id.mall_user_name_text));
		// The image view's tag holds the full URL, the fixed image host followed by the server's
		// portrait path.
		assertEquals("http://images.example/" + server.user("demo").get("portrait"),
				user.findViewById(R.id.mall_user_image).getTag());
		// Expected counters are the sizes of demo's plan and order lists on the server.
		String plans = "" + server.plans("demo").size(), orders = "" + server.orders("demo").size();
		assertEquals(plans, text(user, R.id.num_fangan));
		assertEquals(orders, text(user, R.id.num_maishou));
		String slices = "", labels = "";
		// Each entry's label is looked up by its x index, so labels and slices are compared in the
		// same order.
		for (Entry e : chart.getData().getDataSet().getYVals()) {
			slices += (int) e.getVal() + " ";
			labels += chart.getData().getXVals().get(e.getXIndex()) + " ";
		}
		// Six slices in fixed order, only plans and orders non-zero; with 3 plans and 2 orders the
		// string is "3 0 2 0 0 0 ", trailing space included.
		assertEquals(plans + " 0 " + orders + " 0 0 0 ", slices);
		assertEquals("方案 活动 订单 评论 好友 收藏 ", labels);
		// The second layout of the info screen opens the order list.
		user.findViewById(R.id.mall_myinfo_layout2).performClick();
		assertStarted(user, MallOrdereAllOfMyActivity.class);
	}

	@Test
	public void leavingWhileTheDataLoadsClosesTheDialog() throws Exception {
		logIn("demo", "123456");
		synchronized (server) { // the server answers only once the screen is gone
			ActivityController<UserInfoActivity> user = Robolectric.buildActivity(UserInfoActivity.class).setup();
			// The loading dialog is already showing once setup returns.
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			// The screen is taken down while the lock is still held, so the dialog must close
			// before any answer arrives.
			user.pause().stop().destroy();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void myInfoShowsTheUserAndLogOutClearsTheSession() throws Exception {
		logIn("demo", "123456");
		SharedPreferences prefs = AppData.glob.getSharedPreferences("rzlogin", Context.MODE_PRIVATE);
		// Saved credentials are seeded so the logout can be checked to remove them; the password
		// value is not checked.
		prefs.edit().putString("username", "demo").putString("password", "x").commit();
		MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		// The name filling in marks the end of the load.
		waitFor(() -> text(info, R.id.mall_user_name).equals("demo"));
		assertEquals("男", text(info, R.id.mall_user_sex));
		assertEquals(server.user("demo").get("phone_mob"), text(info, R.id.mall_user_mob));
		info.findViewById(R.id.my_address_layout).performClick();
		// The address screen is opened with "from" set to "edit".
		assertEquals("edit", assertStarted(info, MallMyAddressActivity.class).getStringExtra("from"));
		info.findViewById(R.id.out_of_login).performClick();
		// Logout takes effect only after the confirmation's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the tasks queued on the main looper by the confirmation before checking.
		idleFor(0);
		assertNull(AppData.glob.getOauth_token());
		assertNull(AppData.glob.getOauth_token_secret());
		// The username is gone from the same "rzlogin" file the login is saved in.
		assertNull(prefs.getString("username", null));
		assertStarted(info, LoginActivity.class);
		assertTrue(info.isFinishing());
	}

	private static Intent assertStarted(Activity from, Class<?> screen) {
		// getNextStartedActivity removes the intent it returns, so each call checks a different
		// start.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return started;
	}
}
