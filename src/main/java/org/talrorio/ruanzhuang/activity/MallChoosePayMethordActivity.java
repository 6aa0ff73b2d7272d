/*
 * Shows an order's subject and price, and on the pay button runs AlipayStandIn.pay on a new
 * thread. If that call returns true, the thread posts order_id and trade_no to request code 13 and
 * parses status and message from the reply. The result reaches mUIHandler on the main thread.
 * Status "1" sets result code 23 and finishes. A null result or any other status shows a toast.
 * The close and cancel buttons just finish.
 */
package org.talrorio.ruanzhuang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import com.alipay.AlipayStandIn;

import org.talrorio.ruanzhuang.R;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.GetRealURL;
import org.talrorio.ruanzhuang.util.PostUtil;
import org.talrorio.ruanzhuang.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MallChoosePayMethordActivity extends Activity implements OnClickListener {
	private String order_id, order_sn, trade_no, pd_subject, pd_body, pd_price;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mall_choose_pay_methord);

		Intent intent = getIntent();
		order_id = intent.getStringExtra("order_id");
		order_sn = intent.getStringExtra("order_sn");
		trade_no = intent.getStringExtra("trade_no");
		pd_subject = intent.getStringExtra("pd_subject");
		pd_body = intent.getStringExtra("pd_body");
		pd_price = intent.getStringExtra("pd_price");
		// A missing or blank trade_no falls back to order_sn, so callers that pass only order_sn
		// still get an out_trade_no for the payment and the server call.
		if (StringUtils.isBlank(trade_no)) {
			trade_no = order_sn;
		}

		((TextView) findViewById(R.id.goods_choose_content)).setText(pd_subject);
		((TextView) findViewById(R.id.goods_choose_descr)).setText("￥" + pd_price);
		findViewById(R.id.zhifubao_bt).setOnClickListener(this);
		findViewById(R.id.goods_choose_close).setOnClickListener(this);
		findViewById(R.id.weibo_share_cancel).setOnClickListener(this);
	}

	private void payOrder() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays null only when pay returns false, which the handler reads as unpaid. A
				// blank or unparseable server reply leaves an empty map instead, which takes the
				// handler's message branch and shows the generic failure text.
				HashMap<String, String> map = null;
				if (AlipayStandIn.pay(MallChoosePayMethordActivity.this, trade_no,
						pd_subject, pd_body, pd_price)) {
					map = new HashMap<String, String>();
					// Code 13 selects the order_paid act in GetRealURL.
					String realUrl = GetRealURL.getRealUrl((AppData) getApplicationContext(), 13);
					String params = "&order_id=" + order_id + "&out_trade_no=" + trade_no;
					String allData = PostUtil.sendPost3(realUrl, params);
					if (StringUtils.isNotBlank(allData)) {
						try {
							JSONObject item = new JSONObject(allData);
							if (item.has("status")) {
								map.put("status", item.getString("status"));
							}
							if (item.has("message")) {
								map.put("message", item.getString("message"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// Sent on every outcome, so each tap on the pay button ends in a toast or in
				// finish. The handler ignores the what value.
				Message msg = mUIHandler.obtainMessage(1);
				msg.obj = map;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Created while the activity is built on the main thread, so its messages run there and the
	 * worker thread never touches views directly.
	 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			HashMap<String, String> map = (HashMap<String, String>) msg.obj;
			if (map == null) {
				Toast.makeText(MallChoosePayMethordActivity.this, "支付失败，订单未支付", Toast.LENGTH_LONG).show();
			} else if ("1".equals(map.get("status"))) {
				// Result code 23 tells the calling screen the server confirmed the payment.
				setResult(23);
				finish();
			} else {
				String message = map.get("message");
				Toast.makeText(MallChoosePayMethordActivity.this,
						StringUtils.isNotBlank(message) ? message : "支付失败", Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.zhifubao_bt:
			payOrder();
			break;
		case R.id.goods_choose_close:
		case R.id.weibo_share_cancel:
			finish();
			break;
		}
	}

}
