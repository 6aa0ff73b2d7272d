/*
 * Fetches bitmaps over HTTP on a new thread per request and keeps them under soft references keyed
 * by URL, so memory pressure can drop them. Results are posted to the main looper. showCacheBitmap
 * and downloadImage use this instance's cache, returning a placeholder at once and passing the
 * download to a listener later. loadBitmap uses the static rows map shared by all instances,
 * tagging each ImageView with its URL so recycled rows drop stale results.
 */
package org.talrorio.ruanzhuang.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.talrorio.ruanzhuang.R;

public class BitmapManager {

	public interface onImageLoaderListener {
		void onImageLoader(Bitmap bitmap, String url);
	}

	// cache: bitmaps handed to this manager's screen alone (it may recycle them); rows: bitmaps only loadBitmap shows
	private final HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	private static final HashMap<String, SoftReference<Bitmap>> rows = new HashMap<String, SoftReference<Bitmap>>();

	public Bitmap showCacheBitmap(String url, ImageView iv) {
		// Only looks the bitmap up and never starts a download; null means not cached.
		return get(cache, url);
	}

	/**
	 * Returns the cached bitmap or a placeholder and never null. When the URL is not blank, a
	 * download decoded toward w×h starts, and the listener later gets its result, null on failure,
	 * on the main thread.
	 */
	public Bitmap downloadImage(String url, ImageView iv, int w, int h, onImageLoaderListener l) {
		Bitmap b = get(cache, url);
		if (b != null) {
			return b;
		}
		if (StringUtils.isNotBlank(url)) {
			load(url, w, h, cache, l);
		}
		// The placeholder is decoded again on each call. If that fails, a 1×1 bitmap keeps the
		// return non-null.
		b = BitmapFactory.decodeResource(iv.getResources(), R.drawable.background_df);
		return b != null ? b : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	}

	/** The avatar's form (UserInfoActivity); the size argument is not needed here. */
	public void loadBitmap(String url, ImageView iv, int size) {
		loadBitmap(url, iv);
	}

	public void loadBitmap(final String url, final ImageView iv) {
		// The tag is set before the blank check, so a row reused for a blank URL ignores a late
		// callback for its old URL.
		iv.setTag(url);
		if (StringUtils.isBlank(url)) {
			return;
		}
		Bitmap b = get(rows, url);
		if (b != null) {
			iv.setImageBitmap(b);
			return;
		}
		// A size of 0×0 skips subsampling, so the image is decoded full size.
		load(url, 0, 0, rows, new onImageLoaderListener() {
			@Override
			public void onImageLoader(Bitmap bitmap, String u) {
				// If the view was rebound to another URL since this request, its tag no longer
				// matches and the bitmap is not shown.
				if (bitmap != null && url.equals(iv.getTag())) {
					iv.setImageBitmap(bitmap);
				}
			}
		});
	}

	/**
	 * Locks on the map, because load threads write it concurrently. Entries whose soft reference
	 * was cleared or whose bitmap was recycled are removed, so the next request downloads the
	 * image again.
	 */
	private static Bitmap get(HashMap<String, SoftReference<Bitmap>> map, String url) {
		synchronized (map) {
			SoftReference<Bitmap> r = map.get(url);
			Bitmap b = r == null ? null : r.get();
			if (b == null || b.isRecycled()) {
				map.remove(url);
				return null;
			}
			return b;
		}
	}

	private static void load(final String url, final int w, final int h,
			final HashMap<String, SoftReference<Bitmap>> map, final onImageLoaderListener l) {
		// Bound to the main looper, so load can be called from any thread and the listener still
		// runs on the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap b = fetch(url, w, h);
				// Failures are not stored, so a later request for the same URL tries again.
				if (b != null) {
					synchronized (map) {
						map.put(url, new SoftReference<Bitmap>(b));
					}
				}
				// The listener is called even when the fetch failed, with a null bitmap.
				handler.post(new Runnable() {
					@Override
					public void run() {
						l.onImageLoader(b, url);
					}
				});
			}
		}).start();
	}

	private static Bitmap fetch(String url, int w, int h) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			// The whole body is kept in memory, because the bounds pass and the real decode each
			// read the bytes.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			conn.disconnect();
			byte[] data = out.toByteArray();
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inSampleSize = 1;
			// Doubles inSampleSize while the next halving still leaves both sides at least the
			// target. Example: 1600×1200 toward 400×300 goes 1, 2, then 4 (400×300); 8 would give
			// 200 < 400, so decoding uses 4.
			if (w > 0 && h > 0) {
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, o);
				o.inJustDecodeBounds = false;
				while (o.outWidth / (o.inSampleSize * 2) >= w && o.outHeight / (o.inSampleSize * 2) >= h) {
					o.inSampleSize *= 2;
				}
			}
			return BitmapFactory.decodeByteArray(data, 0, data.length, o);
		} catch (Exception e) {
			return null;
		}
	}
}
