/*
 * Edits one shipping address, in "add" or "edit" mode as chosen by the "from" intent extra. Intent
 * extras prefill the form, and the region comes from MallLocaltionChoose through onActivityResult.
 * On submit, the fields are checked and copied into the String fields, then a background thread
 * posts them to a numbered endpoint. Each worker (add, edit, delete, set default) turns the JSON
 * reply into a message/status map and sends it as what=1 to mUIHandler. The handler shows the
 * message, hides the shared dialog, and on status "1" returns result 23 and closes.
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
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.talrorio.ruanzhuang.R;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.GetRealURL;
import org.talrorio.ruanzhuang.util.PostUtil;
import org.talrorio.ruanzhuang.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MallChooseAddressActivity extends Activity implements View.OnClickListener {

	private TextView address_area_text;
	private EditText address_desc_text,address_name_text,address_phone_text,address_youbian_text;
	private Button add_address_bt,delete_address_bt;
	private ProgressDialog dialog;
//	region_id|region_name|address|consignee|phone_mob|zipcode
	private String addr_id,area_id = "",consignee,area_name = "",address,phone,zipcode = "";
	private ListView my_address_list;
	private LinearLayout address_moren_layout;
	private CheckBox moren_check_box;
	/**
	 * Mirrors the checkbox, which is shown only in edit mode, and is read only on the edit submit
	 * path.
	 */
	private boolean is_moren = false;
	/**
	 * Holds "add" or "edit" from the launching intent; it picks which views are visible and which
	 * endpoint submit uses.
	 */
	private String from;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mall_choose_address);
		findViewById(R.id.address_area_layout).setOnClickListener(this);
		address_area_text = (TextView) findViewById(R.id.address_area_text);
		address_desc_text = (EditText) findViewById(R.id.address_desc_text);
		address_name_text = (EditText) findViewById(R.id.address_name_text);
		address_phone_text = (EditText) findViewById(R.id.address_phone_text);
		address_youbian_text = (EditText) findViewById(R.id.address_youbian_text);
		delete_address_bt = (Button) findViewById(R.id.delete_address_bt);
		address_moren_layout = (LinearLayout) findViewById(R.id.address_moren_layout);
		moren_check_box = (CheckBox) findViewById(R.id.moren_check_box);
		delete_address_bt.setOnClickListener(this);
		findViewById(R.id.address_area_bt).setOnClickListener(this);
		findViewById(R.id.titile_back_imageview).setOnClickListener(this);
		add_address_bt = (Button) findViewById(R.id.add_address_bt);
		add_address_bt.setOnClickListener(this);
		// One dialog is shared by all requests; it is shown before each thread starts and
		// dismissed only in mUIHandler.
		dialog = new ProgressDialog(this);
		dialog.setMessage("");
		initView();
	}
	
	private void initView() {
		// Each extra is copied only when present, so missing keys leave the field at its default;
		// addr_region sets both the label and area_name.
		Bundle bd = getIntent().getExtras();
		if (bd != null) {
			if (bd.containsKey("addr_name")) {
				address_name_text.setText(bd.getString("addr_name"));
			}
			if (bd.containsKey("addr_id")) {
				addr_id = bd.getString("addr_id");
			}
			if (bd.containsKey("region_id")) {
				area_id = bd.getString("region_id");
			}
			if (bd.containsKey("addr_phone")) {
				address_phone_text.setText(bd.getString("addr_phone"));
			}
			if (bd.containsKey("addr_zip")) {
				address_youbian_text.setText(bd.getString("addr_zip"));
			}
			if (bd.containsKey("addr_region")) {
				address_area_text.setText(bd.getString("addr_region"));
				area_name = bd.getString("addr_region");
			}
			if (bd.containsKey("addr_area")) {
				address_desc_text.setText(bd.getString("addr_area"));
			}
		}
		from = getIntent().getStringExtra("from");
		// Edit mode shows the delete button and the checkbox row; any other value hides them.
		if (from.equals("edit")) {
			delete_address_bt.setVisibility(View.VISIBLE);
			address_moren_layout.setVisibility(View.VISIBLE);
		}else {
			delete_address_bt.setVisibility(View.GONE);
			address_moren_layout.setVisibility(View.GONE);	
		}
		moren_check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				is_moren = isChecked;
			}
		});
	}
	
	/**
	 * Posts a new address to endpoint index 15, using the values submitAddAddress stored in the
	 * fields just before this call; no addr_id is sent.
	 */
	private void LoadAddAddressData() {
		dialog.setMessage("");
		dialog.show();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Looper.prepare();
				String url = GetRealURL.getRealUrl((AppData)getApplicationContext(), 15);
				// Text values go through SheJiActivity.encodeFormValue, while region_id is
				// appended as stored; the string starts with '&' and is passed to
				// PostUtil.sendPost3 together with the URL.
				String params = "&consignee=" + SheJiActivity.encodeFormValue(consignee) + "&region_id=" + area_id + "&region_name=" + SheJiActivity.encodeFormValue(area_name) + "&address=" + SheJiActivity.encodeFormValue(address) + "&phone_mob=" + SheJiActivity.encodeFormValue(phone) + "&zipcode=" + SheJiActivity.encodeFormValue(zipcode);
				String allData = PostUtil.sendPost3(url, params);
				Log.i("sam.lee", "realUrl is " + url + params);
				// Stays empty if the reply is blank or not valid JSON, so the handler finds no
				// status and the form stays open.
				HashMap<String, Object> mUIData = new HashMap<String, Object>();
				if (StringUtils.isNotBlank(allData)) {
					Log.i("sam.lee", "allData is " + allData);
					try {
						JSONObject jsonData = new JSONObject(allData);
						if (jsonData.has("message")) {
							mUIData.put("message", jsonData.getString("message"));
						}
						if (jsonData.has("status")) {
							mUIData.put("status", jsonData.getString("status"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// what=1 is the only code mUIHandler acts on; every worker in this class uses it.
				Message msg = mUIHandler.obtainMessage(1);
				msg.obj = mUIData;
				msg.sendToTarget();
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
	}
	
	/**
	 * Same flow as LoadAddAddressData, but sends to endpoint index 16 and puts addr_id first so an
	 * existing address is changed.
	 */
	private void LoadEditAddressData() {
		dialog.setMessage("");
		dialog.show();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Looper.prepare();
				String url = GetRealURL.getRealUrl((AppData)getApplicationContext(), 16);
				String params = "&addr_id=" + addr_id + "&consignee=" + SheJiActivity.encodeFormValue(consignee) + "&region_id=" + area_id + "&region_name=" + SheJiActivity.encodeFormValue(area_name) + "&address=" + SheJiActivity.encodeFormValue(address) + "&phone_mob=" + SheJiActivity.encodeFormValue(phone) + "&zipcode=" + SheJiActivity.encodeFormValue(zipcode);
				String allData = PostUtil.sendPost3(url, params);
				Log.i("sam.lee", "realUrl is " + url + params);
				HashMap<String, Object> mUIData = new HashMap<String, Object>();
				if (StringUtils.isNotBlank(allData)) {
					Log.i("sam.lee", "allData is " + allData);
					try {
						JSONObject jsonData = new JSONObject(allData);
						if (jsonData.has("message")) {
							mUIData.put("message", jsonData.getString("message"));
						}
						if (jsonData.has("status")) {
							mUIData.put("status", jsonData.getString("status"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Message msg = mUIHandler.obtainMessage(1);
				msg.obj = mUIData;
				msg.sendToTarget();
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
	}
	
	
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch views and finish().
	 */
	private Handler mUIHandler = new android.os.Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					// Workers put only String values into the map, so it is read back as String to
					// String.
					HashMap<String, String> resultData_msg = (HashMap<String, String>) msg.obj;
					Toast.makeText(MallChooseAddressActivity.this, resultData_msg.get("message"), Toast.LENGTH_LONG).show();
					// The status is trimmed before comparing, so " 1" counts as success; "0" or a
					// missing status keeps the screen open. The caller receives result code 23.
					if (resultData_msg.get("status") != null && resultData_msg.get("status").trim().equals("1")) {
						setResult(23);
						finish();
					}
				}
				// Runs whether or not the map held anything, so the dialog is hidden after every
				// finished request.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titile_back_imageview:
			finish();
			break;
		case R.id.address_area_layout:
		case R.id.address_area_bt:
			// Request code 10 matches the case handled in onActivityResult.
			Intent intent = new Intent(MallChooseAddressActivity.this,MallLocaltionChoose.class);
			startActivityForResult(intent, 10);
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			break;
		case R.id.delete_address_bt:
			deleteAddress();
			break;
		case R.id.add_address_bt:
			submitAddAddress();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The checks run in order: region id, address, consignee, phone. The first blank one shows a
	 * toast and stops, and the later fields are not read yet. zipcode is not checked.
	 */
	private void submitAddAddress() {
		if (StringUtils.isBlank(area_id)) {
			Toast.makeText(MallChooseAddressActivity.this, "", Toast.LENGTH_LONG).show();
		}else {
			address = address_desc_text.getText().toString();
			if (StringUtils.isBlank(address)) {
				Toast.makeText(MallChooseAddressActivity.this, "", Toast.LENGTH_LONG).show();
			}else {
				consignee = address_name_text.getText().toString();
				if (StringUtils.isBlank(consignee)) {
					Toast.makeText(MallChooseAddressActivity.this, "", Toast.LENGTH_LONG).show();
				}else {
					phone = address_phone_text.getText().toString();
					if (StringUtils.isBlank(phone)) {
						Toast.makeText(MallChooseAddressActivity.this, "", Toast.LENGTH_LONG).show();
					}else {
						zipcode = address_youbian_text.getText().toString();
						// If from is neither "add" nor "edit", nothing is sent.
						if (from.equals("add")) {
							LoadAddAddressData();
						}else if (from.equals("edit")) {
							LoadEditAddressData();
							// The default-address request starts right after the edit thread, so
							// the two run at the same time; whichever status-1 reply is handled
							// first sets the result and finishes.
							if(is_moren) {
								setDefaultAddress();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sends only addr_id to endpoint index 17; the shared handler treats a successful delete like
	 * a save, returning 23 and closing.
	 */
	private void deleteAddress() {
		dialog.setMessage("");
		dialog.show();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Looper.prepare();
				String url = GetRealURL.getRealUrl((AppData)getApplicationContext(), 17);
				String params = "&addr_id=" + addr_id;
				String allData = PostUtil.sendPost3(url, params);
				Log.i("sam.lee", "realUrl is " + url + params);
				HashMap<String, Object> mUIData = new HashMap<String, Object>();
				if (StringUtils.isNotBlank(allData)) {
					Log.i("sam.lee", "allData is " + allData);
					try {
						JSONObject jsonData = new JSONObject(allData);
						if (jsonData.has("message")) {
							mUIData.put("message", jsonData.getString("message"));
						}
						if (jsonData.has("status")) {
							mUIData.put("status", jsonData.getString("status"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Message msg = mUIHandler.obtainMessage(1);
				msg.obj = mUIData;
				msg.sendToTarget();
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
	}
	
	/**
	 * Marks addr_id as the default address through endpoint index 18; it is reached only from an
	 * edit submit with the checkbox ticked.
	 */
	private void setDefaultAddress() {
		dialog.setMessage("");
		dialog.show();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Looper.prepare();
				String url = GetRealURL.getRealUrl((AppData)getApplicationContext(), 18);
				String params = "&addr_id=" + addr_id;
				String allData = PostUtil.sendPost3(url, params);
				Log.i("sam.lee", "realUrl is " + url + params);
				HashMap<String, Object> mUIData = new HashMap<String, Object>();
				if (StringUtils.isNotBlank(allData)) {
					Log.i("sam.lee", "allData is " + allData);
					try {
						JSONObject jsonData = new JSONObject(allData);
						if (jsonData.has("message")) {
							mUIData.put("message", jsonData.getString("message"));
						}
						if (jsonData.has("status")) {
							mUIData.put("status", jsonData.getString("status"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Message msg = mUIHandler.obtainMessage(1);
				msg.obj = mUIData;
				msg.sendToTarget();
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
	}
	
	/**
	 * Only request 10 with result 10 is taken. area_id and area_name are replaced from the extras
	 * even when area_text is blank, but the label is updated only for non-blank text.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 10:
			if (resultCode == 10) {
				String area_text = data.getStringExtra("area_text");
				area_id = data.getStringExtra("area_id");
				Log.d("sam.lee", "area_id is " + area_id + "\t area_text is " + area_text);
				area_name = area_text;
				if (StringUtils.isNotBlank(area_text)) {
					address_area_text.setText(area_text);
				}
			}
			break;

		default:
			break;
		}
	}
}
