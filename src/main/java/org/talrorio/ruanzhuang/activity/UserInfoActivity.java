/*
 * Shows the signed-in user's profile, counts and a pie chart of those counts. On each resume, if
 * an OAuth token and secret are both stored, loadUserInfoData shows the progress dialog and posts
 * to a server URL on a new thread. The JSON reply is copied into a map, with the counts in a
 * nested map under "number". That map goes to mUIHandler as message 1, which fills the portrait,
 * name and count labels and calls setData to rebuild the chart. The dialog is closed by the
 * handler or in onDestroy, and onClick sends taps to login, settings, orders or back.
 */
package org.talrorio.ruanzhuang.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.HashMap;

import org.talrorio.ruanzhuang.R;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.BitmapManager;
import org.talrorio.ruanzhuang.util.GetRealURL;
import org.talrorio.ruanzhuang.util.PostUtil;
import org.talrorio.ruanzhuang.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick serves all four views that onCreate registers, telling them apart by view id.
 */
public class UserInfoActivity extends DemoBase implements View.OnClickListener{

	private RelativeLayout head_layout2;
	private Bitmap user_icon_btBitmap;
	private BitmapManager bt;
	/**
	 * These start as empty strings; the handler overwrites them with map values, which are null
	 * when the reply lacked the key.
	 */
	private String user_name = "", user_id = "", user_icon = "",
			zuiyoung_mid = "";

