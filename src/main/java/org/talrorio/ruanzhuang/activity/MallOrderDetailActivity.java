/*
 * Shows the details of one mall order: onCreate reads the "order_id" extra, binds every view,
 * attaches an empty goods adapter and calls loadOrderDetail. loadOrderDetail posts the id from a
 * worker thread and parses the JSON reply into a HashMap whose values are strings, one nested
 * address map and one list of goods maps. It sends that map to mHandler as message 1. On the main
 * thread, the handler toggles the loading, content and error layouts and fills the views. mList is
 * shared: the handler appends to it and GoodsListAdapter renders from the same instance.
 */
package org.talrorio.ruanzhuang.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

/**
 * Acts as its own click listener, so the back button's handler lives in onClick below.
 */
public class MallOrderDetailActivity extends Activity implements View.OnClickListener{
	private ScrollView content_scroll;
	private RelativeLayout load_data_layout;
	private LinearLayout error_msg_layout;
	//地址
	private TextView consignee_name,consignee_contacts,consignee_address;
	//配送方式
	private TextView store_name,shipping_methord_price,shipping_met_price;
	//订单信息
	private TextView order_id_text,order_submit_time,order_pay_time,order_ship_time;
	//店铺 
	private ImageView head_icon;
	//物流
	private LinearLayout shipping_layout;
	private TextView shipping_name,shipping_id;
	/**
	 * Raw list of goods rows, each a HashMap of strings; it is the same instance GoodsListAdapter
	 * reads, so changes here show up after notifyDataSetChanged.
	 */
	private List mList;
	private GoodsListAdapter goodAdapter;
	private MymListView order_goods_listView;
	/**
	 * Taken from the launching intent; if the extra is absent it stays null, and string
	 * concatenation then sends the literal text null as the id.
	 */
	private String order_id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, since Android rejects window
		// features once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mall_order_detail);
		order_id = getIntent().getStringExtra("order_id");
		
		content_scroll = (ScrollView) findViewById(R.id.content_scroll);
		consignee_name = (TextView) findViewById(R.id.consignee_name);
		consignee_contacts = (TextView) findViewById(R.id.consignee_contacts);
		consignee_address = (TextView) findViewById(R.id.consignee_address);
		store_name = (TextView) findViewById(R.id.store_name);
		shipping_methord_price = (TextView) findViewById(R.id.shipping_methord_price);
		shipping_met_price = (TextView) findViewById(R.id.shipping_met_price);
		order_id_text = (TextView) findViewById(R.id.order_id_text);
		order_submit_time = (TextView) findViewById(R.id.order_submit_time);
		order_pay_time = (TextView) findViewById(R.id.order_pay_time);
		order_ship_time = (TextView) findViewById(R.id.order_ship_time);
		head_icon = (ImageView) findViewById(R.id.head_icon);
		shipping_layout = (LinearLayout) findViewById(R.id.shipping_layout);
		shipping_name = (TextView) findViewById(R.id.shipping_name);
		shipping_id = (TextView) findViewById(R.id.shipping_id);
		findViewById(R.id.order_detail_back).setOnClickListener(this);
		
		load_data_layout = (RelativeLayout) findViewById(R.id.load_data_layout);
		error_msg_layout = (LinearLayout) findViewById(R.id.error_layout);
		
		//主要内容
		order_goods_listView = (MymListView) findViewById(R.id.order_goods_listView);
		// Created empty and handed to the adapter before loading starts, so the list view is
		// attached with zero rows until the reply arrives.
		mList = new ArrayList<HashMap<String,String>>();
		goodAdapter = new GoodsListAdapter(this, mList);
		order_goods_listView.setAdapter(goodAdapter);
		
