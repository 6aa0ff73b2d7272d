// Stand-in for com.jacp.image.view.ToneView (com.jacp.image library), written from the app's calls.
package com.jacp.image.view;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

// Saturation, hue and lightness from seek bar progress 0..255 (127 = unchanged).
public class ToneView {

	private int mSaturation = 127, mHue = 127, mLum = 127;

	private Bitmap mBitmap;

	public void setSaturation(int progress) {
		mSaturation = progress;
	}

	public void setHue(int progress) {
		mHue = progress;
	}

	public void setLum(int progress) {
		mLum = progress;
	}

	// Applies all three current values to src (flag: 0 hue, 1 saturation, 2 lightness moved last).
	public Bitmap handleImage(Bitmap src, int flag) {
		ColorMatrix m = new ColorMatrix(), t = new ColorMatrix();
		float deg = (mHue - 127) * 180f / 127;
		for (int axis = 0; axis < 3; axis++) {
			t.setRotate(axis, deg);
			m.postConcat(t);
		}
		t.setSaturation(mSaturation / 127f);
		m.postConcat(t);
		float l = mLum / 127f;
		t.setScale(l, l, l, 1);
		m.postConcat(t);
		float[] a = m.getArray();
		int w = src.getWidth(), h = src.getHeight();
		int[] p = new int[w * h];
		src.getPixels(p, 0, w, 0, 0, w, h);
		for (int i = 0; i < p.length; i++) {
			int c = p[i], n = 0;
			for (int k = 0; k < 4; k++) {
				float v = a[k * 5] * ((c >> 16) & 255) + a[k * 5 + 1] * ((c >> 8) & 255) + a[k * 5 + 2] * (c & 255)
						+ a[k * 5 + 3] * (c >>> 24) + a[k * 5 + 4];
				n |= Math.max(0, Math.min(255, Math.round(v))) << (k == 3 ? 24 : 16 - k * 8);
			}
			p[i] = n;
		}
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mBitmap.setPixels(p, 0, w, 0, 0, w, h);
		return mBitmap;
	}

	// The last handleImage result, null before any.
	public Bitmap getBitmap() {
		return mBitmap;
	}
}
