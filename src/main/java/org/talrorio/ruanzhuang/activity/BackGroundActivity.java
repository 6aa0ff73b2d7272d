/*
 * Shows a grid of background images fetched from a server and opens SheJiActivity with the one the
 * user taps. onCreate builds the list, adapter and progress dialog, then loadGoodsData runs a
 * worker thread that posts to a URL, parses the JSON array reply into string maps and hands them
 * to mUIHandle. On the main thread, mUIHandle appends them to the shared mList and dismisses the
 * dialog. The adapter loads each thumbnail through getBitmapFromUrl, which records every bitmap it
 * shows in hashmap, and onDestroy recycles those bitmaps except the one chosen in onItemClick.
 */
package org.talrorio.ruanzhuang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.talrorio.ruanzhuang.R;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.BitmapManager;
import org.talrorio.ruanzhuang.util.GetRealURL;
import org.talrorio.ruanzhuang.util.PostUtil;
import org.talrorio.ruanzhuang.util.StringUtils;
import org.talrorio.ruanzhuang.widget.MyGridView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackGroundActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{

	private GridItemAdapter mAdapter;
	private MyGridView grid_mall_rexiao;
	private List mList;
	private ProgressDialog pDialog;
	/**
	 * These are the message codes for mUIHandle, which acts only on LOAD_INIT_DATA; any other code
	 * falls to its default branch and nothing happens.
	 */
	private final int LOAD_INIT_DATA = 1;
	private final int LOAD_FRESH_DATA = 2;
	private final int LOAD_MORE_DATA = 3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_background_list);
		init();
	}
	private void init(){
		
		grid_mall_rexiao = (MyGridView) findViewById(R.id.grid_mall_rexiao);
		// mList starts empty, so the grid shows nothing until the worker thread's result arrives.
		mList = new ArrayList();
		mAdapter = new GridItemAdapter(this, mList);
		grid_mall_rexiao.setAdapter(mAdapter);
		grid_mall_rexiao.setOnItemClickListener(this);
		findViewById(R.id.titile_back_imageview).setOnClickListener(this); //返回
		// bm and hashmap must exist before the adapter's first getView, which calls
		// getBitmapFromUrl.
		bm = new BitmapManager();
		hashmap = new HashMap<String, Bitmap>();
		pDialog = new ProgressDialog(this);
		// pDialog must be created before this call, because loadGoodsData shows it straight away.
		loadGoodsData(LOAD_INIT_DATA);
	}
	
	/**
	 * The code in what becomes the message code, so it decides which handler branch receives the
	 * parsed list.
	 */
	private void loadGoodsData(final int what){
		pDialog.setMessage("正在加载商品数据...");
		pDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This gives the worker thread its own looper; it is quit after the result has been
				// posted, so loop() at the end returns and the thread ends.
				Looper.prepare();
				// The URL comes from the application object with selector 26, and the request is
				// sent with an empty parameter string.
				String url = GetRealURL.getRealUrl((AppData) getApplicationContext(), 26);
				String params = "";
				String result = PostUtil.sendPost(url,params);
				ArrayList<HashMap<String, String>> listss = new ArrayList<HashMap<String, String>>();
				// A null or blank reply leaves listss empty, but it is still sent, so the handler
				// still dismisses the dialog.
				if (StringUtils.isNotBlank(result)) {
					try {
						JSONArray jsonArray = new JSONArray(result);
						for (int i = 0; i < jsonArray.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							// Only keys present in each object are copied, so a map can lack some
							// of these fields.
							if (jsonObject.has("back_id")) {
								map.put("back_id", jsonObject.getString("back_id"));
							}
							if (jsonObject.has("user_id")) {
								map.put("user_id", jsonObject.getString("user_id"));
							}
							if (jsonObject.has("back_name")) {
								map.put("back_name", jsonObject.getString("back_name"));
							}
							if (jsonObject.has("file_path")) {
								map.put("file_path", jsonObject.getString("file_path"));
							}
							if (jsonObject.has("thumb_path")) {
								map.put("thumb_path", jsonObject.getString("thumb_path"));
							}
							if (jsonObject.has("file_name")) {
								map.put("file_name", jsonObject.getString("file_name"));
							}
							if (jsonObject.has("file_type")) {
								map.put("file_type", jsonObject.getString("file_type"));
							}
							if (jsonObject.has("file_size")) {
								map.put("file_size", jsonObject.getString("file_size"));
							}
							
							if (jsonObject.has("add_time")) {
								map.put("add_time", jsonObject.getString("add_time"));
							}
							listss.add(map);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				// mUIHandle was created on the main thread, so handleMessage runs there and can
				// touch the adapter.
				Message msg = mUIHandle.obtainMessage(what);
				msg.obj = listss;
				msg.sendToTarget();
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
		
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ImageView iv = (ImageView) view.findViewById(R.id.mall_goods_icon);
		// The tag was set on the icon in getView and holds this row's back_id and full image URL.
		HashMap<String, String> tag_map = (HashMap<String, String>) iv.getTag();
		String back_id = tag_map.get("back_id");
		String image_url = tag_map.get("image");
		// Remembering this URL makes onDestroy skip recycling this bitmap, so it stays usable
		// after the hand-off.
		url_image  = image_url;
		Intent intent = new Intent(this,SheJiActivity.class);
		intent.putExtra("back_id", back_id);
		intent.putExtra("image_url", image_url);
		intent.putExtra("tag", "system");
		startActivity(intent);
		// Finishing triggers onDestroy, which recycles every other cached bitmap.
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titile_back_imageview:
			finish();
			break;
		
		default:
			break;
		}

	}
	
	
	

	/**
	 * It holds the same list instance as mList, so appending to mList and calling
	 * notifyDataSetChanged shows the new rows.
	 */
	private class GridItemAdapter extends BaseAdapter {
		private List<HashMap<String, String>> list;
		Activity context;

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
			// A new row is inflated only when no recycled view is offered; otherwise its
			// ViewHolder is read back from the view's tag.
			if (convertView == null) {
				convertView = context.getLayoutInflater().inflate(
						R.layout.goods_list_item, null);
				holder = new ViewHolder();
				holder.mall_goods_icon = (ImageView) convertView
						.findViewById(R.id.mall_goods_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, String> map = list.get(position);
			// Every bind goes through the cache check, so a scrolled-back row reuses a cached
			// bitmap.
			getBitmapFromUrl(
					"http://images.example/" + map.get("file_path"),
					holder.mall_goods_icon);
			HashMap<String, String> tags = new HashMap<String, String>();
			tags.put("back_id", map.get("back_id"));
			tags.put("image", "http://images.example/" + map.get("file_path"));
			// The tag is replaced on each bind, so a recycled view always carries the data of the
			// row it now shows.
			holder.mall_goods_icon.setTag(tags);
			return convertView;
		}

		/**
		 * Only mall_goods_icon is assigned in getView.
		 */
		class ViewHolder {
			ImageView mall_goods_icon;
			TextView mall_goods_name;
			TextView mall_goods_bf_price;
			TextView mall_goods_price;
		}
	}
	private BitmapManager bm;
	private String url_image;
	private HashMap<String,Bitmap> hashmap ;
	/**
	 * 获取图片地址获取ImageView
	 * @param url
	 * @param imageView
	 */
	private void getBitmapFromUrl(String url,final ImageView imageView){
		// On a cache hit the bitmap is shown at once and recorded for recycling in onDestroy.
		Bitmap bitmap = bm.showCacheBitmap(url, imageView);    //判断是否有缓存
		if(bitmap != null){
			imageView.setImageBitmap(bitmap);
			hashmap.put(url, bitmap);
		}else{
			// The placeholder stays until the download callback supplies a bitmap.
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.background_df));
			bm.downloadImage(url, imageView, AppData.glob.getViewWidth(), AppData.glob.getViewHeight(), new BitmapManager.onImageLoaderListener() {
				@Override
				public void onImageLoader(Bitmap bitmap, String url) {
					// A null URL or bitmap leaves the placeholder and records nothing.
					if(url != null && bitmap != null){
						imageView.setImageBitmap(bitmap);
						hashmap.put(url, bitmap);
					}
				}
			});
		}
	}
	
	  
	/**
	 * 将bitmap转换成字节数组
	 * @param bm
	 * @return
	 */
    private byte[] Bitmap2Bytes(Bitmap bm){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }
	  
	/**
	 * 将字节数组converter to bitmap
	 * @param b
	 * @return
	 */
    private Bitmap Bytes2Bimap(byte[] b) {
        // An empty array gives null instead of being passed to the decoder.
        if (b.length != 0) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        }
        else {
            return null;
        }
    }
	
	
	
	private Handler mUIHandle = new Handler(){
		@Override
		public void handleMessage(Message msg) { 
			switch (msg.what) {
			case LOAD_INIT_DATA:
				if(msg.obj != null){
					ArrayList<HashMap<String, String>> lists = (ArrayList<HashMap<String, String>>)msg.obj;
					if(!lists.isEmpty()){
						// New rows are appended rather than replacing the list, so a second load
						// would add duplicates.
						mList.addAll(lists);
						mAdapter.notifyDataSetChanged();
					}
				}
				// The dialog is dismissed whether or not any rows arrived.
				if(pDialog.isShowing()){
					pDialog.dismiss();
				}
				
				break;

			default:
				break;
			}
		}
	};
	


    @Override 
    public void onDestroy() { 
        // If no item was tapped, url_image is null, equals never matches, and every recorded
        // bitmap is recycled.
        Set<String> set = hashmap.keySet(); 
        Iterator<String> iterator = set.iterator(); 
        while(iterator.hasNext()){ 
            String url = iterator.next(); 
            if(!url.equals(url_image)){
            	Bitmap bitmap = hashmap.get(url); 
                // The check stops a bitmap that has already been recycled from being recycled a
                // second time.
                if (!bitmap.isRecycled()){ 
                    bitmap.recycle();//回收图片所占的内存
                } 
            }
        } 
        super.onDestroy(); 
    } 
	
}
