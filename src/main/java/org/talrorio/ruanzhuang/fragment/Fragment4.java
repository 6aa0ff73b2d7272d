/*
 * Shows a grid of goods loaded once from the server and opens a detail screen for the goods that
 * is tapped. onCreateView wires the grid and two category tabs, then getGoodsData posts on a
 * worker thread, parses the JSON array into string maps and sends them to mUIHandle. The handler
 * appends them on the UI thread and closes the progress dialog. Each bound row stores its goods_id
 * as the tag of its name view, and onItemClick reads that tag back to build the intent. Tapping a
 * tab records the choice in tag_fenlei and swaps the two tabs' highlight.
 */
package org.talrorio.ruanzhuang.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.talrorio.ruanzhuang.R;
import org.talrorio.ruanzhuang.activity.GoodsDetailActivity;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.BitmapManager;
import org.talrorio.ruanzhuang.util.GetRealURL;
import org.talrorio.ruanzhuang.util.PostUtil;
import org.talrorio.ruanzhuang.util.StringUtils;
import org.talrorio.ruanzhuang.widget.MyGridView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class Fragment4 extends Fragment implements AdapterView.OnItemClickListener,View.OnClickListener{
	public Fragment4() {
	}

	private MyGridView grid_mall_rexiao;
	private TextView all_fenlei;
	private TextView hot_fenlei;
	
	private GridItemAdapter mAdapter; // 列表信息数据绑定
	/**
	 * Rows shown by the grid, held as the same object by the adapter.
	 */
	private List mList;

	private ProgressDialog pDialog;
	
	/**
	 * Selected tab: 0 before any tap, 1 for all_fenlei, 2 for hot_fenlei; changeBtBk treats every
	 * value other than 1 as the hot tab.
	 */
	private int tag_fenlei=0;
	private int width;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment4, null);

		grid_mall_rexiao =  (MyGridView) mView.findViewById(R.id.grid_mall_rexiao);

		mList = new ArrayList();

		mAdapter = new GridItemAdapter(getActivity(), mList);
		grid_mall_rexiao.setAdapter(mAdapter);
		grid_mall_rexiao.setOnItemClickListener(this);
		
		all_fenlei = (TextView) mView.findViewById(R.id.all_fenlei);
		all_fenlei.setOnClickListener(this);
		
		hot_fenlei = (TextView) mView.findViewById(R.id.hot_fenlei);
		hot_fenlei.setOnClickListener(this);
		
		WindowManager wm = getActivity().getWindowManager();
		width = wm.getDefaultDisplay().getWidth();
		
		pDialog = new ProgressDialog(this.getActivity());
		// The only load call; the dialog must be created first because getGoodsData shows it at
		// once.
		getGoodsData();

		return mView;
	}

	private void getGoodsData() {
		pDialog.setMessage("正在加载数据...");
		pDialog.show();
		// Read here on the UI thread: once the fragment is detached, getActivity() returns null.
		final AppData appData = (AppData) getActivity().getApplicationContext();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Looper.prepare() must precede the final Looper.loop(). After sending,
				// the looper is quit, so Looper.loop() returns and this thread ends.
				Looper.prepare();

				// Selector 1 chooses the address, and the request carries an empty parameter
				// string.
				String url = GetRealURL.getRealUrl(appData,1);
				String prama ="";
				
				String info = PostUtil.sendPost(url, prama);
				Log.d("test.user", "" + info);
				ArrayList<HashMap<String, String>> m_list = new ArrayList<HashMap<String, String>>();
				// A blank reply sends an empty list; a malformed element stops parsing but keeps
				// the rows read before it.
				if (StringUtils.isNotBlank(info)) {
					//解析数据
					try {
						JSONArray array = new JSONArray(info);
						for (int i = 0; i < array.length(); i++) {
							HashMap<String, String> maps = new HashMap<String, String>();
							JSONObject obj = array.getJSONObject(i);
							if (obj.has("goods_id")) {
								String goods_id = obj.getString("goods_id");
								maps.put("goods_id", goods_id);
							}
							if (obj.has("goods_name")) {
								String goods_name = obj.getString("goods_name");
								maps.put("goods_name", goods_name);
							}
							if (obj.has("before_price")) {
								String before_price = obj.getString("before_price");
								maps.put("before_price", before_price);
							}
							if (obj.has("price")) {
								String price = obj.getString("price");
								maps.put("price", price);
							}
							if (obj.has("stock")) {
								String stock = obj.getString("stock");
								maps.put("stock", stock);
							}
							if (obj.has("collects")) {
								String collects = obj.getString("collects");
								maps.put("collects", collects);
							}
							if (obj.has("default_image")) {
								String default_image = obj.getString("default_image");
								maps.put("default_image", default_image);
							}
							m_list.add(maps);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				// Code 1 is the only case the handler acts on; the message targets mUIHandle, so
				// the merge runs on the handler's thread and not on this worker.
				Message m = mUIHandle.obtainMessage(1);
				m.obj = m_list;
				m.sendToTarget();

				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();

	}



	// Handle UI message
	private Handler mUIHandle = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:

				if (msg.obj != null) {
					ArrayList<HashMap<String, String>> lists = (ArrayList<HashMap<String, String>>) msg.obj;
					// Results are appended to the rows already shown; an empty list only closes
					// the dialog.
					if (!lists.isEmpty()) {
						mList.addAll(lists);
						mAdapter.notifyDataSetChanged();
					}
				}

				// 关闭提示框
				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}

				break;
			default:
				break;
			}
		}

	};


	// 列表信息数据绑定
	private class GridItemAdapter extends BaseAdapter {

		Activity context = null;
		private List<HashMap<String, String>> list;

		public GridItemAdapter(Activity context,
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
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			if (convertView == null) {
				
				convertView = context.getLayoutInflater().inflate(
						R.layout.fangan_list_item, null);

				holder = new ViewHolder();

				holder.mall_goods_icon = (ImageView) convertView
						.findViewById(R.id.mall_goods_icon);
				holder.mall_goods_name = (TextView) convertView
						.findViewById(R.id.mall_goods_name);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			
			HashMap<String, String> mMap = list.get(position);

			Log.d("test.user", "==="+mMap.toString());
			
			BitmapManager bt = new BitmapManager();
			// The image path is joined to the fixed host and loaded with a fresh BitmapManager on
			// every bind.
			bt.loadBitmap("http://shop.example/"+mMap.get("default_image"), holder.mall_goods_icon);
			
			
			String goods_id=mMap.get("goods_id");
			// Set on every bind, so a recycled row carries the id of the goods it now shows, which
			// onItemClick reads back.
			holder.mall_goods_name.setTag(goods_id);
			holder.mall_goods_name.setText(mMap.get("goods_name"));
			
			return convertView;
		}

		class ViewHolder {
			ImageView mall_goods_icon;
			TextView mall_goods_name;
			TextView mall_goods_price;
			TextView mall_goods_bf_price;
		}
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// the goods id is stored as the tag of the name view
		String goods_id=(String) view.findViewById(R.id.mall_goods_name).getTag();
		Intent detail=new Intent(this.getActivity(),GoodsDetailActivity.class);
		// GoodsDetailActivity receives the id under the extra key goods_id.
		detail.putExtra("goods_id", goods_id);
		startActivity(detail);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.all_fenlei:
			tag_fenlei=1;
			
			break;
		case R.id.hot_fenlei:
			tag_fenlei=2;
			
			break;
		default:
			break;
		}
		// Runs after every click, so the highlight follows the last tab tapped.
		changeBtBk();
		
	}
	
	private void changeBtBk() {
		// Exactly one tab gets the pressed background and the bai text color; the other goes back
		// to the plain background and black text.
		if (tag_fenlei==1) {
			all_fenlei.setBackground(getResources().getDrawable(R.drawable.view_text_bg_press));
			all_fenlei.setTextColor(getResources().getColor(R.color.bai));
			hot_fenlei.setBackground(getResources().getDrawable(R.drawable.view_text_bg));
			hot_fenlei.setTextColor(getResources().getColor(R.color.black));
		}else {
			all_fenlei.setBackground(getResources().getDrawable(R.drawable.view_text_bg));
			all_fenlei.setTextColor(getResources().getColor(R.color.black));
			hot_fenlei.setBackground(getResources().getDrawable(R.drawable.view_text_bg_press));
			hot_fenlei.setTextColor(getResources().getColor(R.color.bai));
		}
		
		
	}
}
