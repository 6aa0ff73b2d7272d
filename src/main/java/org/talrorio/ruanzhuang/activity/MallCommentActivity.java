/*
 * Shows the goods of one order as editable rows and posts a rating and comment for each back to
 * the server. onCreate reads order_id from the intent and starts getOrderInfo on a worker thread,
 * whose parsed goods reach mUIHandler as message 1 and fill mList. As the user types or rates, the
 * adapter records per-row values in com_map keyed by list position. On submit, parseInfo turns
 * com_map into three parallel lists, onClick joins them into strings, and loadSubmitComment posts
 * them and reports back as message 2. A reply status of "1" ends the activity with result code 21.
 */
package org.talrorio.ruanzhuang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.talrorio.ruanzhuang.R;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.BitmapManager;
import org.talrorio.ruanzhuang.util.GetRealURL;
import org.talrorio.ruanzhuang.util.PostUtil;
import org.talrorio.ruanzhuang.util.StringUtils;
import org.talrorio.ruanzhuang.widget.MymListView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 项目名称：ruanzhuang 类名称：MallCommentActivity 类描述： 订单评论界面
 */
public class MallCommentActivity extends Activity implements View.OnClickListener {

	private MymListView order_comment_listview;
	/**
	 * Goods rows for the order, shared with the adapter by reference, so adding here and then
	 * calling notifyDataSetChanged redraws the list.
	 */
	private List<HashMap<String, String>> mList;
	private CommentListAdapter adapter;
	private ProgressDialog pDialog;
	/**
	 * rec_ids, stars and comments hold the joined strings built in onClick and read by the submit
	 * thread, so they must be set before loadSubmitComment starts.
	 */
	private String order_id, rec_ids, stars, comments;
	/**
	 * Per-row input keyed by adapter position; each value is a HashMap<String, String> holding
	 * rec_id and, once entered, rating and comment. A row only gets an entry after its rating or
	 * text first changes.
	 */
	private HashMap<Integer, Object> com_map;
	/**
	 * Parallel lists filled by parseInfo: index i of each list belongs to the same goods row.
	 */
	private ArrayList<String> rec_list, star_list, comment_list;

