/*
 * Exercises the shopping cart screen, and the detail screen's add-to-cart button, against the mall
 * server. Tests seed the server's cart directly with addToCart, then open the cart screen and tap
 * its row checkboxes and quantity buttons. They compare both the labels shown and the cart the
 * server stores. The cases cover the add flow, deleting only the rows checked after a reload, the
 * select-all box and its reset on return, quantity limits when the stock figure is stale, and the
 * logged-out path that opens the login screen. Small helpers reach rows by their position in the
 * store list.
 */
package org.talrorio.ruanzhuang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.talrorio.ruanzhuang.activity.GoodsDetailActivity;
import org.talrorio.ruanzhuang.activity.LoginActivity;
import org.talrorio.ruanzhuang.activity.ShoppingCartActivity;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.GetRealURL;
import org.talrorio.ruanzhuang.util.PostUtil;
import org.talrorio.ruanzhuang.util.base64;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

public class CartTest extends AppCase {

	@Test
	public void addToCartFromDetailPutsSpecInServerCartAndOpensCart() throws Exception {
		logIn("demo", "123456");
		final GoodsDetailActivity detail = Robolectric.buildActivity(GoodsDetailActivity.class,
				new Intent().putExtra("goods_id", "1")).setup().get();
		final TextView name = (TextView) detail.findViewById(R.id.goods_detail_name);
		// The add button is pressed only once the goods name has come from the server, so the
		// screen has its goods loaded.
		waitFor(() -> "北欧布艺沙发".contentEquals(name.getText()));
		detail.findViewById(R.id.add_shoppingcart).performClick();
		waitFor(detail::isFinishing);
		assertEquals(ShoppingCartActivity.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertEquals("该商品已成功加入购物车", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.cart("demo").size());
		assertEquals("101", server.cart("demo").get(0).get("spec_id"));
		assertEquals("1", server.cart("demo").get(0).get("quantity"));
	}

	@Test
	public void afterAReloadEditDeletesOnlyTheRowsShownChecked() throws Exception {
		logIn("demo", "123456");
		// The later server checks take rows 0, 1 and 2 of the screen to be these three specs in
		// this order.
		addToCart("101", 1);
		addToCart("401", 2);
		addToCart("301", 1);
		final ShoppingCartActivity cart = openCart(3);
		check(cart, 0);
		// goods_choose_num3 raises the row's quantity by one, here from 1 to 2, and the change
		// reloads the store data.
		row(cart, 0).findViewById(R.id.goods_choose_num3).performClick();
		// Waits for the dialog carrying the store-update message to close, rather than whichever
		// dialog came last.
		waitFor(() -> "正在更新店铺信息...".contentEquals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())
				&& !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("2", server.cart("demo").get(0).get("quantity"));
		// The reload clears the check on row 0, so the total and the submit count drop to zero.
		assertFalse(box(cart, 0).isChecked());
		assertEquals("结算(0)", text(cart, R.id.cart_submit));
		assertEquals("0.00", text(cart, R.id.total_price_text));
		check(cart, 1);
		check(cart, 2);
		// Edit mode swaps the submit button for the delete button.
		cart.findViewById(R.id.edit_text_bt).performClick();
		assertEquals(View.VISIBLE, cart.findViewById(R.id.cart_delete).getVisibility());
		assertEquals(View.GONE, cart.findViewById(R.id.cart_submit).getVisibility());
		cart.findViewById(R.id.cart_delete).performClick();
		// Only rows 1 and 2 were ticked, so one row remains, holding the first seeded spec.
		waitFor(() -> list(cart).getChildCount() == 1 && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, server.cart("demo").size());
		assertEquals("101", server.cart("demo").get(0).get("spec_id"));
		assertEquals("结算(0)", text(cart, R.id.cart_submit));
		check(cart, 0);
		cart.findViewById(R.id.cart_delete).performClick();
		// Deleting the last row brings up the empty-cart layout.
		waitFor(() -> cart.findViewById(R.id.cate_notify_layout).getVisibility() == View.VISIBLE);
		assertTrue(server.cart("demo").isEmpty());
	}

	@Test
	public void selectAllChecksEveryRowAndCountsThemInTotalAndSubmit() throws Exception {
		logIn("demo", "123456");
		addToCart("101", 2);
		addToCart("401", 1);
		ActivityController<ShoppingCartActivity> screen = Robolectric.buildActivity(ShoppingCartActivity.class).setup();
		final ShoppingCartActivity cart = screen.get();
		waitFor(() -> list(cart).getChildCount() == 2);
		CheckBox all = (CheckBox) cart.findViewById(R.id.all_goods_checked);
		all.performClick();
		waitFor(() -> box(cart, 0).isChecked() && box(cart, 1).isChecked());
		assertEquals("6397.00", text(cart, R.id.total_price_text));
		assertEquals("结算(2)", text(cart, R.id.cart_submit));
		all.performClick();
		waitFor(() -> !box(cart, 0).isChecked() && !box(cart, 1).isChecked());
		assertEquals("0.00", text(cart, R.id.total_price_text));
		assertEquals("结算(0)", text(cart, R.id.cart_submit));
		// leaving the screen and coming back starts the selection again, the ticked rows and the total with it
		check(cart, 0);
		// The same activity instance goes through a full stop and restart, so the reset comes from
		// the lifecycle callbacks and not from a new screen.
		screen.pause().stop().restart().start().resume();
		waitFor(() -> !box(cart, 0).isChecked());
		assertEquals("0.00", text(cart, R.id.total_price_text));
		assertEquals("结算(0)", text(cart, R.id.cart_submit));
	}

	@Test
	public void quantityStaysWithinOneAndStockAndServerRefusalIsToasted() throws Exception {
		logIn("demo", "123456");
		addToCart("101", 1);
		addToCart("402", 12);
		final ShoppingCartActivity cart = openCart(2);
		// A minus tap on a quantity of 1 and a plus tap on a row already at its stock of 12 both
		// leave the figure as it was. This is checked at once, with no wait.
		row(cart, 0).findViewById(R.id.goods_choose_num1).performClick();
		row(cart, 1).findViewById(R.id.goods_choose_num3).performClick();
		assertEquals("1", ((TextView) row(cart, 0).findViewById(R.id.goods_choose_num2)).getText().toString());
		assertEquals("12", ((TextView) row(cart, 1).findViewById(R.id.goods_choose_num2)).getText().toString());
		// Another account buys 9 of spec 101. The stock the screen shows is now stale, so the plus
		// tap is refused, the toast gives the server's limit and the row falls back to 1.
		otherBuyerOrders("101", 9);
		row(cart, 0).findViewById(R.id.goods_choose_num3).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("库存不足，最多1件", ShadowToast.getTextOfLatestToast());
		assertEquals("1", server.cart("demo").get(0).get("quantity"));
		waitFor(() -> "1".equals(((TextView) row(cart, 0).findViewById(R.id.goods_choose_num2)).getText().toString()));
		row(cart, 1).findViewById(R.id.goods_choose_num1).performClick();
		// A minus tap that the server accepts lowers the stored quantity from 12 to 11.
		waitFor(() -> "11".equals(server.cart("demo").get(1).get("quantity")));
	}

	@Test
	public void loggedOutCartOpensLoginAndReloadsOnReturn() throws Exception {
		// No login has happened in this test, so the screen at once starts the login screen for a
		// result with request code 3 and shows the empty layout.
		final ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
		ShadowActivity.IntentForResult login = shadowOf(cart).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(3, login.requestCode);
		waitFor(() -> cart.findViewById(R.id.cate_notify_layout).getVisibility() == View.VISIBLE);
		logIn("demo", "123456");
		addToCart("301", 1);
		// The account is logged in and the cart seeded before the result arrives, so the reload it
		// triggers finds one row.
		shadowOf(cart).receiveResult(login.intent, 3, new Intent());
		waitFor(() -> list(cart).getChildCount() == 1);
		assertEquals(View.VISIBLE, cart.findViewById(R.id.cate_content_layout).getVisibility());
	}

	private void addToCart(String specId, int quantity) {
		// Uses the same request index 7 as the app. The reply is not read, so a refused add shows
		// up only in a later count check.
		PostUtil.sendPost3(GetRealURL.getRealUrl(AppData.glob, 7), "&spec_id=" + specId + "&quantity=" + quantity);
	}

	/** Another buyer orders some of the spec, so the stock the cart screen shows is stale. */
	private void otherBuyerOrders(String specId, int quantity) throws Exception {
		// The same username and hashed password go first to index 5 and then to the login at index
		// 0, whose reply supplies this account's tokens.
		String pwd = "&username=bob&password=" + base64.stringToMD5("654321");
		PostUtil.sendPost(GetRealURL.getRealUrl(AppData.glob, 5), pwd);
		JSONObject bob = new JSONObject(PostUtil.sendPost(GetRealURL.getRealUrl(AppData.glob, 0), pwd));
		// These tokens go explicitly into each later form, while AppData.glob keeps holding the
		// first account.
		String id = "&oauth_token=" + bob.getString("oauth_token") + "&oauth_token_secret=" + bob.getString("oauth_token_secret");
		String addr = new JSONObject(PostUtil.sendPost(GetRealURL.getRealUrl(AppData.glob, 15),
				id + "&consignee=bob&region_id=111&address=x&phone_mob=1")).getString("addr_id");
		JSONObject cart = new JSONObject(PostUtil.sendPost(GetRealURL.getRealUrl(AppData.glob, 7),
				id + "&spec_id=" + specId + "&quantity=" + quantity));
		// The order combines the address id and the cart record id from the two replies above.
		// This order is what lowers the stock.
		PostUtil.sendPost(GetRealURL.getRealUrl(AppData.glob, 12),
				id + "&addr_id=" + addr + "&rec_ids=" + cart.getJSONArray("goods").getJSONObject(0).getString("rec_id"));
	}

	private ShoppingCartActivity openCart(final int rows) throws Exception {
		final ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
		// Waits until the given number of rows is laid out, so callers can index rows directly.
		waitFor(() -> list(cart).getChildCount() == rows);
		return cart;
	}

	private static ListView list(ShoppingCartActivity cart) {
		return (ListView) cart.findViewById(R.id.store_in_list);
	}

	/**
	 * This is the position among laid-out children, which matches the adapter position only while
	 * the list is scrolled to the top.
	 */
	private static View row(ShoppingCartActivity cart, int i) {
		return list(cart).getChildAt(i);
	}

	private static CheckBox box(ShoppingCartActivity cart, int i) {
		return (CheckBox) row(cart, i).findViewById(R.id.store_checked);
	}

	/**
	 * performClick toggles the box and runs the screen's click handling along with it.
	 */
	private static void check(ShoppingCartActivity cart, int i) {
		box(cart, i).performClick();
	}
}
