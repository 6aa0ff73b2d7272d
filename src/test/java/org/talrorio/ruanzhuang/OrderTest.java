/*
 * Drives the order list, order detail and comment screens under Robolectric, checking both what
 * they show and what the test server then holds. The helpers orders and commentRow build a screen
 * and poll until an exact number of rows is attached; row picks a list row by the order id tagged
 * on its store name view. order and goodsOf read demo's orders straight from the server's records,
 * so tests can assert server state and can change a status there before building a new screen to
 * read it.
 */
package org.talrorio.ruanzhuang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.talrorio.ruanzhuang.activity.MallCommentActivity;
import org.talrorio.ruanzhuang.activity.MallOrderDetailActivity;
import org.talrorio.ruanzhuang.activity.MallOrdereAllOfMyActivity;
import org.talrorio.ruanzhuang.util.AppData;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

public class OrderTest extends AppCase {

	@Test
	public void confirmReceiptInTheShippedListFinishesTheOrder() throws Exception {
		// The "shouhuo" list is expected to hold only order 1; the "comment" list opened at the
		// end must hold two rows, and row throws an AssertionError unless order 1 is one of them.
		Activity list = orders("shouhuo", 1);
		row(list, "1").findViewById(R.id.order_verify).performClick();
		// The list's only row is removed after the confirmation, so the test waits for the
		// empty-list view rather than for a row count.
		waitFor(() -> list.findViewById(R.id.list_no_data).getVisibility() == View.VISIBLE);
		assertEquals(0, ((ViewGroup) list.findViewById(R.id.order_store_list)).getChildCount());
		// The server's copy of the order now carries status "40", which the test name reads as
		// finished.
		assertEquals("40", order("1").get("status"));
		row(orders("comment", 2), "1");
	}

