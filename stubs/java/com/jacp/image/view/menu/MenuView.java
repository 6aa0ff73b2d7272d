// Stand-in for com.jacp.image.view.menu.MenuView (com.jacp.image library), written from the app's calls.
package com.jacp.image.view.menu;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.talrorio.ruanzhuang.R;

// A popup of icon and text items along the bottom of the screen.
public class MenuView {

	protected final Context mContext;

	protected PopupWindow mPopup;

	protected int mBackground, mWidth = ViewGroup.LayoutParams.MATCH_PARENT, mGravity = Gravity.BOTTOM, mX, mY;

	protected boolean mHideOnClick;

	protected float mTextSize = 14;

	protected int[] mImages;

	protected String[] mTexts;

	protected OnMenuClickListener mListener;

	public MenuView(Context context) {
		mContext = context;
	}

	public void setBackgroundResource(int res) {
		mBackground = res;
	}

	public void setTextSize(float size) {
		mTextSize = size;
	}

	public void setImageRes(int[] res) {
		mImages = res;
	}

	public void setText(int[] res) {
		mTexts = new String[res.length];
		for (int i = 0; i < res.length; i++) {
			mTexts[i] = mContext.getString(res[i]);
		}
	}

	public void setOnMenuClickListener(OnMenuClickListener listener) {
		mListener = listener;
	}

	public boolean show() {
		final int n = Math.max(mImages == null ? 0 : mImages.length, mTexts == null ? 0 : mTexts.length);
		GridView grid = new GridView(mContext);
		grid.setNumColumns(n > 4 ? 3 : Math.max(1, n));
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return n;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LinearLayout item = new LinearLayout(mContext);
				item.setOrientation(LinearLayout.VERTICAL);
				item.setGravity(Gravity.CENTER);
				if (mImages != null && position < mImages.length) {
					ImageView iv = new ImageView(mContext);
					iv.setImageResource(mImages[position]);
					item.addView(iv);
				}
				if (mTexts != null && position < mTexts.length) {
					TextView tv = new TextView(mContext);
					tv.setText(mTexts[position]);
					tv.setTextSize(mTextSize);
					item.addView(tv);
				}
				return item;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mListener != null) {
					mListener.onMenuItemClick(parent, view, position);
				}
				if (mHideOnClick) {
					hide();
				}
			}
		});
		if (mPopup != null) {
			mPopup.dismiss();
		}
		mPopup = new PopupWindow(grid, mWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (mBackground != 0) {
			mPopup.setBackgroundDrawable(mContext.getResources().getDrawable(mBackground));
		}
		mPopup.setAnimationStyle(R.style.popup_in_out);
		mPopup.showAtLocation(((Activity) mContext).getWindow().getDecorView(), mGravity, mX, mY);
		return true;
	}

	// Closes the popup and tells the listener (hideMenu).
	public boolean hide() {
		boolean shown = isShow();
		if (mPopup != null) {
			mPopup.dismiss();
		}
		if (mListener != null) {
			mListener.hideMenu();
		}
		return shown;
	}

	public boolean isShow() {
		return mPopup != null && mPopup.isShowing();
	}

	// Closes the popup and clears the items.
	public void dismiss() {
		if (mPopup != null) {
			mPopup.dismiss();
			mPopup = null;
		}
		mImages = null;
		mTexts = null;
	}
}
