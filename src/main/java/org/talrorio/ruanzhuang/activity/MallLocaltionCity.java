/*
 * Shows the child regions of the region passed in as area_id and area_name, as the middle step of
 * a region picker. getCerArea fetches the list on a worker thread and hands the parsed rows to
 * mUIHandler, which refills mylist on the main thread and refreshes GridAdapter. A tapped row
 * opens MallLocaltionRegion with the tapped region and the names chosen so far. When that screen
 * returns a pick, onActivityResult passes it on to this screen's caller and closes this screen
 * too.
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

//完善的两级菜单   
public class MallLocaltionCity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{
	private ProgressDialog dialog;
	private List<HashMap<String, String>> mylist;
	private int count = 30;
	private int nature = 64;
	private String category;

	private GridAdapter adapter;
	private ListView local_list1;
	private LinearLayout.LayoutParams lp;
	private TextView area_title;
	private String area_id,area_name;

	private int type = 0;
	private String area_text = ""; // 保存 存储已经选择的地址

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qiuzhi_local);
		Intent mIntent = getIntent();
		area_id = mIntent.getStringExtra("area_id");
		area_name = mIntent.getStringExtra("area_name");
		// area_text starts as this level's name, and onItemClick adds the tapped name after a
		// space; for example, parent "A" and a tap on "B" send "A B" on.
		area_text += area_name;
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

		findViewById(R.id.qiuzhi_local_back).setOnClickListener(this);//返回按钮
		area_title = (TextView) findViewById(R.id.area_title);//标题titleTV
		area_title.setText(area_name);
		getCerArea();
	}

	// 加载 第一次进入 地址显示列表
	private void getCerArea() {
		// The dialog closes only in mUIHandler, and both branches of the worker thread send
		// message 1, so it closes on success, on parse failure and on a blank reply.
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Endpoint index 25 comes from GetRealURL; the parent id is appended to the URL
				// and is also passed as the post parameter.
				String realUrl = GetRealURL.getRealUrl(
						(AppData) getApplicationContext(), 25);
				String param = "&region_id=" + area_id;
				realUrl = realUrl + param;
				Log.d("peng.xiong", realUrl + param);

				String allData = PostUtil.sendPost3(realUrl, param);
				List<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();
				if (StringUtils.isNotBlank(allData) && allData != null) {
					JSONArray regionJsonArray;
					try {
						regionJsonArray = new JSONArray(allData.toString());
						if (regionJsonArray != null) {
							// Each array element becomes one map, and a key missing from an
							// element is left out of its map rather than stored as empty.
							for (int i = 0; i < regionJsonArray.length(); i++) {
								HashMap<String, String> map = new HashMap<String, String>();
								JSONObject localItem = regionJsonArray
										.getJSONObject(i);
								if (localItem.has("region_id")) {
									map.put("region_id",
											localItem.getString("region_id"));
								}
								if (localItem.has("region_name")) {
									map.put("region_name",localItem.getString("region_name"));
								}
								lists.add(map);
							}
						}
					} catch (JSONException e) {
						// A JSONException stops the loop, but lists keeps the entries parsed
						// before it and is still sent below, so the first items of a partly bad
						// reply are shown.
						e.printStackTrace();
					}
					Message message = mUIHandler.obtainMessage(1); // 发往UIHandler
					message.obj = lists; // 加入到message
					message.sendToTarget();
				} else {
					// A blank reply sends message 1 with no obj, so the dialog closes and the list
					// keeps what it showed.
					mUIHandler.obtainMessage(1).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * The handler is built when the activity is created on the main thread, so handleMessage runs
	 * there and can touch the views the worker thread must not.
	 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				if (msg.obj != null) {
					ArrayList<HashMap<String, String>> lists = (ArrayList<HashMap<String, String>>) msg.obj;
					// mylist is the same list object GridAdapter holds, so it is emptied and
					// refilled in place; assigning a new list to the field would leave the adapter
					// showing the old one.
					mylist.removeAll(mylist);
					mylist.addAll(lists);
					adapter.notifyDataSetChanged();
				}

				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// 如果在第三级 也进行选择 则直接 上去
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

		default:
			break;
		}
	}

	private class GridAdapter extends BaseAdapter {
		Activity context;
		private List<HashMap<String, String>> list;

		public GridAdapter(Activity context, List<HashMap<String, String>> list) {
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
			ViewHolder holder = null;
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
			HashMap<String, String> local = list.get(position);

			holder.area_text.setText(local.get("region_name"));
			// The region id is kept in the text view's tag so that onItemClick can read it back
			// from the tapped row instead of looking it up by position.
			holder.area_text.setTag(local.get("region_id"));

			return convertView;
		}

		class ViewHolder {
			TextView area_text;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 获取 List 获取里面的 textView 然后 获取里面的 ID
		String area_id = (String) view.findViewById(R.id.area_list_item).getTag();
		String  area_name = (String) ((TextView) view.findViewById(R.id.area_list_item)).getText();
		
		Intent mIntent = new Intent(this,MallLocaltionRegion.class);
		mIntent.putExtra("area_id", area_id);
		mIntent.putExtra("area_name", area_name);
		mIntent.putExtra("area_text", area_text+" "+area_name);
		
		// Request code 10 is what onActivityResult checks to recognise the result of this launch.
		startActivityForResult(mIntent, 10);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

	}

}
