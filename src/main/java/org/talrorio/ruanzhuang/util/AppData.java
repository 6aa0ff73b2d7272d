/*
 * Application object that stores itself in the static glob on create, so code without a Context
 * can reach the login fields. PostUtil.token reads the oauth token and secret through it, and
 * PostUtil.post reads the static sessionid for the PHPSESSID cookie. The remaining fields are
 * plain holders set and read by other screens.
 */
package org.talrorio.ruanzhuang.util;

import android.app.Application;

public class AppData extends Application {

	public static AppData glob;
	public static String sessionid;

	private String uid, oauth_token, oauth_token_secret, userName, version;
	private int viewWidth, viewHeight;

	@Override
	public void onCreate() {
		super.onCreate();
		// glob is null until this runs, and PostUtil.token treats a null glob as having no token.
		glob = this;
	}

	public String getUid() { return uid; }
	public void setUid(String uid) { this.uid = uid; }
	public String getOauth_token() { return oauth_token; }
	public void setOauth_token(String t) { oauth_token = t; }
	public String getOauth_token_secret() { return oauth_token_secret; }
	public void setOauth_token_secret(String s) { oauth_token_secret = s; }
	public void setUserName(String name) { userName = name; }
	public void setVersion(String v) { version = v; }
	public int getViewWidth() { return viewWidth; }
	public void setViewWidth(int w) { viewWidth = w; }
	public int getViewHeight() { return viewHeight; }
	public void setViewHeight(int h) { viewHeight = h; }
}
