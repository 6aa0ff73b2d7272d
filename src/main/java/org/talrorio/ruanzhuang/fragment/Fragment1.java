/*
 * Shows a pull-to-refresh list of items fetched from the server: onCreateView wires a
 * PullDownView's ListView to a LingganAdapter that shares mList and hashmap with this fragment,
 * then starts the first load. loadLgData posts to a URL on a background thread, parses the JSON
 * array into string maps and hands them to mUIHandle under a request code. The handler merges them
 * into mList, tells the PullDownView the load ended and hides the progress dialog. Pulling down
 * reloads through the same path.
 */
package org.talrorio.ruanzhuang.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.talrorio.ruanzhuang.R;
import org.talrorio.ruanzhuang.adapter.LingganAdapter;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.GetRealURL;
import org.talrorio.ruanzhuang.util.PostUtil;
import org.talrorio.ruanzhuang.util.StringUtils;
import org.talrorio.ruanzhuang.widget.PullDownView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment1 extends Fragment implements PullDownView.OnPullDownListener,AdapterView.OnItemClickListener{
	private PullDownView mPullDownView;
	private ListView listView;
	private List mList;
	private LingganAdapter mAdapter;
	private HashMap<String, Bitmap> hashmap;
	/**
	 * Request codes travel as Message.what from loadLgData to mUIHandle, which chooses how to
	 * merge the result by them.
	 */
	private final int LOAD_INIT_DATA = 1;
	private final int LOAD_MORE_DATA = 2;
	private final int LOAD_FRESH_DATA = 3;
	private int page = 1;
	private int count = 20;
	private ProgressDialog pDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView=inflater.inflate(R.layout.fragment1, null);
        mPullDownView = (PullDownView) mView.findViewById(R.id.common_listview_modle);
        mPullDownView.setOnPullDownListener(this);
        listView = mPullDownView.getListView();
        listView.setSelector(R.color.white);
        listView.setOnItemClickListener(this);
        listView.setDivider(getResources().getDrawable(R.color.white));
        listView.setDividerHeight(15);
        hashmap=new HashMap<String, Bitmap>();
        mList = new ArrayList();
        // mList and hashmap go to the adapter by reference, so the handler's later changes to
        // mList appear after notifyDataSetChanged.
        mAdapter=new LingganAdapter(getActivity(), mList,hashmap);
        listView.setAdapter(mAdapter);
        pDialog=new ProgressDialog(getActivity());
        // The first load must follow the creation of pDialog and mAdapter, since loadLgData shows
        // the dialog at once and its result lands in mList.
        loadLgData(LOAD_INIT_DATA);
		return mView;
		
	}

	private void loadLgData(final int what) {
		pDialog.setMessage("正在加载数据...");
		pDialog.show();
		// Read here on the UI thread: once the fragment is detached, getActivity() returns null.
		final AppData appData = (AppData) getActivity().getApplicationContext();
		new Thread(){
			 public void run() {
				 Looper.prepare();
				 // The endpoint is picked by index 3 through GetRealURL, and the post carries no
				 // parameters.
				 String realUrl = GetRealURL.getRealUrl(appData, 3);
				 String params = "";
				 String allData = PostUtil.sendPost(realUrl, params);
				 ArrayList<HashMap<String, String>> lists=new ArrayList<HashMap<String, String>>();
				 // A blank response leaves lists empty, yet it is still sent, so the handler still
				 // ends the refresh and closes the dialog.
				 if (StringUtils.isNotBlank(allData)) {
					 try {
						JSONArray array=new JSONArray(allData);
						// Only keys present in an item are copied, so any map may lack some; the
						// adapter reads "title" and "default_image". A JSONException stops the
						// loop but keeps items already added, so a partial list is still
						// delivered.
						for (int i = 0; i < array.length(); i++) {
							HashMap<String, String> maps=new HashMap<String, String>();
							JSONObject item=array.getJSONObject(i);
							if(item.has("inspir_id")){
								maps.put("inspir_id", item.getString("inspir_id"));
							}
							if(item.has("title")){
								maps.put("title", item.getString("title"));
							}
							if(item.has("description")){
								maps.put("description", item.getString("description"));
							}
							if(item.has("default_image")){
								maps.put("default_image", item.getString("default_image"));
							}
							if(item.has("brand")){
								maps.put("brand", item.getString("brand"));
							}
							if(item.has("if_show")){
								maps.put("if_show", item.getString("if_show"));
							}
							if(item.has("recommend")){
								maps.put("recommend", item.getString("recommend"));
							}
							if(item.has("closed")){
								maps.put("closed", item.getString("closed"));
							}
							if(item.has("add_time")){
								maps.put("add_time", item.getString("add_time"));
							}
							if(item.has("price")){
								maps.put("price", item.getString("price"));
							}
							if(item.has("link")){
								maps.put("link", item.getString("link"));
							}
							lists.add(maps);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				 }
				 // The message targets mUIHandle, so the list and views are changed only on the
				 // handler's thread, not on this worker.
				 Message msg = mUIHandle.obtainMessage(what);
				 msg.obj = lists;
				 msg.sendToTarget();
				 Looper.myLooper().quit();
				 Looper.loop();
			 }
		}.start();
	}
	
	/**
	 * Built with the no-argument constructor, so it binds to the looper of the thread that
	 * constructs the fragment and handleMessage runs there.
	 */
	private Handler mUIHandle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_INIT_DATA:
				if (msg.obj != null) {
					ArrayList<HashMap<String, String>> lists = (ArrayList<HashMap<String, String>>) msg.obj;
					// The first result is added only while the list is still empty, so it never
					// duplicates rows another load already put there; an empty result changes
					// nothing.
					if (!lists.isEmpty() && mList.isEmpty()) {
						mList.addAll(lists);
						mAdapter.notifyDataSetChanged();
					}
				}
				mPullDownView.notifyDidLoad();
				if(pDialog.isShowing()){
					pDialog.dismiss();
				}
				break;
			case LOAD_MORE_DATA:
				if (msg.obj != null) {
					ArrayList<HashMap<String, String>> lists = (ArrayList<HashMap<String, String>>) msg.obj;
					if (!lists.isEmpty()) {
						mList.clear();
						mList.addAll(lists);
						mAdapter.notifyDataSetChanged();
					}
				}
				mPullDownView.notifyDidRefresh();
				if(pDialog.isShowing()){
					pDialog.dismiss();
				}
				break;
			case LOAD_FRESH_DATA:
				if (msg.obj != null) {
					ArrayList<HashMap<String, String>> lists = (ArrayList<HashMap<String, String>>) msg.obj;
					// A refresh replaces the whole list, but an empty result keeps the previous
					// rows instead of clearing them.
					if (!lists.isEmpty()) {
						mList.clear();
						mList.addAll(lists);
						mAdapter.notifyDataSetChanged();
					}
				}
				mPullDownView.notifyDidRefresh();
				if(pDialog.isShowing()){
					pDialog.dismiss();
				}
				break;
			}
		}
	};
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public void onRefresh() {
		loadLgData(LOAD_FRESH_DATA);
	}

	@Override
	public void onMore() {
		// Loading more fetches nothing; it only tells the PullDownView the more-action has ended.
		mPullDownView.notifyDidMore();
	}

}
