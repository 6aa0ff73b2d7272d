/*
 * Lists the user's saved delivery addresses and, depending on the from extra, either returns the
 * tapped one to the caller or opens it for editing. loadAddressList fetches the addresses on a
 * worker thread, parses each JSON element into a map, and hands the result to mUIHandler. The
 * handler refills mList on the main thread and dismisses the dialog. MylistAdapter draws the rows
 * and tucks the extra fields into view tags, which onItemClick reads back to build its Bundle.
 * After the add or edit screen returns result 23, the list is fetched again.
 */
package org.talrorio.ruanzhuang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.talrorio.ruanzhuang.R;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.GetRealURL;
import org.talrorio.ruanzhuang.util.PostUtil;
import org.talrorio.ruanzhuang.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallMyAddressActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView my_address_list;
	private List<HashMap<String, String>> mList;
	private MylistAdapter adapter;

	private Button add_address_bt;
	private ProgressDialog dialog;

	private String from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mall_my_address);

		my_address_list = (ListView) findViewById(R.id.my_address_list);
		mList = new ArrayList<HashMap<String, String>>();
		adapter = new MylistAdapter(this, mList);
		my_address_list.setAdapter(adapter);
		my_address_list.setOnItemClickListener(this);

		add_address_bt = (Button) findViewById(R.id.add_address_bt);
		add_address_bt.setOnClickListener(this);

		dialog = new ProgressDialog(this);
		dialog.setMessage("");

		findViewById(R.id.titile_back_imageview).setOnClickListener(this);

		// from decides what a row tap does: "choose" returns the address, "edit" opens the editor,
		// and any other value makes a tap do nothing.
		from = getIntent().getStringExtra("from");

		loadAddressList(); // 进来之后 加载 地址列表
	}

	private void loadAddressList() {
		// The dialog is closed in mUIHandler by the single message 1 that the worker always sends.
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The worker thread gets its own Looper here; it is quit and looped at the end of
				// run, once the reply has been posted to mUIHandler.
				Looper.prepare();
				// Endpoint index 14 is posted with an empty parameter, so the address list is not
				// narrowed by any request value.
				String realUrl = GetRealURL.getRealUrl(
						(AppData) getApplicationContext(), 14);
				String param = "";
				String allData = PostUtil.sendPost3(realUrl, param);
				Log.i("peng.xiong", "realUrl is " + realUrl);
				Log.i("peng.xiong", "allData is " + allData);
				 List<HashMap<String, String>> lists = new
				 ArrayList<HashMap<String, String>>();

				if (StringUtils.isNotBlank(allData)) {

					JSONArray addressJsonArray;
					try {
						addressJsonArray = new JSONArray(allData);

						// One map per array element; a field missing from an element is left out
						// of its map, and the adapter then reads null for it.
						for (int i = 0; i < addressJsonArray.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							JSONObject localItem = addressJsonArray
									.getJSONObject(i);
							if (localItem.has("addr_id")) {
								map.put("addr_id", localItem.getString("addr_id"));
							}
							if (localItem.has("user_id")) {
								map.put("user_id", localItem.getString("user_id"));
							}
							if (localItem.has("consignee")) {
								map.put("consignee", localItem.getString("consignee"));
							}
							if (localItem.has("region_id")) {
								map.put("region_id", localItem.getString("region_id"));
							}
							if (localItem.has("region_name")) {
								map.put("region_name", localItem.getString("region_name"));
							}
							if (localItem.has("address")) {
								map.put("address", localItem.getString("address"));
							}
							if (localItem.has("zipcode")) {
								map.put("zipcode", localItem.getString("zipcode"));
							}
							if (localItem.has("phone_tel")) {
								map.put("phone_tel", localItem.getString("phone_tel"));
							}
							if (localItem.has("phone_mob")) {
								map.put("phone_mob", localItem.getString("phone_mob"));
							}
							if (localItem.has("states")) {
								map.put("states", localItem.getString("states"));
							}
							
							lists.add(map);
						}

					} catch (JSONException e) {
						// A JSONException ends the loop, but the entries parsed before it remain
						// in lists and are still posted and shown.
						e.printStackTrace();
					}

				}
				Message message = mUIHandler.obtainMessage(1); // 发往UIHandler
				message.obj = StringUtils.isNotBlank(allData) ? lists : null; // 加入到message，没有回复时列表不变
				message.sendToTarget();
				// quit is called before loop, so loop finds the queue already quitting, returns at
				// once, and the thread ends.
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();

	}

	/**
	 * Created with the activity on the main thread, so the list and adapter are changed on the
	 * thread that owns the views.
	 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					ArrayList<HashMap<String, String>> lists = (ArrayList<HashMap<String, String>>) msg.obj;
					// mList is the object MylistAdapter reads, so it is cleared and refilled in
					// place rather than replaced.
					mList.clear(); // 先清空
					mList.addAll(lists);
					adapter.notifyDataSetChanged();
				}
				// The dialog is closed after any list update and also when obj is null.
				if (dialog.isShowing()) { // 取消进度对话框
					dialog.dismiss();
				}
				break;
			}
		}
	};

	// 运行适配器适用 列表样式
	private class MylistAdapter extends BaseAdapter {
		Activity context;
		private List<HashMap<String, String>> list;

		public MylistAdapter(Activity context, List<HashMap<String, String>> list) {
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {

			return list.size(); // 数据条目个数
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
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = context.getLayoutInflater().inflate(
						R.layout.item_mall_addr_list, null);
				holder = new ViewHolder();
				holder.addr_name_text = (TextView) convertView
						.findViewById(R.id.addr_name_text);
				holder.addr_phone_text = (TextView) convertView
						.findViewById(R.id.addr_phone_text);
				holder.addr_desc_text = (TextView) convertView
						.findViewById(R.id.addr_desc_text);
				holder.addr_youbian_text = (TextView) convertView
						.findViewById(R.id.addr_youbian_text);
				holder.moren_text = (TextView) convertView
						.findViewById(R.id.moren_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, String> locals = list.get(position);

			// A null or empty map leaves the row's views untouched, so a recycled row keeps the
			// values it last showed.
			if (locals == null || locals.isEmpty()) {

			} else {
				holder.addr_name_text.setText(locals
						.get("consignee"));
				holder.addr_name_text.setTag(locals.get("addr_id"));
				holder.addr_phone_text.setText(locals.get("phone_mob"));
				// Region name and street are joined with no separator, for example "X" and "Y"
				// show as "XY".
				holder.addr_desc_text.setText(locals.get("region_name")
						+ locals.get("address"));
				holder.addr_desc_text.setTag(locals.get("region_name"));
				holder.addr_phone_text.setTag(locals.get("address"));

				// The zip view is hidden and its text cleared when the zipcode is blank, so
				// onItemClick reads "" for it.
				if (StringUtils.isNotBlank(locals.get("zipcode"))) {
					holder.addr_youbian_text.setText("" + locals.get("zipcode"));
					holder.addr_youbian_text.setVisibility(View.VISIBLE);
				} else {
					holder.addr_youbian_text.setText("");
					holder.addr_youbian_text.setVisibility(View.GONE);
				}

				holder.addr_youbian_text.setTag(locals.get("region_id"));

				// The default label shows only when states, trimmed, is exactly "1"; a missing,
				// blank or other value hides it.
				if (StringUtils.isNotBlank(locals.get("states"))) { 
					if (locals.get("states").trim().equals("1")) {
						holder.moren_text.setVisibility(View.VISIBLE);
					} else {
						holder.moren_text.setVisibility(View.GONE);
					}
				} else {
					holder.moren_text.setVisibility(View.GONE);
				}

			}

			return convertView;
		}

		class ViewHolder {
			TextView addr_name_text;
			TextView addr_phone_text;
			TextView addr_desc_text;
			TextView addr_youbian_text;
			TextView moren_text;

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titile_back_imageview:
			finish();
			break;

		case R.id.add_address_bt: // 添加地址按钮点击
			// Request 23 ties this launch to the reload in onActivityResult.
			Intent addIntent = new Intent(this, MallChooseAddressActivity.class);
			addIntent.putExtra("from", "add");
			startActivityForResult(addIntent, 23);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Every value is read back from the tapped row's views and tags that getView set, not from
		// mList.
		String addr_name = (String) ((TextView) view
				.findViewById(R.id.addr_name_text)).getText();
		String addr_id = (String) view.findViewById(R.id.addr_name_text).getTag();

		String addr_phone = (String) ((TextView) view
				.findViewById(R.id.addr_phone_text)).getText();
		String addr_desc = (String) ((TextView) view
				.findViewById(R.id.addr_desc_text)).getText();
		String addr_zip = (String) ((TextView) view
				.findViewById(R.id.addr_youbian_text)).getText();

		String addr_region = (String) view.findViewById(R.id.addr_desc_text).getTag();
		// addr_area receives the street address that getView stored in the phone view's tag.
		String addr_area = (String) view.findViewById(R.id.addr_phone_text).getTag();
		String region_id = (String) view.findViewById(R.id.addr_youbian_text).getTag();

		Bundle bd = new Bundle();
		bd.putString("addr_name", addr_name);
		bd.putString("addr_id", addr_id);
		bd.putString("addr_phone", addr_phone);
		bd.putString("addr_desc", addr_desc);
		bd.putString("addr_zip", addr_zip);
		bd.putString("addr_region", addr_region);
		bd.putString("addr_area", addr_area);
		bd.putString("region_id", region_id);

		// In choose mode, the address goes back in the launching intent with result code 11, and
		// this screen closes.
		if (from.equals("choose")) { // 如果从 订单页面进来，则进行 下一步 操作
			Intent intent = getIntent();
			intent.putExtras(bd);
			setResult(11, intent);
			finish();

		} else if (from.equals("edit")) { // 如果点击编辑按钮 打开编辑页面
			// In edit mode, the row's Bundle prefills MallChooseAddressActivity, and request 23
			// brings the reload on return.
			Intent edit = new Intent(this, MallChooseAddressActivity.class);
			edit.putExtras(bd);
			edit.putExtra("from", "edit");
			startActivityForResult(edit, 23);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}

	}

	// itme点击 跳转 到 下个页面 然后 操作 完毕 进行 返回
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result 23 from a request-23 launch, for add or edit, fetches the list again; other
		// returns keep the rows as they are.
		if (requestCode == 23 && resultCode == 23) {
			loadAddressList();// 重新 加载 列表
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

}
