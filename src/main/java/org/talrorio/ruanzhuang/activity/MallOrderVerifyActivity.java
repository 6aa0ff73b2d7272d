/*
 * On create, starts two background loads that report back through mUIHandler by message code. The
 * goods load fetches the cart (code 8), keeps only rows whose rec_id is in the extra, and groups
 * them by store_id in first-seen order. The address load takes the first entry of the address list
 * (code 14) whose states is "1". The goods reply also sums price × quantity into the total and
 * closes the progress dialog. The address can be replaced from MallMyAddressActivity. Submit needs
 * an addr_id and posts rec_ids, addr_id and the message to code 12; status "1" finishes.
 */
package org.talrorio.ruanzhuang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.talrorio.ruanzhuang.R;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.GetRealURL;
import org.talrorio.ruanzhuang.util.PostUtil;
import org.talrorio.ruanzhuang.util.StringUtils;
import org.talrorio.ruanzhuang.widget.MymListView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirms an order: the cart rows whose rec_ids come in the "store_id" extra, grouped by store,
 * the delivery address and a message to the seller.
 */
public class MallOrderVerifyActivity extends Activity implements OnClickListener {
	/**
	 * Message what codes. Each background job sends exactly one message with its own code, and the
	 * handler switches on it.
	 */
	private final int LOAD_GOODS = 1;
	private final int LOAD_ADDRESS = 2;
	private final int SUBMIT_ORDER = 3;

