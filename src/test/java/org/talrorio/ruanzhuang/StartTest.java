package org.talrorio.ruanzhuang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.talrorio.ruanzhuang.activity.MainActivity;
import org.talrorio.ruanzhuang.activity.WelcomeActivity;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.base64;

import android.content.Context;
import android.content.Intent;

public class StartTest extends AppCase {

	@Test
	public void launchLogsInWithSavedCredentialsAndOpensMain() throws Exception {
		final AppData app = (AppData) org.robolectric.RuntimeEnvironment.getApplication();
		app.getSharedPreferences("rzlogin", Context.MODE_PRIVATE).edit()
				.putString("username", "demo").putString("password", base64.stringToMD5("123456")).commit();
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		idleFor(2100);
		waitFor(() -> shadowOf(welcome).getNextStartedActivity() != null || welcome.isFinishing());
		waitFor(() -> AppData.glob.getOauth_token() != null && welcome.isFinishing());
		assertNotNull(AppData.sessionid);
		assertEquals(server.user("demo").get("oauth_token"), AppData.glob.getOauth_token());
	}
}