	/**
	 * Created on the main thread, so the worker threads below post their results here before any
	 * view is touched; what 1 is the order load and what 2 is the submit reply.
	 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					ArrayList<HashMap<String, String>> lists = (ArrayList<HashMap<String, String>>) ((HashMap<String, Object>) msg.obj)
							.get("order_goods");
					// Goods are only added while the list is still empty, so a repeated load
					// cannot duplicate rows; a missing or empty order_goods leaves the list as it
					// is.
					if (lists != null && !lists.isEmpty() && mList.isEmpty()) {
						mList.addAll(lists);
						adapter.notifyDataSetChanged();
					}
				}
				// Dismissed whether or not parsing produced data, so a failed request still
				// releases the screen.
				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}
				break;

			case 2:
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> map = (HashMap<String, String>) msg.obj;
					// The server's message is shown even on failure; if the reply was blank or
					// could not be parsed, the map has no message key.
					Toast.makeText(MallCommentActivity.this,
							map.get("message"), Toast.LENGTH_LONG).show();
					if (map.containsKey("status")
							&& map.get("status").trim().equals("1")) {
						// status 为 1 时评价成功，返回上一界面
						setResult(21, getIntent());
						finish();
					}
				}
				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_comment);

		// Sent unchanged as order_id in both requests; a missing extra is concatenated as the text
		// "null".
		order_id = getIntent().getStringExtra("order_id");

		order_comment_listview = (MymListView) findViewById(R.id.order_comment_listview);
		mList = new ArrayList<HashMap<String, String>>();
		adapter = new CommentListAdapter(this, mList);
		order_comment_listview.setAdapter(adapter);

		pDialog = new ProgressDialog(this);
		pDialog.setMessage("");

		findViewById(R.id.bt_submit).setOnClickListener(this);
		findViewById(R.id.titile_back_imageview).setOnClickListener(this);

		com_map = new HashMap<Integer, Object>();
		rec_list = new ArrayList<String>();
		star_list = new ArrayList<String>();
		comment_list = new ArrayList<String>();
		// Called last, after the adapter, dialog and com_map exist, because the reply handler uses
		// them.
		getOrderInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titile_back_imageview:
			finish();
			break;

		case R.id.bt_submit:
			if (parseInfo()) {
				// List.toString gives "[12, 15]", and stripping the brackets leaves "12, 15", so
				// items are separated by a comma and a space.
				rec_ids = rec_list.toString().replace("[", "").replace("]", "");
				stars = star_list.toString().replace("[", "").replace("]", "");
				comments = comment_list.toString().replace("[", "")
						.replace("]", "");
				loadSubmitComment();
				// The lists are cleared right after the worker thread is started; that thread
				// reads only the joined strings, not these lists.
				rec_list.clear();
				star_list.clear();
				comment_list.clear();
			}
			break;
		}
	}

	// 取得评价内容
	private boolean parseInfo() {
		// Cleared first so a previous failed attempt cannot leave stale entries behind.
		rec_list.clear(); star_list.clear(); comment_list.clear();
		if (!com_map.isEmpty()) {

			// HashMap key order is unspecified, so the lists follow com_map's iteration order
			// rather than the on-screen order. The three lists stay aligned because each row adds
			// to all of them in one pass.
			Iterator<Integer> it = com_map.keySet().iterator();
			while (it.hasNext()) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> maps = (HashMap<String, String>) com_map
						.get(it.next());
				// An entry lacking rec_id contributes nothing to any of the three lists.
				if (maps.containsKey("rec_id")) {
					rec_list.add(maps.get("rec_id"));
				} else {
					continue;
				}
				if (maps.containsKey("rating")) {
					star_list.add(maps.get("rating"));
				} else {
					// A row that was only commented counts as five stars: text typed but the bar
					// never touched gives "5.0".
					star_list.add("5.0");
				}
				if (maps.containsKey("comment")) {
					comment_list.add(maps.get("comment"));
				} else {
					// Only text changes add a comment key, so rating a row without typing stops
					// the whole submit here.
					Toast.makeText(MallCommentActivity.this, "", Toast.LENGTH_LONG).show();
					return false;
				}
			}
			return true;
		} else {
			Toast.makeText(MallCommentActivity.this, "", Toast.LENGTH_LONG).show();
			return false;
		}

	}

	/**
	 * Posts the joined values for order_id to endpoint 24 on a background thread and hands a
	 * status/message map to the UI handler as message 2.
	 */
	private void loadSubmitComment() {
		pDialog.setMessage("\ufffd\ufffd\ufffd\ufffd\ufffd\u1f7b\ufffd\ufffd\ufffd\ufffd...");
		pDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				String url = GetRealURL
						.getRealUrl((AppData) getApplicationContext(), 24);
				// Only comments passes through SheJiActivity.encodeFormValue; the ids and ratings
				// are appended as they are.
				String param = "&order_id=" + order_id + "&rec_ids=" + rec_ids
						+ "&stars=" + stars + "&comments=" + SheJiActivity.encodeFormValue(comments);
				url = url + param;
				String allData = PostUtil.sendPost3(url, param);
				Log.d("peng.xiong", "allData : " + allData);
				Log.d("peng.xiong", "realUrl : " + url + param);
				// Stays empty if the reply is blank or not a JSON object; the handler then does
				// not finish, since status is absent.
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

				// obtainMessage(2) targets mUIHandler, so sendToTarget delivers the map on the
				// main thread.
				Message msg = mUIHandler.obtainMessage(2);
				msg.obj = map;
				msg.sendToTarget();
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
	}

