/*
 * Registers a user from a username, password, mobile number, SMS code and email. The code button
 * needs a non-blank mobile number. It then starts two threads at once: one posts the number to
 * endpoint 500 with type=reg and passes the server's message to the handler, and the other sends a
 * countdown from 59 to 0, one tick per second. The submit button runs checkInfo, which copies the
 * inputs into fields that submitSegister reads from its own thread. mUIHandler runs on the main
 * thread and handles three message codes: it shows toasts, drives the button countdown, and on
 * status "1" opens the login screen and closes this one.
 */
package org.talrorio.ruanzhuang.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

import org.talrorio.ruanzhuang.R;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.GetRealURL;
import org.talrorio.ruanzhuang.util.PostUtil;
import org.talrorio.ruanzhuang.util.StringUtils;
import org.talrorio.ruanzhuang.util.base64;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener {
	// 用户名
	private EditText mall_register_name;
	// 密码
	private EditText mall_register_pwd;
	// 密码确认
	private EditText mall_register_rpwd;
	// 手机号
	private EditText mall_register_mobile;
	// 验证码
	private EditText mall_register_yzm;
	// 邮箱
	private EditText mall_register_mail;

	private Button mall_get_yzm_bt;
	private Button mall_register_submit;

	/**
	 * These fields are set on the main thread by onClick and checkInfo and read later by the
	 * background threads, which capture no copies of their own.
	 */
	private String username;
	private String password;
	private String repassword;
	private String mobile;
	private String mobile_code;
	private String email;

	/**
	 * These are the what codes that mUIHandler switches on.
	 */
	private final int GET_MSM_CER_INFO = 0;
	private final int SET_MSM_TIME_INFO = 1;
	private final int GET_NEX_ZHUCE_INFO = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		findViewById(R.id.titile_back_imageview).setOnClickListener(this);

		mall_register_name = (EditText) findViewById(R.id.mall_register_name);
		mall_register_pwd = (EditText) findViewById(R.id.mall_register_pwd);
		mall_register_rpwd = (EditText) findViewById(R.id.mall_register_rpwd);
		mall_register_mobile = (EditText) findViewById(R.id.mall_register_mobile);
		mall_register_yzm = (EditText) findViewById(R.id.mall_register_yzm);
		mall_register_mail = (EditText) findViewById(R.id.mall_register_mail);

		mall_get_yzm_bt = (Button) findViewById(R.id.mall_get_yzm_bt);
		mall_register_submit = (Button) findViewById(R.id.mall_register_submit);

		mall_get_yzm_bt.setOnClickListener(this);
		mall_register_submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titile_back_imageview:
			finish();
			break;
		case R.id.mall_get_yzm_bt:
			// Stored in the field so that the request thread started by sentMsmForCer reads this
			// value.
			mobile = mall_register_mobile.getText().toString();
			if(StringUtils.isNotBlank(mobile)){
				sentMsmForCer();
				// The countdown starts even if the request later fails. Its first tick disables
				// the button, so from shortly after this tap a second countdown cannot start until
				// tick 0.
				setTimeForSent();
			}else{
				Toast.makeText(RegisterActivity.this, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd\ufffd\u05bb\ufffd\ufffd\ufffd", Toast.LENGTH_LONG)
				.show();
			}
			break;
		case R.id.mall_register_submit:
			// checkInfo also reloads every field from the inputs, so the submit thread sends the
			// text as it is now.
			if(checkInfo()){
				submitSegister();
			}
			break;

		}
	}

	private Handler mUIHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String temp;
			HashMap<String, String> map;
			switch (msg.what) {
			case GET_MSM_CER_INFO:
				if (msg.obj != null) {
					temp = (String) msg.obj;
					Toast.makeText(RegisterActivity.this, temp, Toast.LENGTH_LONG)
							.show();
				}
				break;
			case SET_MSM_TIME_INFO:
				// countdown tick: "0" re-enables the button
				if (msg.obj != null) {
					temp = (String) msg.obj;
					// Tick "0" is the last message sent by setTimeForSent, so the button is
					// re-enabled only after the full countdown.
					if (temp.trim().equals("0")) {
						mall_get_yzm_bt.setText("\ufffd\ufffd\ufffd\u00bb\ufffd\u0221");
						mall_get_yzm_bt.setEnabled(true);
						mall_get_yzm_bt.setTextColor(Color.parseColor("#ffffff"));//设置字体颜色
					} else {
						// Appends the remaining seconds in parentheses; for example, tick 42 shows
						// the label followed by (42).
						mall_get_yzm_bt.setText("\ufffd\ufffd\ufffd\u00bb\ufffd\u0221("+msg.obj+")");
						mall_get_yzm_bt.setEnabled(false);
						mall_get_yzm_bt.setTextColor(Color.parseColor("#b1b1b1"));
					}
				}
				break;
			case GET_NEX_ZHUCE_INFO:
				if(msg.obj!=null){
					map = (HashMap<String, String>)msg.obj;
					Toast.makeText(RegisterActivity.this, map.get("message"), Toast.LENGTH_LONG).show();
					// Status "1" is treated as success and leads to the login screen; any other
					// status only shows the server's message.
					if(map.get("status").equals("1")){
						Intent login = new Intent(RegisterActivity.this,
								LoginActivity.class);
						startActivityForResult(login, 1);
						finish();
					}
				}else{
					// A null obj comes from the empty message sent when the reply cannot be
					// parsed.
					Toast.makeText(RegisterActivity.this, "注册失败，请稍后再试", Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	};

	/**
	 * Sends the mobile number, form-encoded through SheJiActivity.encodeFormValue, together with
	 * type=reg. A blank reply is retried once; if the retry is also blank, no message is sent and
	 * only the countdown is visible. If "message" is missing, result_m stays null and the handler
	 * shows no toast.
	 */
	private void sentMsmForCer() {
		new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				String realUrl = GetRealURL.getRealUrl(
						(AppData) getApplicationContext(), 500);
				String param = "&mobile=" + SheJiActivity.encodeFormValue(mobile) + "&type=reg";
				Log.d("peng.xiong", realUrl + param);
				String allData = PostUtil.sendPost3(realUrl, param);
				Log.d("peng.xiong", "=== allData " + allData);
				String result_m = null;
				if (StringUtils.isNotBlank(allData)) {
					JSONObject item;
					try {
						item = new JSONObject(allData.toString());
						result_m = item.getString("message");
						// The status value is discarded. Its only effect is to throw when the key
						// is missing, and by then result_m has already been set, so the message is
						// still shown.
						item.getString("status");

					} catch (JSONException e) {
						Log.e("peng.xiong", "CertifiedInfo :" + e.toString());
					}
					Message msg = mUIHandler.obtainMessage(GET_MSM_CER_INFO);
					msg.obj = result_m;
					msg.sendToTarget();
				} else {
					allData = PostUtil.sendPost3(realUrl, param);
					if (StringUtils.isNotBlank(allData) && allData != null) {
						JSONObject item;
						try {
							item = new JSONObject(allData.toString());
							result_m = item.getString("message");
							item.getString("status");

						} catch (JSONException e) {
							Log.e("peng.xiong", "CertifiedInfo :" + e.toString());
						}
						Message msg = mUIHandler
								.obtainMessage(GET_MSM_CER_INFO);
						msg.obj = result_m;
						msg.sendToTarget();
					}
				}
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();

	}

	/**
	 * Sends 60 ticks, from 59 down to 0, and sleeps one second after each. Tick 0 therefore
	 * arrives about 59 seconds after tick 59. An interrupt is only logged, and the loop goes on.
	 */
	private void setTimeForSent() {
		new Thread(new Runnable() {
			public void run() {
				for (int i = 59; i >= 0; i--) {
					Message msg = mUIHandler.obtainMessage(SET_MSM_TIME_INFO);
					msg.obj = String.format("%d", i);
					msg.sendToTarget();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Checks the fields in a fixed order and shows a toast only for the first one that fails. For
	 * example, password "abc" with confirmation "abd" passes the first two checks and stops at the
	 * mismatch. The SMS code is not checked here.
	 */
	private boolean checkInfo(){
		boolean flag = false;
		username = mall_register_name.getText().toString();
		password = mall_register_pwd.getText().toString();
		repassword = mall_register_rpwd.getText().toString();
		mobile = mall_register_mobile.getText().toString();
		mobile_code = mall_register_yzm.getText().toString();
		email = mall_register_mail.getText().toString();
		
		if(StringUtils.isBlank(username)){
			Toast.makeText(RegisterActivity.this, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00fb\ufffd\ufffd\ufffd", Toast.LENGTH_LONG).show();
		}else if(StringUtils.isBlank(password)){
			Toast.makeText(RegisterActivity.this, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_LONG).show();
		}else if(!(repassword.equals(password))){
			Toast.makeText(RegisterActivity.this, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ubcbb\u04bb\ufffd\ufffd", Toast.LENGTH_LONG).show();
		}else if(StringUtils.isBlank(mobile)){
			Toast.makeText(RegisterActivity.this, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05bb\ufffd\ufffd\ufffd", Toast.LENGTH_LONG).show();
		}else if(StringUtils.isBlank(email)){
			Toast.makeText(RegisterActivity.this, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_LONG).show();
		}else{
			flag = true;
		}
		return flag;
	}
	
	/**
	 * Posts the form to endpoint 5 and sends GET_NEX_ZHUCE_INFO only when the reply is non-blank,
	 * so a blank reply leaves the screen unchanged. The map holds "status" and "message" only if
	 * the server returned them.
	 */
	private void submitSegister(){
		new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				String realUrl = GetRealURL.getRealUrl(
						(AppData) getApplicationContext(), 5);
			
				// Both passwords are sent as the result of base64.stringToMD5, and the remaining
				// values go through encodeFormValue. Each pair begins with '&' so the string can
				// be appended to the URL's own query.
				String param = "&username=" + SheJiActivity.encodeFormValue(username) + "&password="
						+ base64.stringToMD5(password) + "&repassword="
						+ base64.stringToMD5(repassword) + "&mobile=" + SheJiActivity.encodeFormValue(mobile)
						+ "&email=" + SheJiActivity.encodeFormValue(email) + "&mobile_code=" + SheJiActivity.encodeFormValue(mobile_code);
				Log.d("peng.xiong", "===="+realUrl);
				String allData = PostUtil.sendPost3(realUrl, param);
				Log.d("peng.xiong", "==allData=="+allData);
				HashMap<String, String> map = new HashMap<String, String>();
				if (StringUtils.isNotBlank(allData)) {
					JSONObject obj = null;
					try {
						obj = new JSONObject(allData);
						if (obj.has("status"))
							map.put("status", obj.getString("status"));
						if (obj.has("message"))
							map.put("message", obj.getString("message"));
						Message msg = mUIHandler.obtainMessage(GET_NEX_ZHUCE_INFO);
						msg.obj = map;
						msg.sendToTarget();
					} catch (JSONException e) {
						e.printStackTrace();
						// Sends a message with no obj, which the handler shows as a failure toast.
						mUIHandler.sendEmptyMessage(GET_NEX_ZHUCE_INFO);
					}
				}
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
	}
}