		// Called last because the loader and mHandler both touch the views bound above.
		loadOrderDetail();
		
	}
	/**
	 * 获取订单详情
	 */
	private void loadOrderDetail(){
		// Only the loading layout is visible while the request runs; mHandler later switches to
		// content or error.
		content_scroll.setVisibility(View.GONE);
		load_data_layout.setVisibility(View.VISIBLE);
		error_msg_layout.setVisibility(View.GONE);
		new Thread(new Runnable() {
			public void run() {
				// Looper.prepare gives this worker thread its own message queue, so any Handler
				// created on it during the post has a queue to attach to. The queue is quit once the
				// result has been sent, so Looper.loop at the end returns and the thread ends.
				Looper.prepare();
				AppData appData = (AppData) getApplicationContext();
				String real_url = GetRealURL.getRealUrl(appData, 23);
				// The post body starts with "&" and carries only the order id.
				String data = "&order_id="+order_id;
				String result_data = PostUtil.sendPost3(real_url, data);
				Log.d("order.debug", "real url is  "+real_url+data);
				Log.d("order.debug", "result data is  "+result_data);
				// Values are Objects because this map holds plain strings alongside the nested
				// order_address map and the goods_list list.
				HashMap<String,Object> map = new HashMap<String, Object>();
				// A blank reply skips parsing entirely, leaving the map empty so the handler shows
				// the error layout.
				if(StringUtils.isNotBlank(result_data)){
					try {
						JSONObject jo = new JSONObject(result_data);
						// Each field is copied only when the key is present, so absent fields are
						// missing from the map rather than stored as empty, and the handler guards
						// every read with containsKey.
						if(jo.has("order_id")){
							map.put("order_id", jo.getString("order_id"));
						}				
						if(jo.has("order_sn"))
							map.put("order_sn", jo.getString("order_sn"));
						if(jo.has("type"))
							map.put("type", jo.getString("type"));
						if(jo.has("extension"))
							map.put("extension", jo.getString("extension"));
						if(jo.has("seller_id")){
							map.put("seller_id", jo.getString("seller_id"));
						}				
						if(jo.has("seller_name"))
							map.put("seller_name", jo.getString("seller_name"));
						if(jo.has("order_id")){
							map.put("order_id", jo.getString("order_id"));
						}				
						if(jo.has("buyer_id"))
							map.put("buyer_id", jo.getString("buyer_id"));
						if(jo.has("buyer_name")){
							map.put("buyer_name", jo.getString("buyer_name"));
						}				
						if(jo.has("buyer_email"))
							map.put("buyer_email", jo.getString("buyer_email"));
						if(jo.has("status")){
							map.put("status", jo.getString("status"));
						}				
						if(jo.has("add_time"))
							map.put("add_time", jo.getString("add_time"));
						if(jo.has("payment_id"))
							map.put("payment_id", jo.getString("payment_id"));
						if(jo.has("payment_name"))
							map.put("payment_name", jo.getString("payment_name"));
						if(jo.has("payment_code"))
							map.put("payment_code", jo.getString("payment_code"));
						if(jo.has("out_trade_sn"))
							map.put("out_trade_sn", jo.getString("out_trade_sn"));
						if(jo.has("pay_time"))
							map.put("pay_time", jo.getString("pay_time"));
						if(jo.has("pay_message"))
							map.put("pay_message", jo.getString("pay_message"));
						if(jo.has("ship_time"))
							map.put("ship_time", jo.getString("ship_time"));
						if(jo.has("invoice_no"))
							map.put("invoice_no", jo.getString("invoice_no"));
						if(jo.has("finished_time"))
							map.put("finished_time", jo.getString("finished_time"));
						if(jo.has("goods_amount"))
							map.put("goods_amount", jo.getString("goods_amount"));
						if(jo.has("order_amount"))
							map.put("order_amount", jo.getString("order_amount"));
						if(jo.has("base_amount"))
							map.put("base_amount", jo.getString("base_amount"));
						if(jo.has("evaluation_status"))
							map.put("evaluation_status", jo.getString("evaluation_status"));
						if(jo.has("evaluation_time"))
							map.put("evaluation_time", jo.getString("evaluation_time"));
						if(jo.has("anonymous"))
							map.put("anonymous", jo.getString("anonymous"));
						if(jo.has("postscript"))
							map.put("postscript", jo.getString("postscript"));
						if(jo.has("pay_alter"))
							map.put("pay_alter", jo.getString("pay_alter"));
						if(jo.has("is_del"))
							map.put("is_del", jo.getString("is_del"));
						if(jo.has("trade_no"))
							map.put("trade_no", jo.getString("trade_no"));
						if(jo.has("is_settlement"))
							map.put("is_settlement", jo.getString("is_settlement"));
						if(jo.has("logistic"))
							map.put("logistic", jo.getString("logistic"));
						if(jo.has("logistic_num"))
							map.put("logistic_num", jo.getString("logistic_num"));
						if(jo.has("store_id"))
							map.put("store_id", jo.getString("store_id"));
						if(jo.has("store_name"))
							map.put("store_name", jo.getString("store_name"));
						if(jo.has("owner_name"))
							map.put("owner_name", jo.getString("owner_name"));
						if(jo.has("owner_card"))
							map.put("owner_card", jo.getString("owner_card"));
						if(jo.has("region_id"))
							map.put("region_id", jo.getString("region_id"));
						if(jo.has("region_name"))
							map.put("region_name", jo.getString("region_name"));
						if(jo.has("address"))
							map.put("address", jo.getString("address"));
						if(jo.has("map_coord"))
							map.put("map_coord", jo.getString("map_coord"));
						if(jo.has("zipcode"))
							map.put("zipcode", jo.getString("zipcode"));
						if(jo.has("tel"))
							map.put("tel", jo.getString("tel"));
						if(jo.has("sgrade"))
							map.put("sgrade", jo.getString("sgrade"));
						if(jo.has("apply_remark"))
							map.put("apply_remark", jo.getString("apply_remark"));
						if(jo.has("credit_value"))
							map.put("credit_value", jo.getString("credit_value"));
						if(jo.has("praise_rate"))
							map.put("praise_rate", jo.getString("praise_rate"));
						if(jo.has("price_rate"))
							map.put("price_rate", jo.getString("price_rate"));
						if(jo.has("store_banner"))
							map.put("store_banner", jo.getString("store_banner"));
						if(jo.has("store_logo"))
							map.put("store_logo", jo.getString("store_logo"));
						if(jo.has("description"))
							map.put("description", jo.getString("description"));
						if(jo.has("order_add_time"))
							map.put("order_add_time", jo.getString("order_add_time"));
						if(jo.has("goods_list_info"))
							map.put("goods_list_info", jo.getString("goods_list_info"));
						
						// The nested address object is flattened into its own string map under
						// order_address; the handler reads consignee, phone_mob, region_name,
						// address and shipping_fee from it.
						if(jo.has("order_address")){
							JSONObject add_jo = jo.getJSONObject("order_address");
							HashMap<String, String> add_map = new HashMap<String, String>();
							if(add_jo.has("extm_id"))
								add_map.put("extm_id", add_jo.getString("extm_id"));
							if(add_jo.has("consignee"))
								add_map.put("consignee", add_jo.getString("consignee"));
							if(add_jo.has("order_id"))
								add_map.put("order_id", add_jo.getString("order_id"));
							if(add_jo.has("region_id"))
								add_map.put("region_id", add_jo.getString("region_id"));
							if(add_jo.has("region_name"))
								add_map.put("region_name", add_jo.getString("region_name"));
							if(add_jo.has("address"))
								add_map.put("address", add_jo.getString("address"));
							if(add_jo.has("zipcode"))
								add_map.put("zipcode", add_jo.getString("zipcode"));
							if(add_jo.has("phone_tel"))
								add_map.put("phone_tel", add_jo.getString("phone_tel"));
							if(add_jo.has("phone_mob"))
								add_map.put("phone_mob", add_jo.getString("phone_mob"));
							if(add_jo.has("shipping_id"))
								add_map.put("shipping_id", add_jo.getString("shipping_id"));
							if(add_jo.has("shipping_name"))
								add_map.put("shipping_name", add_jo.getString("shipping_name"));
							if(add_jo.has("shipping_fee"))
								add_map.put("shipping_fee", add_jo.getString("shipping_fee"));
							map.put("order_address", add_map);
						}
						
						// Each element of goods_list becomes one string map with only the keys it
						// actually has; GoodsListAdapter treats a missing key the same as a blank
						// value.
						if( jo.has("goods_list") ){
							JSONArray jArray = jo.getJSONArray("goods_list");
							ArrayList<HashMap<String, String>> array_list = new ArrayList<HashMap<String,String>>();
							for(int i = 0;i < jArray.length();i++){
								JSONObject j_ = jArray.getJSONObject(i);
								HashMap<String, String> map_ = new HashMap<String, String>();
								if(j_.has("rec_id"))
									map_.put("rec_id", j_.getString("rec_id"));
								if(j_.has("order_id"))
									map_.put("order_id", j_.getString("order_id"));
								if(j_.has("goods_id"))
									map_.put("goods_id", j_.getString("goods_id"));
								if(j_.has("goods_name"))
									map_.put("goods_name", j_.getString("goods_name"));
								if(j_.has("spec_id"))
									map_.put("spec_id", j_.getString("spec_id"));
								if(j_.has("specification"))
									map_.put("specification", j_.getString("specification"));
								if(j_.has("price"))
									map_.put("price", j_.getString("price"));
								if(j_.has("quantity"))
									map_.put("quantity", j_.getString("quantity"));
								if(j_.has("goods_image"))
									map_.put("goods_image", j_.getString("goods_image"));
								if(j_.has("evaluation"))
									map_.put("evaluation", j_.getString("evaluation"));
								if(j_.has("comment"))
									map_.put("comment", j_.getString("comment"));
								if(j_.has("credit_value"))
									map_.put("credit_value", j_.getString("credit_value"));
								if(j_.has("is_valid"))
									map_.put("is_valid", j_.getString("is_valid"));
								
								array_list.add(map_);
							}
							map.put("goods_list", array_list);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// what 1 is the only code mHandler acts on.
				Message message = mHandler.obtainMessage(1);
				// an empty result means loading failed, so the error layout is shown
				message.obj = map.isEmpty() ? null : map;
				message.sendToTarget();
	            Looper.myLooper().quit();
	            Looper.loop();
			}
		}).start();
		
	}
	
	/**
	 * Turns a millisecond timestamp string into text with the pattern year年month月day日
	 * hour时minute分, using the device's default time zone. Any parse failure, including null or
	 * non-numeric input, is swallowed and yields an empty string.
	 */
	public static String getDateToString(String time) {        
        String s = "";
		try {
			Long ltime = Long.parseLong(time);
			Date d = new Date(ltime);
	        SimpleDateFormat sf = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分");
	        s = sf.format(d);
		} catch (Exception e) {
		}
        return s;
	}
	
	/**
	 * Built as a field initializer while the activity is constructed on the main thread, so it
	 * binds to the main looper and handleMessage may update views.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				if(msg.obj != null){
					content_scroll.setVisibility(View.VISIBLE);
					load_data_layout.setVisibility(View.GONE);
					error_msg_layout.setVisibility(View.GONE);
					
					// The cast holds because the loader only ever sends its HashMap<String,Object>
					// or null.
					HashMap<String, Object> maps = (HashMap<String,Object>)msg.obj;
					
					
					if(maps.containsKey("goods_list")){
						ArrayList<HashMap<String,String>> goods_list = (ArrayList<HashMap<String, String>>) maps.get("goods_list");
						// Rows are added only while mList is still empty, so a second delivery
						// cannot append the same goods twice; an empty goods list leaves the view
						// unchanged.
						if(!goods_list.isEmpty() && mList.isEmpty()){
							mList.addAll(goods_list);
							goodAdapter.notifyDataSetChanged();
						}
					}
					
					if(maps.containsKey("order_address")){
						HashMap<String, String> addr_map = (HashMap<String, String>) maps.get("order_address");
						// Values are concatenated directly, so a key missing from the address map
						// appears as the text null, for example a missing region_name in front of
						// the address.
						consignee_name.setText("收货人:"+addr_map.get("consignee"));
						consignee_contacts.setText(addr_map.get("phone_mob"));
						consignee_address.setText(addr_map.get("region_name")+addr_map.get("address"));
						// The shipping fee goes into shipping_methord_price, while order_amount is
						// written to shipping_met_price below.
						shipping_methord_price.setText("¥"+addr_map.get("shipping_fee"));
					}
					
					if(maps.containsKey("order_amount")){
						shipping_met_price.setText("¥"+maps.get("order_amount"));
					}
					
					if(maps.containsKey("store_name")){
						store_name.setText((String)maps.get("store_name"));
					}
					
					if(maps.containsKey("order_sn")){
						order_id_text.setText((String)maps.get("order_sn"));
					}
					
					if(maps.containsKey("order_add_time")){
						// The server time is in seconds; appending "000" turns it into
						// milliseconds for getDateToString, e.g. "1500000000" becomes
						// "1500000000000".
						order_submit_time.setText(getDateToString(maps.get("order_add_time")+"000"));
					}
					if(maps.containsKey("pay_time")){
						// A pay_time of "0" (after trimming) means no payment was recorded and
						// shows 未支付 ("unpaid") instead of a date.
						if(((String)maps.get("pay_time")).trim().equals("0")){
							order_pay_time.setText("未支付");
						}else{
							order_pay_time.setText(getDateToString(maps.get("pay_time")+"000"));
						}
					}
					// finished_time fills order_ship_time; "0" shows 未完成 ("not finished").
					if(maps.containsKey("finished_time")){
						if(((String)maps.get("finished_time")).trim().equals("0")){
							order_ship_time.setText("未完成");
						}else{
							order_ship_time.setText(getDateToString(maps.get("finished_time")+"000"));
						}
					}
					// The store banner URL is loaded into head_icon through a fresh BitmapManager.
					if(maps.containsKey("store_banner")){
						BitmapManager bm = new BitmapManager();
						bm.loadBitmap((String)maps.get("store_banner"), head_icon);
					}
					// The logistics section is made visible only when a non-blank carrier name
					// exists; otherwise its visibility is left as the layout sets it.
					if(maps.containsKey("logistic")){
						if(StringUtils.isNotBlank((String)maps.get("logistic"))){
							shipping_layout.setVisibility(View.VISIBLE);
							shipping_name.setText((String)maps.get("logistic"));
						}
					}
					if(maps.containsKey("logistic_num")){
						// The tracking number is written only when non-blank, so a blank value
						// leaves the view's previous text.
						if(StringUtils.isNotBlank((String)maps.get("logistic_num")))
							shipping_id.setText((String)maps.get("logistic_num"));
					}
					
				}else{
					// A null payload means an empty map was sent, whether from a blank reply or
					// from a parse that stored nothing, so only the error layout is shown.
					content_scroll.setVisibility(View.GONE);
					load_data_layout.setVisibility(View.GONE);
					error_msg_layout.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener; it closes the activity.
		switch (v.getId()) {
		case R.id.order_detail_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Renders goods rows straight from the shared list, so it never copies data and reflects mList
	 * after notifyDataSetChanged.
	 */
	static class GoodsListAdapter extends BaseAdapter{
		Activity context;
		private List<HashMap<String, String>> list;
		
		public GoodsListAdapter(Activity context,List<HashMap<String, String>> list){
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
			// Row ids are just positions, since the maps carry no id the adapter uses.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row is inflated once and its child views cached in a
			// ViewHolder tag, and later calls reuse that holder.
			ViewHolder holder;
			if(convertView == null){
				// Inflated with a null parent, so the root's layout parameters from the item
				// layout are not applied against the list.
				convertView=context.getLayoutInflater().inflate(R.layout.item_orderverify_goods, null);
	            holder = new ViewHolder();
				holder.goods_icon = (ImageView) convertView.findViewById(R.id.goods_icon);
				holder.goods_name = (TextView) convertView.findViewById(R.id.goods_name);
				holder.goods_price = (TextView) convertView.findViewById(R.id.goods_price);
				holder.goods_num = (TextView) convertView.findViewById(R.id.goods_num);
				holder.goods_property = (TextView) convertView.findViewById(R.id.goods_property);
	            convertView.setTag(holder);
	        }else{
	            holder = (ViewHolder)convertView.getTag();
	        }
			HashMap<String, String> map = list.get(position);
			// The image, name, price and quantity are reset when blank, so a recycled row never
			// keeps the previous item's values.
			if(StringUtils.isNotBlank(map.get("goods_image"))){
				// goods_image is a relative path, so it is prefixed with a fixed host before
				// loading.
				String url = "http://shop.example/"+map.get("goods_image");
				BitmapManager bm = new BitmapManager();
				bm.loadBitmap(url, holder.goods_icon);
			}else{
				// The tag is cleared and a default drawable set, so a recycled row shows the
				// placeholder rather than the previous item's picture.
				holder.goods_icon.setTag(null);
				holder.goods_icon.setImageResource(R.drawable.background_df);
			}
			if(StringUtils.isNotBlank(map.get("goods_name"))){
				holder.goods_name.setText(map.get("goods_name"));
			}else{
				holder.goods_name.setText("");
			}
			if(StringUtils.isNotBlank(map.get("price"))){
				holder.goods_price.setText(map.get("price"));
			}else{
				holder.goods_price.setText("");
			}
			if(StringUtils.isNotBlank(map.get("quantity"))){
				// Quantity is shown with a multiplication sign, e.g. "2" becomes "× 2".
				holder.goods_num.setText("× "+map.get("quantity"));
			}else{
				holder.goods_num.setText("");
			}
			// Specification text fills goods_property and is cleared when blank, like the other
			// fields.
			if(StringUtils.isNotBlank(map.get("specification"))){
				holder.goods_property.setText(map.get("specification"));
			}else{
				holder.goods_property.setText("");
			}
			
			return convertView;
		}
		
		 /**
		  * Caches the row's child views so recycled rows avoid repeated findViewById calls.
		  */
		 class ViewHolder {
			 ImageView goods_icon;
			 TextView goods_name,goods_price,goods_num,goods_property;
	        }
		
	}
}
