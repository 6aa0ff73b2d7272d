/*
 * Follows orders from cart to payment. Cart rows, addresses and orders are set up through call.
 * The test then drives ShoppingCartActivity, MallOrderVerifyActivity, MallMyAddressActivity,
 * MallOrdereAllOfMyActivity and MallChoosePayMethordActivity through the intents they start, and
 * hands results back with receiveResult. Assertions read demo's orders and cart on the server,
 * where two orders exist before any test adds one. AlipayStandIn.setPaid decides each payment's
 * outcome and is reset to false after every test.
 */
package org.talrorio.ruanzhuang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.talrorio.ruanzhuang.activity.MallChoosePayMethordActivity;
import org.talrorio.ruanzhuang.activity.MallMyAddressActivity;
import org.talrorio.ruanzhuang.activity.MallOrderVerifyActivity;
import org.talrorio.ruanzhuang.activity.MallOrdereAllOfMyActivity;
import org.talrorio.ruanzhuang.activity.ShoppingCartActivity;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.GetRealURL;
import org.talrorio.ruanzhuang.util.PostUtil;

import com.alipay.AlipayStandIn;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

public class OrderFlowTest extends AppCase {

	/**
	 * Runs after each test, so a paid setting left by one test cannot make the next test's payment
	 * succeed.
	 */
	@After
	public void unpay() {
		AlipayStandIn.setPaid(false);
	}

