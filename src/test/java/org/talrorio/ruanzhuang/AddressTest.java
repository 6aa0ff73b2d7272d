/*
 * Drives the address screens end to end against the mall server that AppCase starts, checking both
 * what the screens show and what the server holds. One test adds an address through the
 * three-level region picker, makes it the default in an edit, and deletes both addresses. Each
 * child screen's result is passed back to its parent by hand with receiveResult. Another test
 * checks that each picker screen closes its loading dialog when the server is down. A third checks
 * that the form refuses an empty region, address, name or phone. Helpers open the list, tap a row
 * by consignee name and fill the form's three fields.
 */
package org.talrorio.ruanzhuang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.talrorio.ruanzhuang.activity.MallChooseAddressActivity;
import org.talrorio.ruanzhuang.activity.MallLocaltionChoose;
import org.talrorio.ruanzhuang.activity.MallLocaltionCity;
import org.talrorio.ruanzhuang.activity.MallLocaltionRegion;
import org.talrorio.ruanzhuang.activity.MallMyAddressActivity;
import org.talrorio.ruanzhuang.util.AppData;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

public class AddressTest extends AppCase {

	@Test
	public void addThroughThePickerThenEditSetDefaultAndDelete() throws Exception {
		Activity list = addresses(1);
		list.findViewById(R.id.add_address_bt).performClick();
		// The list screen only fires the intent. The form is built from it here, and the same
		// intent is used later to deliver the form's result.
		Intent request = shadowOf(list).getNextStartedActivity();
		Activity form = Robolectric.buildActivity(MallChooseAddressActivity.class, request).setup().get();
		form.findViewById(R.id.address_area_bt).performClick();
		// LC -> LCi -> LR: tap the named row on each, then hand each screen's result back up
		Activity[] screens = { form, null, null, null };
		Intent[] requests = new Intent[3];
		String[] names = { "浙江省", "杭州市", "西湖区" };
		// Each pass takes the intent the current screen started and builds that screen from its
		// class name. It then waits for rows and taps the row with the wanted name, so screens[i +
		// 1] is the screen opened from screens[i].
		for (int i = 0; i < 3; i++) {
			requests[i] = shadowOf(screens[i]).getNextStartedActivity();
			Class<? extends Activity> c = Class.forName(requests[i].getComponent().getClassName()).asSubclass(Activity.class);
			ListView lv = (ListView) (screens[i + 1] = Robolectric.buildActivity(c, requests[i]).setup().get()).findViewById(R.id.local_list1);
			String name = names[i];
			waitFor(() -> lv.getChildCount() > 0);
			View row = find(lv, R.id.area_list_item, name);
			lv.performItemClick(row, lv.indexOfChild(row), 0);
		}
		// Results go back from the deepest screen up, so each screen has its child's answer before
		// it passes its own to its parent.
		for (int i = 2; i >= 0; i--) {
			shadowOf(screens[i]).receiveResult(requests[i], shadowOf(screens[i + 1]).getResultCode(),
					shadowOf(screens[i + 1]).getResultIntent());
		}
		assertEquals("浙江省 杭州市 西湖区", ((TextView) form.findViewById(R.id.address_area_text)).getText().toString());
		fill(form, "文三路5号", "李四", "13900139000");
		form.findViewById(R.id.add_address_bt).performClick();
		waitFor(form::isFinishing);
		// Index 1 is the new address, which follows the one the account already held.
		Map<String, Object> added = server.addresses("demo").get(1);
		assertEquals("浙江省 杭州市 西湖区", added.get("region_name"));
		assertEquals("211", added.get("region_id"));
		shadowOf(list).receiveResult(request, shadowOf(form).getResultCode(), null);
		waitFor(() -> row(list, "李四") != null);
		Activity edit = edit(list, "李四");
		fill(edit, "文三路6号", "李四", "13900139000");
		((CheckBox) edit.findViewById(R.id.moren_check_box)).setChecked(true);
		edit.findViewById(R.id.add_address_bt).performClick();
		// The save runs asynchronously, so the server's map is polled until it shows both the new
		// address and the default flag.
		waitFor(() -> "1".equals(added.get("states")) && "文三路6号".equals(added.get("address")));
		waitFor(edit::isFinishing);
		// Making the new address the default clears the flag on the other address.
		assertEquals("0", server.addresses("demo").get(0).get("states"));
		// The edit screen's intent is taken from the queue here, because edit() only peeked at it.
		// It is handed back with result code 23, and the test then waits for the reloaded row to
		// show the default marker.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), 23, null);
		waitFor(() -> row(list, "李四").findViewById(R.id.moren_text).getVisibility() == View.VISIBLE);
		Activity again = edit(list, "张三");
		again.findViewById(R.id.delete_address_bt).performClick();
		waitFor(again::isFinishing);
		assertEquals(1, server.addresses("demo").size());
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), 23, null);
		waitFor(() -> ((ListView) list.findViewById(R.id.my_address_list)).getChildCount() == 1);
		// the row that showed 张三's postcode now shows 李四, who has none
		Activity last = edit(list, "李四");
		assertEquals("", text(last, R.id.address_youbian_text));
		last.findViewById(R.id.delete_address_bt).performClick();
		waitFor(last::isFinishing);
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), 23, null);
		waitFor(() -> ((ListView) list.findViewById(R.id.my_address_list)).getChildCount() == 0);
	}

	@Test
	public void regionPickerClosesItsDialogWhenTheServerIsDown() throws Exception {
		server.stop();
		// Each picker screen gets the same province extras and must close its own latest dialog
		// before the next screen is built.
		for (Class<? extends Activity> c : Arrays.asList(MallLocaltionChoose.class, MallLocaltionCity.class, MallLocaltionRegion.class)) {
			Robolectric.buildActivity(c, new Intent().putExtra("area_id", "21").putExtra("area_name", "浙江省")).setup();
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void formRefusesMissingRegionAddressNameOrPhone() throws Exception {
		logIn("demo", "123456");
		Activity add = Robolectric.buildActivity(MallChooseAddressActivity.class,
				new Intent().putExtra("from", "add")).setup().get();
		fill(add, "文三路5号", "李四", "13900139000");
		add.findViewById(R.id.add_address_bt).performClick();
		// The add form above never got a region, so its one click should be refused. The edit form
		// opened here starts with the stored address.
		Activity form = edit(addresses(1), "张三");
		Map<String, Object> held = server.addresses("demo").get(0);
		String[] good = { "" + held.get("address"), "张三", "" + held.get("phone_mob") };
		// Each pass blanks one field and keeps the other two, which gives three refused saves on
		// the edit form.
		for (int i = 0; i < 3; i++) {
			String[] values = good.clone();
			values[i] = "";
			fill(form, values);
			form.findViewById(R.id.add_address_bt).performClick();
		}
		idleFor(500);
		// The four expected toasts match the four refused saves. The server still holding one
		// address shows that none of them was stored.
		assertEquals(4, ShadowToast.shownToastCount());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertFalse(add.isFinishing() || form.isFinishing());
		assertEquals(1, server.addresses("demo").size());
	}

	private Activity addresses(int rows) throws Exception {
		// Logs in only when no token is held, so a test that has already logged in keeps its
		// session.
		if (AppData.glob.getOauth_token() == null) {
			logIn("demo", "123456");
		}
		Activity list = Robolectric.buildActivity(MallMyAddressActivity.class,
				new Intent().putExtra("from", "edit")).setup().get();
		waitFor(() -> ((ListView) list.findViewById(R.id.my_address_list)).getChildCount() == rows);
		return list;
	}

	/**
	 * Taps the row whose consignee text matches and builds the form from the peeked intent. That
	 * intent stays queued, so callers can later take it with getNextStartedActivity to hand the
	 * result back.
	 */
	private Activity edit(Activity list, String consignee) {
		ListView lv = (ListView) list.findViewById(R.id.my_address_list);
		View row = row(list, consignee);
		lv.performItemClick(row, lv.indexOfChild(row), 0);
		return Robolectric.buildActivity(MallChooseAddressActivity.class, shadowOf(list).peekNextStartedActivity()).setup().get();
	}

	/**
	 * Fills address, name and phone in that order. values needs at least three entries.
	 */
	private static void fill(Activity form, String... values) {
		int[] ids = { R.id.address_desc_text, R.id.address_name_text, R.id.address_phone_text };
		for (int i = 0; i < 3; i++) {
			((TextView) form.findViewById(ids[i])).setText(values[i]);
		}
	}

	private static View row(Activity list, String consignee) {
		return find((ListView) list.findViewById(R.id.my_address_list), R.id.addr_name_text, consignee);
	}

	/**
	 * Searches only the rows currently laid out as children and returns null when none matches.
	 * This lets row() serve as a presence check inside waitFor.
	 */
	private static View find(ListView lv, int id, String text) {
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (text.equals(((TextView) lv.getChildAt(i).findViewById(id)).getText().toString())) {
				return lv.getChildAt(i);
			}
		}
		return null;
	}
}
