/*
 * Tests the launch path through WelcomeActivity: login with saved credentials, the offer of a
 * newer version and the rejected download, and a server that does not answer. launch clears the
 * session id before building the splash, so a later wait for a non-null session id proves a new
 * session was fetched, and idles past the splash's delay. started returns the class name of the
 * next intent the splash started, or null.
 */
package org.talrorio.ruanzhuang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.talrorio.ruanzhuang.activity.LoginActivity;
import org.talrorio.ruanzhuang.activity.MainActivity;
import org.talrorio.ruanzhuang.activity.WelcomeActivity;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.base64;
import org.talrorio.ruanzhuang.widget.CommonProgressDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

public class StartTest extends AppCase {

	/** Shows the splash and lets its 2 s delay pass, so the version check and session request start. */
	private WelcomeActivity launch() {
		// Cleared so that the session id waited for in the tests comes from this launch.
		AppData.sessionid = null;
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		idleFor(2100);
		return welcome;
	}

	private static String started(WelcomeActivity welcome) {
		Intent next = shadowOf(welcome).getNextStartedActivity();
		// Gives null when nothing was started or the intent names no component.
		return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void launchLogsInWithSavedCredentialsAndOpensMain() throws Exception {
		// The saved password is the MD5 string of the plain password, computed with the app's own
		// base64.stringToMD5.
		RuntimeEnvironment.getApplication().getSharedPreferences("rzlogin", Context.MODE_PRIVATE).edit()
				.putString("username", "demo").putString("password", base64.stringToMD5("123456")).commit();
		final WelcomeActivity welcome = launch();
		// All three must hold: token set, splash finishing and a session id fetched.
		waitFor(() -> AppData.glob.getOauth_token() != null && welcome.isFinishing() && AppData.sessionid != null);
		assertEquals(MainActivity.class.getName(), started(welcome));
		// The token must be the one in the server's record for demo.
		assertEquals(server.user("demo").get("oauth_token"), AppData.glob.getOauth_token());
	}

	@Test
	public void newerVersionOffersDownloadAndRefusesAPackageNotSignedLikeTheApp() throws Exception {
		// The server reports a version higher than the app's, so the splash offers a download.
		server.setVersion("2.0");
		final WelcomeActivity welcome = launch();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting the offer shows the download's progress dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonProgressDialog);
		final File apk = new File(welcome.getFilesDir(), "updata.apk");
		// served returns null until the file is a readable zip with its entry, so this waits for
		// the whole download.
		waitFor(() -> served(apk) != null);
		assertEquals("unsigned stand-in package 2.0", served(apk));
		// The downloaded file is then removed and the splash still goes on to the main screen.
		waitFor(() -> !apk.exists());
		waitFor(() -> welcome.isFinishing());
		assertEquals(MainActivity.class.getName(), started(welcome));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The stand-in package's one entry, once the download has written it whole. */
	private static String served(File apk) {
		// A missing file, a partial zip or a missing entry throws, and the catch turns every such
		// case into null.
		try (ZipFile zip = new ZipFile(apk); InputStream in = zip.getInputStream(zip.getEntry("classes.dex"))) {
			byte[] b = new byte[256];
			// A single read of at most 256 bytes; an empty entry gives -1, the String constructor
			// throws and the result is null.
			int n = in.read(b);
			return new String(b, 0, n, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void noVersionReplyToastsAndOpensLogin() throws Exception {
		// With the server stopped before launch, the version request gets no reply.
		server.stop();
		final WelcomeActivity welcome = launch();
		waitFor(() -> welcome.isFinishing());
		assertEquals("请确认网络连接", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), started(welcome));
	}
}
