/*
 * Loads a list of regions from endpoint 25 and shows their names in a list. A worker thread parses
 * the JSON array into string maps and passes them to mUIHandler, which replaces the list contents.
 * Tapping a row opens MallLocaltionCity with that region's id and name. When that screen returns
 * result code 10 for request 10, this activity passes the same data back with code 10 and closes.
 */
package org.talrorio.ruanzhuang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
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

/**
 * 项目名称：ruanzhuang 类名称：MallLocaltionChoose 类描述： 地区选择
 */
public class MallLocaltionChoose extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ListView local_list1;
	private ProgressDialog dialog;
	private int count = 30;
	private int nature = 64;

	private int type = 0;

	private String category;

	private GridAdapter adapter;

	/**
	 * Backing list shared with GridAdapter; each map holds region_id, region_name, parent_id and
	 * sort_order when the server sends them.
	 */
	private List<HashMap<String, String>> mylist;

	private LinearLayout.LayoutParams lp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qiuzhi_local);
		initView();
	}

	void initView() {
		local_list1 = (ListView) findViewById(R.id.local_list1);

		mylist = new ArrayList<HashMap<String, String>>();
		adapter = new GridAdapter(this, mylist);
		local_list1.setAdapter(adapter);
		local_list1.setOnItemClickListener(this);

		dialog = new ProgressDialog(this);
		dialog.setMessage("");

		findViewById(R.id.qiuzhi_local_back).setOnClickListener(this);

		// Started after the adapter and dialog exist, because the handler uses both.
		getCerArea();
	}

	/**
	 * Dismisses the dialog first in every case; a null obj, sent when the reply is blank, leaves
	 * the existing rows untouched.
	 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) msg.obj;
					// removeAll with the list itself empties it, so the new regions replace the
					// old rows rather than being appended to them.
					mylist.removeAll(mylist);
					mylist.addAll(list);
					adapter.notifyDataSetChanged();
				}

				break;
			}
		}
	};

	private void getCerArea() {
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String realUrl = GetRealURL
						.getRealUrl((AppData) getApplicationContext(), 25);
				String param = "";
				Log.d("peng.xiong", realUrl + param);
				String allData = PostUtil.sendPost(realUrl, param);
				Log.d("peng.xiong", "" + allData);
				ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
				// A JSON parse error still sends whatever rows were parsed before the failure,
				// possibly none.
				if (StringUtils.isNotBlank(allData) && allData != null) {
					try {
						JSONArray array = new JSONArray(allData.toString());
						if (array != null) {
							for (int i = 0; i < array.length(); i++) {
								HashMap<String, String> map = new HashMap<String, String>();
								JSONObject item = array.getJSONObject(i);
								if (item.has("region_id")) {
									map.put("region_id",
											item.getString("region_id"));
								}
								if (item.has("region_name")) {
									map.put("region_name",
											item.getString("region_name"));
								}
								if (item.has("parent_id")) {
									map.put("parent_id",
											item.getString("parent_id"));
								}
								if (item.has("sort_order")) {
									map.put("sort_order",
											item.getString("sort_order"));
								}
								arrayList.add(map);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.d("peng.xiong", "==== region " + arrayList.toString());

					Message msg = mUIHandler.obtainMessage(1);
					msg.obj = arrayList;
					msg.sendToTarget();
				} else {
					mUIHandler.obtainMessage(1).sendToTarget();
				}
			}
		}).start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result of 10 for request 10 is forwarded; any other result, such as returning
		// without a choice, keeps this list open.
		if (requestCode == 10 && resultCode == 10) {
			setResult(10, data);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.qiuzhi_local_back:
			finish();
			break;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The region id comes from the tag set in getView and the name from the row text, not from
		// mylist.
		String area_id = (String) view.findViewById(R.id.area_list_item)
				.getTag();
		String area_name = (String) ((TextView) view
				.findViewById(R.id.area_list_item)).getText();

		Intent mIntent = new Intent(MallLocaltionChoose.this,
				MallLocaltionCity.class);
		mIntent.putExtra("area_id", area_id);
		mIntent.putExtra("area_name", area_name);
		startActivityForResult(mIntent, 10);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

	}

	private class GridAdapter extends BaseAdapter {
		Activity context;
		private List<HashMap<String, String>> list;

		public GridAdapter(Activity context,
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

			if (convertView == null) {
				convertView = context.getLayoutInflater().inflate(
						R.layout.item_area_qz, null);

				holder = new ViewHolder();

				holder.area_text = (TextView) convertView
						.findViewById(R.id.area_list_item);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, String> map = list.get(position);
			holder.area_text.setText(map.get("region_name"));
			// region_id is stored as the view tag so onItemClick can read it from the tapped row.
			holder.area_text.setTag(map.get("region_id"));

			return convertView;
		}

		class ViewHolder {
			TextView area_text;
		}
	}
}
