/*
 * Shows the user's shopping cart as one list of goods rows, where rows can be checked, have their
 * quantity changed or be deleted, and the checked rec_id values go on to order confirmation. Each
 * server call (load, quantity change, delete) runs on its own thread, parses the JSON reply into a
 * HashMap and posts it to mUIHandler. On the main thread, mUIHandler refills mList, redraws the
 * adapter and switches between the list and the empty-cart layout. The selection is shared state:
 * rec_ids, total_price_all and the 结算(n) label change together in the row checkbox listeners and
 * are reset by checkAllRows after each load.
 */
package org.talrorio.ruanzhuang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class ShoppingCartActivity extends Activity implements OnClickListener {
	
	/**
	 * cate_notify_layout is shown when the cart has no goods, and cate_content_layout holds the
	 * list otherwise; the handler always sets one visible and the other gone.
	 */
	private RelativeLayout cate_notify_layout,cate_content_layout;
	private MymListView store_in_list;
	/**
	 * The same list object backs goodsAdapter for the whole life of the activity, so the handler
	 * changes its contents in place instead of assigning a new list.
	 */
	private List<HashMap<String, String>> mList;
	private GoodsInAdapter goodsAdapter;
	private StoreInAdapter storeadapter;
	private ProgressDialog dialog;
	private TextView total_price_text;
	private Button cart_submit,cart_delete;
	private CheckBox all_goods_checked;
	private TextView edit_text_bt;
	/**
	 * Running total of the checked rows, changed by the row checkbox listeners and by checkAllRows.
	 */
	private float total_price_all=0.00f;
	/**
	 * Codes carried in Message.what to mUIHandler; quantity updates use the literal code 2.
	 */
	private final int LOAD_INIT_DATA = 1;
	private final int LOAD_FRESH_DATA = 3;
	private final int LOAD_DELETE_DATA = 4;
	/**
	 * The rec_id of each checked row, in the order the rows were checked; it is passed on to order
	 * confirmation and joined into rec_ids_str for deletion.
	 */
	private ArrayList<String> rec_ids=new ArrayList<String>();
	/**
	 * Built in onClick on the main thread just before loadDeleteGoods starts, which reads it on
	 * its worker thread.
	 */
	private String rec_ids_str;
	private LinearLayout total_price_txt;
	/**
	 * Set only by the select-all checkbox; every row checkbox takes this value each time the row
	 * is drawn.
	 */
	private boolean ischeckedall=false;
	private String amount_all="0.00";
	/**
	 * Toggled by edit_text_bt; true shows the delete bar, false shows the submit bar and total.
	 */
	private Boolean isEdit=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shopping_cart);
		// initView has to run first, since LoadShoppingCartData shows the dialog it creates and
		// the handler writes to the views it finds.
		initView();
		checkIfLogin();
		// The load starts whether or not the login screen was opened; returning from login with
		// request code 3 loads again in onActivityResult.
		LoadShoppingCartData(LOAD_INIT_DATA);
	}
	
	private void initView() {
		store_in_list=(MymListView) findViewById(R.id.store_in_list);
		store_in_list.setDividerHeight(2);
		// mList starts empty and is shared with goodsAdapter, so rows appear once the handler
		// fills it and calls notifyDataSetChanged.
		mList = new ArrayList<HashMap<String, String>>();
		goodsAdapter=new GoodsInAdapter(ShoppingCartActivity.this,mList);
		store_in_list.setAdapter(goodsAdapter);
		findViewById(R.id.titile_back_imageview).setOnClickListener(this);
		dialog = new ProgressDialog(ShoppingCartActivity.this);
		// This loading message stays in place until the quantity-update branch of the handler
		// replaces it for later reloads.
		dialog.setMessage("正在加载店铺信息...");
		
		cate_notify_layout=(RelativeLayout) findViewById(R.id.cate_notify_layout);
		cate_content_layout=(RelativeLayout) findViewById(R.id.cate_content_layout);
		
		total_price_text=(TextView) findViewById(R.id.total_price_text);
		cart_submit=(Button) findViewById(R.id.cart_submit);
		cart_submit.setOnClickListener(this);
		
		all_goods_checked=(CheckBox) findViewById(R.id.all_goods_checked);//全选 全部选中 
		// ischeckedall is still false here, and the box is set before its listener is attached, so
		// no checkAllRows runs during setup.
		if(ischeckedall){
			all_goods_checked.setChecked(true);
		}else{
			all_goods_checked.setChecked(false);
		}
		all_goods_checked.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The selection follows the flag at once, the row boxes when they are drawn again.
				ischeckedall=isChecked;
				checkAllRows();
				goodsAdapter.notifyDataSetChanged();
			}
		});
		
		edit_text_bt=(TextView) findViewById(R.id.edit_text_bt);
		edit_text_bt.setOnClickListener(this);
		cart_delete=(Button) findViewById(R.id.cart_delete);
		cart_delete.setOnClickListener(this);
		total_price_txt=(LinearLayout) findViewById(R.id.total_price_txt);
		// The screen opens out of edit mode, with submit and total visible.
		isShowBottomBar(isEdit);
		
		
	}
	/**
	 * The selection starts again each time the activity comes to the front, with the row boxes,
	 * the total and the submit count to match.
	 */
	@Override
	protected void onResume() {
		checkAllRows();
		goodsAdapter.notifyDataSetChanged();
		super.onResume();
	}
	/**
	 * true shows only the delete button and labels edit_text_bt 完成; false shows submit and the
	 * total and labels it 编辑.
	 */
	private void isShowBottomBar(boolean isShow){
		if(isShow){
			cart_delete.setVisibility(View.VISIBLE);
			cart_submit.setVisibility(View.GONE);
			total_price_txt.setVisibility(View.GONE);
			edit_text_bt.setText("完成");
		}else{
			cart_delete.setVisibility(View.GONE);
			cart_submit.setVisibility(View.VISIBLE);
			total_price_txt.setVisibility(View.VISIBLE);
			edit_text_bt.setText("编辑");
		}
		
	}
	
	
	