	/**
	 * Fetches order details for order_id from endpoint 23 on a background thread, parses them into
	 * a map and sends it as message 1; the handler reads only the order_goods list from it.
	 */
	private void getOrderInfo() {
		pDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				String realUrl = GetRealURL
						.getRealUrl((AppData) getApplicationContext(), 23);
				String param = "&order_id=" + order_id;
				realUrl = realUrl + param;
				String allData = PostUtil.sendPost3(realUrl, param);
				Log.d("peng.xiong", "allData : " + allData);
				Log.d("peng.xiong", "realUrl : " + realUrl + param);
				// Each top-level field is copied only if present, so absent keys are simply
				// missing from the map.
				HashMap<String, Object> store = new HashMap<String, Object>();
				if (StringUtils.isNotBlank(allData)) {
					try {
						JSONObject item = new JSONObject(allData);
						if (item.has("status")) {
							store.put("status", item.getString("status"));
						}
						if (item.has("order_id")) {
							store.put("order_id", item.getString("order_id"));
						}
						if (item.has("order_sn")) {
							store.put("order_sn", item.getString("order_sn"));
						}
						if (item.has("type")) {
							store.put("type", item.getString("type"));
						}
						if (item.has("extension")) {
							store.put("extension",
									item.getString("extension"));
						}
						if (item.has("seller_id")) {
							store.put("seller_id", item.getString("seller_id"));
						}
						if (item.has("seller_name")) {
							store.put("seller_name",
									item.getString("seller_name"));
						}
						if (item.has("buyer_id")) {
							store.put("buyer_id", item.getString("buyer_id"));
						}
						if (item.has("buyer_name")) {
							store.put("buyer_name",
									item.getString("buyer_name"));
						}
						if (item.has("buyer_email")) {
							store.put("buyer_email",
									item.getString("buyer_email"));
						}
						if (item.has("add_time")) {
							store.put("add_time", item.getString("add_time"));
						}
						if (item.has("finished_time")) {
							store.put("finished_time",
									item.getString("finished_time"));
						}
						if (item.has("goods_amount")) {
							store.put("goods_amount",
									item.getString("goods_amount"));
						}
						if (item.has("discount")) {
							store.put("discount", item.getString("discount"));
						}
						if (item.has("order_amount")) {
							store.put("order_amount",
									item.getString("order_amount"));
						}
						if (item.has("evaluation_status")) {
							store.put("evaluation_status",
									item.getString("evaluation_status"));
						}
						if (item.has("evaluation_time")) {
							store.put("evaluation_time",
									item.getString("evaluation_time"));
						}
						// Each goods_list element becomes one string map, and so one list row; the
						// JSON array order is the display order.
						if (item.has("goods_list")) {
							JSONArray goods = item.getJSONArray("goods_list");
							ArrayList<HashMap<String, String>> goods_list = new ArrayList<HashMap<String, String>>();
							for (int j = 0; j < goods.length(); j++) {
								JSONObject goods_item = goods.getJSONObject(j);
								HashMap<String, String> goodHashMap = new HashMap<String, String>();
								if (goods_item.has("rec_id")) {
									goodHashMap.put("rec_id",
											goods_item.getString("rec_id"));
								}
								if (goods_item.has("order_id")) {
									goodHashMap.put("order_id",
											goods_item.getString("order_id"));
								}
								if (goods_item.has("goods_id")) {
									goodHashMap.put("goods_id",
											goods_item.getString("goods_id"));
								}
								if (goods_item.has("goods_name")) {
									goodHashMap.put("goods_name",
											goods_item.getString("goods_name"));
								}
								if (goods_item.has("spec_id")) {
									goodHashMap.put("spec_id",
											goods_item.getString("spec_id"));
								}
								if (goods_item.has("specification")) {
									goodHashMap.put("specification",
											goods_item.getString("specification"));
								}
								if (goods_item.has("price")) {
									goodHashMap.put("price",
											goods_item.getString("price"));
								}
								if (goods_item.has("quantity")) {
									goodHashMap.put("quantity",
											goods_item.getString("quantity"));
								}
								if (goods_item.has("goods_image")) {
									goodHashMap.put("goods_image",
											goods_item.getString("goods_image"));
								}
								if (goods_item.has("evaluation")) {
									goodHashMap.put("evaluation",
											goods_item.getString("evaluation"));
								}
								if (goods_item.has("comment")) {
									goodHashMap.put("comment",
											goods_item.getString("comment"));
								}
								if (goods_item.has("credit_value")) {
									goodHashMap.put("credit_value",
											goods_item.getString("credit_value"));
								}
								if (goods_item.has("is_valid")) {
									goodHashMap.put("is_valid",
											goods_item.getString("is_valid"));
								}
								if (goods_item.has("is_aftermarket")) {
									goodHashMap.put("is_aftermarket",
											goods_item.getString("is_aftermarket"));
								}
								goods_list.add(goodHashMap);
							}
							// A JSONException partway through leaves the earlier fields in store
							// but never stores order_goods, so the screen stays empty.
							store.put("order_goods", goods_list);
						}
						if (item.has("shipping_fee")) {
							store.put("shipping_fee",
									item.getString("shipping_fee"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Sent even when the request failed, so the progress dialog is always dismissed.
				Message msg = mUIHandler.obtainMessage(1);
				msg.obj = store;
				msg.sendToTarget();
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
	}

	/**
	 * Binds each goods map to a row and wires that row's rating bar and comment field to write
	 * into com_map under the row's position.
	 */
	private class CommentListAdapter extends BaseAdapter {
		Activity context;
		private List<HashMap<String, String>> list;

		public CommentListAdapter(Activity context,
				List<HashMap<String, String>> list) {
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// Rows are recycled: a new view caches its child references in a ViewHolder tag, and a
			// reused view reads them back.
			if (convertView == null) {
				convertView = context.getLayoutInflater().inflate(
						R.layout.item_order_comment_list, null);

				holder = new ViewHolder();

				holder.goods_icon = (ImageView) convertView
						.findViewById(R.id.goods_icon);

				holder.goods_name = (TextView) convertView
						.findViewById(R.id.goods_name);

				holder.goods_price = (TextView) convertView
						.findViewById(R.id.goods_price);

				holder.goods_num = (TextView) convertView
						.findViewById(R.id.goods_num);

				holder.goods_property = (TextView) convertView
						.findViewById(R.id.goods_property);

				holder.et_comment = (EditText) convertView
						.findViewById(R.id.et_comment);

				holder.rb_comment = (RatingBar) convertView
						.findViewById(R.id.rb_comment);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, String> map = list.get(position);
			if (StringUtils.isNotBlank(map.get("goods_image"))) {
				String url = "http://shop.example/" + map.get("goods_image");
				BitmapManager bm = new BitmapManager();
				bm.loadBitmap(url, holder.goods_icon);
			}
			if (StringUtils.isNotBlank(map.get("goods_name"))) {
				holder.goods_name.setText(map.get("goods_name"));
			}
			if (StringUtils.isNotBlank(map.get("price"))) {
				holder.goods_price.setText(map.get("price"));
			}
			if (StringUtils.isNotBlank(map.get("quantity"))) {
				holder.goods_num.setText("" + map.get("quantity"));
			}
			// Cleared explicitly so a recycled row does not keep showing the previous goods'
			// specification.
			if (StringUtils.isNotBlank(map.get("specification"))) {
				holder.goods_property.setText(map.get("specification"));
			} else {
				holder.goods_property.setText("");
			}

			@SuppressWarnings("unchecked")
			final HashMap<String, String> info_map = com_map.containsKey(position) ? (HashMap<String, String>) com_map.get(position) : new HashMap<String, String>();
			info_map.put("rec_id", map.get("rec_id"));
			// setOnRatingBarChangeListener replaces any earlier listener, so a recycled bar writes
			// only to the current position.
			holder.rb_comment
					.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

						@Override
						public void onRatingChanged(RatingBar ratingBar,
								float rating, boolean fromUser) {
							info_map.put("rating", String.valueOf(rating));
							com_map.put(position, info_map);
						}
					});

			// TextWatchers accumulate, so the previous one is removed first; otherwise typing in a
			// recycled field would also update the row it showed before.
			holder.et_comment.removeTextChangedListener(holder.watcher);
			holder.et_comment.addTextChangedListener(holder.watcher = new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					info_map.put("comment", s.toString());
					com_map.put(position, info_map);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			return convertView;
		}

		/**
		 * Cached child views of one row; watcher keeps the current TextWatcher so it can be
		 * removed on the next bind.
		 */
		class ViewHolder {
			ImageView goods_icon;
			TextView goods_name;
			TextView goods_price;
			TextView goods_num;
			TextView goods_property;
			EditText et_comment;
			TextWatcher watcher;
			RatingBar rb_comment;
		}
	}
}
