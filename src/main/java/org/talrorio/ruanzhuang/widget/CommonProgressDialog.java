package org.talrorio.ruanzhuang.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The update download dialog. setMax and setProgress may be called from the download thread;
 * they are then posted to the main thread.
 */
public class CommonProgressDialog extends ProgressDialog {
	private Handler mMain = new Handler(Looper.getMainLooper());

	public CommonProgressDialog(Context context) {
		super(context);
	}

	@Override
	public void setMax(final int max) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.setMax(max);
		} else {
			mMain.post(new Runnable() {
				public void run() {
					CommonProgressDialog.super.setMax(max);
				}
			});
		}
	}

	@Override
	public void setProgress(final int value) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.setProgress(value);
		} else {
			mMain.post(new Runnable() {
				public void run() {
					CommonProgressDialog.super.setProgress(value);
				}
			});
		}
	}
}
