// Stand-in for com.jacp.image.view.CropImageView (com.jacp.image library), written from the app's calls.
package com.jacp.image.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.jacp.image.util.EditImage;

import java.util.ArrayList;

// Shows the bitmap fitted and centred. State 0: drag or resize the crop box; 1: drag the doodle layer; 2: none.
public class CropImageView extends ImageView {

	// A crop box (layer == null) or a doodle layer; rect in bitmap coordinates.
	public static class HighlightView {
		public final RectF rect;
		public final Bitmap layer;

		public HighlightView(RectF rect, Bitmap layer) {
			this.rect = rect;
			this.layer = layer;
		}
	}

	public ArrayList<HighlightView> mHighlightViews = new ArrayList<HighlightView>();

	private final Matrix mMatrix = new Matrix();

	private final Paint mPaint = new Paint();

	private Bitmap mBitmap;

	private EditImage mEditImage;

	private int mState = 2;

	private int mEdges; // 1 left, 2 top, 4 right, 8 bottom, 16 move

	private float mLastX, mLastY;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		mBitmap = bm;
		super.setImageBitmap(bm);
		fit();
	}

	public void setImageBitmapResetBase(Bitmap bm, boolean resetSupp) {
		setImageBitmap(bm);
	}

	public Bitmap getImageBitmap() {
		return mBitmap;
	}

	public void setEditImage(EditImage editImage) {
		mEditImage = editImage;
	}

	public void setState(int state) {
		mState = state;
	}

	public void hideHighlightView() {
		mHighlightViews.clear();
		invalidate();
	}

	public void center(boolean horizontal, boolean vertical) {
		if (mBitmap == null) {
			return;
		}
		RectF r = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mMatrix.mapRect(r);
		mMatrix.postTranslate(horizontal ? (getWidth() - r.width()) / 2 - r.left : 0,
				vertical ? (getHeight() - r.height()) / 2 - r.top : 0);
		setImageMatrix(mMatrix);
	}

	private void fit() {
		int w = getWidth(), h = getHeight();
		if (mBitmap == null || w <= 0 || h <= 0) {
			return;
		}
		float s = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
		mMatrix.setScale(s, s);
		mMatrix.postTranslate((w - mBitmap.getWidth() * s) / 2, (h - mBitmap.getHeight() * s) / 2);
		setImageMatrix(mMatrix);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		fit();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (HighlightView hv : mHighlightViews) {
			RectF r = new RectF(hv.rect);
			mMatrix.mapRect(r);
			mPaint.setStyle(Paint.Style.FILL);
			if (hv.layer != null) {
				canvas.drawBitmap(hv.layer, null, r, null);
			} else {
				mPaint.setColor(0x88000000);
				canvas.drawRect(0, 0, getWidth(), r.top, mPaint);
				canvas.drawRect(0, r.bottom, getWidth(), getHeight(), mPaint);
				canvas.drawRect(0, r.top, r.left, r.bottom, mPaint);
				canvas.drawRect(r.right, r.top, getWidth(), r.bottom, mPaint);
			}
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(3);
			mPaint.setColor(0xffffffff);
			canvas.drawRect(r, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (mState == 2 || mBitmap == null || mHighlightViews.isEmpty() || (mEditImage != null && mEditImage.mSaving)) {
			return super.onTouchEvent(e);
		}
		float[] p = { e.getX(), e.getY() };
		Matrix inv = new Matrix();
		mMatrix.invert(inv);
		inv.mapPoints(p);
		RectF r = mHighlightViews.get(mHighlightViews.size() - 1).rect;
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float[] v = new float[9];
			mMatrix.getValues(v);
			float s = 40 / (v[0] > 0 ? v[0] : 1);
			RectF big = new RectF(r);
			big.inset(-s, -s);
			mEdges = 0;
			if (!big.contains(p[0], p[1])) {
				return false;
			}
			if (mState == 0) {
				mEdges = (Math.abs(p[0] - r.left) < s ? 1 : 0) | (Math.abs(p[1] - r.top) < s ? 2 : 0)
						| (Math.abs(p[0] - r.right) < s ? 4 : 0) | (Math.abs(p[1] - r.bottom) < s ? 8 : 0);
			}
			if (mEdges == 0) {
				mEdges = 16;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = p[0] - mLastX, dy = p[1] - mLastY;
			int w = mBitmap.getWidth(), h = mBitmap.getHeight();
			if (mEdges == 16) {
				r.offset(dx, dy);
				r.offset(Math.max(0, -r.left) - Math.max(0, r.right - w), Math.max(0, -r.top) - Math.max(0, r.bottom - h));
			} else {
				if ((mEdges & 1) != 0) {
					r.left = Math.max(0, Math.min(r.left + dx, r.right - 16));
				}
				if ((mEdges & 2) != 0) {
					r.top = Math.max(0, Math.min(r.top + dy, r.bottom - 16));
				}
				if ((mEdges & 4) != 0) {
					r.right = Math.min(w, Math.max(r.right + dx, r.left + 16));
				}
				if ((mEdges & 8) != 0) {
					r.bottom = Math.min(h, Math.max(r.bottom + dy, r.top + 16));
				}
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			mEdges = 0;
			break;
		}
		mLastX = p[0];
		mLastY = p[1];
		return true;
	}
}
