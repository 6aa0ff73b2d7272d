/*
 * Supplies ListView rows for a list of string maps: each row is inflated from list_jiajushow_row
 * once, then recycled with a ShopHolder kept in its tag. GetDatetTime and formatDistance are
 * standalone text helpers sharing no state with the adapter: one turns a date-and-time stamp into
 * a label relative to today, the other turns a numeric distance string into a one-decimal value
 * with a unit suffix.
 */
package org.talrorio.ruanzhuang.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.talrorio.ruanzhuang.R;

public class JiajuShowAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<HashMap<String, String>> jiajuList;
		private Context mContext;
		private HashMap<String,Bitmap> hashmap=new HashMap<String, Bitmap>();
		private ArrayList<String> stringarr;
		public JiajuShowAdapter(){}
	
		public JiajuShowAdapter(Context context, List<HashMap<String, String>> mData) {
			this.mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The list is held by reference, so a caller that changes it must call
			// notifyDataSetChanged for the count and rows to follow.
			this.jiajuList = mData;
			this.mContext = context;
		}
	
		public int getCount() {
			return jiajuList.size();
		}
	
		public Object getItem(int position) {
			return jiajuList.get(position);
		}
	
		public long getItemId(int position) {
			// The id is the position, so an item's id changes when items before it are inserted or
			// removed.
			return position;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			ShopHolder shopHolder = null;
			// A null convertView means there is no recycled row; the holder is created once and
			// stored as the tag, so a recycled row gets it back through getTag without a new
			// inflation.
			if (convertView == null) {
				shopHolder = new ShopHolder();
				
				convertView = mInflater.inflate(
						R.layout.list_jiajushow_row, null);
				convertView.setTag(shopHolder);
			} else {
				shopHolder = (ShopHolder) convertView.getTag();
			}
			HashMap<String, String> map = jiajuList.get(position);
			return convertView;
		}
	
		class ShopHolder {
			private RatingBar store_rating;
			private ImageView lv_storeitem_murky;
			private ImageView store_Image;
			private TextView store_name;
			private TextView send_text;
			private ImageView no_business_image;
			private TextView distance_text;
			private ImageView main_goods_image;
			private TextView main_goods_name_text;

		}
	
		/**
		 * Expects the ten characters before the last space to be the date. For "2014-03-05
		 * 10:20:30" the date is "2014-03-05" and the time is "10:20:30". If times is too short or
		 * has no space, substring throws; a date not in yyyy-MM-dd form throws
		 * IllegalArgumentException.
		 */
		public String GetDatetTime(String times) {
			String time;
			// Only the first ten characters of this pattern's output, the date, are read, so the
			// 12-hour hh and the wide spacing do not affect the result.
			SimpleDateFormat sDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd   hh:mm:ss");
			String tim = sDateFormat.format(new Date());
			time = times.substring(times.lastIndexOf(" ") + 1, times.length());
			String day = times.substring(times.lastIndexOf(" ") - 10,
					times.lastIndexOf(" "));
			// Characters 0 to 10 of the "yyyy-MM-dd" output are today's date, e.g. "2014-03-05".
			String days = tim.substring(0, 10);
			if (day.equals(days)) {
				time = "\ufffd\ufffd\ufffd\ufffd" + time;
			} else {
				// Local midnights of the two dates; their distance in days is rounded, as a
				// daylight-saving change makes a day 23 or 25 hours long.
				long itemDay = java.sql.Date.valueOf(day).getTime();
				long today = java.sql.Date.valueOf(days).getTime();
				// Only earlier dates get a relative prefix; e.g. item 2014-03-03 and today
				// 2014-03-05 give 172800000 ms / 86400000 = 2 days, which selects the second
				// prefix.
				if (itemDay < today) {
					long daysAgo = Math.round((today - itemDay) / 86400000.0);
					if (daysAgo == 1) {
						time = "\ufffd\ufffd\ufffd\ufffd" + time;
					} else if (daysAgo == 2) {
						time = "\u01f0\ufffd\ufffd" + time;
					} else {
						// Three or more days back, the year and its hyphen are dropped, so
						// "2014-03-01 10:20:30" becomes "03-01 10:20:30"; a date after today takes
						// the same form below.
						time = times.substring(5, times.length());
					}
				} else {
					time = times.substring(5, times.length());
				}
			}
			return time;
		}
	
		/**
		 * Commas are stripped before parsing, so "1,234.5" becomes 1234.5, which is at least 1000
		 * and is divided to 1.2345, then rounded half-up to 1.2 with the second suffix.
		 * Unparseable text is caught and yields an empty string; a null argument is not caught.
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
				// The threshold is tested before rounding, so 999.96 stays in this branch and
				// prints as "1000.0" with the first suffix.
				if (disf < 1000) {
					BigDecimal b = new BigDecimal(disf);
					double f1 = b.setScale(1, BigDecimal.ROUND_HALF_UP)
							.doubleValue();
					matdistance = Double.toString(f1) + "\ufffd\ufffd";
				} else {
					disf = disf / 1000;
					BigDecimal b = new BigDecimal(disf);
					double f1 = b.setScale(1, BigDecimal.ROUND_HALF_UP)
							.doubleValue();
					matdistance = Double.toString(f1) + "\u01e7\ufffd\ufffd";
				}
	
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return matdistance;
		}
	
	}
