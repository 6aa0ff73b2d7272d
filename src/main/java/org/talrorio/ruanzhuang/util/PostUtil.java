/*
 * Sends blocking HTTP POSTs and returns the reply body as a UTF-8 string. Any exception or a
 * status other than 200 gives null. sendPost3 adds the oauth fields from AppData.glob to the form
 * body, and uploadFile adds them to the URL. post sends the PHPSESSID cookie when
 * AppData.sessionid is set. Calls block on the network, so callers run them off the main thread.
 */
package org.talrorio.ruanzhuang.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PostUtil {

	public static String sendPost(String url, String params) {
		try {
			return post(url, params.getBytes("UTF-8"), "application/x-www-form-urlencoded; charset=UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public static String sendPost3(String url, String params) {
		// params is a run of "&key=value" pieces, and the token fields are appended the same way.
		// Example: "&order_id=5" becomes "&order_id=5&oauth_token=…&oauth_token_secret=…".
		return sendPost(url, params + token());
	}

	public static String uploadFile(Bitmap bm, String url) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// The token pieces start with "&", so they join the query string that BASE URLs
			// already open with "?".
			return post(url + token(), out.toByteArray(), "image/jpeg");
		} catch (Exception e) {
			return null;
		}
	}

	public static String getSessionId() {
		try {
			// A null reply makes the JSONObject constructor throw, which is caught. A reply
			// without session_id also gives null.
			return new JSONObject(sendPost(GetRealURL.SESSION_URL, "")).optString("session_id", null);
		} catch (Exception e) {
			return null;
		}
	}

	private static String token() {
		AppData a = AppData.glob;
		// Both token and secret must be set; otherwise nothing is appended.
		if (a == null || a.getOauth_token() == null || a.getOauth_token_secret() == null) {
			return "";
		}
		return "&oauth_token=" + a.getOauth_token() + "&oauth_token_secret=" + a.getOauth_token_secret();
	}

	private static String post(String url, byte[] body, String type) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(encode(url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", type);
			if (AppData.sessionid != null) {
				conn.setRequestProperty("Cookie", "PHPSESSID=" + AppData.sessionid);
			}
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			// On a non-200 status, the body is not read and null is returned.
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at end of stream, which the > 0 test also ends on.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Keeps printable ASCII except the listed characters and percent-encodes every other code
	 * point as its UTF-8 bytes. "%" itself is kept, so escapes already in the URL survive.
	 * Example: a space becomes "%20" and "é" becomes "%C3%A9". The loop steps by code point, so
	 * surrogate pairs are encoded as one character.
	 */
	private static String encode(String url) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i += Character.charCount(url.codePointAt(i))) {
			int c = url.codePointAt(i);
			if (c > ' ' && c < 0x7f && "\"<>{}|\\^`".indexOf(c) < 0) {
				sb.append((char) c);
			} else {
				for (byte b : new String(Character.toChars(c)).getBytes("UTF-8")) {
					sb.append(String.format("%%%02X", b & 0xff));
				}
			}
		}
		return sb.toString();
	}
}
