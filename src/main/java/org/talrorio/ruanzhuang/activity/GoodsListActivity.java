/*
 * Shows a grid of goods fetched from the server and hands the tapped item back to the activity
 * that started it. On creation a progress dialog opens and a background thread posts to the
 * server, turns the returned JSON array into one string map per element, and sends that list to
 * mUIHandle. The handler appends the list to mList, which the grid adapter reads by reference, and
 * closes the dialog. Each grid cell loads its picture through BitmapManager and records finished
 * bitmaps in hashmap by URL. A tap returns goods id, image URL and PNG bytes with result code 3,
 * and onDestroy recycles every bitmap in hashmap.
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
import android.util.Log;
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

public class GoodsListActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener {

	private MyGridView grid_mall_rexiao;
	private BitmapManager bm;
	/**
	 * Same list object the adapter holds, so appending here and calling notifyDataSetChanged is
	 * how new goods reach the grid; it is only changed inside mUIHandle on the main thread.
	 */
	private List mList;
	private GridItemAdapter mAdapter;
	/**
	 * Bitmaps that finished loading, keyed by the full image URL; onItemClick treats presence here
	 * as the signal that an item can be returned.
	 */
	private HashMap<String, Bitmap> hashmap;
	private int width;
	/**
	 * Message codes passed to loadGoodsData and echoed back as msg.what; mUIHandle has a case only
	 * for LOAD_INIT_DATA.
	 */
	private final int LOAD_INIT_DATA=1;
	private final int LOAD_FRESH_DATA=2;
	private final int LOAD_MORE_DATA=3;
	private ProgressDialog pDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_list);
		grid_mall_rexiao=(MyGridView) findViewById(R.id.grid_mall_rexiao);
		mList=new ArrayList();
		mAdapter=new GridItemAdapter(GoodsListActivity.this, mList);
		grid_mall_rexiao.setAdapter(mAdapter);
		grid_mall_rexiao.setOnItemClickListener(this);
		findViewById(R.id.titile_back_imageview).setOnClickListener(this);
		bm=new BitmapManager();
		hashmap=new HashMap<String, Bitmap>();
		pDialog=new ProgressDialog(this);
		// Runs after the adapter, hashmap and pDialog exist, because the load shows pDialog and
		// its result is pushed into mAdapter.
		loadGoodsData(LOAD_INIT_DATA);

	}
	
	/**
	 * handleWhat becomes the what of the result message, so the caller picks which handler case
	 * receives the list.
	 */
	private void loadGoodsData(final int handleWhat){
		pDialog.setMessage("正在加载商品数据");
		pDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare(); 
				String realUrl=GetRealURL.getRealUrl((AppData) getApplicationContext(), 27);
				String params="";
				// The request carries no parameters; the whole goods list comes back in one
				// response.
				String allData=PostUtil.sendPost(realUrl, params);
				ArrayList<HashMap<String, String>> lists=new ArrayList<HashMap<String,String>>();
				// A blank response skips parsing, but an empty list is still posted so the handler
				// closes the dialog.
				if(StringUtils.isNotBlank(allData)){
					try {
						// The reply must be a top-level JSON array; keys missing from an element
						// are left out of its map, so map.get gives null for them. If element 3
						// fails to parse, elements 1 and 2 stay in lists and are still posted.
						JSONArray mArray=new JSONArray(allData);
						for(int i=0;i<mArray.length();i++){
							HashMap<String, String> maps=new HashMap<String, String>();
							JSONObject mResult=mArray.getJSONObject(i);
							if(mResult.has("goods_id")){
								maps.put("goods_id", mResult.getString("goods_id"));//id
							}
							if(mResult.has("store_id")){
								maps.put("store_id", mResult.getString("store_id"));
							}
							if(mResult.has("type")){
								maps.put("type", mResult.getString("type"));
							}
							if(mResult.has("default_image")){
								maps.put("default_image", mResult.getString("default_image"));
							}
							if(mResult.has("tags")){
								maps.put("tags", mResult.getString("tags"));
							}
							if(mResult.has("price")){
								maps.put("price", mResult.getString("price"));//当前价格
							}
							if(mResult.has("before_price")){
								maps.put("before_price", mResult.getString("before_price"));//原价
							}
							lists.add(maps);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The list is handed to the main thread through the message; this thread does not
				// touch it afterwards.
				Message msg=mUIHandle.obtainMessage(handleWhat);
				msg.obj=lists;
				msg.sendToTarget();
				Looper.myLooper().quit();
				Looper.loop();	
				
			}
		}).start();
		
	}
	
	
	private class GridItemAdapter extends BaseAdapter{
		@SuppressWarnings("rawtypes")
		private List<HashMap<String, String>> list;
		Activity context;
		public GridItemAdapter(Activity context,List<HashMap<String, String>> list){
			this.context=context;
			this.list=list;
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

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are reused: a new row is inflated and its ImageView cached in a ViewHolder only
			// when no recycled view is passed in.
			if (convertView == null) {
				convertView = context.getLayoutInflater().inflate(
						R.layout.goods_list_item, null);
				holder = new ViewHolder();
				holder.mall_goods_icon = (ImageView) convertView.findViewById(R.id.mall_goods_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			HashMap<String, String> map=list.get(position);
			Log.d("app.debug", "==="+map.toString());
			// The image URL is the fixed host prefix plus default_image; if that key was absent
			// the text "null" is appended instead.
			getBitmapFromUrl("http://shop.example/"+map.get("default_image"), holder.mall_goods_icon);
			// The tag carries goods_id and the exact URL used above, so onItemClick can read both
			// from the tapped view and look the bitmap up in hashmap under the same key.
			HashMap tags=new HashMap();
			tags.put("goods_id", map.get("goods_id"));
			tags.put("image", "http://shop.example/"+map.get("default_image"));
			holder.mall_goods_icon.setTag(tags);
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
		HashMap<String, String> tag_map=(HashMap<String, String>) view.findViewById(R.id.mall_goods_icon).getTag();
		String goods_id=tag_map.get("goods_id");
		String image_url=tag_map.get("image");
		// The picture is what the design places, so a tap before it has come in does nothing.
		if(hashmap.get(image_url)==null){
			return;
		}
		// Reuses the intent that started this screen as the result, so its existing extras go back
		// too.
		Intent intent=getIntent();
		intent.putExtra("goods_id",goods_id);
		intent.putExtra("image_url", image_url);
		// The bitmap travels as PNG bytes because the extra holds a byte array.
		intent.putExtra("image_bitmap", Bitmap2Bytes(hashmap.get(image_url)));
		setResult(3,intent);
		finish();
	}
	
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.titile_back_imageview:
			finish();
			break;
		}
	}
	
	
	/**
	 * A cache hit is shown and recorded at once; otherwise a placeholder is shown and a download
	 * is started, sized from the view width and height that MainActivity stores in AppData.glob.
	 */
	private void getBitmapFromUrl(String url, ImageView v) {
		Bitmap bitmap = bm.showCacheBitmap(url, v);
		if (bitmap != null) {
			v.setImageBitmap(bitmap);
			hashmap.put(url, bitmap);
		} else {
			v.setImageDrawable( GoodsListActivity.this.getResources().getDrawable(R.drawable.background_df) );
			bm.downloadImage(url, v, AppData.glob.getViewWidth(), AppData.glob.getViewHeight(),new BitmapManager.onImageLoaderListener() {
				@Override
				public void onImageLoader(Bitmap bitmap, String url) {
					// Only a non-null bitmap with its URL is shown and recorded, so a failed
					// download leaves the placeholder and keeps the item untappable.
					if(url!=null && bitmap!=null){
						v.setImageBitmap(bitmap);
						hashmap.put(url, bitmap);
					}
				}
			});
			
		}
	}

	//将Bitmap格式的图转成字节数组
    private byte[] Bitmap2Bytes(Bitmap bm){  
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);  
        return baos.toByteArray();  
    }  
     
    //将字节数组转成Bitmap格式的图  
    private Bitmap Bytes2Bimap(byte[] b) {  
        // An empty array returns null instead of being passed to the decoder.
        if (b.length != 0) {  
            return BitmapFactory.decodeByteArray(b, 0, b.length);  
        } else {  
            return null;  
        }  
    }  
	
	@Override
	public void onDestroy() {
		// The dialog is closed before the window goes away, since a dialog still showing at
		// destroy causes a leaked-window error.
		if(pDialog.isShowing()){
			pDialog.dismiss();
		}
    	// Every bitmap that reached hashmap is recycled here, skipping any already recycled.
    	Set<String> set=hashmap.keySet();
    	Iterator<String> iterator=set.iterator();
    	while(iterator.hasNext()){
    		String mUrl=iterator.next();
    		Bitmap mBitmap=hashmap.get(mUrl);
    		if(!mBitmap.isRecycled()){
        		mBitmap.recycle();
        	}
    	}
		super.onDestroy();
	}
	
	/**
	 * Created with the activity on the main thread, so its messages run there and may touch views
	 * and mList.
	 */
	private Handler mUIHandle=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case LOAD_INIT_DATA:
				if(msg.obj!=null){
					@SuppressWarnings("unchecked")
					ArrayList<HashMap<String, String>> lists=(ArrayList<HashMap<String, String>>) msg.obj;
					// An empty result leaves the grid unchanged, but the dialog is still closed
					// below.
					if(!lists.isEmpty()){
						mList.addAll(lists);
						mAdapter.notifyDataSetChanged();
					}
				}
				if(pDialog.isShowing()){
					pDialog.dismiss();
				}
				break;
			}
			
		}
	};
}
