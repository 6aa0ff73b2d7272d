/*
 * Drives the login and registration screens with Robolectric against the test server. It checks
 * what each screen leaves behind: the tokens and uid on AppData.glob, the saved name and MD5
 * password in the "rzlogin" preferences, and the users the server holds. Each screen is built
 * fresh, its fields are filled through type and its button is clicked. Network outcomes are
 * awaited with waitFor, while local refusals are asserted right after the click. Registration is
 * reached only through the link on a login screen, so those tests also check that hop.
 */
package org.talrorio.ruanzhuang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.talrorio.ruanzhuang.activity.LoginActivity;
import org.talrorio.ruanzhuang.activity.RegisterActivity;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.base64;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

public class LoginTest extends AppCase {

	/**
	 * Casts the found view to EditText, so the id must name a text field on the given activity or
	 * the cast throws ClassCastException.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Builds a new LoginActivity through setup, so it is created, started and resumed, then fills
	 * both fields and taps submit; the caller decides whether to wait for the outcome or assert at
	 * once.
	 */
	private LoginActivity loginAs(String name, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.mall_login_name, name);
		type(login, R.id.mall_login_paswd, password);
		login.findViewById(R.id.mall_login_submit).performClick();
		return login;
	}

	/**
	 * Opens the same "rzlogin" file the login screen must write; the tests read its username and
	 * password keys.
	 */
	private SharedPreferences prefs() {
		return AppData.glob.getSharedPreferences("rzlogin", Context.MODE_PRIVATE);
	}

	@Test
	public void loginSetsTokensSavesCredentialsAndFinishes() throws Exception {
		// The spaces around demo must not reach storage, since the saved username is expected to
		// be plain demo, so the name is trimmed before use.
		final LoginActivity login = loginAs(" demo ", "123456");
		waitFor(() -> login.isFinishing());
		// The screen must set result code 3 for its caller before it finishes.
		assertEquals(3, shadowOf(login).getResultCode());
		// Tokens are compared with the server's own record for demo, so whatever it issued must
		// land on AppData.glob unchanged.
		assertEquals(server.user("demo").get("oauth_token"), AppData.glob.getOauth_token());
		assertEquals(server.user("demo").get("oauth_token_secret"), AppData.glob.getOauth_token_secret());
		assertEquals("1", AppData.glob.getUid());
		assertEquals("demo", prefs().getString("username", null));
		// The password key holds the MD5 form produced by base64.stringToMD5, not the typed text.
		assertEquals(base64.stringToMD5("123456"), prefs().getString("password", null));
	}

	@Test
	public void shortPasswordIsRefusedUnsentAndWrongPasswordLeavesUserLoggedOut() throws Exception {
		// Five characters are refused on the click itself: one toast, no dialog and the screen
		// still open, all asserted without waiting.
		LoginActivity shortOne = loginAs("demo", "12345");
		assertEquals(1, ShadowToast.shownToastCount());
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(shortOne.isFinishing());

		// A six-character wrong password passes the local check and goes to the server; the toast
		// count carries over from the short attempt, so the wait is for the second toast.
		final LoginActivity wrong = loginAs("demo", "654321");
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(wrong.isFinishing());
		// A failed login must leave neither a token on AppData.glob nor a saved name.
		assertNull(AppData.glob.getOauth_token());
		assertNull(prefs().getString("username", null));
	}

	/**
	 * Taps the register link on a fresh login screen and checks that the started intent targets
	 * RegisterActivity. It then builds that screen from the same intent and fills every field with
	 * valid values, including matching passwords. The verification code is left for each test to
	 * fill.
	 */
	private RegisterActivity registerFromLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.zhuce_text).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
		type(reg, R.id.mall_register_name, "newbie");
		type(reg, R.id.mall_register_pwd, "secret1");
		type(reg, R.id.mall_register_rpwd, "secret1");
		type(reg, R.id.mall_register_mobile, "13900001111");
		type(reg, R.id.mall_register_mail, "newbie@mail.example");
		return reg;
	}

	@Test
	public void registerRequestsSmsCodeCountsDownAndCreatesUser() throws Exception {
		final RegisterActivity reg = registerFromLogin();
		final Button code = (Button) reg.findViewById(R.id.mall_get_yzm_bt);
		code.performClick();
		// Clicking the code button must make the server record an SMS code for the number and
		// disable the button, which shows the countdown has begun.
		waitFor(() -> server.lastSmsCode("13900001111") != null && !code.isEnabled());
		// 12345 is expected not to match the recorded code; the refusal must come back as the
		// code-error toast and create no user.
		type(reg, R.id.mall_register_yzm, "12345");
		reg.findViewById(R.id.mall_register_submit).performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(server.user("newbie"));
		// Submitting again with the code the server recorded completes registration: the screen
		// finishes and starts LoginActivity.
		type(reg, R.id.mall_register_yzm, server.lastSmsCode("13900001111"));
		reg.findViewById(R.id.mall_register_submit).performClick();
		waitFor(() -> reg.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		assertEquals("13900001111", server.user("newbie").get("phone_mob"));
		// The server must hold the MD5 of the password, the same form login saves locally.
		assertEquals(base64.stringToMD5("secret1"), server.user("newbie").get("password"));
		// The button text is captured after the screen has finished and must still change, so the
		// countdown keeps ticking and the button stays disabled.
		final String count = code.getText().toString();
		waitFor(() -> !code.getText().toString().equals(count));
		assertFalse(code.isEnabled());
	}

	@Test
	public void registerRefusesMissingFieldsAndMismatchedPasswords() throws Exception {
		RegisterActivity reg = registerFromLogin();
		// Each required field is blanked to two spaces in turn, so whitespace must count as empty.
		// Every submit must add exactly one toast, and the field is restored before the next
		// round, so only one field is ever missing.
		int[] fields = { R.id.mall_register_name, R.id.mall_register_pwd, R.id.mall_register_mobile, R.id.mall_register_mail };
		for (int i = 0; i < fields.length; i++) {
			EditText field = (EditText) reg.findViewById(fields[i]);
			String kept = field.getText().toString();
			field.setText("  ");
			reg.findViewById(R.id.mall_register_submit).performClick();
			assertEquals(i + 1, ShadowToast.shownToastCount());
			field.setText(kept);
		}
		// With every field valid but the repeat password different, one more toast is expected.
		type(reg, R.id.mall_register_rpwd, "secret2");
		reg.findViewById(R.id.mall_register_submit).performClick();
		assertEquals(fields.length + 1, ShadowToast.shownToastCount());
		// A short idle gives any request time to land before asserting that no user was created
		// and the screen is still open.
		idleFor(100);
		assertNull(server.user("newbie"));
		assertFalse(reg.isFinishing());
	}
}
