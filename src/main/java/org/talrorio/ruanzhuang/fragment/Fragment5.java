/*
 * Offers two buttons. One opens the system picker for external images; the other starts
 * BackGroundActivity. A picked image's URI is turned into a file path: file URIs are read
 * directly, and other URIs are looked up in the MediaStore DATA column. The path is then passed to
 * SheJiActivity with tag "local".
 */
package org.talrorio.ruanzhuang.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.talrorio.ruanzhuang.R;
import org.talrorio.ruanzhuang.activity.BackGroundActivity;
import org.talrorio.ruanzhuang.activity.SheJiActivity;

public class Fragment5 extends Fragment implements View.OnClickListener {
	/**
	 * Request code sent with the picker and checked in onActivityResult.
	 */
	private final int CHOOSE_IMG = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment5, null);
		mView.findViewById(R.id.choose_img).setOnClickListener(this);
		mView.findViewById(R.id.choose_img_sys).setOnClickListener(this);
		return mView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choose_img: // 本地图片
			Intent pick = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(pick, CHOOSE_IMG);
			break;
		case R.id.choose_img_sys: // 系统背景
			startActivity(new Intent(getActivity(), BackGroundActivity.class));
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other requests, a cancel, or a result without a URI return with nothing started.
		if (requestCode != CHOOSE_IMG || resultCode != Activity.RESULT_OK
				|| data == null || data.getData() == null) {
			return;
		}
		Uri uri = data.getData();
		String path = null;
		// A file URI already carries the path; content URIs need a MediaStore lookup.
		if ("file".equals(uri.getScheme())) {
			path = uri.getPath();
		} else {
			Cursor cursor = getActivity().getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			// A null or empty cursor leaves path null, and SheJiActivity is still started with
			// that null path.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
				cursor.close();
			}
		}
		Intent sheji = new Intent(getActivity(), SheJiActivity.class);
		sheji.putExtra("tag", "local");
		sheji.putExtra("path", path);
		startActivity(sheji);
	}

}