	@Test
	public void detailOpenedFromTheListShowsTheOrder() throws Exception {
		Activity list = orders(null, 2);
		row(list, "1").findViewById(R.id.order_describe).performClick();
		// The detail screen is built from the intent the list actually started, so it gets exactly
		// the extras the row click put there.
		Activity detail = Robolectric.buildActivity(MallOrderDetailActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		View d = detail.getWindow().getDecorView();
		waitFor(() -> d.findViewById(R.id.content_scroll).getVisibility() == View.VISIBLE);
		// Expected texts come from the server's copy of the address; the consignee line carries a
		// fixed label in front of the name.
		Map<?, ?> address = (Map<?, ?>) order("1").get("order_address");
		assertEquals("收货人:" + address.get("consignee"), text(d, R.id.consignee_name));
		assertEquals(address.get("phone_mob"), text(d, R.id.consignee_contacts));
		assertEquals(order("1").get("order_sn"), text(d, R.id.order_id_text));
	}

	@Test
	public void commentFromTheListIsStoredAndMarksTheOrder() throws Exception {
		Activity list = orders(null, 2);
		row(list, "2").findViewById(R.id.order_comment).performClick();
		// The started intent is kept so the comment screen's result can later be handed back as
		// the answer to this same request.
		Intent request = shadowOf(list).getNextStartedActivity();
		// Only the first of the order's two goods rows is rated and filled in.
		View goods = commentRow(request);
		((RatingBar) goods.findViewById(R.id.rb_comment)).setRating(4);
		((TextView) goods.findViewById(R.id.et_comment)).setText("很好");
		Activity comment = submit(goods, true);
		// The rating is stored as the float's string form, so a rating of 4 arrives as "4.0".
		assertEquals("4.0", goodsOf("2").get(0).get("evaluation"));
		assertEquals("很好", goodsOf("2").get(0).get("comment"));
		// The second goods row was never touched and keeps evaluation "0".
		assertEquals("0", goodsOf("2").get(1).get("evaluation"));
		assertEquals("1", order("2").get("evaluation_status"));
		// Robolectric does not return a result to a separately built activity by itself, so the
		// test delivers the comment screen's result code and intent to the list.
		shadowOf(list).receiveResult(request, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
		// The list row's comment button should now show the finished label instead of opening a
		// comment.
		waitFor(() -> "已完成".equals(text(row(list, "2"), R.id.order_comment)));
	}

	@Test
	public void commentIsRefusedWithoutTextAndSentOnceTyped() throws Exception {
		logIn("demo", "123456");
		// The comment screen is opened directly with only an order_id extra, without going through
		// the list.
		View goods = commentRow(new Intent().putExtra("order_id", "2"));
		// Neither a rating nor a text is set, so submitting must leave the screen open.
		submit(goods, false);
		((RatingBar) goods.findViewById(R.id.rb_comment)).setRating(3);
		submit(goods, false);
		// A rating alone is still refused, and nothing reaches the server: evaluation_status stays
		// "0".
		assertEquals("0", order("2").get("evaluation_status"));
		((TextView) goods.findViewById(R.id.et_comment)).setText("不错");
		submit(goods, true);
		assertEquals("不错", goodsOf("2").get(0).get("comment"));
		assertEquals("3.0", goodsOf("2").get(0).get("evaluation"));
	}

	@Test
	public void commentKeepsItsTextWhenItsRowIsBoundAgainAndARefusalClosesTheDialog() throws Exception {
		logIn("demo", "123456");
		// Status "30" is set before the screen loads so that the later submit is refused by the
		// server.
		order("2").put("status", "30");
		View goods = commentRow(new Intent().putExtra("order_id", "2"));
		((TextView) goods.findViewById(R.id.et_comment)).setText("好看&实用");
		ListView lv = (ListView) goods.getParent();
		lv.getAdapter().getView(0, goods, lv);
		((RatingBar) goods.findViewById(R.id.rb_comment)).setRating(4);
		Activity comment = (Activity) goods.getContext();
		// The button is clicked directly because submit with false would not wait for the
		// refusal's dialog to close.
		comment.findViewById(R.id.bt_submit).performClick();
		// the server refuses an order that is not finished: the dialog closes, the screen stays
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(comment.isFinishing());
		order("2").put("status", "40");
		// With the status set to "40" the same screen's retry is accepted and the screen finishes.
		submit(goods, true);
		// The "&" in the text checks that the comment reaches the server unchanged.
		assertEquals("好看&实用", goodsOf("2").get(0).get("comment"));
		assertEquals("4.0", goodsOf("2").get(0).get("evaluation"));
	}

	@Test
	public void buttonsFollowTheOrderStatusAndDeleteDropsAPendingOrder() throws Exception {
		Activity list = orders(null, 2);
		// shown lists the visible buttons among delete, pay, verify and comment, in that order;
		// the seed orders each show a single one.
		assertEquals("order_verify", shown(row(list, "1")));
		assertEquals("order_comment", shown(row(list, "2")));
		// server state: the seed orders become pending (11) and accepted (20)
		order("1").put("status", "11");
		order("2").put("status", "20");
		// A new list is built so that the changed statuses are loaded.
		Activity again = orders(null, 2);
		assertEquals("order_delete order_pay", shown(row(again, "1")));
		// An order with status "20" shows none of the four buttons, so shown gives "".
		assertEquals("", shown(row(again, "2")));
		row(again, "1").findViewById(R.id.order_delete).performClick();
		// Deleting needs the confirmation dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Of the two rows one must remain, the order that was not deleted.
		waitFor(() -> ((ViewGroup) again.findViewById(R.id.order_store_list)).getChildCount() == 1);
		// order returns null because the server no longer has order 1.
		assertNull(order("1"));
	}

	@Test
	public void detailAndListShowTheErrorWhenTheServerIsDown() throws Exception {
		// Logging in comes before the stop, so only the screens' own requests fail.
		logIn("demo", "123456");
		server.stop();
		Activity detail = Robolectric.buildActivity(MallOrderDetailActivity.class,
				new Intent().putExtra("order_id", "1")).setup().get();
		waitFor(() -> detail.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, detail.findViewById(R.id.content_scroll).getVisibility());
		// The list is built without a "from" extra.
		Activity list = Robolectric.buildActivity(MallOrdereAllOfMyActivity.class, new Intent()).setup().get();
		waitFor(() -> list.findViewById(R.id.list_no_data).getVisibility() == View.VISIBLE);
		// The loading dialog must be closed after the failed request.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private Activity orders(String from, int rows) throws Exception {
		// Only the first call in a test logs in; later calls reuse the token, as in tests that
		// open the list twice.
		if (AppData.glob.getOauth_token() == null) {
			logIn("demo", "123456");
		}
		Activity list = Robolectric.buildActivity(MallOrdereAllOfMyActivity.class,
				new Intent().putExtra("from", from)).setup().get();
		// The wait targets an exact count, so a list with more rows than expected does not satisfy
		// it either.
		waitFor(() -> ((ViewGroup) list.findViewById(R.id.order_store_list)).getChildCount() == rows);
		return list;
	}

	private View commentRow(Intent intent) throws Exception {
		Activity comment = Robolectric.buildActivity(MallCommentActivity.class, intent).setup().get();
		ViewGroup lv = (ViewGroup) comment.findViewById(R.id.order_comment_listview);
		// The helper expects exactly two goods rows, as order 2 has, and returns the first.
		waitFor(() -> lv.getChildCount() == 2);
		return lv.getChildAt(0);
	}

	private Activity submit(View goods, boolean sent) throws Exception {
		Activity comment = (Activity) goods.getContext();
		comment.findViewById(R.id.bt_submit).performClick();
		// When sent is false the condition is true at once, so there is no wait and the next line
		// checks the screen is still open; when true it waits for the screen to finish.
		waitFor(() -> !sent || comment.isFinishing());
		assertEquals(sent, comment.isFinishing());
		return comment;
	}

	private static View row(Activity list, String orderId) {
		ViewGroup lv = (ViewGroup) list.findViewById(R.id.order_store_list);
		for (int i = 0; i < lv.getChildCount(); i++) {
			// Each row tags its store_name view with its order id.
			if (orderId.equals(lv.getChildAt(i).findViewById(R.id.store_name).getTag())) {
				return lv.getChildAt(i);
			}
		}
		throw new AssertionError("no row for order " + orderId);
	}

	private static String shown(View row) {
		String s = "";
		for (int id : new int[] { R.id.order_delete, R.id.order_pay, R.id.order_verify, R.id.order_comment }) {
			// A visible button adds its resource entry name and a space, e.g. "order_delete ".
			s += row.findViewById(id).getVisibility() == View.VISIBLE ? row.getResources().getResourceEntryName(id) + " " : "";
		}
		// trim drops the last space, so two visible buttons give "order_delete order_pay" and none
		// gives "".
		return s.trim();
	}

	private Map<String, Object> order(String id) {
		// Returns the server's live map for demo's order with that order_id, or null when there is
		// none, so puts on it change server state.
		return server.orders("demo").stream().filter(o -> id.equals(o.get("order_id"))).findFirst().orElse(null);
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> goodsOf(String id) {
		// goods_list holds one map per goods item, in the order the comment screen lists them.
		return (List<Map<String, Object>>) order(id).get("goods_list");
	}
}