private void checkIfLogin() {
		
		// A null value in either token opens LoginActivity with request code 3; this method itself
		// does not stop the cart load that follows.
		if (AppData.glob.getOauth_token() == null || AppData.glob.getOauth_token_secret() == null) {
			Intent login=new Intent(this,LoginActivity.class);
			this.startActivityForResult(login, 3);
			return;
		}

		
	}
/**
 * Shows the dialog, then on a worker thread posts an empty parameter string to the address for
 * index 8 and builds maps with "amount" and "quantity" as strings and "goods" as a list of row
 * maps. The message is sent with the given code, so the handler tells the first load from a
 * refresh. A blank reply leaves maps empty. A JSON error keeps whatever was put in maps before it,
 * and the handler treats a missing "goods" entry as an empty cart.
 */
private void LoadShoppingCartData(final int code){
	dialog.show();
	new Thread(new Runnable() {
		
		@Override
		public void run() {
			Looper.prepare();
			String realUrl = GetRealURL.getRealUrl((AppData)getApplicationContext(), 8);
			String param="";

			String allData = PostUtil.sendPost3(realUrl, param);
			Log.i("ShoppingCart", "allData is "+allData);
			HashMap<String, Object> maps=new HashMap<String, Object>();
			if(StringUtils.isNotBlank(allData)){
				JSONObject item;
				try {
					item = new JSONObject(allData);
					if (item.has("amount")) {
						maps.put("amount", item.getString("amount"));
					}
					if(item.has("quantity")){
						maps.put("quantity", item.getString("quantity"));
					}
					
				if (item.has("goods")) {
					JSONArray cartArray = item.getJSONArray("goods");  
					ArrayList<HashMap<String, String>> cartarr=new ArrayList<HashMap<String,String>>();
					// Each element becomes one row map, and keys absent from the element stay
					// absent from the map, so reading them later gives null.
					for (int i=0;i<cartArray.length();i++){
						JSONObject cartObj = cartArray.getJSONObject(i);
						HashMap<String, String> cartmap=new HashMap<String, String>();
						if(cartObj.has("rec_id")){
							cartmap.put("rec_id", cartObj.getString("rec_id"));
						}
						if(cartObj.has("user_id")){
							cartmap.put("user_id", cartObj.getString("user_id"));
						}
						if(cartObj.has("session_id")){
							cartmap.put("session_id", cartObj.getString("session_id"));
						}
						if(cartObj.has("store_id")){
							cartmap.put("store_id", cartObj.getString("store_id"));
						}
						if(cartObj.has("goods_id")){
							cartmap.put("goods_id", cartObj.getString("goods_id"));
						}
						if(cartObj.has("goods_name")){
							cartmap.put("goods_name", cartObj.getString("goods_name"));
						}
						if(cartObj.has("goods_name")){
							cartmap.put("goods_name", cartObj.getString("goods_name"));
						}
						if(cartObj.has("spec_id")){
							cartmap.put("spec_id", cartObj.getString("spec_id"));
						}
						if(cartObj.has("specification")){
							cartmap.put("specification", cartObj.getString("specification"));
						}
						if(cartObj.has("quantity")){
							cartmap.put("quantity", cartObj.getString("quantity"));
						}
						if(cartObj.has("goods_image")){
							cartmap.put("goods_image", cartObj.getString("goods_image"));
						}
						if(cartObj.has("ycoin")){
							cartmap.put("ycoin", cartObj.getString("ycoin"));
						}
						if(cartObj.has("base_price")){
							cartmap.put("base_price", cartObj.getString("base_price"));
						}
						if(cartObj.has("price")){
							cartmap.put("price", cartObj.getString("price"));
						}
						if(cartObj.has("subtotal")){
							cartmap.put("subtotal", cartObj.getString("subtotal"));
						}
						if(cartObj.has("stock")){
							cartmap.put("stock", cartObj.getString("stock"));
						}
						cartarr.add(cartmap);
					}
					maps.put("goods", cartarr);
					
				}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("ShoppingCart", "exception is "+realUrl+param, e);
				} 
			}
			// mUIHandler was created on the main thread, so sendToTarget makes handleMessage run
			// there, where views may be changed.
			Message msg = mUIHandler.obtainMessage(code);
			msg.obj=maps;
			msg.sendToTarget();
			Looper.myLooper().quit();
			Looper.loop();
		}

	}).start();
}
	/**
	 * Handles the four reply kinds from the worker threads: first load, quantity update (2),
	 * delete and refresh. Each payload is the HashMap built by the thread that sent it.
	 */
	private Handler mUIHandler = new Handler(){
		public  void  handleMessage(Message msg){
			
			switch(msg.what) {
			case LOAD_INIT_DATA:{
				//初始加载
				if(msg.obj!=null){
			
					HashMap<String,Object> maps=(HashMap<String, Object>) msg.obj;
					if(maps.isEmpty()||maps.get("goods")==null){
						//没有商品时需要修改界面
						cate_content_layout.setVisibility(View.GONE);//隐藏列表
						cate_notify_layout.setVisibility(View.VISIBLE);
					}else{
						cate_content_layout.setVisibility(View.VISIBLE);//显示列表
						cate_notify_layout.setVisibility(View.GONE);
						ArrayList<HashMap<String,String>> goods=(ArrayList<HashMap<String,String>>) maps.get("goods");
						// The first-load branch only fills mList while it is still empty, so a
						// second first-load, such as the one after login, does not add the rows
						// twice.
						if(!goods.isEmpty()&&mList.isEmpty()){
							mList.addAll(goods);
							Log.d("ShoppingCart", "====goods list "+mList.toString());
							goodsAdapter.notifyDataSetChanged();
							
						}else{
							Log.i("ShoppingCart", "carts is empty");
						}
						
					}
					// Runs after mList is filled, so rec_ids and the total match the new rows and
					// the select-all state.
					checkAllRows();
					if(StringUtils.isNotBlank((String)maps.get("amount"))){
						// When every row is checked, the total text shows the server's amount in
						// place of the sum checkAllRows just worked out.
						if(ischeckedall){
							total_price_text.setText((String)maps.get("amount"));
						}
						amount_all=(String) maps.get("amount");
					}
				}
				if(dialog.isShowing())
					dialog.dismiss();
				break;
			}
			// This is the result of updateGoodsNum. Only status "1" reloads the whole cart; any
			// other status shows the server message and puts the rows back to the quantities held.
			case 2:{
				if(msg.obj!=null){
					HashMap<String, String> map=(HashMap<String, String>) msg.obj;
					if("1".equals(map.get("status"))){
						//更新成功后重新加载
						dialog.setMessage("正在更新店铺信息...");
						LoadShoppingCartData(LOAD_FRESH_DATA);
					}else{
						Toast.makeText(ShoppingCartActivity.this, map.get("message"),Toast.LENGTH_LONG).show();
						checkAllRows();
						goodsAdapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// A message is shown whenever the reply carries one, but only a status of "1", after
			// trimming, reloads the cart.
			case LOAD_DELETE_DATA:{
				if(msg.obj!=null){
					HashMap<String, String> map=(HashMap<String, String>) msg.obj;
					if(map.containsKey("message")){
						Toast.makeText(ShoppingCartActivity.this, map.get("message"),Toast.LENGTH_LONG).show();
					}
					if(map.get("status")!=null&&map.get("status").trim().equals("1")){
						LoadShoppingCartData(LOAD_FRESH_DATA);//删除完毕，重新加载
					}
				}
				break;
			}
			case LOAD_FRESH_DATA:{
				//全部更新
				if(msg.obj!=null){
					HashMap<String,Object> maps=(HashMap<String, Object>) msg.obj;
					if(maps.isEmpty()||maps.get("goods")==null){
						//没有商品时需要修改界面
						mList.clear();
						goodsAdapter.notifyDataSetChanged();
						cate_content_layout.setVisibility(View.GONE);//隐藏列表
						cate_notify_layout.setVisibility(View.VISIBLE);
						
					}else{
						cate_content_layout.setVisibility(View.VISIBLE);//显示列表
						cate_notify_layout.setVisibility(View.GONE);
						ArrayList<HashMap<String,String>> goods=(ArrayList<HashMap<String, String>>) maps.get("goods");
						// mList.removeAll(mList) empties the shared list in place before the new
						// rows go in; if the reply's goods list is empty, the old rows are kept.
						if(!goods.isEmpty()){
							mList.removeAll(mList);
							mList.addAll(goods);
							goodsAdapter.notifyDataSetChanged();
						}else{
							Log.i("ShoppingCart", "carts is empty");
						}
						
					}
					// The selection starts again together with the new list.
					checkAllRows();
					if(StringUtils.isNotBlank((String)maps.get("amount"))){
						if(ischeckedall){
							total_price_text.setText((String)maps.get("amount"));
						}
					}
					
				}
				if(dialog.isShowing())
					dialog.dismiss();
				break;
			}
			}
		}
	};
	
	private class StoreInAdapter extends BaseAdapter{
		
		Activity context;
		private List<HashMap<String, Object>> list;

		public StoreInAdapter(Activity context,List<HashMap<String, Object>> list) {
			super();
			this.context = context;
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

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				convertView=context.getLayoutInflater().inflate(R.layout.item_shoppingcart_store, null);
				holder=new ViewHolder();
				holder.store_name=(TextView) convertView.findViewById(R.id.store_name);
				holder.goods_listView=(MymListView) convertView.findViewById(R.id.goods_listView);
				holder.total_num=(TextView) convertView.findViewById(R.id.total_num);
				holder.total_price=(TextView) convertView.findViewById(R.id.total_price);
				holder.store_checked=(CheckBox) convertView.findViewById(R.id.store_checked);
				
				convertView.setTag(holder);
				
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			final HashMap<String, Object> map =list.get(position);
			holder.store_name.setText((CharSequence) map.get("store_name"));
			ArrayList<HashMap<String, String>> goodsList=(ArrayList<HashMap<String, String>>) map.get("goods");
			GoodsInAdapter goodsadapter=new GoodsInAdapter(context,goodsList);
			holder.goods_listView.setAdapter(goodsadapter);
			for(int i=0;i<goodsList.size();i++){
				HashMap<String, String> goods_info=goodsList.get(i);
				String price=goods_info.get("price");
				String storeId=goods_info.get("store_id");
			}
			holder.total_price.setText("合计:￥"+map.get("amount"));
			holder.total_num.setText("共 "+map.get("quantity")+" 件商品");
			if(ischeckedall){
				holder.store_checked.setChecked(true);
			}else{
				holder.store_checked.setChecked(false);
			}
			holder.store_checked.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						total_price_all=total_price_all+Float.parseFloat((String)map.get("amount"));
						total_price_text.setText(String.format("%.2f", total_price_all));
						Log.i("ShoppingCart", "合计:￥"+String.format("%.2f", total_price_all));
					}else{
						Log.i("ShoppingCart", "total_price_all"+total_price_all);
						if(total_price_all>0){
							total_price_all=total_price_all-Float.parseFloat((String)map.get("amount"));
							total_price_text.setText(String.format("%.2f", total_price_all));
						}else{
							total_price_text.setText(String.format("%.2f", total_price_all));
						}
						
					}
					
				}
			});
			return convertView;
		}
		
		class ViewHolder{
			ImageView mall_list_icon;
			TextView store_name;
			TextView total_num;
			TextView total_price;
			CheckBox store_checked;
			MymListView goods_listView;
		}
	}

	/**
	 * One row per map in its list; here that list is mList, so handler changes show after
	 * notifyDataSetChanged. Positions serve as item ids.
	 */
	public class GoodsInAdapter extends BaseAdapter{
		
		Activity context;
		private List<HashMap<String, String>> list;
		public GoodsInAdapter(Activity context,List<HashMap<String, String>> list) {
			super();
			this.context = context;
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are reused by the list; the holder is stored in the tag, so findViewById runs
			// only when a new row view is inflated.
			if(convertView==null){
				convertView=context.getLayoutInflater().inflate(R.layout.item_shoppingcart_goods, null);
				
				holder=new ViewHolder();
				holder.store_checked=(CheckBox) convertView.findViewById(R.id.store_checked);
				holder.goods_icon=(ImageView) convertView.findViewById(R.id.goods_icon);
				holder.goods_name=(TextView) convertView.findViewById(R.id.goods_name);
				holder.goods_property=(TextView) convertView.findViewById(R.id.goods_property);
				holder.goods_price=(TextView) convertView.findViewById(R.id.goods_price);
				holder.goods_price2=(TextView) convertView.findViewById(R.id.goods_price2);
				holder.goods_num=(TextView) convertView.findViewById(R.id.goods_num);
				holder.goods_choose_num1=(ImageButton) convertView.findViewById(R.id.goods_choose_num1);
				holder.goods_choose_num2=(TextView) convertView.findViewById(R.id.goods_choose_num2);
				holder.goods_choose_num3=(ImageButton) convertView.findViewById(R.id.goods_choose_num3);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			// The click and check listeners read the quantity from this text view, which the minus
			// and plus buttons change, not from the quantity in the row map.
			final TextView choose_num=holder.goods_choose_num2;
			final HashMap<String, String> map=list.get(position);
			final String stock=map.get("stock");
			// The row's rec_id is what gets collected in rec_ids and sent when the quantity
			// changes.
			final String rec_id=map.get("rec_id");
			holder.goods_name.setText(map.get("goods_name"));
			// The row's goods_image path is appended to a fixed base address to form the image
			// URL.
			String img_url="http://shop.example/"+map.get("goods_image");
			BitmapManager bt=new BitmapManager();
			bt.loadBitmap(img_url, holder.goods_icon);
			holder.goods_price.setText("￥"+map.get("price"));
			holder.goods_choose_num2.setText(map.get("quantity"));
			// Minus lowers the shown count only while it is above 1, so this button never takes it
			// below 1. For example, 3 becomes 2 and the update is sent with "2" before the server
			// replies; the quantity-update branch then reloads the cart or redraws it.
			holder.goods_choose_num1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String number = choose_num.getText().toString();
					int num = Integer.parseInt(number);
					if (num > 1) {
						num--;
						choose_num.setText(Integer.toString(num));
						updateGoodsNum(rec_id,Integer.toString(num));

					}
				}
			});
			holder.goods_choose_num3.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String number = choose_num.getText().toString();
					int num = Integer.parseInt(number);
					// Plus raises the count only while it is below the row's stock. With stock
					// "5", a shown count of 4 becomes 5 and is sent; at 5 the click does nothing.
					if (num < Integer.parseInt(stock)) {
						num++;
						choose_num.setText(Integer.toString(num));	
						updateGoodsNum(rec_id,Integer.toString(num));//修改
					}
					
				}
			});
			
			
			holder.goods_property.setText(map.get("specification"));
			
			// Each row checkbox is rebound to ischeckedall whenever the view is drawn, without running
			// the listener of the row the view showed before; checkAllRows keeps the selection to match.
			holder.store_checked.setOnCheckedChangeListener(null);
			if(ischeckedall){
				holder.store_checked.setChecked(true);
			}else{
				holder.store_checked.setChecked(false);
			}
			holder.store_checked.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The quantity used is the one shown, which after a minus or plus click can
					// differ from the map until the cart reloads.
					String number = choose_num.getText().toString();
					int num = Integer.parseInt(number);
					if(isChecked){
						// The row's value is price times the quantity shown in the row. For
						// example, price "12.50" with quantity 3 adds 37.50 to the total, kept in
						// whole cents so that taking the rows off again comes back to 0.00.
						total_price_all=Math.round((total_price_all+Float.parseFloat(map.get("price"))*num)*100)/100f;
						total_price_text.setText(String.format("%.2f", total_price_all));
						rec_ids.add(rec_id);
						cart_submit.setText("结算("+String.valueOf(rec_ids.size())+")");
						Log.i("ShoppingCart", "合计:￥"+String.format("%.2f", total_price_all));
					}else{
						Log.i("ShoppingCart", "total_price_all"+total_price_all);
						// When the total is already 0 or less, nothing is subtracted and rec_ids
						// is left as it is; only the text is redrawn.
						if(total_price_all>0){
							total_price_all=Math.round((total_price_all-Float.parseFloat(map.get("price"))*num)*100)/100f;
							// The text is only updated when the new total is not negative.
							if(total_price_all>=0){
								total_price_text.setText(String.format("%.2f", total_price_all));
							}	
							// ArrayList.remove(Object) takes out the first entry equal to this
							// rec_id.
							rec_ids.remove(rec_id);
							cart_submit.setText("结算("+String.valueOf(rec_ids.size())+")");
						}else{
							total_price_text.setText(String.format("%.2f", total_price_all));
						}
						
					}
					
				}
			});
			return convertView;
		}
		
		class ViewHolder{
			ImageView goods_icon;
			TextView goods_name;
			TextView goods_property;
			TextView goods_price;
			TextView goods_price2;
			TextView goods_num;
			ImageButton goods_choose_num1;
			TextView goods_choose_num2;
			ImageButton goods_choose_num3;
			CheckBox store_checked;
		}
	}

	/**
	 * Puts every row in the selection when ischeckedall is set, and none otherwise, with the
	 * total and 结算(n) to match.
	 */
	private void checkAllRows(){
		// Clearing first makes each call a full recount, so calling it twice in a row gives the
		// same result.
		rec_ids.clear();
		total_price_all=0.00f;
		if(ischeckedall){
			for(HashMap<String, String> map:mList){
				rec_ids.add(map.get("rec_id"));
				// For example, rows priced "10.00" with quantity 2 and "5.50" with quantity 1 give
				// 25.50 and 结算(2). When ischeckedall is false, the total is 0.00 and the label is
				// 结算(0).
				total_price_all=total_price_all+Float.parseFloat(map.get("price"))*Integer.parseInt(map.get("quantity"));
			}
		}
		total_price_text.setText(String.format("%.2f", total_price_all));
		cart_submit.setText("结算("+String.valueOf(rec_ids.size())+")");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titile_back_imageview:
				this.finish();
			break;
		case R.id.edit_text_bt:
			// Each click flips between edit mode and normal mode.
			isEdit=!isEdit;
			isShowBottomBar(isEdit);
			break;
		case R.id.cart_submit:
			// Submitting with no checked rows only shows a toast.
			if(rec_ids.isEmpty()){
				Toast.makeText(ShoppingCartActivity.this, "请勾选要结算的商品", Toast.LENGTH_LONG).show();
				
			}else{
				Intent order_verify=new Intent(this,MallOrderVerifyActivity.class);
				// The checked rec_id values are passed under the extra key "store_id". Request
				// code 17 is matched in onActivityResult to refresh the cart.
				order_verify.putStringArrayListExtra("store_id", rec_ids);
				startActivityForResult(order_verify,17);
				this.finish();
			}
			break;
		case R.id.cart_delete:
			// Delete with no checked rows does nothing.
			if(rec_ids.isEmpty()){
				
			}else{
				rec_ids_str="";
				// Each id is followed by a comma, so ["7","9"] becomes "7,9," including the final
				// comma.
				for(int i=0;i<rec_ids.size();i++){
					rec_ids_str=rec_ids_str+rec_ids.get(i)+",";
				}
				loadDeleteGoods();
			}
			break;
		}
		
	}
	/**
	 * On a worker thread, posts the joined rec_ids to the address for index 9 and copies amount,
	 * quantity, goods, status and message from the reply, each only if present, all as strings.
	 * The result goes to the handler under LOAD_DELETE_DATA, where status "1" triggers a refresh.
	 */
	private void loadDeleteGoods(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Looper.prepare();
				String realUrl = GetRealURL.getRealUrl((AppData)getApplicationContext(), 9);//删除
				String param = "&rec_ids="+rec_ids_str;
				Log.d("ShoppingCart","realUrl is **"+realUrl+param);
				String allData = PostUtil.sendPost3(realUrl, param);
				HashMap<String ,String> map =new HashMap<String ,String>();
				if(StringUtils.isNotBlank(allData)){
					JSONObject item;
					try {
						item = new JSONObject(allData);
						if (item.has("amount")) {
							map.put("amount",item.getString("amount"));
						}
						if(item.has("quantity")){
							map.put("quantity", item.getString("quantity"));
						}
						if (item.has("goods")) {
							map.put("goods",item.getString("goods"));
						}
						if(item.has("status")){
							map.put("status", item.getString("status"));
						}
						if (item.has("message")) {
							map.put("message",item.getString("message"));
							
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Message msg=mUIHandler.obtainMessage(LOAD_DELETE_DATA);
				msg.obj=map;
				msg.sendToTarget();
				Looper.myLooper().quit();
				Looper.loop();
	
			}

		}).start();
	}
	/**
	 * On a worker thread, sends one row's new quantity to the address for index 10. It collects
	 * status, message, quantity and amount from the reply and hands them to the handler as code 2.
	 * A blank or unparseable reply gives an empty map, which has no status of "1", so the handler
	 * shows the message (null here) and redraws the selection.
	 */
	private void updateGoodsNum(final String rec_id,final String quantity){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Looper.prepare();
				String realUrl = GetRealURL.getRealUrl((AppData)getApplicationContext(), 10);//修改
				String params="&rec_id="+rec_id+"&quantity="+quantity;
				// The same parameter string is appended to the URL and also passed as the post
				// body.
				String allData = PostUtil.sendPost3(realUrl+params, params);
				Log.i("ShoppingCart", "allData "+allData);
				HashMap<String, String> map=new HashMap<String, String>();
				if(StringUtils.isNotBlank(allData)){
					try {
						JSONObject item = new JSONObject(allData);
						if (item.has("status")) {
							map.put("status", item.getString("status"));
						}
						if (item.has("message")) {
							map.put("message",item.getString("message"));
						}
						if(item.has("quantity")){
							map.put("quantity",item.getString("quantity"));
						}
						if(item.has("amount")){
							map.put("amount", item.getString("amount"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						
					}
				}
				Message msg=mUIHandler.obtainMessage(2);
				msg.obj=map;
				msg.sendToTarget();
				Looper.myLooper().quit();
				Looper.loop();
	
			}

		}).start();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from the login screen loads with the first-load code whatever the result code
		// is; rows already in mList are not added again.
		if(requestCode==3){
			LoadShoppingCartData(LOAD_INIT_DATA);
		}
		// A refresh runs only when the order confirmation screen returns result code 17.
		if(requestCode==17&&resultCode==17){
			LoadShoppingCartData(LOAD_FRESH_DATA);
		}
	}
}
