package org.talrorio.ruanzhuang.widget;

import android.app.ProgressDialog;
import android.content.Context;

/** The update download dialog; ProgressDialog takes setMax and setProgress from the download thread. */
public class CommonProgressDialog extends ProgressDialog {

	public CommonProgressDialog(Context context) {
		super(context);
	}
}
