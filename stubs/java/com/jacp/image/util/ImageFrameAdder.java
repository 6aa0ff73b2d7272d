// Stand-in for com.jacp.image.util.ImageFrameAdder (com.jacp.image library), written from the app's calls.
package com.jacp.image.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.jacp.image.view.CropImageView;

import java.util.Arrays;

import org.talrorio.ruanzhuang.R;

public class ImageFrameAdder {

	// left_top, top, right_top, left, right, left_bottom, bottom, right_bottom
	private static final int[][] FRAMES = {
			{ R.drawable.frame_around1_left_top, R.drawable.frame_around1_top, R.drawable.frame_around1_right_top,
					R.drawable.frame_around1_left, R.drawable.frame_around1_right, R.drawable.frame_around1_left_bottom,
					R.drawable.frame_around1_bottom, R.drawable.frame_around1_right_bottom },
			{ R.drawable.frame_around2_left_top, R.drawable.frame_around2_top, R.drawable.frame_around2_right_top,
					R.drawable.frame_around2_left, R.drawable.frame_around2_right, R.drawable.frame_around2_left_bottom,
					R.drawable.frame_around2_bottom, R.drawable.frame_around2_right_bottom } };

	private Context mContext;

	private CropImageView mView;

	private Bitmap mBitmap;

	public ImageFrameAdder(Context ctx, CropImageView view, Bitmap bm) {
		mContext = ctx;
		setCropImageView(view, bm);
	}

	public void setCropImageView(CropImageView view, Bitmap bm) {
		mView = view;
		mBitmap = bm;
	}

	// flag 1: res is a frame picture stretched over bm; flag 2: res 0|1 picks a tiled border around bm.
	public Bitmap addFrame(int flag, Bitmap bm, int res) {
		int w = bm.getWidth(), h = bm.getHeight();
		int[] p = EditImage.pixels(bm);
		if (flag == 1) {
			Bitmap f = decode(res);
			EditImage.blend(p, w, h, EditImage.scale(EditImage.pixels(f), f.getWidth(), f.getHeight(), w, h), w, h, 0, 0);
			return EditImage.bitmap(p, w, h);
		}
		if (flag != 2) {
			return null;
		}
		Bitmap[] f = new Bitmap[8];
		for (int i = 0; i < 8; i++) {
			f[i] = decode(FRAMES[res][i]);
		}
		int l = f[3].getWidth(), t = f[1].getHeight();
		int W = w + l + f[4].getWidth(), H = h + t + f[6].getHeight();
		int[] q = new int[W * H];
		Arrays.fill(q, 0xffffffff);
		EditImage.blend(q, W, H, p, w, h, l, t);
		for (int x = 0; x < W; x += f[1].getWidth()) {
			put(q, W, H, f[1], x, 0);
		}
		for (int x = 0; x < W; x += f[6].getWidth()) {
			put(q, W, H, f[6], x, H - f[6].getHeight());
		}
		for (int y = 0; y < H; y += f[3].getHeight()) {
			put(q, W, H, f[3], 0, y);
		}
		for (int y = 0; y < H; y += f[4].getHeight()) {
			put(q, W, H, f[4], W - f[4].getWidth(), y);
		}
		put(q, W, H, f[0], 0, 0);
		put(q, W, H, f[2], W - f[2].getWidth(), 0);
		put(q, W, H, f[5], 0, H - f[5].getHeight());
		put(q, W, H, f[7], W - f[7].getWidth(), H - f[7].getHeight());
		return EditImage.bitmap(q, W, H);
	}

	public void doodle(int res) {
		doodle(decode(res));
	}

	// Shows bm (left untouched) as a layer the user drags, centred, at most half the picture's size.
	public void doodle(Bitmap bm) {
		Bitmap base = mView.getImageBitmap() != null ? mView.getImageBitmap() : mBitmap;
		if (bm == null || base == null) {
			return;
		}
		int w = base.getWidth(), h = base.getHeight();
		float s = Math.min(1f, Math.min(w / 2f / bm.getWidth(), h / 2f / bm.getHeight()));
		float lw = bm.getWidth() * s, lh = bm.getHeight() * s;
		mView.mHighlightViews.add(new CropImageView.HighlightView(
				new RectF((w - lw) / 2, (h - lh) / 2, (w + lw) / 2, (h + lh) / 2), bm));
		mView.invalidate();
	}

	public Bitmap combinate(Bitmap src) {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = EditImage.pixels(src);
		Bitmap base = mView.getImageBitmap() != null ? mView.getImageBitmap() : src;
		float kx = (float) w / base.getWidth(), ky = (float) h / base.getHeight();
		for (CropImageView.HighlightView hv : mView.mHighlightViews) {
			if (hv.layer != null) {
				int lw = Math.max(1, Math.round(hv.rect.width() * kx)), lh = Math.max(1, Math.round(hv.rect.height() * ky));
				int[] s = EditImage.scale(EditImage.pixels(hv.layer), hv.layer.getWidth(), hv.layer.getHeight(), lw, lh);
				EditImage.blend(p, w, h, s, lw, lh, Math.round(hv.rect.left * kx), Math.round(hv.rect.top * ky));
			}
		}
		cancelCombinate();
		return EditImage.bitmap(p, w, h);
	}

	public void cancelCombinate() {
		mView.mHighlightViews.clear();
		mView.setState(2);
		mView.invalidate();
	}

	private Bitmap decode(int res) {
		return BitmapFactory.decodeResource(mContext.getResources(), res);
	}

	private static void put(int[] q, int W, int H, Bitmap b, int x, int y) {
		EditImage.blend(q, W, H, EditImage.pixels(b), b.getWidth(), b.getHeight(), x, y);
	}
}
