/*
 * Binds a list of string maps to ListView rows showing an icon loaded from each map's
 * "default_image" path and its "title". The caller passes the list and a url-to-Bitmap map by
 * reference; getView reads the list on every call, while getBitmapFromUrl fills the shared map
 * from BitmapManager's cache or an asynchronous download. GetDatetTime and formatDistance are
 * standalone helpers that turn a timestamp into a today, yesterday or day-before label and a
 * distance number into metre or kilometre text.
 */
package org.talrorio.ruanzhuang.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.talrorio.ruanzhuang.R;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.BitmapManager;
import org.talrorio.ruanzhuang.util.StringUtils;

public class LingganAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<HashMap<String, String>> LingganList;
		private Context mContext;
		private HashMap<String,Bitmap> hashmap;
		private ArrayList<String> stringarr;
		/**
		 * getView makes its own BitmapManager on each call; this instance serves getBitmapFromUrl,
		 * whose cache lookups and downloads go through it.
		 */
		private BitmapManager bm=new BitmapManager();

		public LingganAdapter(){}
	
		public LingganAdapter(Context context, List<HashMap<String, String>> mData, HashMap<String, Bitmap> hashmap) {
			this.mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.LingganList = mData;
			this.mContext = context;
			this.hashmap=hashmap;
		}
	
		public int getCount() {
			return LingganList.size();
		}
	
		public Object getItem(int position) {
			return LingganList.get(position);
		}
	
		public long getItemId(int position) {
			return position;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			ShopHolder shopHolder = null;
			// The two child views are looked up once per inflated row and kept in the holder, so
			// recycled rows skip findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.list_linggan_row, null);
				shopHolder = new ShopHolder();
				shopHolder.linggan_icon=(ImageView) convertView.findViewById(R.id.linggan_icon);
				shopHolder.linggan_title=(TextView) convertView.findViewById(R.id.linggan_title);
				convertView.setTag(shopHolder);
			} else {
				shopHolder = (ShopHolder) convertView.getTag();
			}
			HashMap<String, String> bean = LingganList.get(position);
			String url=bean.get("default_image");
			try {
				// A map with no or a blank "default_image" gets no load call, so a recycled row
				// keeps whatever icon it last showed.
				if(StringUtils.isNotBlank(url))
				{
					BitmapManager bm=new BitmapManager();
					// The stored value is a path appended to a fixed host prefix; any exception
					// from the load is printed and the title is still set below.
					bm.loadBitmap("http://images.example/"+url, shopHolder.linggan_icon);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			shopHolder.linggan_title.setText(bean.get("title"));
			return convertView;
		}
	
		class ShopHolder {
			private ImageView linggan_icon;
			private TextView linggan_title;
		}
	
		public String GetDatetTime(String times) {
			String time;
			SimpleDateFormat sDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd   hh:mm:ss");
			String tim = sDateFormat.format(new Date());
			time = times.substring(times.lastIndexOf(" ") + 1, times.length());
			// Only the two characters before the last space, the day of month, are compared with
			// today's day of month; e.g. "2014-03-05 10:20:30" on the 7th gives 7 - 5 = 2 and the
			// label 前天 (day before yesterday). Month and year take no part in the comparison.
			String day = times.substring(times.lastIndexOf(" ") - 2,
					times.lastIndexOf(" "));
			String days = tim.substring(8, 10);
			if (day.equals(days)) {
				time = "今天" + time;
			} else {
				int itemDay = Integer.parseInt(day);
				int today = Integer.parseInt(days);
				if (itemDay < today) {
					int daysAgo = today - itemDay;
					if (daysAgo == 1) {
						time = "昨天" + time;
					} else if (daysAgo == 2) {
						time = "前天" + time;
					} else {
						// Three or more days back, or a later day, drops the first five
						// characters, the year and hyphen, leaving e.g. "03-05 10:20:30".
						time = times.substring(5, times.length());
					}
				} else {
					time = times.substring(5, times.length());
				}
			}
			return time;
		}
	
		/**
		 * Commas are stripped before parsing; values under 1000 get 米 (metres), larger ones are
		 * divided by 1000 and get 千米 (kilometres), so "1,234.56" gives "1.2千米". The threshold is
		 * tested before rounding, so 999.96 prints as "1000.0米". Unparseable text yields an empty
		 * string.
		 */
		private String formatDistance(String distance) {

			String matdistance = "";
			try {
				double disf = 0;
				if (distance.contains(",")) {
					distance = distance.replaceAll(",", "");
					disf = Double.parseDouble(distance);
				} else {
					disf = Double.parseDouble(distance);
				}
				if (disf < 1000) {
					BigDecimal b = new BigDecimal(disf);
					double f1 = b.setScale(1, BigDecimal.ROUND_HALF_UP)
							.doubleValue();
					matdistance = Double.toString(f1) + "米";
				} else {
					disf = disf / 1000;
					BigDecimal b = new BigDecimal(disf);
					double f1 = b.setScale(1, BigDecimal.ROUND_HALF_UP)
							.doubleValue();
					matdistance = Double.toString(f1) + "千米";
				}
	
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return matdistance;
		}
	
		/**
		 * A cached bitmap is shown at once; otherwise the background_df drawable stands in while
		 * downloadImage fetches at AppData.glob's view size and the callback replaces it. Both
		 * paths record the bitmap under its url in the caller's shared map, so the map grows with
		 * every distinct image loaded.
		 */
		private void getBitmapFromUrl(String url,ImageView imageView) {
	 		
	 		    //先尝试从缓存中读取图片,如果没有缓存再从网络上异步加载图片
	 		    Bitmap bitmap = bm.showCacheBitmap(url, imageView);
	 		    if (bitmap!= null) {
	 		    	imageView.setImageBitmap(bitmap);
	 		    	hashmap.put(url, bitmap);
	 		    }  else{
	 		    	imageView.setImageDrawable(mContext.getResources().getDrawable(
							R.drawable.background_df));
	 		    	bm.downloadImage(url, imageView, AppData.glob.getViewWidth(), AppData.glob.getViewHeight(),new BitmapManager.onImageLoaderListener() {
	  					@Override
						public void onImageLoader(Bitmap bitmap, String url) {
							// A null url or bitmap is ignored, leaving the placeholder in place.
							if(url!=null&&bitmap!=null){
								 imageView.setImageBitmap(bitmap);
								 hashmap.put(url, bitmap);
							}
						}
					});
	 		    }
		}

	
	}
