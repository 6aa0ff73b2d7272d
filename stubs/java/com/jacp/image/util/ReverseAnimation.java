// Stand-in for com.jacp.image.util.ReverseAnimation (com.jacp.image library), written from the app's calls.
package com.jacp.image.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ReverseAnimation extends Animation {

	private final float mFrom, mTo, mCenterX, mCenterY, mDepthZ;

	private final boolean mReverse;

	private int mType; // 0 left-right (rotateY), 1 top-bottom (rotateX)

	private Camera mCamera;

	public ReverseAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ,
			boolean reverse) {
		mFrom = fromDegrees;
		mTo = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mDepthZ = depthZ;
		mReverse = reverse;
	}

	public void setReverseType(int type) {
		mType = type;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float t, Transformation tr) {
		float deg = mFrom + (mTo - mFrom) * t;
		Matrix m = tr.getMatrix();
		mCamera.save();
		mCamera.translate(0f, 0f, mDepthZ * (mReverse ? t : 1f - t));
		if (mType == 1) {
			mCamera.rotateX(deg);
		} else {
			mCamera.rotateY(deg);
		}
		mCamera.getMatrix(m);
		mCamera.restore();
		m.preTranslate(-mCenterX, -mCenterY);
		m.postTranslate(mCenterX, mCenterY);
	}
}
