/*
 * Main screen with five tabs that swap fragments inside the content layout, plus buttons for user
 * info, shopping cart and camera. onCreate shows Fragment1 and stores the display width and height
 * in AppData.glob, where GoodsListActivity reads them as image download sizes. Each tab click runs
 * one fragment transaction, sets the content background and highlights its tab through
 * setTableTextBg. A photo taken with the camera comes back in onActivityResult and is written as a
 * JPEG under /sdcard/myImage with a timestamped name.
 */
package org.talrorio.ruanzhuang.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import org.talrorio.ruanzhuang.R;
import org.talrorio.ruanzhuang.fragment.Fragment1;
import org.talrorio.ruanzhuang.fragment.Fragment2;
import org.talrorio.ruanzhuang.fragment.Fragment3;
import org.talrorio.ruanzhuang.fragment.Fragment4;
import org.talrorio.ruanzhuang.fragment.Fragment5;
import org.talrorio.ruanzhuang.util.AppData;

public class MainActivity extends Activity implements View.OnClickListener{
	private TextView tv1,tv2,tv3,tv4,tv5 = null;
	private ImageButton setting_bt;
	private ImageButton cart_bt;
	private ImageButton photo_bt;
	private LinearLayout content;
	private FragmentManager fm = null;
	/**
	 * Reassigned on each click, since a committed transaction cannot be reused.
	 */
	private FragmentTransaction ft = null;
	private Drawable mdrawable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		content=(LinearLayout) findViewById(R.id.content);
		tv1 = (TextView) findViewById(R.id.tb1);
		tv2 = (TextView) findViewById(R.id.tb2);
		tv3 = (TextView) findViewById(R.id.tb3);
		tv4 = (TextView) findViewById(R.id.tb4);
		tv5 = (TextView) findViewById(R.id.tb5);
		setting_bt=(ImageButton) findViewById(R.id.setting_bt);
		cart_bt=(ImageButton) findViewById(R.id.cart_bt);
		photo_bt=(ImageButton) findViewById(R.id.photo_bt);
		tv1.setOnClickListener(this);
		tv2.setOnClickListener(this);
		tv3.setOnClickListener(this);
		tv4.setOnClickListener(this);
		tv5.setOnClickListener(this);
		setting_bt.setOnClickListener(this);
		cart_bt.setOnClickListener(this);
		photo_bt.setOnClickListener(this);
		
		fm = this.getFragmentManager();
		ft = fm.beginTransaction(); 
		// The first fragment is shown without calling setTableTextBg, so no tab is highlighted
		// until one is clicked.
		ft.replace(R.id.content, new Fragment1());
		ft.commit();
		mdrawable=getResources().getDrawable(R.drawable.bar_chose_bg);
		// setCompoundDrawables draws using the drawable's bounds, so without these bounds the tab
		// underline would not appear.
		mdrawable.setBounds(0, 0, mdrawable.getMinimumWidth(), mdrawable.getMinimumHeight());
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);  
        // Size of the default display in pixels.
        int width = wm.getDefaultDisplay().getWidth();  
        int height = wm.getDefaultDisplay().getHeight();  
		AppData.glob.setViewWidth(width);
		AppData.glob.setViewHeight(height);
		
		
	}	
 
	@Override
	public void onClick(View v) { 
		// A transaction is begun and committed on every click, including the buttons that replace
		// no fragment, where the commit is empty.
		ft = fm.beginTransaction(); 
		switch (v.getId()) {  
			case R.id.tb1: 
				this.findViewById(R.id.content).setBackgroundColor(getResources().getColor(R.color.bai)); 
				ft.replace(R.id.content, new Fragment1()); 
				setTableTextBg(0);
				break;
			case R.id.tb2:
				this.findViewById(R.id.content).setBackgroundColor(getResources().getColor(R.color.bai)); 
				ft.replace(R.id.content, new Fragment2());
				setTableTextBg(1);
				break;
			case R.id.tb3: 
				// Tab 3 is the only one using the content colour as background; the others use
				// bai.
				this.findViewById(R.id.content).setBackgroundColor(getResources().getColor(R.color.content)); 
				ft.replace(R.id.content, new Fragment3());
				setTableTextBg(2);
				break; 
			case R.id.tb4:
				this.findViewById(R.id.content).setBackgroundColor(getResources().getColor(R.color.bai)); 
				ft.replace(R.id.content, new Fragment4());
				setTableTextBg(3);
				break;
			case R.id.tb5:
				this.findViewById(R.id.content).setBackgroundColor(getResources().getColor(R.color.bai)); 
				ft.replace(R.id.content, new Fragment5());
				setTableTextBg(4);
				break;
			case R.id.setting_bt:     //个人信息
				Intent setting=new Intent(this,UserInfoActivity.class);
				startActivity(setting);
				break;
			case R.id.cart_bt:        //购物车
				Intent cart=new Intent(this,ShoppingCartActivity.class);
				startActivity(cart);
				break;
			case R.id.photo_bt:
				Intent photo=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Request code 1; onActivityResult checks only the result code, not this request
				// code.
				startActivityForResult(photo, 1);
				break;
		} 
		ft.commit(); 
	}
	
	/**
	 * tag is the zero-based tab index: for tag 2, tv3 gets the underline and content colour while
	 * the other four are cleared; a value outside 0 to 4 clears all five.
	 */
	private void setTableTextBg(int tag){
		TextView[] tvs={tv1,tv2,tv3,tv4,tv5};
		for (int i = 0; i < tvs.length; i++) {
			if(tag==i){
				tvs[i].setCompoundDrawables(null, null, null, mdrawable);
				tvs[i].setTextColor(getResources().getColor(R.color.content));
			}else{
				tvs[i].setCompoundDrawables(null, null, null, null);
				tvs[i].setTextColor(getResources().getColor(R.color.umeng_fb_color_btn_normal));
			}
		}
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//photo_bt
		super.onActivityResult(requestCode, resultCode, data); 
		if (resultCode == RESULT_OK) { 
			String status = Environment.getExternalStorageState(); 
			// Without mounted external storage the photo is only logged and not saved.
			if (status.equals(Environment.MEDIA_MOUNTED)){//判断是否有SD卡 
				DateFormat format=new DateFormat();
				// The name is the current date, an underscore and the time from the
				// "yyyyMMdd_kkmmss" pattern, followed by ".jpg"; the same name is shown in the
				// toast.
				String dataString=format.format("yyyyMMdd_kkmmss", Calendar.getInstance(Locale.CHINA))+".jpg";
				Toast.makeText(this, dataString, Toast.LENGTH_LONG).show();
				// With no output location given to the camera, the result bitmap comes back in the
				// "data" extra.
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				FileOutputStream b = null;   
				// mkdirs creates the folder if it is missing; its return value is not checked.
				final File file = new File("/sdcard/myImage/");  
				file.mkdirs();//创建文件夹 
				String fileName = "/sdcard/myImage/"+dataString;//图片名字 
				try {   
				  b = new FileOutputStream(fileName);   
				  // Written at JPEG quality 100, the highest setting.
				  bitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);      
				} catch (FileNotFoundException e) {   
				  e.printStackTrace();   
				} finally {   
				  try {   
				     // the stream stays null when the file could not be opened
				     if (b != null) {
				        b.flush();   
				        b.close();   
				     }
				  } catch (IOException e) {   
				     e.printStackTrace();   
				  }   
				}  
			} else { 
				Log.i("TestFile", "SD card is not avaiable/writeable right now."); 
			} 
	   } 
	}
}
