/*
 * Shows a paged grid of design entries fetched from a server, each with a cover image, a title and
 * up to two goods thumbnails. onCreateView wires the grid and starts the first load. When
 * scrolling stops at the bottom or the top, onMore or onRefresh adjusts the shared page counter
 * and calls loadPlanData. loadPlanData posts the page number on a worker thread, parses the JSON
 * array into nested maps and hands the list to mUIHandle. On the UI thread, the handler appends,
 * replaces or ignores that list according to the message code and closes the progress dialog.
 */
package org.talrorio.ruanzhuang.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.talrorio.ruanzhuang.R;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.BitmapManager;
import org.talrorio.ruanzhuang.util.GetRealURL;
import org.talrorio.ruanzhuang.util.PostUtil;
import org.talrorio.ruanzhuang.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment2 extends Fragment implements AdapterView.OnItemClickListener {
	public Fragment2() {
	}

	private GridView grid_mall_rexiao;

	private GridItemAdapter mAdapter; // 列表信息数据绑定
	/**
	 * Rows shown by the grid; the adapter holds this same list object, so each change here is
	 * followed by notifyDataSetChanged to show it.
	 */
	private List mList;
	/**
	 * Source list that addmList slices into pages; the handlers only print it in their logs.
	 */
	private List allList;
	private BitmapManager bm;

	private ProgressDialog pDialog;

	/**
	 * Message codes carried from loadPlanData to mUIHandle; they choose how a result is merged:
	 * INIT fills an empty grid, MORE appends, FRESH replaces.
	 */
	private static final int LOAD_INIT_DATA = 1;
	private static final int LOAD_MORE_DATA = 2;
	private static final int LOAD_FRESH_DATA = 3;

	/**
	 * Bitmaps that getBitmapFromUrl has shown, keyed by the full image URL.
	 */
	private HashMap<String, Bitmap> hashmap;

	/**
	 * One-based page number sent with each request: onMore raises it, onRefresh resets it to 1,
	 * and an empty more-result lowers it again.
	 */
	private int page = 1;
	private int count = 20;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment2, null);

		grid_mall_rexiao =  (GridView) mView.findViewById(R.id.grid_mall_rexiao);

		mList = new ArrayList();
		allList = new ArrayList();
		bm = new BitmapManager();
		hashmap = new HashMap<String, Bitmap>();
		mAdapter = new GridItemAdapter(getActivity(), mList);
		grid_mall_rexiao.setAdapter(mAdapter);
		grid_mall_rexiao.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// One idle event starts one load. When every row fits on screen, the bottom and
				// top conditions both hold, and the bottom one wins.
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
					// list滚动到最下面
					if (grid_mall_rexiao.getLastVisiblePosition() == (grid_mall_rexiao
							.getCount() - 1)) {

						onMore();
					}
					// list滚动到最顶部
					else if (grid_mall_rexiao.getFirstVisiblePosition() <= 0) {
						onRefresh();
					}
					break;
				}
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

		});

		// The dialog must exist before loadPlanData, which shows it at once.
		pDialog = new ProgressDialog(this.getActivity());
		loadPlanData(LOAD_INIT_DATA);

		return mView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	private void loadPlanData(final int what) {

		pDialog.setMessage("正在加载数据...");
		pDialog.show();
		// Read here on the UI thread: once the fragment is detached, getActivity() returns null.
		final AppData appData = (AppData) getActivity().getApplicationContext();

		new Thread(new Runnable() {

			@Override
			public void run() {

				// Looper.prepare() must come before the Looper.loop() at the end. After the result
				// is sent, the looper is quit, so Looper.loop() returns and this thread ends.
				Looper.prepare();

				// The address comes from GetRealURL with selector 4; the page number is the only
				// parameter sent.
				String url = GetRealURL.getRealUrl(appData,4);
				// page is read when the worker runs, so the request carries whatever value page
				// holds at that moment.
				String prama = "&page=" + page;
				
				// A blank reply skips parsing and sends an empty list, which the handler treats as
				// no data.
				String info = PostUtil.sendPost(url, prama);
				ArrayList<HashMap<String, Object>> m_list = new ArrayList<HashMap<String,Object>>();
				if (StringUtils.isNotBlank(info)) {
					//解析数据
					try {
						// Each array element becomes one map holding only the keys that element
						// has, with every scalar field stored as a string from getString.
						JSONArray array = new JSONArray(info);
						for (int i = 0; i < array.length(); i++) {
							HashMap<String, Object> maps = new HashMap<String, Object>();
							JSONObject obj = array.getJSONObject(i);
							if (obj.has("design_id")) {
								String design_id = obj.getString("design_id");
								maps.put("design_id", design_id);
							}
							if (obj.has("user_id")) {
								String user_id = obj.getString("user_id");
								maps.put("user_id", user_id);
							}
							if (obj.has("title")) {
								String title = obj.getString("title");
								maps.put("title", title);
							}
							if (obj.has("introduce")) {
								String introduce = obj.getString("introduce");
								maps.put("introduce", introduce);
							}
							if (obj.has("cover")) {
								String cover = obj.getString("cover");
								maps.put("cover", cover);
							}
							if (obj.has("thumb")) {
								String thumb = obj.getString("thumb");
								maps.put("thumb", thumb);
							}
							if (obj.has("background")) {
								String background = obj.getString("background");
								maps.put("background", background);
							}
							if (obj.has("content")) {
								String content = obj.getString("content");
								maps.put("content", content);
							}
							if (obj.has("totalnum")) {
								String totalnum = obj.getString("totalnum");
								maps.put("totalnum", totalnum);
							}
							if (obj.has("add_time")) {
								String add_time = obj.getString("add_time");
								maps.put("add_time", add_time);
							}
							if (obj.has("if_show")) {
								String if_show = obj.getString("if_show");
								maps.put("if_show", if_show);
							}
							// goods_list becomes a list of string maps; a parse error inside it
							// keeps the goods read before the error and still stores the partial
							// list.
							if (obj.has("goods_list")) {
								ArrayList<HashMap<String, String>> g_list=new ArrayList<HashMap<String,String>>();
								JSONArray mlist = null;
								try {
									mlist = obj.getJSONArray("goods_list");
									for (int j = 0; j < mlist.length(); j++) {
										HashMap<String, String> mMap = new HashMap<String, String>();
										JSONObject mObject = mlist.getJSONObject(j);
										if (mObject.has("goods_id")) {
											String goods_id = mObject.getString("goods_id");
											mMap.put("goods_id", goods_id);
										}
										if (mObject.has("store_id")) {
											String store_id = mObject.getString("store_id");
											mMap.put("store_id", store_id);
										}
										if (mObject.has("type")) {
											String type = mObject.getString("type");
											mMap.put("type", type);
										}
										if (mObject.has("goods_name")) {
											String goods_name = mObject.getString("goods_name");
											mMap.put("goods_name", goods_name);
										}
										if (mObject.has("profile")) {
											String profile = mObject.getString("profile");
											mMap.put("profile", profile);
										}
										if (mObject.has("description")) {
											String description = mObject.getString("description");
											mMap.put("description", description);
										}
										if (mObject.has("cate_id")) {
											String cate_id = mObject.getString("cate_id");
											mMap.put("cate_id", cate_id);
										}
										if (mObject.has("closed")) {
											String closed = mObject.getString("closed");
											mMap.put("closed", closed);
										}
										if (mObject.has("add_time")) {
											String add_time1 = mObject.getString("add_time");
											mMap.put("add_time", add_time1);
										}
										if (mObject.has("last_update")) {
											String last_update = mObject.getString("last_update");
											mMap.put("last_update", last_update);
										}
										if (mObject.has("default_spec")) {
											String default_spec = mObject.getString("default_spec");
											mMap.put("default_spec", default_spec);
										}
										if (mObject.has("default_image")) {
											String default_image = mObject.getString("default_image");
											mMap.put("default_image", default_image);
										}
										if (mObject.has("recommended")) {
											String recommended = mObject.getString("recommended");
											mMap.put("recommended", recommended);
										}
										if (mObject.has("price")) {
											String price = mObject.getString("price");
											mMap.put("price", price);
										}
										if (mObject.has("cate_ids")) {
											String cate_ids = mObject.getString("cate_ids");
											mMap.put("cate_ids", cate_ids);
										}
										g_list.add(mMap);
									}
								} catch (JSONException ee) {
									ee.printStackTrace();
									Log.e("test.user", "ee ", ee);
								}
								maps.put("goods_list", g_list);
							}
							// member becomes a flat string map; as with goods, an error keeps
							// whatever fields were read before it.
							if (obj.has("member")) {
								HashMap<String, String> mem_map=new HashMap<String, String>();
								JSONObject mobj = null;
								try {
									mobj = obj.getJSONObject("member");
									if (mobj.has("portrait")) {
										String portrait = mobj.getString("portrait");
										mem_map.put("portrait", portrait);
									}
									if (mobj.has("user_name")) {
										String user_name = mobj.getString("user_name");
										mem_map.put("user_name", user_name);
									}
									if (mobj.has("user_id")) {
										String user_id1 = mobj.getString("user_id");
										mem_map.put("user_id", user_id1);
									}
								} catch (JSONException ex) {
									ex.printStackTrace();
									Log.e("test.user", "ex ", ex);
								}
								maps.put("member", mem_map);
							}
							m_list.add(maps);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Log.e("test.user", "e ", e); 
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						Log.e("test.user", "Fragment2 ", e);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				// obtainMessage binds the message to mUIHandle, so handleMessage runs on the
				// handler's thread rather than on this worker; the what code tells it how to
				// merge.
				Message m = mUIHandle.obtainMessage(what);
				m.obj = m_list;
				m.sendToTarget();

				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();

	}

	// Handle UI message
	private Handler mUIHandle = new Handler() {

		// The handler is built with no looper argument during field setup, so it runs on the
		// looper of the thread that constructs the fragment; the unchecked casts hold because
		// loadPlanData always sends an ArrayList of maps.
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case LOAD_INIT_DATA:

				if (msg.obj != null) {
					ArrayList<HashMap<String, Object>> lists = (ArrayList<HashMap<String, Object>>) msg.obj;
					// The first page is taken only while the grid is still empty, so an initial
					// result that arrives after a refresh or more-load has filled the grid is
					// dropped.
					if (!lists.isEmpty() && mList.isEmpty()) {
							mList.addAll(lists);
							mAdapter.notifyDataSetChanged();
					} else {
						Log.d("test.user", "allList is not empty"
								+ allList.toString());
					}
				}

				// 关闭提示框
				if (pDialog.isShowing()) {
					// Each message code closes the dialog, including for empty results.
					pDialog.dismiss();
				}

				break;
			case LOAD_MORE_DATA:

				if (msg.obj != null) {
					ArrayList<HashMap<String, Object>> lists = (ArrayList<HashMap<String, Object>>) msg.obj;
					if (!lists.isEmpty()) {
						
							mList.addAll(lists);
							mAdapter.notifyDataSetChanged();
						
					} else {
						// An empty page (no rows, a blank reply, or a parse failure at the first
						// element) undoes the page++ from onMore. For example, if page 3 comes
						// back empty, page returns to 2 and the next bottom scroll asks for 3
						// again.
						page--;
						Log.d("test.user", "allList is not empty"
								+ allList.toString());
						Toast.makeText(grid_mall_rexiao.getContext(), "没有更多数据了", Toast.LENGTH_SHORT).show();
					}
				}

				// 关闭提示框
				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}

				break;
			case LOAD_FRESH_DATA:

				if (msg.obj != null) {
					ArrayList<HashMap<String, Object>> lists = (ArrayList<HashMap<String, Object>>) msg.obj;
					if (!lists.isEmpty()) {
						// removeAll with the list itself clears it. Old rows are replaced only
						// when the refresh returned something, so an empty reply leaves the grid
						// as it was.
						mList.removeAll(mList);
						mList.addAll(lists);
						mAdapter.notifyDataSetChanged();
					} else {
						Log.d("test.user", "allList is not empty"
								+ allList.toString());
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

	/**
	 * Cuts page mpage (one-based) of mcount rows out of allList, stopping at its end. For
	 * example, mpage=2 and mcount=20 take indices 20 to 39. With 25 entries that yields 5 rows.
	 */
	private ArrayList<HashMap<String, Object>> addmList(int mpage, int mcount) {
		ArrayList<HashMap<String, Object>> m_list = new ArrayList<HashMap<String, Object>>();

		for (int j = 0; j < mcount; j++) {
			if ((mpage - 1) * mcount + j < allList.size()) {
				m_list.add((HashMap<String, Object>) allList.get((mpage - 1)
						* mcount + j));
			}
		}
		return m_list;
	}

	// 列表信息数据绑定
	private class GridItemAdapter extends BaseAdapter {

		Activity context = null;
		/**
		 * Same object as mList, so getCount and getView see the handler's changes directly.
		 */
		private List<HashMap<String, Object>> list;

		public GridItemAdapter(Activity context,
				List<HashMap<String, Object>> list) {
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

			// Child views are looked up once per inflated row; a recycled row reuses the lookups
			// stored in its tag.
			if (convertView == null) {
				
				convertView = context.getLayoutInflater().inflate(
						R.layout.fangan_list_item, null);

				holder = new ViewHolder();

				holder.mall_goods_icon = (ImageView) convertView
						.findViewById(R.id.mall_goods_icon);
				holder.goods_list_icon1 = (ImageView) convertView
						.findViewById(R.id.goods_list_icon1);
				holder.goods_list_icon2 = (ImageView) convertView
						.findViewById(R.id.goods_list_icon2);
				holder.goods_list_icon3 = (ImageView) convertView
						.findViewById(R.id.goods_list_icon3);
				holder.mall_goods_name = (TextView) convertView
						.findViewById(R.id.mall_goods_name);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			
			HashMap<String, Object> mMap = list.get(position);

			holder.mall_goods_name.setText("" + mMap.get("title"));
			
			// cover is a relative path joined to the fixed host, then loaded through the shared bm
			// and hashmap.
			String mUrl = "" + mMap.get("cover");
			
			if (StringUtils.isNotBlank(mUrl)) {
				getBitmapFromUrl("http://shop.example/" + mUrl, holder.mall_goods_icon);
			}
			ArrayList<HashMap<String, String>> goods_list = new ArrayList<HashMap<String, String>>();
			// An item without a goods_list shows no goods icons.
			if (mMap.get("goods_list") != null) {
				goods_list.addAll((ArrayList<HashMap<String, String>>)mMap.get("goods_list"));
			}
			// A recycled row drops the previous item's icons (and its pending loads, which
			// loadBitmap matches by tag) before this item's goods fill the slots.
			holder.goods_list_icon1.setImageDrawable(null);
			holder.goods_list_icon1.setTag(null);
			holder.goods_list_icon2.setImageDrawable(null);
			holder.goods_list_icon2.setTag(null);
			
			// Only the first two goods get an icon, and each image loads through its own new
			// BitmapManager; later entries pass through the loop without effect.
			for (int i = 0; i < goods_list.size(); i++) {
				String rUrl = goods_list.get(i).get("default_image");
				if (StringUtils.isNotBlank(rUrl)) {
					BitmapManager bm1 = new BitmapManager();
					if (i == 0) {
						bm1.loadBitmap("http://shop.example/" + rUrl,holder.goods_list_icon1);
					} else if (i == 1) {
						bm1.loadBitmap("http://shop.example/" + rUrl,holder.goods_list_icon2);
					}
				}
			}
			return convertView;
		}

		/**
		 * Child views of one row, kept as that row's tag.
		 */
		class ViewHolder {
			ImageView mall_goods_icon;
			ImageView goods_list_icon1;
			ImageView goods_list_icon2;
			ImageView goods_list_icon3;
			TextView mall_goods_name;
			TextView mall_goods_price;
			TextView mall_goods_bf_price;
		}
	}

	/**
	 * 根据URL获取图片
	 */
	private void getBitmapFromUrl(final String url, final ImageView imageView) {
		// Tries the cache first and shows a bitmap at once only if it is present and not recycled.
		Bitmap bitmap = bm.showCacheBitmap(url, imageView);
		// 有缓存的图片
		if (bitmap != null && !bitmap.isRecycled()) {
			imageView.setImageBitmap(bitmap);
			hashmap.put(url, bitmap);
		} else {
			// 没有缓存的图片，下载图片
			imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.url_image_loading));
			// On a cache miss, the loading placeholder stays until the 200 by 200 download
			// finishes; the listener ignores a null bitmap or URL, so the placeholder remains in
			// that case.
			bm.downloadImage(url, imageView, 200, 200,
					new BitmapManager.onImageLoaderListener() {
						@Override
						public void onImageLoader(Bitmap bitmap, String url) {
							if (url != null && bitmap != null) {
								imageView.setImageBitmap(bitmap);
								hashmap.put(url, bitmap);
							}
						}
					});
		}
		
		
	}
	/**
	 * 列表下拉到底部去加载更多数据
	 */
	private void onMore() {
		// Advances before loading so the request asks for the next page; handleMessage lowers it
		// again if that page is empty.
		page++;
		loadPlanData(LOAD_MORE_DATA);
	}

	/**
	 * 列表上拉到顶部去加载新的数据
	 */
	private void onRefresh() {
		// Returns to the first page; the handler then replaces the grid contents instead of
		// appending.
		page = 1;
		loadPlanData(LOAD_FRESH_DATA);
	}

}
