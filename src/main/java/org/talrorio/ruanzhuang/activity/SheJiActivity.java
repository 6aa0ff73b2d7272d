/*
 * Lets the user compose a design on a picture. onCreate loads a base bitmap from a local path or a
 * URL; menus apply crop, rotate, resize, mirror, frame, sticker, effect and tone edits; and a side
 * drawer lists goods and backgrounds to tap onto the image. Edits write to mTmpBmp while mBitmap
 * holds the last committed result; the step-save button commits and the step-cancel button
 * reverts. Worker threads fetch JSON and post results to mUIHandle, which fills the shared grid
 * rows and closes pDialog. Saving chains doUploadBitmap, message 4 with a design id, the
 * description dialog, loadUploadFanAn and message 5.
 */
package org.talrorio.ruanzhuang.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jacp.image.util.EditImage;
import com.jacp.image.util.ImageFrameAdder;
import com.jacp.image.util.ImageSpecific;
import com.jacp.image.util.ReverseAnimation;
import com.jacp.image.view.CropImageView;
import com.jacp.image.view.ToneView;
import com.jacp.image.view.menu.MenuView;
import com.jacp.image.view.menu.OnMenuClickListener;
import com.jacp.image.view.menu.SecondaryListMenuView;
import com.jacp.image.view.menu.ToneMenuView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.talrorio.ruanzhuang.R;
import org.talrorio.ruanzhuang.adapter.HorizontalListViewAdapter;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.BitmapManager;
import org.talrorio.ruanzhuang.util.GetRealURL;
import org.talrorio.ruanzhuang.util.PostUtil;
import org.talrorio.ruanzhuang.util.StringUtils;
import org.talrorio.ruanzhuang.widget.HorizontalListView;
import org.talrorio.ruanzhuang.widget.MyGridView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as listener for the three tone seek bars and for item taps on both the horizontal
 * background list and the goods grid; onItemClick tells these sources apart only by tv_tab, not by
 * the parent view.
 */
