/*
 * Shows one goods item and lets the user put it in the cart. On create it reads a goods id from
 * the launching intent and fetches the item's details on a worker thread. The parsed reply goes as
 * a map to a main-thread handler, which fills the name, price and sales, a pager of up to five
 * image pages, the description, a picture list and the spec lists. The cart and buy buttons both
 * send the first spec id with quantity 1 from another thread. That reply returns to the same
 * handler under code 4, which shows a toast, opens the cart screen and closes this one. The spec
 * lists are filled only by the detail reply, so a cart tap before it arrives sends nothing.
 */
package org.talrorio.ruanzhuang.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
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
import org.talrorio.ruanzhuang.widget.MymListView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsDetailActivity extends Activity implements
		android.view.View.OnClickListener {
	private ViewPager guidePages;
	private ViewPagerAdapter adapter;
	/**
	 * Pages handed to the pager, taken in order from view1 to view5 by the detail handler; it
	 * starts empty, so the pager shows nothing until the reply arrives.
	 */
	private ArrayList<View> viewList;
	private final static String SHAREDPREFERENCES_NAME = "first_pref";
	private ImageButton add_shoppingcart, immediately_buy;
	/**
	 * Five pages inflated from the same layout, each paired with the image view of the same number
	 * below.
	 */
	private View view1, view2, view3, view4, view5;
	private ImageView view_img1, view_img2, view_img3, view_img4, view_img5;
	private TextView goods_detail_num, goods_detail_price, goods_detail_text,
			goods_detail_name;
	private BitmapManager bt;
	private PictureAdapter pAdapter;
	/**
	 * Bitmaps keyed by URL, stored by getBitmapFromUrl for cache hits and for finished downloads.
	 */
	private HashMap<String, Bitmap> hashmap;
	/**
	 * These five lists run in parallel: index z of each comes from the z-th spec entry of the
	 * reply, and a key missing from an entry adds null so the indexes stay aligned.
	 */
	private ArrayList<String> specs_list1 = new ArrayList<String>();
	private ArrayList<String> specs_list2 = new ArrayList<String>();
	private ArrayList<String> specs_price = new ArrayList<String>();
	private ArrayList<String> stock_list = new ArrayList<String>();
	private ArrayList<String> specs_id = new ArrayList<String>();
	/**
	 * URLs of the detail pictures; the same list object backs pAdapter, so adding to it and
	 * notifying the adapter updates the list view.
	 */
	private List pList;
	private MymListView pListView;
	private String goods_id;
	/**
	 * Written by the cart thread just before it builds its request.
	 */
	private String quantity;

	/**
	 * pList is created before the adapter so both share one list, and initPageView runs before the
	 * load because the handler reads view1 to view5 and their image views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_detail);
		findViewById(R.id.titile_back_imageview).setOnClickListener(this);
		goods_id = this.getIntent().getStringExtra("goods_id");
		goods_detail_name = (TextView) findViewById(R.id.goods_detail_name);
		goods_detail_price = (TextView) findViewById(R.id.goods_detail_price);
		goods_detail_num = (TextView) findViewById(R.id.goods_detail_num);
		guidePages = (ViewPager) findViewById(R.id.guidePages);
		goods_detail_text = (TextView) findViewById(R.id.goods_detail_text);
		findViewById(R.id.immediately_buy).setOnClickListener(this);
		findViewById(R.id.add_shoppingcart).setOnClickListener(this);
		bt = new BitmapManager();
		hashmap = new HashMap<String, Bitmap>();
		pListView = (MymListView) findViewById(R.id.goods_pictrue_list);
		pList = new ArrayList();
		pAdapter = new PictureAdapter(GoodsDetailActivity.this, pList);
		pListView.setAdapter(pAdapter);
		initPageView();
		// A blank or absent id starts no request and leaves the screen unfilled.
		if (StringUtils.isNotBlank(goods_id)) {
			loadGoodsDetailData();
		}
	}

	/**
	 * Only inflates the pages and finds their image views; how many of them join viewList is
	 * decided later from the number of images.
	 */
	private void initPageView() {
		viewList = new ArrayList<View>();
		LayoutInflater lf = LayoutInflater.from(this);
		view1 = lf.inflate(R.layout.pagelayout1, null);
		view_img1 = (ImageView) view1.findViewById(R.id.goods_detail_icon);
		view2 = lf.inflate(R.layout.pagelayout1, null);
		view_img2 = (ImageView) view2.findViewById(R.id.goods_detail_icon);
		view3 = lf.inflate(R.layout.pagelayout1, null);
		view_img3 = (ImageView) view3.findViewById(R.id.goods_detail_icon);
		view4 = lf.inflate(R.layout.pagelayout1, null);
		view_img4 = (ImageView) view4.findViewById(R.id.goods_detail_icon);
		view5 = lf.inflate(R.layout.pagelayout1, null);
		view_img5 = (ImageView) view5.findViewById(R.id.goods_detail_icon);
	}

	/**
	 * Runs the request and parsing off the main thread. A map is sent to the handler in every
	 * case, even when the reply is blank or fails to parse, so the handler must cope with missing
	 * keys.
	 */
	@SuppressWarnings("unchecked")
	private void loadGoodsDetailData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				AppData appData = (AppData) getApplicationContext();
				String realUrl = GetRealURL.getRealUrl(appData, 2);
				String params = "&goods_id=" + goods_id;
				String allData = PostUtil.sendPost(realUrl, params);
				Log.d("goods.detail", realUrl + params);
				HashMap<String, Object> maps = new HashMap<String, Object>();
				// A blank reply skips parsing and sends an empty map.
				if (StringUtils.isNotBlank(allData)) {
					JSONObject item = null;
					try {
						item = new JSONObject(allData);
						if (item.has("goods_id")) {
							maps.put("goods_id", item.getString("goods_id"));
						}
						if (item.has("goods_name")) {
							maps.put("goods_name", item.getString("goods_name"));
						}
						if (item.has("before_price")) {
							maps.put("before_price",
									item.getString("before_price"));
						}
						if (item.has("description")) {
							maps.put("description",
									item.getString("description"));
						}
						if (item.has("price")) {
							maps.put("price", item.getString("price"));
						}
						if (item.has("sales")) {
							maps.put("sales", item.getString("sales"));
						}
						if (item.has("spec_name_1")) {
							maps.put("spec_name_1",
									item.getString("spec_name_1"));
						}
						if (item.has("spec_name_2")) {
							maps.put("spec_name_2",
									item.getString("spec_name_2"));
						}
						// Each spec becomes a string map holding only the keys present in the
						// reply.
						if (item.has("_specs")) {
							ArrayList<HashMap<String, String>> marray = new ArrayList<HashMap<String, String>>();
							JSONArray specs = item.getJSONArray("_specs");
							for (int i = 0; i < specs.length(); i++) {
								HashMap<String, String> mmap = new HashMap<String, String>();
								JSONObject items = specs.getJSONObject(i);
								if (items.has("spec_1")) {
									mmap.put("spec_1",
											items.getString("spec_1"));
								}
								if (items.has("spec_2")) {
									mmap.put("spec_2",
											items.getString("spec_2"));
								}
								if (items.has("spec_id")) {
									mmap.put("spec_id",
											items.getString("spec_id"));
								}
								if (items.has("price")) {
									mmap.put("price", items.getString("price"));
								}
								if (items.has("stock")) {
									mmap.put("stock", items.getString("stock"));
								}
								marray.add(mmap);
							}
							maps.put("specs", marray);
						}
						if (item.has("_images")) {
							JSONArray images = item.getJSONArray("_images");
							ArrayList<String> img_list = new ArrayList<String>();
							for (int i = 0; i < images.length(); i++) {
								JSONObject item_img = images.getJSONObject(i);
								if (item_img.has("image_url")) {
									img_list.add(item_img
											.getString("image_url"));
								}
							}
							maps.put("images", img_list);
						}
						// The value is first read as a string, so a blank value skips the comment
						// block instead of failing in getJSONArray.
						if (item.has("_comments")
								&& StringUtils.isNotBlank(item
										.getString("_comments"))) {
							ArrayList<HashMap<String, String>> com_list = new ArrayList<HashMap<String, String>>();
							JSONArray comment = item.getJSONArray("_comments");
							for (int i = 0; i < comment.length(); i++) {
								HashMap<String, String> com_map = new HashMap<String, String>();
								JSONObject com_item = comment.getJSONObject(i);
								if (com_item.has("buyer_id")) {
									com_map.put("buyer_id",
											com_item.getString("buyer_id"));
								}
								if (com_item.has("buyer_name")) {
									com_map.put("buyer_name",
											com_item.getString("buyer_name"));
								}
								if (com_item.has("anonymous")) {
									com_map.put("anonymous",
											com_item.getString("anonymous"));
								}
								if (com_item.has("evaluation_time")) {
									com_map.put(
											"evaluation_time",
											com_item.getString("evaluation_time"));
								}
								if (com_item.has("comment")) {
									com_map.put("comment",
											com_item.getString("comment"));
								}
								if (com_item.has("evaluation")) {
									com_map.put("evaluation",
											com_item.getString("evaluation"));
								}
								if (com_item.has("rec_id")) {
									com_map.put("rec_id",
											com_item.getString("rec_id"));
								}
								com_list.add(com_map);
							}
							maps.put("comment", com_list);
						}
						// This inner catch means a bad url value still stores an empty or partial
						// list and parsing moves on to the images.
						if (item.has("url")) {
							ArrayList<String> u_List = new ArrayList<String>();
							try {
								JSONArray url_array = item.getJSONArray("url");
								for (int i = 0; i < url_array.length(); i++) {
									u_List.add(url_array.getString(i));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							maps.put("url", u_List);
						}
						// Writes images again from the same array; as this put runs later, its
						// list is the one the handler reads.
						if (item.has("_images")) {
							ArrayList<String> lists = new ArrayList<String>();
							try {
								JSONArray images = item.getJSONArray("_images");
								for (int i = 0; i < images.length(); i++) {
									JSONObject img = images.getJSONObject(i);
									if (img.has("image_url")) {
										lists.add(img.getString("image_url"));
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							maps.put("images", lists);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Log.e("goods.detail", "sssssss", e);
					}
				}
				// Code 1 routes the map to the detail branch of mUIHandler.
				Message msg = mUIHandler.obtainMessage(1);
				msg.obj = maps;
				msg.sendToTarget();
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
	}

	/**
	 * Both purchase buttons run the same request.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titile_back_imageview:
			finish();
			break;

		case R.id.add_shoppingcart:
		case R.id.immediately_buy:
			addToShoppingCart();
			break;
		default:
			break;
		}
	}

	/**
	 * 取得图片：先查缓存，没有时显示默认图片并下载
	 * 
	 * @param url
	 * @param imageView
	 */
	private void getBitmapFromUrl(String url, final ImageView imageView) {
		Bitmap bitmap = bt.showCacheBitmap(url, imageView);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			hashmap.put(url, bitmap);
		} else {
			imageView
					.setImageDrawable(getResources().getDrawable(
							R.drawable.default_image));
			// The download is sized from the global view width and height; the listener skips null
			// results, so the default image stays when a download yields nothing.
			bt.downloadImage(url, imageView,
					AppData.glob.getViewWidth(), AppData.glob.getViewHeight(),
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
	 * Shows one picture row per URL in the list it is given, here pList.
	 */
	private class PictureAdapter extends BaseAdapter {
		private List<String> list; // 数据

		Activity context;

		public PictureAdapter(Activity context, List<String> list) {

			this.context = context;
			this.list = list;

		}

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

		/**
		 * Reuses row views through the holder stored as the view's tag, so findViewById runs once
		 * per inflated row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = context.getLayoutInflater().inflate(
						R.layout.item_goods_pictrue, null);
				holder = new ViewHolder();
				holder.goods_detail_pic = (ImageView) convertView
						.findViewById(R.id.goods_detail_pic);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				String url = list.get(position);
				Log.i("goods.detail", "url is :" + url);
				// Blank entries load nothing, so the row keeps whatever image its view already
				// shows.
				if (StringUtils.isNotBlank(url)) {
					getBitmapFromUrl(url, holder.goods_detail_pic);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		class ViewHolder {
			ImageView goods_detail_pic;
		}
	}

	/**
	 * Pages a fixed list of views, using the View-based callback overloads.
	 */
	@SuppressWarnings("deprecation")
	private class ViewPagerAdapter extends PagerAdapter {
		private List<View> views;
		private Activity activity;

		public ViewPagerAdapter(List<View> views, Activity activity) {
			this.views = views;
			this.activity = activity;
		}

		// 销毁position位置的界面
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		// 获得当前界面数
		@Override
		public int getCount() {
			if (views != null) {
				return views.size();
			}
			return 0;
		}

		@Override
		public void finishUpdate(View container) {
		}

		// 初始化position位置的界面
		@Override
		public Object instantiateItem(View container, int position) {
			Log.i("goods.detail", "" + position);
			((ViewPager) container).addView(views.get(position), 0);
			if (position == views.size() - 1) {
				ImageView goods_detail_icon = (ImageView) container
						.findViewById(R.id.goods_detail_icon);
			}
			return views.get(position);
		}

		// 判断是否由对象生成界面
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public float getPageWidth(int position) {
			return super.getPageWidth(position);
		}

	}

	/**
	 * Created on the main thread during construction, so messages from both worker threads are
	 * handled on the UI thread.
	 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
					// A missing key sets null text here, and the price and sales lines show the
					// word null in place of the value.
					goods_detail_name.setText((String) map.get("goods_name"));
					goods_detail_price.setText("¥" + map.get("price"));
					goods_detail_num.setText("销量：" + map.get("sales") + "件");
					ArrayList<String> img_list = (ArrayList<String>) map
							.get("images");
					// A reply without images, a blank one included, adds no pages.
					if (img_list == null) {
						img_list = new ArrayList<String>();
					}

					Log.d("goods.detail", "======= img_list " + img_list.toString());

					ImageView[] img = {view_img1, view_img2, view_img3,
							view_img4, view_img5};
					View[] views = new View[5];
					views[0] = view1;
					views[1] = view2;
					views[2] = view3;
					views[3] = view4;
					views[4] = view5;
					// Adds one of the five prepared pages per image, in order and at most five, so
					// page i shows img[i] below.
					for (int l = 0; l < img_list.size() && l < views.length; l++) {
						viewList.add(views[l]);
					}
					// The adapter keeps viewList itself, so the pages added just above are the
					// pages it shows.
					adapter = new ViewPagerAdapter(viewList,
							GoodsDetailActivity.this);
					guidePages.setAdapter(adapter);
					// With three URLs pages 0 to 2 are added and img[0] to img[2] are loaded; with
					// seven, only the first five are used, matching the pages added.
					for (int i = 0; i < img_list.size() && i < img.length; i++) {
						if (StringUtils.isNotBlank(img_list.get(i))) {
							// Each image entry is treated as a relative path and joined to a fixed
							// base URL.
							final String url = "http://shop.example/"
									+ img_list.get(i);
							Log.i("goods.detail", "image url :" + url);
							// These loads use a fresh manager per image instead of
							// getBitmapFromUrl, so they skip the hashmap cache and the default
							// image.
							BitmapManager bt = new BitmapManager();
							bt.loadBitmap(url, img[i]);
						}
					}
					String description = (String) map.get("description");
					if (StringUtils.isNotBlank(description)) {
						goods_detail_text.setText(description);
					}
					ArrayList<String> p_ArrayList = new ArrayList<String>();
					if (map.get("url") != null) {
						p_ArrayList.addAll((ArrayList<String>) map.get("url"));
					}
					// Filled only while pList is empty, so a second detail message cannot add the
					// same pictures twice.
					if (!p_ArrayList.isEmpty() && pList.isEmpty()) {
						pList.addAll(p_ArrayList);
						pAdapter.notifyDataSetChanged();
					}
					ArrayList<HashMap<String, String>> specs_list = (ArrayList<HashMap<String, String>>) map
							.get("specs");
					
					// For example two specs give two entries in each list, and the cart request
					// later uses only specs_id.get(0).
					for (int z = 0; specs_list != null && z < specs_list.size(); z++) {
						specs_list1.add(specs_list.get(z).get("spec_1"));
						specs_list2.add(specs_list.get(z).get("spec_2"));
						specs_price.add(specs_list.get(z).get("price"));
						specs_id.add(specs_list.get(z).get("spec_id"));
						stock_list.add(specs_list.get(z).get("stock"));
					}
				}
				break;
			case 4:
				if (msg.obj != null) {
					HashMap<String, String> map = (HashMap<String, String>) msg.obj;
					Log.d("goods.detail", "status & " + map.get("status"));
					// Status "1" gives a fixed success toast, and any other status shows the
					// server's message. Both paths then open the cart screen, return result 3 with
					// the launching intent and close this screen.
					if ("1".equals(map.get("status"))) {
						Toast toast = Toast.makeText(GoodsDetailActivity.this,
								"该商品已成功加入购物车", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else {
						Toast toast = Toast.makeText(GoodsDetailActivity.this,
								map.get("message"), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					Intent shoppingcart = new Intent(GoodsDetailActivity.this,
							ShoppingCartActivity.class);
					GoodsDetailActivity.this.startActivity(shoppingcart);
					GoodsDetailActivity.this.setResult(3, GoodsDetailActivity.this.getIntent());
					GoodsDetailActivity.this.finish();
				}
				break;
			default:
				break;
			}

		};

	};

	/**
	 * Sends the cart request on a worker thread and posts the parsed reply to mUIHandler as code
	 * 4.
	 */
	private void addToShoppingCart() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Specs are not loaded yet or the goods have none
				if (specs_id.isEmpty()) {
					return;
				}
				Looper.prepare();
				AppData appData = (AppData) getApplicationContext();
				String realUrl = GetRealURL.getRealUrl(appData, 7);
				// Quantity is always 1 and the spec is always the first one loaded.
				quantity = "1";
				String params = "&spec_id=" + specs_id.get(0) + "&quantity="
						+ quantity;

				// The parameters are appended to the URL and also passed on to sendPost3.
				realUrl = realUrl + params;
				String allData = PostUtil.sendPost3(realUrl, params);
				Log.i("goods.detail", "realUrl : " + realUrl + params);
				HashMap<String, String> map = new HashMap<String, String>();
				if (StringUtils.isNotBlank(allData)) {
					JSONObject item = null;
					try {
						item = new JSONObject(allData);
						if (item.has("status")) {
							map.put("status", item.getString("status"));
						}
						if (item.has("amount")) {
							map.put("amount", item.getString("amount"));
						}
						if (item.has("goods")) {
							JSONArray array = item.getJSONArray("goods");
							// Every entry writes the same three keys, so with several goods the
							// map holds the last entry's values.
							for (int i = 0; i < array.length(); i++) {
								JSONObject cart = array.getJSONObject(i);
								if (cart.has("quantity")) {
									map.put("quantity",
											cart.getString("quantity"));
								}
								if (cart.has("base_price")) {
									map.put("base_price",
											cart.getString("base_price"));
								}
								if (cart.has("goods_id")) {
									map.put("goods_id",
											cart.getString("goods_id"));
								}
							}
						}
						if (item.has("message")) {
							map.put("message", item.getString("message"));
						}
						// Only a reply that parses reaches the handler; a blank or malformed reply
						// shows no toast and leaves this screen open.
						Message msg = mUIHandler.obtainMessage(4);
						msg.obj = map;
						msg.sendToTarget();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
	}

}
