/*
 * Adapter that gives one row per URL in the list and loads each row's picture through
 * BitmapManager.loadBitmap.
 */
package org.talrorio.ruanzhuang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import org.talrorio.ruanzhuang.R;
import org.talrorio.ruanzhuang.util.BitmapManager;

/**
 * Rows of the design screen's background strip: one picture per URL. The ids argument is not
 * used (the design screen passes null).
 */
public class HorizontalListViewAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<String> urls;
	/**
	 * loadBitmap uses BitmapManager's static rows map, so adapters share downloaded bitmaps rather
	 * than each keeping its own.
	 */
	private BitmapManager bm = new BitmapManager();

	public HorizontalListViewAdapter(Context context, int[] ids, ArrayList<String> urls) {
		this.mInflater = LayoutInflater.from(context);
		this.urls = urls;
	}

	public int getCount() {
		// urls must be non-null, since the count and each row come from it.
		return urls.size();
	}

	public Object getItem(int position) {
		return urls.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.horizontal_list_item, parent, false);
		}
		// loadBitmap tags the ImageView with this URL first, so a late download for the URL a
		// recycled row showed before is not drawn over it.
		bm.loadBitmap(urls.get(position), (ImageView) convertView.findViewById(R.id.img_list_item));
		return convertView;
	}
}