	@Test
	public void checkOutChosenRowToChosenAddressMakesPendingOrder() throws Exception {
		logIn("demo", "123456");
		// Two cart rows, spec 101 and spec 401, and a second address for 李四 are made through call
		// before the cart screen opens.
		call(7, "&spec_id=101&quantity=1");
		call(7, "&spec_id=401&quantity=1");
		call(15, "&consignee=李四&region_id=112&region_name=广东省 广州市 越秀区&address=北京路2号&phone_mob=13900139000");
		final ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
		final ListView rows = (ListView) cart.findViewById(R.id.store_in_list);
		// Only row 0 is checked, so the verify screen must get one store row and a total of
		// ￥2999.00.
		waitFor(() -> rows.getChildCount() == 2);
		rows.getChildAt(0).findViewById(R.id.store_checked).performClick();
		cart.findViewById(R.id.cart_submit).performClick();
		// Submit starts the verify screen for a result with request code 17, and its intent is
		// reused to build that screen.
		IntentForResult toVerify = shadowOf(cart).getNextStartedActivityForResult();
		assertEquals(17, toVerify.requestCode);
		final MallOrderVerifyActivity verify = Robolectric.buildActivity(MallOrderVerifyActivity.class, toVerify.intent)
				.setup().get();
		// Before any address is chosen, the verify screen shows consignee 张三.
		waitFor(() -> "张三".equals(text(verify, R.id.consignee_name)) && "￥2999.00".equals(text(verify, R.id.total_price_text)));
		assertEquals(1, ((ListView) verify.findViewById(R.id.store_in_list)).getAdapter().getCount());

		verify.findViewById(R.id.order_verify_modify_add).performClick();
		IntentForResult toChoose = shadowOf(verify).getNextStartedActivityForResult();
		assertEquals(11, toChoose.requestCode);
		MallMyAddressActivity choose = Robolectric.buildActivity(MallMyAddressActivity.class, toChoose.intent).setup().get();
		final ListView addresses = (ListView) choose.findViewById(R.id.my_address_list);
		waitFor(() -> addresses.getChildCount() == 2);
		// Clicking the second address sets the chooser's result; its code and intent are then
		// handed to verify through receiveResult.
		addresses.performItemClick(addresses.getChildAt(1), 1, 1);
		shadowOf(verify).receiveResult(toChoose.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		assertEquals("李四", text(verify, R.id.consignee_name));

		verify.findViewById(R.id.order_verify_submit).performClick();
		waitFor(verify::isFinishing);
		// The new order is demo's third, with status 11, addressed to 李四 and holding only spec
		// 101; only the unchosen 401 row stays in the cart.
		List<Map<String, Object>> orders = server.orders("demo");
		assertEquals(3, orders.size());
		Map<String, Object> order = orders.get(2);
		assertEquals("11", order.get("status"));
		assertEquals("李四", ((Map<?, ?>) order.get("order_address")).get("consignee"));
		assertEquals("101", ((Map<?, ?>) ((List<?>) order.get("goods_list")).get(0)).get("spec_id"));
		assertEquals(1, server.cart("demo").size());
		assertEquals("401", server.cart("demo").get(0).get("spec_id"));
	}

	@Test
	public void payFromOrderListStaysUnpaidUntilAlipayAnswersPaid() throws Exception {
		logIn("demo", "123456");
		call(7, "&spec_id=301&quantity=1");
		// Adds spec 301 and orders that row to address 1 directly through call, so the list starts
		// with one unpaid order.
		call(12, "&rec_ids=" + server.cart("demo").get(0).get("rec_id") + "&addr_id=1");
		final Map<String, Object> order = server.orders("demo").get(2);
		// The list is opened with from set to fukuan and must show just that order.
		final MallOrdereAllOfMyActivity list = Robolectric.buildActivity(MallOrdereAllOfMyActivity.class,
				new Intent().putExtra("from", "fukuan")).setup().get();
		final ListView rows = (ListView) list.findViewById(R.id.order_store_list);
		waitFor(() -> rows.getChildCount() == 1);
		rows.getChildAt(0).findViewById(R.id.order_pay).performClick();
		IntentForResult toPay = shadowOf(list).getNextStartedActivityForResult();
		// The pay button must pass the order's id to the pay screen.
		assertEquals(order.get("order_id"), toPay.intent.getStringExtra("order_id"));
		final MallChoosePayMethordActivity pay = Robolectric.buildActivity(MallChoosePayMethordActivity.class, toPay.intent)
				.setup().get();

		// With setPaid false, the first tap fails with the payment-failed toast, keeps the screen
		// open and leaves the status at 11.
		pay.findViewById(R.id.zhifubao_bt).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("支付失败，订单未支付", ShadowToast.getTextOfLatestToast());
		assertFalse(pay.isFinishing());
		assertEquals("11", order.get("status"));

		// With setPaid true, the second tap finishes the screen with result 23 and moves the
		// status to 20. Handing 23 back to the list must leave it with no rows, so list_no_data
		// becomes visible.
		AlipayStandIn.setPaid(true);
		pay.findViewById(R.id.zhifubao_bt).performClick();
		waitFor(pay::isFinishing);
		assertEquals(23, shadowOf(pay).getResultCode());
		assertEquals("20", order.get("status"));
		shadowOf(list).receiveResult(toPay.intent, 23, null);
		waitFor(() -> list.findViewById(R.id.list_no_data).getVisibility() == View.VISIBLE);
	}

	@Test
	public void checkOutWithoutAddressIsRefused() throws Exception {
		logIn("demo", "123456");
		// Posts addr_id 1 to code 17 before the cart row is added; after that, submit must ask for
		// an address.
		call(17, "&addr_id=1");
		call(7, "&spec_id=101&quantity=1");
		ArrayList<String> recIds = new ArrayList<String>();
		recIds.add((String) server.cart("demo").get(0).get("rec_id"));
		// The verify screen is built directly with the rec_id list under the store_id extra.
		final MallOrderVerifyActivity verify = Robolectric.buildActivity(MallOrderVerifyActivity.class,
				new Intent().putStringArrayListExtra("store_id", recIds)).setup().get();
		waitFor(() -> "￥2999.00".equals(text(verify, R.id.total_price_text)));
		verify.findViewById(R.id.order_verify_submit).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("请选择收货地址", ShadowToast.getTextOfLatestToast());
		assertFalse(verify.isFinishing());
		// The refusal must create no order and keep the cart row: two orders and one row remain.
		assertEquals(2, server.orders("demo").size());
		assertEquals(1, server.cart("demo").size());
	}

	@Test
	public void submitWithNothingCheckedOnlyToasts() throws Exception {
		logIn("demo", "123456");
		call(7, "&spec_id=101&quantity=1");
		final ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
		waitFor(() -> ((ListView) cart.findViewById(R.id.store_in_list)).getChildCount() == 1);
		// With no row checked, submit only shows a toast and starts nothing, asserted right after
		// the click.
		cart.findViewById(R.id.cart_submit).performClick();
		assertEquals("请勾选要结算的商品", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(cart).getNextStartedActivity());
		assertFalse(cart.isFinishing());
	}

	/**
	 * Posts params through PostUtil.sendPost3 to the URL for code and parses the reply as a JSON
	 * object; a reply that is not an object makes the constructor throw.
	 */
	private static JSONObject call(int code, String params) throws Exception {
		return new JSONObject(PostUtil.sendPost3(GetRealURL.getRealUrl(AppData.glob, code), params));
	}
}