public class SheJiActivity extends Activity implements SeekBar.OnSeekBarChangeListener,
		AdapterView.OnItemClickListener {

	/**
	 * Built in onCreate on the main thread; the effect worker in imageSpecific sends it an empty
	 * message, on which it closes the effect progress dialog and shows mTmpBmp.
	 */
	private Handler mHandler = null;

	private ProgressDialog mProgress; // 图像处理中

	private ProgressDialog mProgressDialog; // 保存图片中

	/**
	 * Last committed image: resetToOriginal falls back to it, addFrame draws on it, the step-save
	 * button replaces it with mTmpBmp, and doUploadBitmap uploads it.
	 */
	private Bitmap mBitmap;

	/**
	 * Working image that every edit writes to; after resetToOriginal it is the same object as
	 * mBitmap, while onCreate and background loads make it a mutable ARGB_8888 copy instead.
	 */
	private Bitmap mTmpBmp;

	private CropImageView mImageView;

	/**
	 * View size recorded on step-save and before each rotate; reverse uses half of each as the
	 * flip pivot and falls back to the live view size while they are still 0.
	 */
	private int mImageViewWidth, mImageViewHeight;

	/**
	 * Holds the STATE_ value stored by prepare; the step-save and step-cancel branches compare it
	 * by equality to choose how to commit or undo, and any value they do not name commits mTmpBmp
	 * unchanged.
	 */
	private int mState; // 图片编辑的状态, 剪切/涂鸦..

	private EditImage mEditImage; // 图像剪切/旋转/缩放等

	private ImageSpecific mImageSpecific; // 图像特效

	private ImageFrameAdder mImageFrame; // 涂鸦/添加边框

	public DrawerLayout drawerLayout;

	private RelativeLayout right_xiaoxi_layout;

	/**
	 * True while the right drawer is fully open, kept by DrawerLayoutStateListener, so
	 * openRightLayout can toggle the drawer.
	 */
	private boolean isDirection_right = false;

	private View showView;

	private ActionBarDrawerToggle drawerbar;

	private ReverseAnimation mReverseAnim;

	private MenuView mMenuView; // 主菜单

	private SecondaryListMenuView mSecondaryListMenu; // 二级菜单

	private ToneMenuView mToneMenu;

	private ToneView mToneView;

	private View mSaveAll; // 保存所有修改的ImageView

	private View mSaveStep; // 保存每一小步的ImageView

	public boolean mSaving;

	public boolean mWaitingToPick;

	private Button save; // 保存所有修改

	private Button save_step; // 保存每一小步修改

	private Button cancel; // 取消

	private Button cancel_step; // 取消每一小步修改

	private ProgressDialog pDialog;

	private HorizontalListView background_list;

	/**
	 * Both lists receive the same full URL for each background row; bk_list feeds the horizontal
	 * list adapter, while onItemClick indexes bk_list_big by the tapped position on the background
	 * tab.
	 */
	private ArrayList<String> bk_list;
	private ArrayList<String> bk_list_big; // 大图

	/**
	 * Ids of placed goods in placing order; step-cancel of a sticker removes the newest, and
	 * loadUploadFanAn joins them for the plan upload.
	 */
	private ArrayList<String> goods_list; // 选择了的商品ID

	private HorizontalListViewAdapter bk_adapter;

	/**
	 * Rows shown by the grid on both the goods and background tabs: goods rows are the parsed JSON
	 * maps, background rows carry default_image set to the file path and goods_id "0". The adapter
	 * holds this same list object, so handler changes appear after notifyDataSetChanged.
	 */
	private List mList;

	// 图片缓存
	private BitmapManager bm;

	private MyGridView grid_mall_rexiao;

	private TextView tv_goods; // 商品变量

	private TextView tv_background; // 背景图变量

	private TextView tv_fav; // 方案变量

	/**
	 * 1 is goods, 2 backgrounds, 3 plans; onClick changes it and colours the labels from it, and
	 * onItemClick reads it to decide what a tap means.
	 */
	private int tv_tab = 1; // 默认商品列表显示

	private PopupWindow popup;

	// 从网络获得的背景图bitmap
	private Bitmap bkBitmap;

	/**
	 * Grid adapter over mList, refreshed by every load message that changes the rows.
	 */
	private GridItemAdapter mAdapter; // 热销商品适配器

	/**
	 * Maps each full image URL to its decoded bitmap; both getBitmapFromUrl methods fill it, a
	 * goods tap looks its picture up here, and onDestroy recycles every entry.
	 */
	private HashMap<String, Bitmap> hashmap = new HashMap<String, Bitmap>();// 图片缓存key/bitmap

	/**
	 * Load kinds passed to loadBkData and loadGoodsData: INIT adds rows only into an empty grid,
	 * FRESH replaces the rows, MORE appends; goods loads add 6 to reach messages 7 to 9.
	 */
	private final int LOAD_INIT_DATA = 1;
	private final int LOAD_FRESH_DATA = 2;
	private final int LOAD_MORE_DATA = 3;

	/**
	 * Created with the no-argument Handler constructor while the activity is built on the main
	 * thread, so its cases run there; worker threads hand it parsed results in msg.obj. Every case
	 * ends by dismissing pDialog, even when msg.obj is null.
	 */
	private Handler mUIHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_INIT_DATA:
				if (msg.obj != null) {
					ArrayList<HashMap<String, String>> lists = (ArrayList<HashMap<String, String>>) msg.obj;
					// The empty-grid check keeps an initial reply from doubling rows another load
					// already added; default_image gets the bare file path, so the grid adapter
					// prefixes it with the same host as bk_list_big.
					if (mList.isEmpty() && !lists.isEmpty()) {
						for (int i = 0; i < lists.size(); i++) {
							bk_list.add("http://shop.example/"
									+ lists.get(i).get("file_path"));

							bk_list_big.add("http://shop.example/"
									+ lists.get(i).get("file_path")); // 大图

							HashMap<String, String> maps = new HashMap<String, String>();
							maps.put("default_image",
									lists.get(i).get("file_path"));
							maps.put("goods_id", "0");
							mList.add(maps);
						}
						mAdapter.notifyDataSetChanged();
					}
				}

				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}

				break;
			case LOAD_FRESH_DATA:
				if (msg.obj != null) {
					ArrayList<HashMap<String, String>> lists = (ArrayList<HashMap<String, String>>) msg.obj;
					if (!lists.isEmpty()) {
						// mList is emptied before the new rows go in. A reply with no rows empties
						// the grid too, as it holds the goods tab's rows, which a tap would read
						// as backgrounds.
						mList.removeAll(mList);
						for (int i = 0; i < lists.size(); i++) {
							bk_list.add("http://shop.example/"
									+ lists.get(i).get("file_path"));

							bk_list_big.add("http://shop.example/"
									+ lists.get(i).get("file_path")); // 大图

							HashMap<String, String> maps = new HashMap<String, String>();
							maps.put("default_image",
									lists.get(i).get("file_path"));
							maps.put("goods_id", "0");
							mList.add(maps);
						}
						mAdapter.notifyDataSetChanged();
					} else {
						mList.removeAll(mList);
						mAdapter.notifyDataSetChanged();
					}
				}

				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}

				break;
			case LOAD_MORE_DATA:
				if (msg.obj != null) {
					ArrayList<HashMap<String, String>> lists = (ArrayList<HashMap<String, String>>) msg.obj;
					// Appends after the current rows without clearing either list or the grid.
					if (!lists.isEmpty()) {
						for (int i = 0; i < lists.size(); i++) {
							bk_list.add("http://shop.example/"
									+ lists.get(i).get("file_path"));
							bk_list_big.add("http://shop.example/"
									+ lists.get(i).get("file_path")); // 大图
							HashMap<String, String> maps = new HashMap<String, String>();
							maps.put("default_image",
									lists.get(i).get("file_path"));
							maps.put("goods_id", "0");
							mList.add(maps);
						}
						mAdapter.notifyDataSetChanged();
					}
				}

				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}

				break;
			case 4: // 位图上传结果
				if (msg.obj != null) {
					HashMap<String, String> maps = (HashMap<String, String>) msg.obj;
					// Only status "1" with a non-blank design_id moves on to the description
					// dialog, keeping the id in design_id for loadUploadFanAn; any other reply
					// just closes the progress dialog.
					if (maps.containsKey("status")
							&& maps.get("status").equals("1")) {
						design_id = maps.get("design_id");
						if (StringUtils.isNotBlank(design_id)) {
							loadUploadFan();
						}
					}
				}

				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}

				break;
			case 5: // 方案上传结果
				if (msg.obj != null) {
					HashMap<String, String> maps = (HashMap<String, String>) msg.obj;
					// A reply that was blank or failed to parse arrives as an empty map, so it takes
					// the else branch and shows the fixed failure toast.
					if (maps.containsKey("status")
							&& maps.get("status").equals("1")) {
						// On success the server's own message text is shown.
						Toast.makeText(SheJiActivity.this, maps.get("message"),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(SheJiActivity.this,
								"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd!",
								Toast.LENGTH_LONG).show();
					}
				}

				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}

				break;
			case 7: // 商品初始数据
				if (msg.obj != null) {
					ArrayList<HashMap<String, String>> lists = (ArrayList<HashMap<String, String>>) msg.obj;
					// Goods rows go in as parsed, so each keeps its own goods_id and
					// default_image; the empty check drops a late initial reply once rows exist.
					if (mList.isEmpty() && !lists.isEmpty()) {
						mList.addAll(lists);
						mAdapter.notifyDataSetChanged();
					}
				}

				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}

				break;
			case 8: // 商品刷新数据
				if (msg.obj != null) {
					ArrayList<HashMap<String, String>> lists = (ArrayList<HashMap<String, String>>) msg.obj;
					// A reply with no rows empties the grid too, as it holds the background
					// tab's rows, which a tap would place as goods.
					if (!lists.isEmpty()) {
						mList.removeAll(mList);
						mList.addAll(lists);
						mAdapter.notifyDataSetChanged();
					} else {
						mList.removeAll(mList);
						mAdapter.notifyDataSetChanged();
					}
				}

				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}

				break;
			case 9: // 商品更多数据
				if (msg.obj != null) {
					ArrayList<HashMap<String, String>> lists = (ArrayList<HashMap<String, String>>) msg.obj;
					// Appends after the current rows without clearing.
					if (!lists.isEmpty()) {
						mList.addAll(lists);
						mAdapter.notifyDataSetChanged();
					}
				}

				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Icons and labels pair by index, and the order must match editListener's positions: 0 crop, 1
	 * rotate, 2 resize, 3 mirror.
	 */
	private final int[] EDIT_IMAGES = new int[] {
			R.drawable.ic_menu_crop,
			R.drawable.ic_menu_rotate_left,
			R.drawable.ic_menu_mapmode,
			R.drawable.btn_rotate_horizontalrotate, };

	private final int[] EDIT_TEXTS = new int[] { R.string.crop, R.string.rotate,
			R.string.resize, R.string.reverse_transform };
	// 涂鸦和边框
	private final int[] FRAME_IMAGE = new int[] {
			R.drawable.btn_mainmenu_frame_normal,
			R.drawable.btn_mainmenu_color_normal,
			R.drawable.old_remember};

	private final int[] FRAME_TEXTS = new int[] { R.string.frame,
			R.string.doodle, R.string.specific };

	/**
	 * Position 0 rotates by -90 degrees and position 1 by 90 in rotateListener; ROTATE_TEXTS pairs
	 * by index.
	 */
	private final int[] ROTATE_IMGRES = new int[] { R.drawable.ic_menu_rotate_left,
			R.drawable.ic_menu_rotate_right };

	private final int[] ROTATE_TEXTS = new int[] { R.string.rotate_left,
			R.string.rotate_right };

	/**
	 * Positions 0 to 2 give scales 1/2, 1/3 and 1/4 in resizeListener.
	 */
	private final int[] RESIZE_TEXTS = new int[] {
			R.string.resize_one_to_two, R.string.resize_one_to_three,
			R.string.resize_one_to_four };
	// 装饰图
	private final int[] FRAME_ADD_IMAGES = new int[] {
			R.drawable.frame_around1, R.drawable.frame_around2,R.drawable.frame_small1 };

	// 涂鸦装饰（图片）
	private final int[] FRAME_DOODLE = new int[] { R.drawable.cloudy,
			R.drawable.qipao1, R.drawable.qipao2 };

	// 镜像
	private final int[] EDIT_REVERSE = new int[] {
			R.drawable.btn_rotate_horizontalrotate,
			R.drawable.btn_rotate_verticalrotate };

	/**
	 * Menu kinds matched in initMenu and initSecondaryMenu; the values only need to differ from
	 * one another within those switches.
	 */
	private final int FLAG_TONE = 1;

	private final int FLAG_FRAME = 2; // 涂鸦和边框

	private final int FLAG_FRAME_ADD = 7; //装饰图

	private final int FLAG_FRAME_DOODLE = 8; // 涂鸦装饰图

	private final int FLAG_FRAME_SPECIFIC = 11; // 图像特效

	private final int FLAG_EDIT = 3; // 图像编辑 //剪切,旋转,缩放,镜像

	private final int FLAG_EDIT_CROP = 4;

	private final int FLAG_EDIT_ROTATE = 5;

	private final int FLAG_EDIT_RESIZE = 6;

	private final int FLAG_EDIT_REVERSE = 9;

	/**
	 * Tool states stored in mState by prepare and compared by equality in onClick.
	 */
	private final int STATE_CROP = 1;

	private final int STATE_DOODLE = 2;

	private final int STATE_NONE = 4;

	private final int STATE_TONE = 8;

	private final int STATE_REVERSE = 16;

	/**
	 * Set from a successful message 4 and sent as the first field of the plan upload.
	 */
	private String design_id;

	/**
	 * Comma-joined goods ids built in loadUploadFanAn from goods_list.
	 */
	private String goods_id = "";

	/**
	 * Quantity list built alongside goods_id, one entry per goods.
	 */
	private String number = "";

	/**
	 * Effect index last chosen in specificListener; -1 until one is chosen.
	 */
	private int specFlag = -1;

	/**
	 * Reads the "tag" extra to choose between a local file and a network image, then wires the
	 * image view, drawer, lists and tab labels, and starts the first goods load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before any edit can start an effect thread that posts to it.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				closeProgress();
				reset();
			}
		};

		// Both window calls come before setContentView, as requestWindowFeature must be called
		// before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_she_ji);

		// mSaveStep and save_step look up the same id, so the step bar and the step-save button
		// are one view.
		mSaveAll = findViewById(R.id.save_all);
		mSaveStep = findViewById(R.id.save_step);

		save = (Button) findViewById(R.id.save);
		save_step = (Button) findViewById(R.id.save_step);

		cancel = (Button) findViewById(R.id.cancel);
		cancel_step = (Button) findViewById(R.id.cancel_step);

		goods_list = new ArrayList<String>();

		// One shared dialog for every list load and upload; each mUIHandle case dismisses it.
		pDialog = new ProgressDialog(SheJiActivity.this);

		bm = new BitmapManager();

		mImageView = (CropImageView) findViewById(R.id.crop_image);
		notify_data = (TextView) findViewById(R.id.notify_data);

		// 判断上个页面传递过来的是网络还是本地图片
		Intent intent = getIntent();

		// "local" takes a file path from "path"; any other tag reads an image URL from
		// "image_url".
		if (intent.getStringExtra("tag").equals("local")) {
			// 从本地传递过来
			String mPath = intent.getStringExtra("path");

			Log.d("app.debug", "MainActivity--->path=" + mPath);

			if (mPath == null) {
				// 未选择图片则关闭Activity
				Toast.makeText(SheJiActivity.this, R.string.load_failure,
						Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			// 将bitmap取出
			mBitmap = BitmapFactory.decodeFile(mPath);
			if (mBitmap == null) {
				// 不是可读的图片也关闭Activity
				Toast.makeText(SheJiActivity.this, R.string.load_failure,
						Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			// The editing helpers receive mBitmap while edits go to this mutable copy, so the
			// committed pixels stay as they are until a step is saved.
			mTmpBmp = mBitmap.copy(Bitmap.Config.ARGB_8888, true);

			mImageView.setImageBitmap(mBitmap);
			mImageView.setImageBitmapResetBase(mBitmap, true);
			mEditImage = new EditImage(this, mImageView, mBitmap);
			mImageFrame = new ImageFrameAdder(this, mImageView, mBitmap);

			mImageView.setEditImage(mEditImage);
		} else {
			// 要显示的图像URL
			String url_big = intent.getStringExtra("image_url");

			Log.d("app.debug", "=======" + url_big);

			// With a blank URL nothing is loaded, and mEditImage and mImageFrame stay unset.
			if (StringUtils.isNotBlank(url_big)) {
				pDialog.setMessage("\ufffd\ufffd\ufffd\u06bc\ufffd\ufffd\ufffd\u037c\u01ac...");
				pDialog.show();
				// getBitmapFromUrl sets bkBitmap from the cache at once or from downloadImage's
				// return value; a download that finishes later replaces mBitmap and mTmpBmp again
				// in its callback.
				getBitmapFromUrl(url_big, mImageView);
				mBitmap = bkBitmap;
				mTmpBmp = mBitmap.copy(Bitmap.Config.ARGB_8888, true);

				mImageView.setImageBitmap(mBitmap);
				mImageView.setImageBitmapResetBase(mBitmap, true);
				mEditImage = new EditImage(this, mImageView, mBitmap);
				mImageFrame = new ImageFrameAdder(this, mImageView, mBitmap);

				mImageView.setEditImage(mEditImage);
			}

		}

		mImageSpecific = new ImageSpecific(this);
		// 横向列表
		background_list = (HorizontalListView) findViewById(R.id.background_list);

		// 背景列表数据
		bk_list = new ArrayList<String>();
		bk_list_big = new ArrayList<String>(); // 大图列表数据

		bk_adapter = new HorizontalListViewAdapter(getApplicationContext(),
				null, bk_list);
		background_list.setAdapter(bk_adapter);
		// Taps on this list and on the grid below both reach this activity's single onItemClick.
		background_list.setOnItemClickListener(SheJiActivity.this);

		View root = getLayoutInflater().inflate(R.layout.popup, null);

		// Popup sized to the view width and height stored in AppData.glob.
		popup = new PopupWindow(root, AppData.glob.getViewWidth(),
				AppData.glob.getViewHeight());

		// 获取侧边栏
		drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
		// A transparent scrim keeps the design undimmed while the drawer is open.
		drawerLayout.setScrimColor(Color.TRANSPARENT);

		right_xiaoxi_layout = (RelativeLayout) findViewById(R.id.main_right_drawer_layout);
		showView = right_xiaoxi_layout;

		drawerLayout.setDrawerListener(new DrawerLayoutStateListener());

		// 商品列表
		grid_mall_rexiao = (MyGridView) findViewById(R.id.grid_mall_rexiao);
		mList = new ArrayList();
		mAdapter = new GridItemAdapter(this, mList);
		grid_mall_rexiao.setAdapter(mAdapter);
		grid_mall_rexiao.setOnItemClickListener(SheJiActivity.this);

		// 侧边标签
		tv_goods = (TextView) findViewById(R.id.tv_goods);

		tv_background = (TextView) findViewById(R.id.tv_background);
		tv_fav = (TextView) findViewById(R.id.tv_fav);

		// The initial goods load arrives as message 7 and fills the still-empty grid.
		loadGoodsData(LOAD_INIT_DATA);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Toggles the right drawer from isDirection_right, which the drawer listener updates only once
	 * the drawer is fully open or fully closed.
	 */
	public void openRightLayout() {
		if (isDirection_right == false) {
			drawerLayout.openDrawer(right_xiaoxi_layout);
		} else {
			drawerLayout.closeDrawer(right_xiaoxi_layout);
		}
	}

	/**
	 * 加载背景图数据
	 */
	private void loadBkData(final int what) {
		// Runs the background-picture request (GetRealURL id 26, empty body) on a worker thread
		// and posts the parsed rows to mUIHandle as message what, 1 to 3.
		pDialog.setMessage("\ufffd\ufffd\ufffd\u06bc\ufffd\ufffd\u0631\ufffd\ufffd\ufffd\u037c\u01ac...");
		pDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();

				AppData appData = (AppData) getApplicationContext();
				String getUrl = GetRealURL.getRealUrl(appData, 26);

				String postUrl = "";
				// 发送请求
				String allData = PostUtil.sendPost(getUrl, postUrl);
				ArrayList<HashMap<String, String>> m_List = new ArrayList<HashMap<String, String>>();

				Log.d("app.debug", "======" + getUrl);

				if (StringUtils.isNotBlank(allData)) {
					try {
						JSONArray array = new JSONArray(allData);
						// Each row keeps only the keys present in the JSON; a JSONException
						// partway keeps the rows parsed before it, so a bad fourth item leaves
						// three rows.
						for (int i = 0; i < array.length(); i++) {
							HashMap<String, String> maps = new HashMap<String, String>();
							JSONObject item = array.getJSONObject(i);

							if (item.has("back_id")) {
								maps.put("back_id", item.getString("back_id"));
							}

							if (item.has("user_id")) {
								maps.put("user_id", item.getString("user_id"));
							}

							if (item.has("back_name")) {
								maps.put("back_name",
										item.getString("back_name"));
							}

							if (item.has("file_path")) {
								maps.put("file_path",
										item.getString("file_path"));
							}

							if (item.has("thumb_path")) {
								maps.put("thumb_path",
										item.getString("thumb_path"));
							}

							if (item.has("file_name")) {
								maps.put("file_name",
										item.getString("file_name"));
							}

							if (item.has("file_type")) {
								maps.put("file_type",
										item.getString("file_type"));
							}

							if (item.has("file_size")) {
								maps.put("file_size",
										item.getString("file_size"));
							}

							if (item.has("add_time")) {
								maps.put("add_time", item.getString("add_time"));
							}

							m_List.add(maps);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Sent for a blank or unreadable reply too, so the handler closes the dialog.
				Message message = mUIHandle.obtainMessage(what);
				message.obj = m_List;
				message.sendToTarget();
				// quit is called before loop, so loop finds the queue already quitting, returns at
				// once, and the thread ends.
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();

	}

	/**
	 * 弹出方案描述对话框
	 */
	private void loadUploadFan() {
		// The confirm button goes on to loadUploadFanAn only when both title and content are
		// non-blank; otherwise a toast shows and nothing is sent. The other button only closes the
		// dialog.
		LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(R.layout.upload_dialog,
				(ViewGroup) findViewById(R.id.upload_dialog));

		new AlertDialog.Builder(SheJiActivity.this).setTitle("\ufffd\ufffd\ufffd\u6dfd\ufffd\ufffd")
				.setView(layout)
				.setPositiveButton("\ufffd\ufffd\ufffd\ufffd", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String title = ((EditText) layout
								.findViewById(R.id.title)).getText()
								.toString();

						String content = ((EditText) layout
								.findViewById(R.id.content)).getText()
								.toString();

						if (StringUtils.isNotBlank(title)
								&& StringUtils.isNotBlank(content)) {

							loadUploadFanAn(title, content);
						} else {
							Toast.makeText(SheJiActivity.this,
									"\ufffd\ufffd\ufffd\ufffd\u0434\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u037d\ufffd\ufffd\ufffd",
									Toast.LENGTH_LONG).show();
						}
					}
				}).setNegativeButton("\u0221\ufffd\ufffd", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	/**
	 * 上传方案
	 */
	private void loadUploadFanAn(final String title, final String content) {

		// ArrayList.toString separates with a comma and a space, so ids 12 and 15 give "12, 15"
		// once the brackets are stripped.
		goods_id = goods_list.toString().replace("[", "").replace("]", "");

		// 每个商品数量为1
		number = "";
		// One "1" per goods, comma-joined: three goods give "1,1,1", and none gives an empty
		// string.
		for (int i = 0; i < goods_list.size(); i++) {
			if (i == 0) {
				number += "1";
			} else {
				number += "," + 1;
			}
		}

		pDialog.setMessage("\ufffd\ufffd\ufffd\u06b1\ufffd\ufffd\u6dfd\ufffd\ufffd...");
		pDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();

				AppData appData = (AppData) getApplicationContext();
				// The plan upload uses GetRealURL id 29; design_id, title and text pass through
				// encodeFormValue, while goods_id, number and the user id go in as they are.
				String getUrl = GetRealURL.getRealUrl(appData, 29);

				String postUrl = "&design_id=" + encodeFormValue(design_id)
						+ "&title=" + encodeFormValue(title)
						+ "&introduce=" + encodeFormValue(content) + "&goods_id=" + goods_id
						+ "&number=" + number + "&user_id=" + appData.getUid();

				// 发送请求
				String allData = PostUtil.sendPost(getUrl, postUrl);
				HashMap<String, String> maps = new HashMap<String, String>();

				Log.d("app.debug", "======" + getUrl + postUrl);

				if (StringUtils.isNotBlank(allData)) {
					try {
						JSONObject item = new JSONObject(allData);

						if (item.has("status")) {
							maps.put("status", item.getString("status"));
						}

						if (item.has("message")) {
							maps.put("message", item.getString("message"));
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// A blank reply sends the empty map too, so the failure toast shows and the dialog
				// closes.
				Message msg = mUIHandle.obtainMessage(5);
				msg.obj = maps;
				msg.sendToTarget();

				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
	}

	/**
	 * Returns "" for null and otherwise the UTF-8 form encoding, so "a b&c" becomes "a+b%26c".
	 * Every Java platform must support UTF-8, so the catch only rewraps an exception that does not
	 * occur in practice.
	 */
	static String encodeFormValue(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Click handler for the step and whole-image buttons, drawer buttons, edit menus and tab
	 * labels. Cases that return skip the tab colouring below; cases that break go on to recolour
	 * the labels and call showTab.
	 */
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.save_step:
			// Merges the pending step into mTmpBmp by state: crop and sticker states ask their
			// helpers for the merged bitmap, tone takes the tone view's result, and mirror only
			// stops the animation because reverse already flipped mTmpBmp. Rotate, resize, frame
			// and effect leave mTmpBmp as it is.
			if (mState == STATE_CROP) {

				mTmpBmp = mEditImage.cropAndSave(mTmpBmp);

			} else if (mState == STATE_DOODLE) {

				mTmpBmp = mImageFrame.combinate(mTmpBmp);

			} else if (mState == STATE_TONE) {

				// 饱和度、色相等，直接返回
				mTmpBmp = mToneView.getBitmap();

			} else if (mState == STATE_REVERSE) {

				mReverseAnim.cancel();
				mReverseAnim = null;
			}
			// From here the step is the new base that resetToOriginal and later edits start from.
			mBitmap = mTmpBmp;

			save_step.setVisibility(View.GONE);
			save.setVisibility(View.VISIBLE);
			cancel_step.setVisibility(View.GONE);
			cancel.setVisibility(View.VISIBLE);

			reset();
			mEditImage.mSaving = true;

			// 记忆上一次的剪切框大小
			mImageViewWidth = mImageView.getWidth();
			// Together with the width above, remembered so a later reverse pivots around this
			// size.
			mImageViewHeight = mImageView.getHeight();

			return;
		case R.id.save:

			// Uploads mBitmap, so an edit not yet step-saved is left out.
			doUploadBitmap();

			return;

		case R.id.cancel:
			setResult(RESULT_CANCELED);
			finish();
			return;

		case R.id.cancel_step:
			// Undoes the pending step according to its state; resetToOriginal below then points
			// mTmpBmp back at the committed image.
			if (mState == STATE_CROP) {

				mEditImage.cropCancel();

			} else if (mState == STATE_DOODLE) {
				// 此处为涂鸦
				mImageFrame.cancelCombinate();

				// Drops the id of the cancelled goods, the newest one, and shows the whole-cancel
				// button again, so a second tap cannot drop the id of a goods already committed.
				if (!goods_list.isEmpty()) {
					goods_list.remove(goods_list.size() - 1);
				}
				cancel.setVisibility(View.VISIBLE);
				cancel_step.setVisibility(View.GONE);
			} else if(mState == STATE_REVERSE) {

				mReverseAnim.cancel();
			}

			// 重新载入上一张图片
			resetToOriginal();
			return;

		case R.id.jiaju_list_bt:

			// Hidden while the drawer is open; onDrawerClosed shows it again.
			findViewById(R.id.jiaju_list_bt).setVisibility(View.GONE);
			openRightLayout();
			break;

		case R.id.jiaju_list_bt1:
			openRightLayout();
			break;

		case R.id.tone:
			initTone();
			showSaveStep();
			return;

		case R.id.edit:
			initMenu(FLAG_EDIT);
			return;

		case R.id.frame:
			initMenu(FLAG_FRAME);
			return;

		case R.id.newa:
			// Request code 3; onActivityResult acts only when the result code is also 3.
			startActivityForResult(new Intent(this, GoodsListActivity.class), 3);
			return;

		// 商品
		case R.id.tv_goods:
			// Reloads only when switching tabs; the FRESH reply becomes message 8 and replaces the
			// grid rows.
			if (tv_tab != 1) {
				tv_tab = 1;
				loadGoodsData(LOAD_FRESH_DATA);
			}
			break;

		// 背景图
		case R.id.tv_background:
			if (tv_tab != 2) {
				tv_tab = 2;
				// The FRESH background reply arrives as message 2 and replaces the grid rows with
				// background rows.
				loadBkData(LOAD_FRESH_DATA);
			}
			break;

		// 方案
		case R.id.tv_fav:
			// The plan tab loads nothing; showTab hides the grid and shows notify_data.
			if (tv_tab != 3) {
				tv_tab = 3;
			}
			break;
		}

		// The selected label takes homepage_search_bg, and the other two take text_balck_color_04.
		switch (tv_tab) {
		case 1:
			tv_goods.setTextColor(getResources().getColor(
					R.color.homepage_search_bg));
			tv_background.setTextColor(getResources().getColor(
					R.color.text_balck_color_04));
			tv_fav.setTextColor(getResources().getColor(
					R.color.text_balck_color_04));
			break;

		case 2:
			tv_goods.setTextColor(getResources().getColor(
					R.color.text_balck_color_04));
			tv_background.setTextColor(getResources().getColor(
					R.color.homepage_search_bg));
			tv_fav.setTextColor(getResources().getColor(
					R.color.text_balck_color_04));
			break;

		case 3:
			tv_goods.setTextColor(getResources().getColor(
					R.color.text_balck_color_04));
			tv_background.setTextColor(getResources().getColor(
					R.color.text_balck_color_04));
			tv_fav.setTextColor(getResources().getColor(
					R.color.homepage_search_bg));
			break;
		}

		showTab(tv_tab);
	}

	/**
	 * Tabs 1 and 2 share the grid, so only tab 3 swaps it for notify_data.
	 */
	private void showTab(int tag) {
		switch (tag) {
		case 1:
			grid_mall_rexiao.setVisibility(View.VISIBLE);
			notify_data.setVisibility(View.GONE);
			break;

		case 2:
			grid_mall_rexiao.setVisibility(View.VISIBLE);
			notify_data.setVisibility(View.GONE);
			break;

		case 3:
			grid_mall_rexiao.setVisibility(View.GONE);
			notify_data.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// The result carries a goods id and its encoded picture; the id is recorded and the
		// picture is placed as a sticker, then the bar shows step-save and step-cancel with the
		// whole-cancel button still visible.
		if (requestCode == 3 && resultCode == 3) {
			String goods_id = data.getStringExtra("goods_id");
			byte[] by_bitmap = data.getByteArrayExtra("image_bitmap");

			goods_list.add(goods_id);

			// 调用涂鸦方法
			mImageView.setState(1);
			doodle(Bytes2Bimap(by_bitmap));
			cancel.setVisibility(View.VISIBLE);
			cancel_step.setVisibility(View.VISIBLE);
			save_step.setVisibility(View.VISIBLE);
			save.setVisibility(View.GONE);

		}
	}

	/**
	 * Zero length yields null without decoding; BitmapFactory also returns null for bytes it
	 * cannot decode.
	 */
	private Bitmap Bytes2Bimap(byte[] b) {
		if (b.length != 0) {
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		} else {
			return null;
		}
	}

	private void initTone() {
		// The tone menu is reused until the back key drops it; this activity listens to all three
		// bars, and onProgressChanged tells them apart by tag.
		if (mToneMenu == null) {
			mToneMenu = new ToneMenuView(this);
		}
		mToneMenu.show();
		mState = STATE_TONE;
		mToneView = mToneMenu.getToneView();
		// 注册监听器
		mToneMenu.setHueBarListener(this);
		mToneMenu.setLumBarListener(this);
		mToneMenu.setSaturationBarListener(this);

	}

	private void initMenu(int flag) {
		// Builds the menu only when none exists, so flag takes effect just on the first call after
		// dimissMenu; pressing the other menu button while one exists shows the existing items.
		if (mMenuView == null) {
			mMenuView = new MenuView(this);
			mMenuView.setBackgroundResource(R.drawable.popup);
			mMenuView.setTextSize(16);
			switch (flag) {

			// 点击涂鸦和边框的响应事件
			case FLAG_FRAME:
				mMenuView.setImageRes(FRAME_IMAGE);
				mMenuView.setText(FRAME_TEXTS);
				mMenuView.setOnMenuClickListener(frameListener());
				break;

			// 点击图像编辑的响应事件

			case FLAG_EDIT:
				mMenuView.setImageRes(EDIT_IMAGES);
				mMenuView.setText(EDIT_TEXTS);
				mMenuView.setOnMenuClickListener(editListener());
				break;

			default:
				break;
			}
		}

		mMenuView.show();
	}

	// 点击图像编辑的响应事件
	private OnMenuClickListener editListener() {
		return new OnMenuClickListener() {

			@Override
			public void onMenuItemClick(AdapterView<?> parent, View view,
					int position) {
				// 获得点击的View离窗口左侧的距离
				int[] location = new int[2];
				// location[0] is the tapped item's x in the window, used as the sub-menu's left
				// margin.
				view.getLocationInWindow(location);
				int left = location[0];
				int flag = -1;
				switch (position) {
				// Crop needs no sub-menu and starts at once.
				case 0:
					mMenuView.hide();
					crop();
					showSaveStep();
					return;
				case 1:
					flag = FLAG_EDIT_ROTATE;
					break;
				case 2:
					flag = FLAG_EDIT_RESIZE;
					break;
				case 3:
					flag = FLAG_EDIT_REVERSE;
					break;
				}

				// 显示可选数据菜单
				initSecondaryMenu(flag, left);
			}

			@Override
			public void hideMenu() {
				dimissMenu();

			}
		};
	}

	// 点击涂鸦的响应事件
	private OnMenuClickListener frameListener() {

		return new OnMenuClickListener() {

			@Override
			public void onMenuItemClick(AdapterView<?> parent, View view,
					int position) {
				int[] location = new int[2];
				view.getLocationInWindow(location);
				int left = location[0];
				// An unexpected position leaves flag -1, which no initSecondaryMenu case matches,
				// so the sub-menu shows with only its default settings.
				int flag = -1;
				switch (position) {
				// 第一项
				case 0:
					flag = FLAG_FRAME_ADD;
					break;
				// 第二项
				case 1:
					flag = FLAG_FRAME_DOODLE;
					break;
				case 2: 
					flag = FLAG_FRAME_SPECIFIC;
					break;
				}

				// 显示
				initSecondaryMenu(flag, left);
			}

			@Override
			public void hideMenu() {
				dimissMenu();

			}
		};

	}

	// 关闭菜单
	private void dimissMenu() {
		// Clearing the field lets the next initMenu rebuild the menu with the requested items.
		mMenuView.dismiss();
		mMenuView = null;
	}

	/**
	 * 初始化二级菜单
	 * 
	 * @param flag 菜单类型
	 * 
	 * @param left 菜单左边距
	 */
	private void initSecondaryMenu(int flag, int left) {
		// A new sub-menu each time, 300 wide by default; frame-add widens it to 480 and effects to
		// 400, and the margin places it under the tapped item.
		mSecondaryListMenu = new SecondaryListMenuView(this);
		mSecondaryListMenu.setBackgroundResource(R.drawable.popup_bottom_tip);
		mSecondaryListMenu.setTextSize(16);
		mSecondaryListMenu.setWidth(300);
		mSecondaryListMenu.setMargin(left);
		switch (flag) {

		case FLAG_FRAME_ADD:
			mSecondaryListMenu.setWidth(480);
			mSecondaryListMenu.setImageRes(FRAME_ADD_IMAGES);
			mSecondaryListMenu.setOnMenuClickListener(addFrameListener());
			break;

		case FLAG_FRAME_DOODLE: // 涂鸦
			mSecondaryListMenu.setImageRes(FRAME_DOODLE);
			mSecondaryListMenu.setOnMenuClickListener(doodleListener());
			break;
		case FLAG_FRAME_SPECIFIC: // 图像特效
			mSecondaryListMenu.setWidth(400);
			mSecondaryListMenu.setText(getResources().getStringArray(R.array.specific_item));
			mSecondaryListMenu.setOnMenuClickListener(specificListener());
			break;

		case FLAG_EDIT_ROTATE:
			mSecondaryListMenu.setImageRes(ROTATE_IMGRES);
			mSecondaryListMenu.setText(ROTATE_TEXTS);
			mSecondaryListMenu.setOnMenuClickListener(rotateListener());
			break;

		case FLAG_EDIT_RESIZE:
			mSecondaryListMenu.setText(RESIZE_TEXTS);
			mSecondaryListMenu.setOnMenuClickListener(resizeListener());
			break;

		case FLAG_EDIT_REVERSE:
			mSecondaryListMenu.setImageRes(EDIT_REVERSE);
			mSecondaryListMenu.setOnMenuClickListener(reverseListener());
			break;
		}

		mSecondaryListMenu.show();

	}

	private OnMenuClickListener rotateListener() {
		return new OnMenuClickListener() {

			@Override
			public void onMenuItemClick(AdapterView<?> parent, View view,
					int position) {
				switch (position) {

				case 0: // 左旋
					// After rotating, the main menu is hidden and the step bar shown so the turn
					// can be saved or cancelled.
					rotate(-90);
					break;

				case 1:
					rotate(90); // 右旋
					break;

				}

				mMenuView.hide();
				showSaveStep();
			}

			@Override
			public void hideMenu() {
				dismissSecondaryMenu();

			}
		};
	}

	private OnMenuClickListener resizeListener() {

		return new OnMenuClickListener() {

			@Override
			public void onMenuItemClick(AdapterView<?> parent, View view,
					int position) {
				// Starts at 1, so an unknown position resizes by 1; position 1 gives 1/3, about
				// 0.333.
				float scale = 1f;
				switch (position) {

				case 0: // 1/2
					scale /= 2;
					break;

				case 1: // 1/3
					scale /= 3;
					break;

				case 2: // 1/4
					scale /= 4;
					break;
				}

				resize(scale);

				mMenuView.hide();
				showSaveStep();
			}

			@Override
			public void hideMenu() {
				dismissSecondaryMenu();
			}
		};
	}

	private OnMenuClickListener reverseListener() {
		return new OnMenuClickListener() {

			@Override
			public void onMenuItemClick(AdapterView<?> parent, View view,
					int position) {
				// The position passes through as 0 or 1, with -1 for anything else.
				int flag = -1;
				switch (position) {
				case 0:
					flag = 0;
					break;
				case 1:
					flag = 1;
					break;
				}
				reverse(flag);
				mMenuView.hide();
				showSaveStep();
			}

			@Override
			public void hideMenu() {
				dismissSecondaryMenu();
			}

		};
	}

	private OnMenuClickListener addFrameListener() {
		return new OnMenuClickListener() {

			@Override
			public void onMenuItemClick(AdapterView<?> parent, View view,
					int position) {
				// Each position picks a flag and a resource value for ImageFrameAdder.addFrame:
				// positions 0 and 1 pass flag 2 with 0 or 1, position 2 passes flag 1 with a
				// drawable id, and position 3 passes flag 1 with 2.
				int flag = -1;
				int res = 0;
				switch (position) {
				case 0:
					flag = 2;
					res = 0;
					break;
				case 1:
					flag = 2;
					res = 1;
					break;
				case 2:
					flag = 1;
					res = R.drawable.frame_big1;
					break;
				case 3:
					flag = 1;
					res = 2;
					break;
				}
				addFrame(flag, res);
				mMenuView.hide();
				showSaveStep();
			}

			@Override
			public void hideMenu() {
				dismissSecondaryMenu();
			}
		};
	}

	private OnMenuClickListener doodleListener() {
		return new OnMenuClickListener() {

			@Override
			public void onMenuItemClick(AdapterView<?> parent, View view,
					int position) {

				// 设置标记为设计状态
				mImageView.setState(1);
				// Positions follow FRAME_DOODLE's order.
				switch (position) {

				case 0:
					doodle(R.drawable.cloudy);
					break;

				case 1:
					doodle(R.drawable.qipao1);

					break;

				case 2:
					doodle(R.drawable.qipao2);
					break;
				}
				mMenuView.hide();
				showSaveStep();
			}

			@Override
			public void hideMenu() {
				dismissSecondaryMenu();
			}
		};
	}

	private OnMenuClickListener specificListener() {
		return new OnMenuClickListener() {
			
			@Override
			public void onMenuItemClick(AdapterView<?> parent, View view, int position) {
				// Positions 0 to 8 map to the same effect index; any other position keeps the
				// previous specFlag.
				switch (position) {
				case 0:
					specFlag = 0;
					break;
				case 1:
					specFlag = 1;
					break;
				case 2:
					specFlag = 2;
					break;
				case 3:
					specFlag = 3;
					break;
				case 4:
					specFlag = 4;
					break;
				case 5:
					specFlag = 5;
					break;
				case 6:
					specFlag = 6;
					break;
				case 7:
					specFlag = 7;
					break;
				case 8:
					specFlag = 8;
					break;
				}
				imageSpecific(specFlag);
				mMenuView.hide();
				showSaveStep();
			}
			
			@Override
			public void hideMenu() {
				dismissSecondaryMenu();
			}
		};
	}

	// 关闭二级菜单
	private void dismissSecondaryMenu() {

	}

	/**
	 * Shows the step bar in place of the whole-image bar; showSaveAll does the reverse.
	 */
	private void showSaveStep() {
		mSaveStep.setVisibility(View.VISIBLE);
		mSaveAll.setVisibility(View.GONE);
	}

	private void showSaveAll() {
		mSaveStep.setVisibility(View.GONE);
		mSaveAll.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// Back first closes any open menu and drops the tone menu so initTone builds it anew, then
		// returns from the step bar to the whole-image bar, and only after that finishes.
		case KeyEvent.KEYCODE_BACK:
			if ((mMenuView != null && mMenuView.isShow())
					|| (mToneMenu != null && mToneMenu.isShow())) {
				if (mMenuView != null) {
					mMenuView.hide();
				}
				if (mToneMenu != null) {
					mToneMenu.hide();
				}
				mToneMenu = null;
			} else if (mSaveAll.getVisibility() == View.GONE) {
				showSaveAll();
			} else {
				finish();
			}
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	// 准备图片的语句
	private void prepare(int state, int imageViewState, boolean hideHighlight) {
		// Each tool starts from the committed image, so an earlier unsaved step in mTmpBmp is
		// discarded rather than stacked; a running mirror animation is cancelled so its held frame
		// no longer covers the view.
		resetToOriginal();
		// resetToOriginal set mSaving to true; it is cleared again for the new tool.
		mEditImage.mSaving = false;
		if (mReverseAnim != null) {
			mReverseAnim.cancel();
			mReverseAnim = null;
		}
		if (hideHighlight) {
			mImageView.hideHighlightView();
		}
		mState = state;
		mImageView.setState(imageViewState);
		mImageView.invalidate();
	}

	private void crop() {
		// View state 0 with the highlight kept, as crop works through the highlight box.
		prepare(STATE_CROP, 0, false);
		mEditImage.crop(mTmpBmp);
		reset();
	}

	private void rotate(float degree) {
		// Sizes are read before prepare so a later reverse pivots around them.
		mImageViewWidth = mImageView.getWidth();
		mImageViewHeight = mImageView.getHeight();

		// 旋转之前影藏上次剪切选择框
		prepare(STATE_NONE, 2, true);
		Bitmap bm = mEditImage.rotate(mTmpBmp, degree);
		mTmpBmp = bm;
		reset();
	}

	private void reverse(int flag) {
		prepare(STATE_REVERSE, 2, true);
		int type = 0;
		switch (flag) {
		case 0:
			type = 0;
			break;
		case 1:
			type = 1;
			break;
		}
		// The pivot is the view's centre: with nothing remembered and a 720-pixel-wide view, x is
		// 360. The view turns from 0 to 180 degrees over 1000 ms and holds its last frame.
		mReverseAnim = new ReverseAnimation(0f, 180f,
				mImageViewWidth == 0 ? mImageView.getWidth() / 2
						: mImageViewWidth / 2,
				mImageViewHeight == 0 ? mImageView.getHeight() / 2
						: mImageViewHeight / 2, 0f, true);
		mReverseAnim.setReverseType(type);
		mReverseAnim.setDuration(1000);
		mReverseAnim.setFillEnabled(true);
		mReverseAnim.setFillAfter(true);
		mImageView.startAnimation(mReverseAnim);
		// No reset here: the animation shows the flip while mTmpBmp already holds it, and
		// step-save cancels the animation and shows mTmpBmp.
		Bitmap bm = mEditImage.reverse(mTmpBmp, flag);
		mTmpBmp = bm;
	}

	private void resize(float scale) {
		prepare(STATE_NONE, 2, true);
		Bitmap bmp = mEditImage.resize(mTmpBmp, scale);
		mTmpBmp = bmp;
		reset();
	}

	private void addFrame(int flag, int res) {
		prepare(STATE_NONE, 2, true);
		// Frames are drawn on mBitmap, which prepare has just made the same object as mTmpBmp.
		mTmpBmp = mImageFrame.addFrame(flag, mBitmap, res);
		reset();
	}

	// 涂鸦的添加和Bitmap各一个
	private void doodle(int res) {
		// Sticker state: view state 1, with highlight views left to the helper.
		prepare(STATE_DOODLE, 1, false);
		mImageFrame.doodle(res);
		reset();
	}

	/**
	 * Same steps as the drawable form, for a goods picture from the grid or from the goods list
	 * result.
	 */
	private void doodle(Bitmap bm) {
		prepare(STATE_DOODLE, 1, false);
		mImageFrame.doodle(bm);
		reset();
	}

	private void imageSpecific(final int flag) {
		prepare(STATE_NONE, 2, true);
		showProgress();
		// The effect runs off the main thread; the worker writes mTmpBmp and then messages
		// mHandler, which closes the progress dialog and shows the result on the main thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				mTmpBmp = mImageSpecific.imageSpecific(mTmpBmp, flag);
				mHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	private void reset() {
		mImageView.setImageBitmap(mTmpBmp);
		mImageView.invalidate();
	}

	private void resetToOriginal() {
		// Assigns the reference, not a copy, so mTmpBmp and mBitmap are one object until an edit
		// returns a new bitmap.
		mTmpBmp = mBitmap;
		mImageView.setImageBitmap(mBitmap);
		mEditImage.mSaving = true;
		mImageView.mHighlightViews.clear();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		int flag = -1;

		// Tag 1 is saturation with flag 1, tag 2 hue with flag 0, tag 3 brightness with flag 2;
		// the hue bar at 50 calls setHue(50) and then handleImage(mTmpBmp, 0). The result is only
		// displayed, and step-save later reads mToneView.getBitmap().
		switch ((Integer) seekBar.getTag()) {
		case 1:
			flag = 1; // 饱和度
			mToneView.setSaturation(progress);
			break;
		case 2:
			flag = 0; // 色相
			mToneView.setHue(progress);
			break;
		case 3:
			flag = 2; // 亮度
			mToneView.setLum(progress);
			break;
		}

		Bitmap bm = mToneView.handleImage(mTmpBmp, flag);
		mImageView.setImageBitmapResetBase(bm, true);
		mImageView.center(true, true);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	private void showProgress() {
		mProgress = ProgressDialog.show(SheJiActivity.this, null,
				getResources().getString(R.string.handling));
		mProgress.show();
		Log.d("app.progress", "show Progress");
	}

	private void closeProgress() {
		// The null check lets this run when no dialog is up, and clearing the field makes a second
		// call do nothing.
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	private String saveBitmap(Bitmap bm) {
		mProgressDialog = ProgressDialog.show(SheJiActivity.this, null,
				getResources().getString(R.string.save_bitmap));
		mProgressDialog.show();
		return mEditImage.saveToLocal(bm);
	}

	/**
	 * Plan-tab message view, shown in place of the grid.
	 */
	private TextView notify_data;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Background tab: the position indexes bk_list_big, the chosen picture replaces both
		// bitmaps so pending and committed edits on the old image are dropped, and the frame
		// helper is pointed at the new working bitmap while mEditImage keeps its earlier one.
		if (tv_tab == 2) {
			String url_big = bk_list_big.get(position);

			Log.d("app.debug", "=======" + url_big);

			if (StringUtils.isNotBlank(url_big)) {
				pDialog.setMessage("\ufffd\ufffd\ufffd\u06bc\ufffd\ufffd\ufffd\u037c\u01ac...");
				pDialog.show();

				getBitmapFromUrl(url_big, mImageView);
				mBitmap = bkBitmap;
				mTmpBmp = mBitmap.copy(Bitmap.Config.ARGB_8888, true);

				mImageView = (CropImageView) findViewById(R.id.crop_image);

				mImageView.setImageBitmap(mBitmap);
				mImageView.setImageBitmapResetBase(mBitmap, true);

				if (mImageFrame != null) {
					mImageFrame.setCropImageView(mImageView, mTmpBmp);
				}
			}

		} else if (tv_tab == 1) {
			// Goods tab: the tag map set in getView gives the goods id and image URL, and the
			// picture comes from hashmap under that URL.
			HashMap<String, String> tag = (HashMap<String, String>) view
					.findViewById(R.id.mall_goods_icon).getTag();
			
			String url_img = tag.get("image");
			Bitmap by_bitmap = hashmap.get(url_img);
			// A goods whose picture has not arrived yet is not placed and its id is not recorded;
			// once the grid shows the picture, a tap places it.
			if (by_bitmap == null) {
				return;
			}
			String goods_id = tag.get("goods_id");

			goods_list.add(goods_id);

			// 调用涂鸦方法
			mImageView.setState(1);
			doodle(by_bitmap);
			// The whole-cancel button stays hidden until the sticker is step-cancelled, which
			// shows it again.
			cancel.setVisibility(View.GONE);
			cancel_step.setVisibility(View.VISIBLE);
			save_step.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * A cache hit shows the picture at once and closes pDialog; otherwise background_df shows
	 * while the picture downloads at the AppData view size, and bkBitmap takes downloadImage's
	 * return value. The callback replaces mBitmap and mTmpBmp with the loaded image and closes
	 * pDialog even when nothing loaded.
	 */
	private void getBitmapFromUrl(String url, ImageView imageView) {
		bkBitmap = bm.showCacheBitmap(url, imageView);
		if (bkBitmap != null) {
			imageView.setImageBitmap(bkBitmap);
			hashmap.put(url, bkBitmap);

			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
		} else {
			imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.background_df));

			bkBitmap = bm.downloadImage(url, imageView,
					AppData.glob.getViewWidth(), AppData.glob.getViewHeight(),
					new BitmapManager.onImageLoaderListener() {
						@Override
						public void onImageLoader(Bitmap bitmap, String url) {
							if (url != null && bitmap != null) {
								imageView.setImageBitmap(bitmap);
								hashmap.put(url, bitmap);

								mBitmap = bitmap;
								mTmpBmp = mBitmap.copy(Bitmap.Config.ARGB_8888,
										true);

								mImageView.setImageBitmap(mBitmap);
								mImageView.setImageBitmapResetBase(mBitmap,
										true);

								if (mImageFrame != null) {
									mImageFrame.setCropImageView(mImageView,
											mBitmap);
								}
							}

							if (pDialog.isShowing()) {
								pDialog.dismiss();
							}
						}
					});
		}
	}

	/**
	 * Grid version: fills one cell and hashmap only, touching neither the edited image nor
	 * pDialog.
	 */
	private void getBitmapFromUrl2(String url, ImageView imageView) {
		Bitmap bitmap = bm.showCacheBitmap(url, imageView);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			hashmap.put(url, bitmap);
		} else {
			imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.background_df));
			bm.downloadImage(url, imageView, AppData.glob.getViewWidth(),
					AppData.glob.getViewHeight(),
					new BitmapManager.onImageLoaderListener() {
						@Override
						public void onImageLoader(Bitmap bitmap, String url) {
							if (url != null && bitmap != null) {
								imageView.setImageBitmap(bitmap);
								hashmap.put(url, bitmap);
							}
						}
					});
		}
	}

	@Override
	public void onDestroy() {
		// 销毁的时候要销毁缓存
		if (!hashmap.isEmpty()) {
			// Each cached bitmap not yet recycled is recycled before super.onDestroy.
			Set<String> keys = hashmap.keySet();
			Iterator<String> iterator = keys.iterator();

			while (iterator.hasNext()) {
				String key = iterator.next();
				Bitmap btmap = hashmap.get(key);
				if (btmap != null && !btmap.isRecycled()) {
					Log.d("app.debug", "key _______________is " + key);
					btmap.recycle();
				}
			}
		}

		super.onDestroy();
	}

	/**
	 * 上传位图,获得方案ID
	 */
	private void doUploadBitmap() {
		// The upload uses GetRealURL id 28 and sends mBitmap through PostUtil.uploadFile; the
		// reply keeps only status and design_id.
		pDialog.setMessage("\ufffd\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd\u037c\u01ac...");
		pDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();

				AppData appData = (AppData) getApplicationContext();
				String getUrl = GetRealURL.getRealUrl(appData, 28);

				// 发送请求
				String allData = PostUtil.uploadFile(mBitmap, getUrl);
				HashMap<String, String> maps = new HashMap<String, String>();

				Log.d("app.debug", "======" + getUrl);

				// Message 4 is sent for every reply. A blank or unreadable one sends an empty map,
				// on which the handler only closes the dialog.
				if (StringUtils.isNotBlank(allData)) {
					try {
						JSONObject item = new JSONObject(allData);

						if (item.has("status")) {
							maps.put("status", item.getString("status"));
						}

						if (item.has("design_id")) {
							maps.put("design_id", item.getString("design_id"));
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				Message msg = mUIHandle.obtainMessage(4);
				msg.obj = maps;
				msg.sendToTarget();

				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
	}

	/**
	 * 加载商品数据
	 */
	private void loadGoodsData(final int what) {
		// The goods request uses GetRealURL id 27 with an empty body; a JSONException partway
		// keeps the rows parsed before it.
		pDialog.setMessage("\ufffd\ufffd\ufffd\u06bc\ufffd\ufffd\ufffd\ufffd\ufffd\u01b7\ufffd\ufffd\ufffd\ufffd");
		pDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				AppData appData = (AppData) getApplicationContext();
				String getUrl = GetRealURL.getRealUrl(appData, 27);

				String postUrl = "";
				// 发送请求
				String allData = PostUtil.sendPost(getUrl, postUrl);
				ArrayList<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();

				if (StringUtils.isNotBlank(allData)) {
					try {
						JSONArray array = new JSONArray(allData);
						for (int i = 0; i < array.length(); i++) {
							HashMap<String, String> maps = new HashMap<String, String>();
							JSONObject item = array.getJSONObject(i);

							if (item.has("goods_id")) {
								maps.put("goods_id", item.getString("goods_id"));
							}

							if (item.has("store_id")) {
								maps.put("store_id", item.getString("store_id"));
							}

							if (item.has("type")) {
								maps.put("type", item.getString("type"));
							}

							if (item.has("default_image")) {
								maps.put("default_image",
										item.getString("default_image"));
							}

							if (item.has("tags")) {
								maps.put("tags", item.getString("tags"));
							}

							if (item.has("price")) {
								maps.put("price", item.getString("price"));
							}

							if (item.has("before_price")) {
								maps.put("before_price",
										item.getString("before_price"));
							}

							lists.add(maps);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// 商品消息编号为加载类型加6
				Message msg = mUIHandle.obtainMessage(what + 6);
				// FRESH, which is 2, becomes message 8, and MORE, which is 3, becomes 9.
				msg.obj = lists;
				msg.sendToTarget();

				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
	}

	/**
	 * Adapter over the same list object as mList, so handler edits appear after
	 * notifyDataSetChanged.
	 */
	private class GridItemAdapter extends BaseAdapter {

		Activity context;
		private List<HashMap<String, String>> list;

		public GridItemAdapter(Activity context,
				List<HashMap<String, String>> list) {
			this.context = context;
			this.list = list;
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
			ViewHolder holder = null;
			// Row views are reused through the holder stored as each row's tag.
			if (convertView == null) {
				convertView = context.getLayoutInflater().inflate(
						R.layout.goods_list_item, null);
				holder = new ViewHolder();

				holder.mall_goods_icon = (ImageView) convertView
						.findViewById(R.id.mall_goods_icon);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, String> map = list.get(position);
			// Each bind requests the picture: a cached one shows at once, otherwise a placeholder
			// shows until the download lands.
			getBitmapFromUrl2("http://shop.example/" + map.get("default_image"),
					holder.mall_goods_icon);

			// The tag holds the goods id and the same full URL used as the hashmap key, both read
			// back by onItemClick; background rows carry goods_id "0".
			HashMap<String, String> tags = new HashMap<String, String>();
			tags.put("goods_id", map.get("goods_id"));
			tags.put("image", "http://shop.example/" + map.get("default_image"));
			
			holder.mall_goods_icon.setTag(tags);

			return convertView;
		}

		/**
		 * getView fills only mall_goods_icon.
		 */
		class ViewHolder {
			TextView mall_goods_name;
			TextView mall_goods_price;
			TextView mall_goods_bf_price;
			ImageView mall_goods_icon;
		}
	}

	/**
	 * 监听右侧边栏的滑动、打开和关闭
	 * 
	 */
	private class DrawerLayoutStateListener extends
			DrawerLayout.SimpleDrawerListener {
		/**
		 * 侧边栏滑动时执行
		 */
		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			// showView tracks the drawer currently sliding.
			showView = drawerView;
			if (drawerView == right_xiaoxi_layout) {
			}
		}

		/**
		 * 侧边栏完全打开时执行
		 */
		@Override
		public void onDrawerOpened(View drawerView) {
			// Marks the right drawer open so openRightLayout closes it on the next call.
			if (drawerView == right_xiaoxi_layout) {
				isDirection_right = true;
			}
		}

		/**
		 * 侧边栏完全关闭时执行
		 */
		@Override
		public void onDrawerClosed(View drawerView) {
			if (drawerView == right_xiaoxi_layout) {
				// Shows again the list button that its own click hid.
				isDirection_right = false;
				findViewById(R.id.jiaju_list_bt).setVisibility(View.VISIBLE);
			}
		}
	}

}
