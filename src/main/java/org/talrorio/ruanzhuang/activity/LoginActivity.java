/*
 * Logs a user in with a name and password and reports success back to the caller. loginSubmit
 * checks the password length, hashes the password with base64.stringToMD5 and checks connectivity
 * before starting loginMallThread. That thread posts the form to the server, copies the JSON reply
 * into a string map and sends it to mUIhHandler. On status "1" the handler stores the tokens and
 * user id in AppData.glob, saves the name and hashed password in the "rzlogin" preferences, sets
 * result code 3 and finishes.
 */
package org.talrorio.ruanzhuang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.talrorio.ruanzhuang.R;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.GetRealURL;
import org.talrorio.ruanzhuang.util.NetConnected;
import org.talrorio.ruanzhuang.util.PostUtil;
import org.talrorio.ruanzhuang.util.StringUtils;
import org.talrorio.ruanzhuang.util.base64;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener{
	//set file name and file key for SharePerferences
	private final String FILENAME="rzlogin";
	private SharedPreferences share;
	//account view
	private EditText mall_login_name;
	/**
	 * uName and uPwd are set in loginSubmit before the thread starts and are read later by the
	 * thread and by the handler.
	 */
	private String uName="";
	//password view
	private EditText mall_login_paswd;
	private String uPwd="";
	//submit button view
	private Button mall_login_submit;
	//new account view
	private TextView zhuce_text;
	//forget password view
	private TextView forget_pwd;
	//ProgressDialog View
	private ProgressDialog dialog;
	//login user's oauth_token_secret,oauth_token
	public static String OAUTH_token_secret="";
	public static String OAUTH_token="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Log.d("app.debug", "enter into LoginActivity!");
		share=getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		mall_login_name=(EditText) findViewById(R.id.mall_login_name);
		mall_login_paswd=(EditText) findViewById(R.id.mall_login_paswd);
		mall_login_submit=(Button) findViewById(R.id.mall_login_submit);
		zhuce_text=(TextView) findViewById(R.id.zhuce_text);
		zhuce_text.setOnClickListener(this);
		forget_pwd=(TextView) findViewById(R.id.forget_pwd);
		forget_pwd.setOnClickListener(this);
		mall_login_submit.setOnClickListener(this);
		findViewById(R.id.titile_back_imageview).setOnClickListener(this);
		dialog=new ProgressDialog(this);
		dialog.setMessage("正在拼命登录...");

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.mall_login_submit:
			loginSubmit();	
			break;
		case R.id.titile_back_imageview:
			finish();
			break;
		case R.id.zhuce_text:
			Intent registration=new Intent(this,RegisterActivity.class);
			// The registration screen opens with request code 13 and this screen closes
			// immediately after.
			startActivityForResult(registration, 13);
			finish();
			break;
		}
	}
	
	private void loginSubmit(){
		String username=mall_login_name.getText().toString().trim();
		String userpwd=mall_login_paswd.getText().toString().trim();
		// Checked on the trimmed input: a five-character password is rejected here, a
		// six-character one goes on.
		if(userpwd.length()<=5){
			Toast.makeText(this, "\ufffd\ufffd\ufffd\ubce4\ufffd\u0232\ufffd\ufffd\ufffd\u0237",Toast.LENGTH_LONG).show();
		}else{
			//MD5加密后的密码
			uName=username;
			// Only the hash is kept in uPwd; it is what is sent to the server and saved on
			// success.
			String encodeUserPwd=base64.stringToMD5(userpwd);
			uPwd=encodeUserPwd;
			//判断网络状态
			if(!NetConnected.HttpTest(LoginActivity.this)){
				Toast.makeText(this, "请检查网络...",Toast.LENGTH_LONG).show();
			}else{
				// A blank username stops here with no message and no dialog.
				if(StringUtils.isNotBlank(uName) && StringUtils.isNotBlank(uPwd)){//不能为空
					loginMallThread();//开启线程登录
				}
			}
		}
	}
	
	private void loginMallThread(){
		dialog.show();
		new Thread(new Runnable(){
			
			@Override
			public void run() {
				Looper.prepare(); 
				try{
					String realUrl=GetRealURL.getRealUrl((AppData) getApplicationContext(), 0);
					// The username is form-encoded through SheJiActivity.encodeFormValue; the
					// password hash is appended as it is.
					String params="&username="+SheJiActivity.encodeFormValue(uName)+"&password="+uPwd;
					String allData=PostUtil.sendPost(realUrl, params);
					Log.i("app.debug", "realUrl is "+realUrl);
					HashMap<String, String> map=new HashMap<String, String>();
					// A blank reply sends an empty map, whose missing status keeps the user on
					// this screen.
					if(StringUtils.isNotBlank(allData)){
						JSONObject mResult=new JSONObject(allData);
						if(mResult.has("status"))
							map.put("status", mResult.getString("status"));
						if(mResult.has("message"))
							map.put("message", mResult.getString("message")); 
						if(mResult.has("user_id"))
							map.put("user_id", mResult.getString("user_id"));//id
						if(mResult.has("oauth_token"))
							map.put("oauth_token", mResult.getString("oauth_token"));
						if(mResult.has("oauth_token_secret"))
							map.put("oauth_token_secret", mResult.getString("oauth_token_secret"));
					}
					Message msg=mUIhHandler.obtainMessage(1);
					msg.obj=map;
					msg.sendToTarget();
				}catch(JSONException e){
					e.printStackTrace();
					//无法解析的回复:提示失败并关闭进度框
					mUIhHandler.sendEmptyMessage(1);
				}
				Looper.myLooper().quit();
				Looper.loop();	
			}
	    	
	    }).start();
	}
	
	private Handler mUIhHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				if(msg.obj!=null){
					@SuppressWarnings("unchecked")
					HashMap<String, String> resultMap=(HashMap<String, String>) msg.obj;
					Toast.makeText(LoginActivity.this, resultMap.get("message"), Toast.LENGTH_LONG).show();
					// Status is compared as the string "1"; any other value only shows the server
					// message and leaves the screen open.
					if(resultMap.get("status")!=null && resultMap.get("status").equals("1")){
						String oauth_token_secret=resultMap.get("oauth_token_secret");
						String oauth_token=resultMap.get("oauth_token");
						String mUid=resultMap.get("user_id");
						// Token and user id are stored only when both tokens are non-blank, while
						// the credentials below are saved whenever status is "1".
						if(StringUtils.isNotBlank(oauth_token) && StringUtils.isNotBlank(oauth_token_secret)){
							AppData.glob.setOauth_token(oauth_token);
							AppData.glob.setOauth_token_secret(oauth_token_secret);
							AppData.glob.setUid(mUid);
						}
						//将用户名和密码保存到本地偏好设置中
						SharedPreferences.Editor editor=share.edit();
						editor.putString("username", uName);
						editor.putString("password", uPwd);
						editor.commit();
						// Result code 3 tells the calling activity that login succeeded.
						LoginActivity.this.setResult(3);
						finish();
					}
				}else{
					Toast.makeText(LoginActivity.this, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02fa\u0172\ufffd\ufffd\ufffd\u0237", Toast.LENGTH_LONG).show();
				}
				// Closed on every path through this case, whether login succeeded, failed or the
				// reply could not be parsed.
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		Log.i("app.debug", "welcomeActivity is Destroy");
		super.onDestroy();
	}

	
}