	private ImageView mall_user_image;
	private TextView mall_user_name_text, num_fangan, num_maishou, num_chenshe,
			num_haoyou, num_fav, mall_myinfo_count1, mall_myinfo_count2,
			mall_myinfo_count3, mall_myinfo_count4, mall_myinfo_count5;
	private Button login_bt;
	/**
	 * These stay null until the handler reads them from the "number" map; setData turns each into
	 * a float slice value.
	 */
	private String active_num, design_num, order_num, friend_num, collect_num,
			comment_num;
	/**
	 * Shared by loadUserInfoData (show), the handler and onDestroy (dismiss), so every show is
	 * paired with a later dismiss.
	 */
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_info);

		findViewById(R.id.setting_go_bt1).setOnClickListener(this);
		login_bt = (Button) findViewById(R.id.login_bt);
		login_bt.setOnClickListener(this);
		findViewById(R.id.titile_back_imageview).setOnClickListener(this);
		findViewById(R.id.mall_myinfo_layout2).setOnClickListener(this);
		head_layout2 = (RelativeLayout) findViewById(R.id.head_layout2);

		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载数据...");

		mall_user_image = (ImageView) findViewById(R.id.mall_user_image);
		mall_user_name_text = (TextView) findViewById(R.id.mall_user_name_text);
		num_fangan = (TextView) findViewById(R.id.num_fangan);
		num_maishou = (TextView) findViewById(R.id.num_maishou);
		num_chenshe = (TextView) findViewById(R.id.num_chenshe);
		num_haoyou = (TextView) findViewById(R.id.num_haoyou);
		num_fav = (TextView) findViewById(R.id.num_fav);

		mChart = (PieChart) findViewById(R.id.chart1);
		// With percent values each slice shows its share of the total, e.g. counts 2 and 6 with
		// the rest 0 give 25% and 75%.
		mChart.setUsePercentValues(true);
		mChart.setDescription("");
		mChart.setExtraOffsets(5, 10, 5, 5);
		mChart.setDragDecelerationFrictionCoef(0.95f);
		// setData uses tf for value labels; it is set before any load because onCreate runs before
		// onResume.
		tf = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
		mChart.setCenterTextTypeface(Typeface.createFromAsset(getAssets(),
				"OpenSans-Light.ttf"));
		mChart.setCenterText(generateCenterSpannableText());
		mChart.setDrawHoleEnabled(true);
		mChart.setHoleColor(Color.WHITE);
		mChart.setTransparentCircleColor(Color.WHITE);
		mChart.setTransparentCircleAlpha(110);
		mChart.setHoleRadius(58f);
		mChart.setTransparentCircleRadius(61f);
		mChart.setDrawCenterText(true);
		mChart.setRotationAngle(0);
		mChart.setRotationEnabled(true);
		mChart.setHighlightPerTapEnabled(true);
		// This animation plays on the empty chart; setData later only redraws with invalidate.
		mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

		Legend l = mChart.getLegend();
		l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
		l.setXEntrySpace(7f);
		l.setYEntrySpace(0f);
		l.setYOffset(0f);
	}

	@Override
	public void onResume() {
		// checkIfLogin also switches views, so returning from LoginActivity shows the profile
		// views and reloads the data.
		if (checkIfLogin()) {
			loadUserInfoData();
		}
		super.onResume();
	}

	/**
	 * True only when both token and secret are non-null; otherwise the portrait and name are
	 * hidden and the login button is shown.
	 */
	private boolean checkIfLogin() {
		boolean flag = false;
		if ((AppData.glob.getOauth_token() == null)
				|| (AppData.glob.getOauth_token_secret() == null)) {
			mall_user_image.setVisibility(View.GONE);
			mall_user_name_text.setVisibility(View.GONE);
			login_bt.setVisibility(View.VISIBLE);
		} else {
			mall_user_image.setVisibility(View.VISIBLE);
			mall_user_name_text.setVisibility(View.VISIBLE);
			login_bt.setVisibility(View.GONE);
			flag = true;
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titile_back_imageview:
			finish();
			break;
		case R.id.mall_myinfo_layout2:
			startActivity(new Intent(this, MallOrdereAllOfMyActivity.class));
			break;
		case R.id.login_bt:
			Intent login = new Intent(UserInfoActivity.this,
					LoginActivity.class);
			startActivity(login);

			break;
		
		case R.id.setting_go_bt1:
			
			// Repeats the null check of checkIfLogin without changing any views, so a signed-out
			// user goes to LoginActivity instead of MyInfoActivity.
			if (AppData.glob.getOauth_token() == null
					|| AppData.glob.getOauth_token_secret() == null) {
				
				Intent i = new Intent(UserInfoActivity.this,
						LoginActivity.class);
				startActivity(i);
				
			}else{
				Intent setting = new Intent(UserInfoActivity.this,MyInfoActivity.class);
				startActivity(setting);
			}

			
			break;

		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		// a load still running must not dismiss the dialog after the window is gone
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Each call starts a fresh thread, and onResume calls it on every resume while signed in; the
	 * dialog is shown first, on the main thread.
	 */
	private void loadUserInfoData() {
		dialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				final String url = GetRealURL.getRealUrl(
						(AppData) getApplicationContext(), 30);
				String param = "";
				String jsonString = PostUtil.sendPost3(url, param);

				// If both requests come back blank or the JSON does not parse, maps stays empty;
				// the handler still gets it and dismisses the dialog without changing any labels.
				HashMap<String, Object> maps = new HashMap<String, Object>();
				// retry once when the first request returned nothing
				if (StringUtils.isBlank(jsonString)) {
					jsonString = PostUtil.sendPost3(url, param);
				}
				if (StringUtils.isNotBlank(jsonString)) {
					try {
						JSONObject item = new JSONObject(jsonString);

						// A key is copied only if present, so a missing field is absent from the
						// map and the handler's get returns null for it.
						if (item.has("user_id")) {
							maps.put("user_id", item.getString("user_id"));
						}
						if (item.has("user_name")) {
							maps.put("user_name", item.getString("user_name"));
						}
						if (item.has("email")) {
							maps.put("email", item.getString("email"));
						}
						if (item.has("password")) {
							maps.put("password", item.getString("password"));
						}
						if (item.has("phone_mob")) {
							maps.put("phone_mob", item.getString("phone_mob"));
						}
						if (item.has("portrait")) {
							maps.put("portrait", item.getString("portrait"));
						}
						if (item.has("zuiyoung_mid")) {
							maps.put("zuiyoung_mid",
									item.getString("zuiyoung_mid"));
						}
						if (item.has("real_name")) {
							maps.put("real_name", item.getString("real_name"));
						}
						if (item.has("integralcount")) {
							maps.put("integralcount",
									item.getString("integralcount"));
						}
						if (item.has("br_account")) {
							maps.put("br_account",
									item.getString("br_account"));
						}
						// The counts have their own try, so a bad "number" object drops only the
						// counts and keeps the fields already copied.
						if (item.has("number")) {
							try {
								JSONObject num = item.getJSONObject("number");
								HashMap<String, String> num_map = new HashMap<String, String>();
								if (num.has("design_num")) {
									num_map.put("design_num",
											num.getString("design_num"));
								}
								if (num.has("order_num")) {
									num_map.put("order_num",
											num.getString("order_num"));
								}
								if (num.has("friend_num")) {
									num_map.put("friend_num",
											num.getString("friend_num"));
								}
								if (num.has("collect_num")) {
									num_map.put("collect_num",
											num.getString("collect_num"));
								}
								if (num.has("comment_num")) {
									num_map.put("comment_num",
											num.getString("comment_num"));
								}
								if (num.has("active_num")) {
									num_map.put("active_num",
											num.getString("active_num"));
								}
								// num_map holds only the count keys the reply had; any other key
								// reads back as null later.
								maps.put("number", num_map);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// What 1 matches case 1 in mUIHandler, which runs on the main thread because the
				// handler is built when the activity is created there.
				Message msg = mUIHandler.obtainMessage(1);
				msg.obj = maps;
				msg.sendToTarget();
				Looper.myLooper().quit();
				Looper.loop();
			}

		}).start();
	}

	/**
	 * Runs on the main thread and is the only place the views and chart take server data.
	 */
	private Handler mUIHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;

					String img_url = "";
					if (StringUtils.isNotBlank((String) map.get("portrait"))) {

						// A portrait starting with "http" is used as is; any other value is
						// appended to the fixed image base, e.g. "a/1.jpg" becomes that base plus
						// "a/1.jpg".
						if (((String) map.get("portrait")).trim()
								.startsWith("http")) {
							img_url = (String) map.get("portrait");
						} else {
							img_url = "http://images.example/"
									+ map.get("portrait");
						}
						if (StringUtils.isNotBlank(img_url)) {
							BitmapManager bt = new BitmapManager();
							bt.loadBitmap(img_url, mall_user_image, 30);
						}
					}
					// The label changes only for a non-blank name, so a blank reply keeps the
					// previous text.
					if (StringUtils.isNotBlank((String) map.get("user_name"))) {
						mall_user_name_text.setText((String) map
								.get("user_name"));
					}
					user_name = (String) map.get("user_name");
					user_id = (String) map.get("user_id");
					user_icon = img_url;
					zuiyoung_mid = (String) map.get("zuiyoung_mid");

					// Labels and chart change only when the reply had "number".
					if (map.containsKey("number")) {
						HashMap<String, String> num_map = (HashMap<String, String>) map
								.get("number");
						design_num = num_map.get("design_num");
						order_num = num_map.get("order_num");
						friend_num = num_map.get("friend_num");
						collect_num = num_map.get("collect_num");
						comment_num = num_map.get("comment_num");
						active_num = num_map.get("active_num");
						// fangan shows design, maishou order, chenshe active, haoyou friend and
						// fav collect; comment_num appears only as a chart slice.
						num_fangan.setText(design_num);
						num_maishou.setText(order_num);
						num_chenshe.setText(active_num);
						num_haoyou.setText(friend_num);
						num_fav.setText(collect_num);
						// count 5 makes the label loop give six x-values, one for each of the six
						// entries.
						setData(5, 100);

					}

				}
				// Dismissed for every message 1, even with an empty map, so a failed load still
				// closes the dialog.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			}

		}

	};
	
	private SpannableString generateCenterSpannableText() {

		SpannableString s = new SpannableString("个人身份特质");
		// The span end of 6 is the length of the six-character string, so the whole center text is
		// drawn 1.7 times larger.
		s.setSpan(new RelativeSizeSpan(1.7f), 0, 6, 0);
		return s;
	}
	
	private PieChart mChart;
	private Typeface tf;

	/**
	 * Builds the pie from the six counts, in the order design, active, order, comment, friend,
	 * collect; entry i is the slice of label i. A count the reply lacks or that is not a number
	 * gives a slice of 0.
	 */
	private void setData(int count, float range) {

		ArrayList<Entry> yVals1 = new ArrayList<Entry>();
		Log.d("UserInfo", "design_num + "+design_num);
		yVals1.add(new Entry(count(design_num), 0));
		yVals1.add(new Entry(count(active_num), 1));
		yVals1.add(new Entry(count(order_num), 2));
		yVals1.add(new Entry(count(comment_num), 3));
		yVals1.add(new Entry(count(friend_num), 4));
		yVals1.add(new Entry(count(collect_num), 5));
		Log.d("UserInfo", "#####yVals1 is \n"+yVals1.toString());

		ArrayList<String> xVals = new ArrayList<String>();

		// i runs from 0 to count, giving count + 1 labels, and the modulo wraps to the start of
		// mParties if it has fewer.
		for (int i = 0; i < count + 1; i++)
			xVals.add(mParties[i % mParties.length]);

		PieDataSet dataSet = new PieDataSet(yVals1, "特征分布");
		dataSet.setSliceSpace(3f);
		dataSet.setSelectionShift(5f);

		// The palettes are joined end to end and the data set takes colors by slice index, so the
		// six slices use the first six colors.
		ArrayList<Integer> colors = new ArrayList<Integer>();

		for (int c : ColorTemplate.VORDIPLOM_COLORS)
			colors.add(c);

		for (int c : ColorTemplate.JOYFUL_COLORS)
			colors.add(c);

		for (int c : ColorTemplate.COLORFUL_COLORS)
			colors.add(c);

		for (int c : ColorTemplate.LIBERTY_COLORS)
			colors.add(c);

		for (int c : ColorTemplate.PASTEL_COLORS)
			colors.add(c);

		colors.add(ColorTemplate.getHoloBlue());

		dataSet.setColors(colors);


		// Labels and entries pair up by x-index, so label i names entry i.
		PieData data = new PieData(xVals, dataSet);
		data.setValueFormatter(new PercentFormatter());
		data.setValueTextSize(11f);
		data.setValueTextColor(Color.WHITE);
		data.setValueTypeface(tf);
		mChart.setData(data);

		// Clears any slice highlighted on the previous data before the redraw.
		mChart.highlightValues(null);

		mChart.invalidate();
	}

	/**
	 * Float.valueOf is unboxed to float, e.g. "3.5" gives 3.5f and "abc" gives 0.
	 */
	private static float count(String num) {
		try {
			return num == null ? 0 : Float.valueOf(num);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

}
