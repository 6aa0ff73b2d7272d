package org.talrorio.ruanzhuang;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.talrorio.mallstub.MallServer;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.GetRealURL;
import org.talrorio.ruanzhuang.util.PostUtil;
import org.talrorio.ruanzhuang.util.base64;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/** Runs each test against a fresh mall server stand-in, reached through the JVM's proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	protected MallServer server;

	@Before
	public void startServer() {
		server = MallServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Each request's worker thread ends once it has answered: none is left waiting in a message loop. */
	@After
	public void noWorkerLeftInALoop() throws Exception {
		waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey() != Thread.currentThread()
				&& Arrays.toString(t.getValue()).contains("android.os.Looper.loop")));
	}

	/** Runs the main looper, as the device would, until the condition holds (worker threads answer through it). */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Lets delayed work (postDelayed) run. */
	protected void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Logs in as the app does after LoginActivity (code 0), so a test can start at a logged-in screen. */
	protected void logIn(String name, String password) throws Exception {
		JSONObject reply = new JSONObject(PostUtil.sendPost(GetRealURL.getRealUrl(AppData.glob, 0),
				"&username=" + name + "&password=" + base64.stringToMD5(password)));
		AppData.glob.setUid(reply.getString("user_id"));
		AppData.glob.setOauth_token(reply.getString("oauth_token"));
		AppData.glob.setOauth_token_secret(reply.getString("oauth_token_secret"));
	}
}
