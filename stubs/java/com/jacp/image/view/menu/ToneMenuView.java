// Stand-in for com.jacp.image.view.menu.ToneMenuView (com.jacp.image library), written from the app's calls.
package com.jacp.image.view.menu;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jacp.image.view.ToneView;

import org.talrorio.ruanzhuang.R;

// A bottom popup with three seek bars 0..255, tags 1 saturation, 2 hue, 3 lightness.
public class ToneMenuView {

	private final Context mContext;

	private final PopupWindow mPopup;

	private final SeekBar[] mBars = new SeekBar[3];

	private ToneView mToneView;

	public ToneMenuView(Context context) {
		mContext = context;
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		int[] names = { R.string.saturation, R.string.contrast, R.string.lightness };
		for (int i = 0; i < 3; i++) {
			TextView tv = new TextView(context);
			tv.setText(names[i]);
			root.addView(tv);
			mBars[i] = new SeekBar(context);
			mBars[i].setMax(255);
			mBars[i].setTag(i + 1);
			root.addView(mBars[i]);
		}
		mPopup = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup));
		mPopup.setAnimationStyle(R.style.popup_in_out);
	}

	// Toggles: hides and returns false when showing, else starts a new ToneView with the bars at 127.
	public boolean show() {
		if (isShow()) {
			hide();
			return false;
		}
		mToneView = new ToneView();
		for (SeekBar bar : mBars) {
			bar.setOnSeekBarChangeListener(null);
			bar.setProgress(127);
		}
		mPopup.showAtLocation(((Activity) mContext).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		return true;
	}

	public boolean hide() {
		boolean shown = isShow();
		mPopup.dismiss();
		return shown;
	}

	public boolean isShow() {
		return mPopup.isShowing();
	}

	public ToneView getToneView() {
		return mToneView;
	}

	public void setSaturationBarListener(SeekBar.OnSeekBarChangeListener l) {
		mBars[0].setOnSeekBarChangeListener(l);
	}

	public void setHueBarListener(SeekBar.OnSeekBarChangeListener l) {
		mBars[1].setOnSeekBarChangeListener(l);
	}

	public void setLumBarListener(SeekBar.OnSeekBarChangeListener l) {
		mBars[2].setOnSeekBarChangeListener(l);
	}
}
