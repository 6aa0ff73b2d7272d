// Stand-in for the Alipay payment service (not rebuilt): it answers unpaid unless a test calls setPaid(true).
package com.alipay;

import android.app.Activity;

public class AlipayStandIn {
	private static boolean paid = false;

	public static void setPaid(boolean p) {
		paid = p;
	}

	public static boolean pay(Activity activity, String tradeNo, String subject, String body, String price) {
		return paid;
	}
}
