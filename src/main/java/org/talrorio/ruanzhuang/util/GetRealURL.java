/*
 * Turns a numeric request code into an API URL. Codes 0 to 30 index ACTS, codes 500 and 501 are
 * named apart, and null slots or other codes give null.
 */
package org.talrorio.ruanzhuang.util;

public class GetRealURL {

	private static final String BASE = "http://shop.example/index.php?app=api&act=";
	static final String SESSION_URL = BASE + "session";
	/**
	 * Position equals the request code: for example 8 is cart_list, 12 order_submit, 13
	 * order_paid, 14 address_list. Slots 11 and 21 are null.
	 */
	private static final String[] ACTS = { "login", "goods_list", "goods_info", "inspiration",
			"design_list", "register", "my_info", "cart_add", "cart_list", "cart_drop", "cart_update",
			null, "order_submit", "order_paid", "address_list", "address_add", "address_edit",
			"address_drop", "address_default", "order_list", "order_drop", null, "order_receive",
			"order_info", "order_comment", "region", "background", "design_goods", "design_upload",
			"design_save", "user_summary" };

	public static String getRealUrl(AppData app, int code) {
		String act = null;
		if (code >= 0 && code < ACTS.length) {
			act = ACTS[code];
		} else if (code == 500) {
			act = "sms_code";
		} else if (code == 501) {
			act = "version";
		}
		// A null URL passed on to PostUtil makes post throw inside its try, so the caller gets
		// null back.
		return act == null ? null : BASE + act;
	}
}