	/**
	 * Must be non-null: loadGoodsData calls contains on it and submitOrder joins it.
	 */
	private ArrayList<String> rec_ids;
	/**
	 * Shared with storeAdapter and changed only in the handler on the main thread. Each entry
	 * holds a "store_name" string and a "goods" list of row maps.
	 */
	private List<HashMap<String, Object>> storeList;
	private StoreInAdapter storeAdapter;
	private TextView consignee_name, consignee_contacts, consignee_address, total_price_text;
	private EditText mall_store_liuyan;
	private ProgressDialog dialog;
	/**
	 * Null until the address load or the chooser sets it. Submit is refused while it is blank.
	 */
	private String addr_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_order_verify);

		rec_ids = getIntent().getStringArrayListExtra("store_id");

		storeList = new ArrayList<HashMap<String, Object>>();
		storeAdapter = new StoreInAdapter(this, storeList);
		((MymListView) findViewById(R.id.store_in_list)).setAdapter(storeAdapter);

		consignee_name = (TextView) findViewById(R.id.consignee_name);
		consignee_contacts = (TextView) findViewById(R.id.consignee_contacts);
		consignee_address = (TextView) findViewById(R.id.consignee_address);
		total_price_text = (TextView) findViewById(R.id.total_price_text);
		mall_store_liuyan = (EditText) findViewById(R.id.mall_store_liuyan);

		findViewById(R.id.order_verify_back).setOnClickListener(this);
		findViewById(R.id.order_verify_modify_add).setOnClickListener(this);
		findViewById(R.id.order_verify_submit).setOnClickListener(this);

		// Shown only by loadGoodsData and dismissed only on LOAD_GOODS. The address load never
		// touches it.
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载数据...");

		// The two loads run at the same time and may answer in either order. Each updates separate
		// views, so order does not matter.
		loadGoodsData();
		loadAddressData();
	}

	// 购物车中勾选的商品, 按店铺分组
	private void loadGoodsData() {
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String realUrl = GetRealURL.getRealUrl((AppData) getApplicationContext(), 8);
				String allData = PostUtil.sendPost3(realUrl, "");
				// stores keeps store groups in first-seen order for the list, and byStore finds a
				// store's group by id. Example: selected rows A (store 5), B (store 7), C (store
				// 5) give [store 5: A, C] and [store 7: B].
				ArrayList<HashMap<String, Object>> stores = new ArrayList<HashMap<String, Object>>();
				HashMap<String, ArrayList<HashMap<String, String>>> byStore = new HashMap<String, ArrayList<HashMap<String, String>>>();
				if (StringUtils.isNotBlank(allData)) {
					try {
						JSONObject item = new JSONObject(allData);
						if (item.has("goods")) {
							JSONArray cartArray = item.getJSONArray("goods");
							// Only keys present in the JSON are copied, as strings. An absent key
							// stays unset, so a later get returns null.
							String[] keys = { "rec_id", "store_id", "store_name", "goods_name",
									"specification", "quantity", "goods_image", "price" };
							for (int i = 0; i < cartArray.length(); i++) {
								JSONObject cartObj = cartArray.getJSONObject(i);
								HashMap<String, String> cartmap = new HashMap<String, String>();
								for (String key : keys) {
									if (cartObj.has(key)) {
										cartmap.put(key, cartObj.getString(key));
									}
								}
								// Rows not chosen in the cart are dropped. A row without rec_id
								// looks up null and is skipped unless the list holds null.
								if (!rec_ids.contains(cartmap.get("rec_id"))) {
									continue;
								}
								String store_id = cartmap.get("store_id");
								// Rows without store_id look up the null key, which HashMap
								// allows, so they form one group of their own.
								ArrayList<HashMap<String, String>> goods = byStore.get(store_id);
								if (goods == null) {
									goods = new ArrayList<HashMap<String, String>>();
									byStore.put(store_id, goods);
									HashMap<String, Object> store = new HashMap<String, Object>();
									store.put("store_name", cartmap.get("store_name"));
									store.put("goods", goods);
									stores.add(store);
								}
								goods.add(cartmap);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Sent even when the reply is blank, so the progress dialog is always dismissed.
				Message msg = mUIHandler.obtainMessage(LOAD_GOODS);
				msg.obj = stores;
				msg.sendToTarget();
			}
		}).start();
	}

	// 默认收货地址 (states 为 "1")
	private void loadAddressData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String realUrl = GetRealURL.getRealUrl((AppData) getApplicationContext(), 14);
				String allData = PostUtil.sendPost3(realUrl, "");
				HashMap<String, String> map = null;
				if (StringUtils.isNotBlank(allData)) {
					try {
						// The reply must be a top-level JSON array. The first entry whose trimmed
						// states is "1" wins, and break stops the scan.
						JSONArray array = new JSONArray(allData);
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							if (obj.has("states") && obj.getString("states").trim().equals("1")) {
								// If a later getString throws, map is left holding only the fields
								// put before it and is still sent. The handler then calls
								// setAddress with nulls for the missing fields.
								map = new HashMap<String, String>();
								map.put("addr_id", obj.getString("addr_id"));
								map.put("addr_name", obj.getString("consignee"));
								map.put("addr_phone", obj.getString("phone_mob"));
								map.put("addr_desc", obj.getString("region_name") + obj.getString("address"));
								break;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Message msg = mUIHandler.obtainMessage(LOAD_ADDRESS);
				msg.obj = map;
				msg.sendToTarget();
			}
		}).start();
	}

	private void submitOrder() {
		// Built on the main thread before the worker starts, because the EditText may only be read
		// there. Its text is taken at tap time. Example: rec_ids [3, 9] gives "&rec_ids=3,9".
		final String params = "&rec_ids=" + TextUtils.join(",", rec_ids) + "&addr_id=" + addr_id + "&postscript="
				+ mall_store_liuyan.getText().toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String realUrl = GetRealURL.getRealUrl((AppData) getApplicationContext(), 12);
				String allData = PostUtil.sendPost3(realUrl, params);
				// Never null, so the SUBMIT_ORDER case can call get without a check. A blank reply
				// leaves it empty, which shows the fallback toast and keeps the screen open.
				HashMap<String, String> map = new HashMap<String, String>();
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
				Message msg = mUIHandler.obtainMessage(SUBMIT_ORDER);
				msg.obj = map;
				msg.sendToTarget();
			}
		}).start();
	}

	private void setAddress(String name, String id, String phone, String desc) {
		// Storing the id here is what unlocks submit and feeds submitOrder's params.
		addr_id = id;
		consignee_name.setText(name);
		consignee_contacts.setText(phone);
		consignee_address.setText(desc);
	}

	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_GOODS: {
				storeList.clear();
				storeList.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
				storeAdapter.notifyDataSetChanged();
				// Each row needs numeric price and quantity strings, or the parse throws here on
				// the main thread. Example: 12.50 × 2 plus 3 × 1 gives 28.0, shown as "￥28.00".
				float total = 0;
				for (HashMap<String, Object> store : storeList) {
					for (HashMap<String, String> goods : (ArrayList<HashMap<String, String>>) store.get("goods")) {
						total += Float.parseFloat(goods.get("price")) * Integer.parseInt(goods.get("quantity"));
					}
				}
				total_price_text.setText("￥" + String.format("%.2f", total));
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			}
			case LOAD_ADDRESS: {
				HashMap<String, String> map = (HashMap<String, String>) msg.obj;
				if (map != null) {
					setAddress(map.get("addr_name"), map.get("addr_id"), map.get("addr_phone"), map.get("addr_desc"));
				}
				break;
			}
			case SUBMIT_ORDER: {
				HashMap<String, String> map = (HashMap<String, String>) msg.obj;
				// The toast appears on both success and failure, using the server's message when
				// it has one.
				String message = map.get("message");
				Toast.makeText(MallOrderVerifyActivity.this,
						StringUtils.isNotBlank(message) ? message : "提交订单失败", Toast.LENGTH_LONG).show();
				if ("1".equals(map.get("status"))) {
					finish();
				}
				break;
			}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.order_verify_back:
			finish();
			break;
		case R.id.order_verify_modify_add:
			Intent choose = new Intent(this, MallMyAddressActivity.class);
			choose.putExtra("from", "choose");
			// Request code 11 matches the check in onActivityResult, which also expects the
			// chooser to return result code 11.
			startActivityForResult(choose, 11);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.order_verify_submit:
			if (StringUtils.isBlank(addr_id)) {
				Toast.makeText(this, "请选择收货地址", Toast.LENGTH_LONG).show();
			} else {
				submitOrder();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Needs result code 11 rather than RESULT_OK. A back-out or null data leaves the current
		// address in place.
		if (requestCode == 11 && resultCode == 11 && data != null) {
			setAddress(data.getStringExtra("addr_name"), data.getStringExtra("addr_id"),
					data.getStringExtra("addr_phone"), data.getStringExtra("addr_desc"));
		}
	}

	/**
	 * Gives one row per store; each row holds a nested list of that store's goods.
	 */
	private class StoreInAdapter extends BaseAdapter {
		Activity context;
		private List<HashMap<String, Object>> list;

		public StoreInAdapter(Activity context, List<HashMap<String, Object>> list) {
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = context.getLayoutInflater().inflate(R.layout.item_orderverify_store, null);
			}
			HashMap<String, Object> map = list.get(position);
			((TextView) convertView.findViewById(R.id.store_name)).setText((String) map.get("store_name"));
			((MymListView) convertView.findViewById(R.id.order_goods_listView)).setAdapter(
					new MallOrderDetailActivity.GoodsListAdapter(context, (ArrayList<HashMap<String, String>>) map.get("goods")));
			return convertView;
		}
	}

}
