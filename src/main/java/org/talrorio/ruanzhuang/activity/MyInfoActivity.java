/*
 * Shows the logged-in user's profile and lets the user log out or open the address screen.
 * onCreate binds the views, opens the "rzlogin" preferences and starts loadUserInfoData. That
 * method posts to a server URL on a background thread and hands a map of parsed fields to
 * mUIHandler as message 1. The handler is created along with the activity, so it runs on the main
 * thread and fills the name, gender and phone views from whichever keys are present. Logging out
 * clears the global token and uid, removes the stored credentials and opens the login screen.
 */
package org.talrorio.ruanzhuang.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import org.talrorio.ruanzhuang.R;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.GetRealURL;
import org.talrorio.ruanzhuang.util.PostUtil;
import org.talrorio.ruanzhuang.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoActivity extends Activity implements View.OnClickListener {

	// 用户ICON
	private ImageView mall_user_icon;

	// name
	private TextView mall_user_name;

	// sex
	private TextView mall_user_sex;

	// 手机号
	private TextView mall_user_mob;

	/**
	 * Holds the saved username and password; outOfLogin's confirm button uses it, so it must be
	 * set in onCreate before any click arrives.
	 */
	private SharedPreferences share;

	private final String FILENAME = "rzlogin";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_info);
		findViewById(R.id.titile_back_imageview).setOnClickListener(this);

		mall_user_icon = (ImageView) findViewById(R.id.mall_user_icon);
		mall_user_name = (TextView) findViewById(R.id.mall_user_name);
		mall_user_sex = (TextView) findViewById(R.id.mall_user_sex);
		mall_user_mob = (TextView) findViewById(R.id.mall_user_mob);

		share = getSharedPreferences(FILENAME, Context.MODE_PRIVATE);

		findViewById(R.id.out_of_login).setOnClickListener(this);
		findViewById(R.id.my_address_layout).setOnClickListener(this);

		// Runs after every view field is bound, so the handler's later updates never see a null
		// view.
		loadUserInfoData();
	}

	/**
	 * Posts an empty parameter string to endpoint index 6 and retries once if the first reply is
	 * blank. It copies any of eleven known keys into a map as strings. Message 1 is sent in every
	 * case. A blank reply gives an empty map, and the handler then leaves the views unchanged.
	 * After a JSONException, keys read before the failure stay in the map.
	 */
	private void loadUserInfoData() {
		new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				String realUrl = GetRealURL.getRealUrl(
						(AppData) getApplicationContext(), 6);
				String param = "";
				String allData = PostUtil.sendPost3(realUrl, param);
				Log.d("peng.xiong", "realurl is : " + StringUtils.isNotBlank(allData));
				HashMap<String, String> maps = new HashMap<String, String>();

				// one retry when the first request returns nothing
				if (StringUtils.isBlank(allData)) {
					 allData = PostUtil.sendPost3(realUrl, param);
					 Log.d("peng.xiong", "realurl is ===: " + StringUtils.isNotBlank(allData));
				}

				if (StringUtils.isNotBlank(allData)) {
					JSONObject item;
					try {
						item = new JSONObject(allData);
						if (item.has("user_id"))
							maps.put("user_id", item.getString("user_id"));
						if (item.has("user_name"))
							maps.put("user_name", item.getString("user_name"));
						if (item.has("email"))
							maps.put("email", item.getString("email"));
						if (item.has("password"))
							maps.put("password", item.getString("password"));
						if (item.has("real_name"))
							maps.put("real_name", item.getString("real_name"));
						if (item.has("nick_name"))
							maps.put("nick_name", item.getString("nick_name"));
						if (item.has("phone_mob"))
							maps.put("phone_mob", item.getString("phone_mob"));
						if (item.has("last_login"))
							maps.put("last_login", item.getString("last_login"));
						if (item.has("last_ip"))
							maps.put("last_ip", item.getString("last_ip"));
						if (item.has("logins"))
							maps.put("logins", item.getString("logins"));
						if (item.has("gender"))
							maps.put("gender", item.getString("gender"));

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Code 1 is the only what value the handler acts on.
				Message message = mUIHandler.obtainMessage(1);
				message.obj = maps;
				message.sendToTarget();
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
	}

	/**
	 * Updates a view only when its key is present, so a partial map leaves the other fields
	 * showing their layout text.
	 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> maps = (HashMap<String, String>) msg.obj;
					Log.d("peng.xiong", "maps is " + maps.keySet());
					if (maps.containsKey("user_name")) {
						mall_user_name.setText(maps.get("user_name"));
					}

					if (maps.containsKey("gender")) {
						// Gender is trimmed and then matched against "0", "1" and "2", which map
						// to three labels. For example, " 2 " trims to "2" and shows the third
						// label. Any other value sets empty text.
						String sex = "";
						if (maps.get("gender").trim().equals("0"))
							sex = "保密";
						if (maps.get("gender").trim().equals("1"))
							sex = "男";
						if (maps.get("gender").trim().equals("2"))
							sex = "女";
						mall_user_sex.setText(sex);
					}

					if (maps.containsKey("phone_mob")) {
						mall_user_mob.setText(maps.get("phone_mob"));
					}
				}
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
		case R.id.out_of_login:

			outOfLogin();
			break;
		case R.id.my_address_layout:
			// Opens the address screen with the extra "from" set to "edit".
			startActivity(new Intent(this, MallMyAddressActivity.class).putExtra("from", "edit"));
			break;
		}

	}

	/**
	 * Asks for confirmation first. The negative button has an empty listener, so the dialog just
	 * closes and nothing is cleared.
	 */
	private void outOfLogin() {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("是否退出当前登录？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Clears the session fields kept on the shared AppData.glob instance.
						AppData.glob.setOauth_token(null);
						AppData.glob.setOauth_token_secret(null);
						AppData.glob.setUid(null);

						SharedPreferences.Editor editor = share.edit();
						// Putting null for a key removes it from the preferences, so later reads
						// get their default value.
						editor.putString("username", null);
						editor.putString("password", null);
						editor.commit();
						Intent login = new Intent(MyInfoActivity.this,
								LoginActivity.class);

						startActivityForResult(login, 12);
						// Finishing takes this screen off the back stack, so pressing Back from
						// the login screen does not return to the logged-out profile.
						finish();

					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

}
