/*
 * Exercises MainActivity's tab bar, its two shortcut buttons and its photo button under
 * Robolectric. A tab is checked through the fragment in R.id.content once no progress dialog is
 * showing, and through which tab carries a bottom compound drawable. The photo tests feed a
 * made-up camera result back with receiveResult and read the saved file name from the toast.
 * External storage state is set through ShadowEnvironment before each result, since whether
 * anything is saved depends on it.
 */
package org.talrorio.ruanzhuang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.talrorio.ruanzhuang.activity.MainActivity;
import org.talrorio.ruanzhuang.activity.ShoppingCartActivity;
import org.talrorio.ruanzhuang.activity.UserInfoActivity;
import org.talrorio.ruanzhuang.fragment.Fragment1;
import org.talrorio.ruanzhuang.fragment.Fragment2;
import org.talrorio.ruanzhuang.fragment.Fragment3;
import org.talrorio.ruanzhuang.fragment.Fragment4;
import org.talrorio.ruanzhuang.fragment.Fragment5;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

public class MainTest extends AppCase {

	/**
	 * setup runs create, start and resume, so the first tab's page is already attached when this
	 * returns.
	 */
	private MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Waits until the latest dialog is either not a ProgressDialog or no longer showing before
	 * reading the fragment, since a page may still be loading.
	 */
	private Fragment shown(MainActivity a) throws Exception {
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
		return a.getFragmentManager().findFragmentById(R.id.content);
	}

	@Test
	public void tabsShowTheirPagesAndButtonsOpenTheirScreens() throws Exception {
		MainActivity a = main();
		assertTrue(shown(a) instanceof Fragment1);
		int[] tabs = { R.id.tb1, R.id.tb2, R.id.tb3, R.id.tb4, R.id.tb5 };
		Class<?>[] pages = { Fragment1.class, Fragment2.class, Fragment3.class, Fragment4.class, Fragment5.class };
		// Walks the tabs from last to first, so every click changes the page, starting with tb5
		// while tb1 is showing.
		for (int i = tabs.length - 1; i >= 0; i--) {
			a.findViewById(tabs[i]).performClick();
			assertEquals(pages[i], shown(a).getClass());
			for (int t = 0; t < tabs.length; t++) {
				// getCompoundDrawables returns left, top, right and bottom, so index 3 is the
				// bottom one; only the selected tab may have it, e.g. with i = 2 only tb3 does.
				assertEquals(t == i, ((TextView) a.findViewById(tabs[t])).getCompoundDrawables()[3] != null);
			}
		}
		ShadowActivity s = shadowOf(a);
		// getNextStartedActivity consumes each intent it returns, so the second read sees only the
		// one started by cart_bt.
		a.findViewById(R.id.setting_bt).performClick();
		assertEquals(UserInfoActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.cart_bt).performClick();
		assertEquals(ShoppingCartActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tab3ShowsItsPage() throws Exception {
		MainActivity a = main();
		a.findViewById(R.id.tb3).performClick();
		Fragment f = shown(a);
		assertTrue(f instanceof Fragment3);
		// The search text inside the fragment's own view must be visible, and the content area's
		// background must be a ColorDrawable of the content color.
		assertTrue(f.getView().findViewById(R.id.sousou_textvoew).isShown());
		assertEquals(a.getResources().getColor(R.color.content),
				((ColorDrawable) a.findViewById(R.id.content).getBackground()).getColor());
	}

	@Test
	public void cameraPhotoIsSavedAsJpeg() throws Exception {
		// Records whether /sdcard existed beforehand, so cleanup removes only the directories this
		// test created.
		boolean sdcardBefore = new File("/sdcard").exists();
		MainActivity a = main();
		a.findViewById(R.id.photo_bt).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// Storage is marked mounted after the camera intent is started, so its state must be read
		// when the result arrives.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The bitmap is passed under the data extra, the key a capture result carries its image
		// in.
		Intent data = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, data);
		String name = ShadowToast.getTextOfLatestToast();
		// The toast text is the file name: eight digits, an underscore, six digits and .jpg.
		assertTrue(name, name.matches("\\d{8}_\\d{6}\\.jpg"));
		File jpeg = new File("/sdcard/myImage/" + name);
		try (FileInputStream in = new FileInputStream(jpeg)) {
			// A JPEG file starts with the bytes FF D8, so these two reads show the bitmap was
			// compressed as JPEG.
			assertEquals(0xFF, in.read());
			assertEquals(0xD8, in.read());
		} finally {
			// Cleanup runs even when an assertion fails, so a leftover file cannot affect later
			// runs.
			jpeg.delete();
			if (!sdcardBefore) {
				new File("/sdcard/myImage").delete();
				new File("/sdcard").delete();
			}
		}
	}

	@Test
	public void cancelledCameraOrNoSdCardSavesNothing() throws Exception {
		MainActivity a = main();
		a.findViewById(R.id.photo_bt).performClick();
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A cancelled result with null data must save nothing and show no toast, even with storage
		// mounted.
		shadowOf(a).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertNull(ShadowToast.getLatestToast());
		// With storage removed, even an OK result with a bitmap saves nothing; the latest toast is
		// still null because none has been shown in this test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		a.findViewById(R.id.photo_bt).performClick();
		camera = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		assertNull(ShadowToast.getLatestToast());
	}
}
