// Stand-in for com.jacp.image.util.EditImage (com.jacp.image library), written from the app's calls.
package com.jacp.image.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.jacp.image.view.CropImageView;

import java.io.File;
import java.io.FileOutputStream;

public class EditImage {

	public boolean mSaving;

	private Context mContext;

	private CropImageView mView;

	public EditImage(Context ctx, CropImageView view, Bitmap bm) {
		mContext = ctx;
		mView = view;
	}

	public void crop(Bitmap bm) {
		float w = bm.getWidth(), h = bm.getHeight();
		mView.mHighlightViews.clear();
		mView.mHighlightViews.add(new CropImageView.HighlightView(new RectF(w / 8, h / 8, w * 7 / 8, h * 7 / 8), null));
		mView.invalidate();
	}

	public Bitmap cropAndSave(Bitmap bm) {
		int w = bm.getWidth(), h = bm.getHeight();
		RectF r = new RectF(0, 0, w, h);
		for (CropImageView.HighlightView hv : mView.mHighlightViews) {
			if (hv.layer == null) {
				r.intersect(hv.rect);
			}
		}
		int x = Math.round(r.left), y = Math.round(r.top);
		int cw = Math.max(1, Math.min(w - x, Math.round(r.width())));
		int ch = Math.max(1, Math.min(h - y, Math.round(r.height())));
		int[] p = new int[cw * ch];
		bm.getPixels(p, 0, cw, x, y, cw, ch);
		cropCancel();
		return bitmap(p, cw, ch);
	}

	public void cropCancel() {
		mView.mHighlightViews.clear();
		mView.setState(2);
		mView.invalidate();
	}

	public Bitmap rotate(Bitmap bm, float degree) {
		int w = bm.getWidth(), h = bm.getHeight();
		int d = (Math.round(degree) / 90 % 4 + 4) % 4, nw = d % 2 == 0 ? w : h;
		int[] p = pixels(bm), q = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int nx = x, ny = y;
				if (d == 1) {
					nx = h - 1 - y;
					ny = x;
				} else if (d == 2) {
					nx = w - 1 - x;
					ny = h - 1 - y;
				} else if (d == 3) {
					nx = y;
					ny = w - 1 - x;
				}
				q[ny * nw + nx] = p[y * w + x];
			}
		}
		return bitmap(q, nw, w * h / nw);
	}

	public Bitmap resize(Bitmap bm, float scale) {
		int w = bm.getWidth(), h = bm.getHeight();
		int nw = Math.max(1, Math.round(w * scale)), nh = Math.max(1, Math.round(h * scale));
		return bitmap(scale(pixels(bm), w, h, nw, nh), nw, nh);
	}

	public Bitmap reverse(Bitmap bm, int flag) {
		if (flag != 0 && flag != 1) {
			return null;
		}
		int w = bm.getWidth(), h = bm.getHeight();
		int[] p = pixels(bm), q = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				q[y * w + x] = flag == 0 ? p[y * w + w - 1 - x] : p[(h - 1 - y) * w + x];
			}
		}
		return bitmap(q, w, h);
	}

	public String saveToLocal(Bitmap bm) {
		try {
			File f = new File(mContext.getExternalFilesDir(null), System.currentTimeMillis() + ".jpg");
			FileOutputStream out = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return f.getPath();
		} catch (Exception e) {
			return null;
		}
	}

	static int[] pixels(Bitmap b) {
		int w = b.getWidth(), h = b.getHeight();
		int[] p = new int[w * h];
		b.getPixels(p, 0, w, 0, 0, w, h);
		return p;
	}

	static Bitmap bitmap(int[] p, int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.setPixels(p, 0, w, 0, 0, w, h);
		return b;
	}

	static int[] scale(int[] p, int w, int h, int nw, int nh) {
		int[] q = new int[nw * nh];
		for (int y = 0; y < nh; y++) {
			for (int x = 0; x < nw; x++) {
				q[y * nw + x] = p[(y * h / nh) * w + x * w / nw];
			}
		}
		return q;
	}

	// Draws s (sw x sh) over d (dw x dh) at (ox, oy), alpha over.
	static void blend(int[] d, int dw, int dh, int[] s, int sw, int sh, int ox, int oy) {
		for (int y = Math.max(0, -oy); y < sh && y + oy < dh; y++) {
			for (int x = Math.max(0, -ox); x < sw && x + ox < dw; x++) {
				int c = s[y * sw + x], a = c >>> 24, i = (y + oy) * dw + x + ox, e = d[i];
				if (a == 255) {
					d[i] = c;
				} else if (a > 0) {
					int r = (a + (e >>> 24) * (255 - a) / 255) << 24;
					for (int k = 0; k < 24; k += 8) {
						r |= ((((c >> k) & 255) * a + ((e >> k) & 255) * (255 - a)) / 255) << k;
					}
					d[i] = r;
				}
			}
		}
	}
}
