// Stand-in for com.jacp.image.util.ImageSpecific (com.jacp.image library), written from the app's calls.
package com.jacp.image.util;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageSpecific {

	public ImageSpecific(Context ctx) {
	}

	// flag = position in R.array.specific_item: 0 grey, 1 old (sepia), 2 invert, 3 emboss, 4 blur,
	// 5 sharpen, 6 brighten, 7 black and white, 8 radial light. Other flags: an unchanged copy.
	public Bitmap imageSpecific(Bitmap bm, int flag) {
		int w = bm.getWidth(), h = bm.getHeight(), rad = Math.max(1, Math.min(w, h) / 2);
		int[] p = EditImage.pixels(bm);
		if (flag == 3) {
			p = conv(p, w, h, new int[] { -1, 0, 0, 0, 0, 0, 0, 0, 1 }, 1, 128);
		} else if (flag == 4) {
			p = conv(p, w, h, new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 }, 9, 0);
		} else if (flag == 5) {
			p = conv(p, w, h, new int[] { 0, -1, 0, -1, 5, -1, 0, -1, 0 }, 1, 0);
		}
		for (int i = 0; i < p.length; i++) {
			int c = p[i], r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
			int grey = (r * 77 + g * 151 + b * 28) >> 8;
			switch (flag) {
			case 0:
			case 3:
				r = g = b = grey;
				break;
			case 1:
				int or = (r * 393 + g * 769 + b * 189) / 1000, og = (r * 349 + g * 686 + b * 168) / 1000;
				b = (r * 272 + g * 534 + b * 131) / 1000;
				r = or;
				g = og;
				break;
			case 2:
				r = 255 - r;
				g = 255 - g;
				b = 255 - b;
				break;
			case 6:
				r = r * 5 / 4 + 20;
				g = g * 5 / 4 + 20;
				b = b * 5 / 4 + 20;
				break;
			case 7:
				r = g = b = grey < 128 ? 0 : 255;
				break;
			case 8:
				double d = Math.hypot(i % w - w / 2, i / w - h / 2);
				int add = d < rad ? (int) (150 * (1 - d / rad)) : 0;
				r += add;
				g += add;
				b += add;
				break;
			}
			p[i] = (c & 0xff000000) | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
		}
		return EditImage.bitmap(p, w, h);
	}

	private static int[] conv(int[] p, int w, int h, int[] k, int div, int off) {
		int[] q = new int[p.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int r = 0, g = 0, b = 0;
				for (int j = 0; j < 9; j++) {
					int c = p[Math.min(h - 1, Math.max(0, y + j / 3 - 1)) * w + Math.min(w - 1, Math.max(0, x + j % 3 - 1))];
					r += ((c >> 16) & 255) * k[j];
					g += ((c >> 8) & 255) * k[j];
					b += (c & 255) * k[j];
				}
				q[y * w + x] = (p[y * w + x] & 0xff000000) | clamp(r / div + off) << 16 | clamp(g / div + off) << 8
						| clamp(b / div + off);
			}
		}
		return q;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}
}
