/*
 * Tests the design screen and the ways into it. It uses a 40x20 picture, half black and half blue,
 * written to a temp file, and pictures from the server that are 160 pixels wide. Each editing test
 * opens a menu, taps items in its popup list, commits or cancels the step, then reads the bitmap
 * in crop_image to check its size and pixels. Goods and background tests wait for grid cells to
 * show the server's picture before tapping. Some tests wrap a tap in synchronized (server) so it
 * lands before those pictures arrive. Plans are saved through the title and content dialog, then
 * looked up by title in the server's plan list.
 */
package org.talrorio.ruanzhuang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.talrorio.mallstub.MallServer;
import org.talrorio.ruanzhuang.activity.BackGroundActivity;
import org.talrorio.ruanzhuang.activity.GoodsListActivity;
import org.talrorio.ruanzhuang.activity.MainActivity;
import org.talrorio.ruanzhuang.activity.SheJiActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

public class DesignTest extends AppCase {

	@Test
	public void fragment5StartsDesignFromSystemBackgroundOrLocalPicture() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tb5).performClick();
		// Lets the tab switch finish before the fragment's buttons are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.choose_img_sys).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(BackGroundActivity.class.getName(), next.getComponent().getClassName());
		BackGroundActivity bg = Robolectric.buildActivity(BackGroundActivity.class, next).setup().get();
		// Tapping the first loaded background starts the design screen and finishes the picker.
		loadedCell(bg, 0);
		Intent sheji = shadowOf(bg).getNextStartedActivity();
		assertEquals(SheJiActivity.class.getName(), sheji.getComponent().getClassName());
		assertEquals("system", sheji.getStringExtra("tag"));
		assertEquals("http://images.example/data/files/bg/1.jpg", sheji.getStringExtra("image_url"));
		assertTrue(bg.isFinishing());
		SheJiActivity design = Robolectric.buildActivity(SheJiActivity.class, sheji).setup().get();
		// The shown bitmap becomes 160 wide once the design screen has loaded the server's
		// background.
		waitFor(() -> shown(design).getWidth() == 160);

		main.findViewById(R.id.choose_img).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File jpeg = picture(Bitmap.CompressFormat.JPEG);
		// Hands back a file URI, the form a gallery pick returns.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
		Intent local = shadowOf(main).getNextStartedActivity();
		assertEquals(SheJiActivity.class.getName(), local.getComponent().getClassName());
		assertEquals("local", local.getStringExtra("tag"));
		assertEquals(jpeg.getPath(), local.getStringExtra("path"));
		// a file that is no picture closes the design screen with the load-failure message
		local.putExtra("path", File.createTempFile("pic", ".jpg").getPath());
		// With invalid image data refused, the empty temp file fails to decode, which is the
		// failure under test.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		assertTrue(Robolectric.buildActivity(SheJiActivity.class, local).setup().get().isFinishing());
		assertEquals("图片加载失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void goodsPlacedFromTheDrawerAreSavedAsPlan() throws Exception {
		logIn("demo", "123456");
		// a goods tapped before its picture has arrived is not placed: the server answers the goods
		// list, then holds the pictures until the tap
		SheJiActivity a;
		synchronized (server) {
			a = Robolectric.buildActivity(SheJiActivity.class, designIntent()).setup().get();
		}
		// Sleeps until the main looper has queued work, meaning the screen's first reply has come
		// in.
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			Thread.sleep(5);
		}
		AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.grid_mall_rexiao);
		synchronized (server) {
			waitFor(() -> grid.getChildCount() > 1);
			// Cell 1 is tapped while the lock is still held. save_step staying hidden shows that
			// nothing was placed.
			grid.performItemClick(grid.getChildAt(1), 1, 1);
			assertEquals(View.GONE, a.findViewById(R.id.save_step).getVisibility());
		}
		// a goods whose step is cancelled is not saved with the plan
		loadedCell(a, 1);
		click(a, R.id.cancel_step);
		assertEquals(View.VISIBLE, a.findViewById(R.id.cancel).getVisibility());
		// Only this second placement is committed, so the plan should hold exactly this goods id,
		// read from the cell's tag map.
		View cell = loadedCell(a, 0);
		String goodsId = ((Map<?, ?>) cell.findViewById(R.id.mall_goods_icon).getTag()).get("goods_id").toString();
		Bitmap before = shown(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.save_step).getVisibility());
		click(a, R.id.save_step);
		// Pixel (20, 10) is in the first blue column of the base picture, and committing the
		// placed goods must change it.
		assertNotEquals(before.getPixel(20, 10), shown(a).getPixel(20, 10));
		Map<String, Object> plan = savePlan(a, "我的客厅", "沙发 与 茶几");
		assertEquals("沙发 与 茶几", plan.get("introduce"));
		assertEquals(goodsId, ((Map<?, ?>) ((List<?>) plan.get("goods")).get(0)).get("goods_id"));
		assertEquals(1, ((List<?>) plan.get("goods")).size());
	}

	@Test
	public void goodsPickedFromTheFullListArePlacedAndSaved() throws Exception {
		logIn("demo", "123456");
		SheJiActivity a = design();
		// A first goods is placed from the drawer and committed, so the goods picked from the list
		// lands at index 1 of the saved goods.
		loadedCell(a, 0);
		click(a, R.id.save_step);
		click(a, R.id.newa);
		ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(3, req.requestCode);
		ActivityController<GoodsListActivity> screen;
		// the stand-in answers once the screen is up, and the main looper then runs one task at a
		// time, so the first tap comes before any picture has come in: it places nothing
		synchronized (server) {
			screen = Robolectric.buildActivity(GoodsListActivity.class, req.intent).setup();
		}
		GoodsListActivity list = screen.get();
		AdapterView<?> grid = (AdapterView<?>) list.findViewById(R.id.grid_mall_rexiao);
		for (long end = System.currentTimeMillis() + 10000; grid.getChildCount() < 2 && System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		// The early tap leaves the list open. Only the tap on a loaded cell finishes it.
		assertFalse(list.isFinishing());
		View cell = loadedCell(list, 1);
		String goodsId = ((Map<?, ?>) cell.findViewById(R.id.mall_goods_icon).getTag()).get("goods_id").toString();
		assertTrue(list.isFinishing());
		// The list screen is destroyed before its result is delivered, so it has already recycled
		// its own pictures when the drawer's picture is checked below.
		screen.pause().stop().destroy();
		shadowOf(a).receiveResult(req.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals(View.VISIBLE, a.findViewById(R.id.save_step).getVisibility());
		click(a, R.id.save_step);
		// Pixel (20, 10) is blue in the base picture, so any other colour shows the picked goods
		// was drawn there.
		assertNotEquals(Color.BLUE, shown(a).getPixel(20, 10));
		// the drawer's pictures outlive the list screen, which recycles its own
		ImageView placed = (ImageView) loadedCell(a, 0).findViewById(R.id.mall_goods_icon);
		assertFalse(((BitmapDrawable) placed.getDrawable()).getBitmap().isRecycled());
		click(a, R.id.save_step);
		assertEquals(goodsId, ((Map<?, ?>) ((List<?>) savePlan(a, "餐厅", "餐桌").get("goods")).get(1)).get("goods_id"));
	}

	@Test
	public void editMenuItemsChangeThePictureAsNamed() throws Exception {
		SheJiActivity a = design();
		// Item 3 with sub item 0 mirrors the picture: the left edge turns blue, the right edge
		// black, and the width stays 40.
		Bitmap mirrored = edit(a, R.id.edit, 3, 0);
		assertEquals(40, mirrored.getWidth());
		assertEquals(Color.BLUE, mirrored.getPixel(0, 0));
		assertEquals(Color.BLACK, mirrored.getPixel(39, 19));
		// Rotating turns 40x20 into 20x40, and the next edit halves that to 10x20. The crop, with
		// no sub item, must leave something smaller in both directions.
		Bitmap rotated = edit(a, R.id.edit, 1, 1);
		assertEquals(20, rotated.getWidth());
		assertEquals(40, rotated.getHeight());
		Bitmap half = edit(a, R.id.edit, 2, 0);
		assertEquals(10, half.getWidth());
		assertEquals(20, half.getHeight());
		Bitmap cropped = edit(a, R.id.edit, 0, -1);
		assertTrue(cropped.getWidth() < 10 && cropped.getHeight() < 20);
		assertTrue(a.findViewById(R.id.save).isShown() && a.findViewById(R.id.cancel).isShown());
	}

	@Test
	public void frameMenuAddsFramesStickersAndEffects() throws Exception {
		SheJiActivity a = design();
		Bitmap framed = edit(a, R.id.frame, 0, 0);
		// The frame adds a border, so both sides grow past the original 40x20.
		assertTrue(framed.getWidth() > 40 && framed.getHeight() > 20);
		Bitmap sticker = edit(a, R.id.frame, 1, 0);
		assertFalse(sticker.sameAs(framed));
		click(a, R.id.frame);
		// tapPopupItem always uses the latest popup, so the first tap picks item 2 of the frame
		// menu and the second taps item 2 of the popup that opens.
		tapPopupItem(2);
		tapPopupItem(2);
		waitFor(() -> shown(a) != sticker);
		click(a, R.id.save_step);
		int x = sticker.getWidth() / 2, y = sticker.getHeight() / 2;
		// XOR with 0xffffff flips red, green and blue and keeps alpha. The committed effect must
		// therefore turn the sticker's centre pixel into its inverse.
		assertEquals(sticker.getPixel(x, y) ^ 0xffffff, shown(a).getPixel(x, y));
	}

	@Test
	public void backgroundTabReplacesTheBasePicture() throws Exception {
		SheJiActivity a = design();
		click(a, R.id.tv_background);
		AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.grid_mall_rexiao);
		// The wait ends when the grid's first item has goods_id "0". The grid then holds three
		// items.
		waitFor(() -> "0".equals(((Map<?, ?>) grid.getItemAtPosition(0)).get("goods_id")));
		assertEquals(3, grid.getCount());
		loadedCell(a, 1);
		waitFor(() -> shown(a).getWidth() == 160);
		// Replacing the base picture takes effect at once and leaves no step to commit.
		assertEquals(View.GONE, a.findViewById(R.id.save_step).getVisibility());
	}

	@Test
	public void blankRepliesCloseTheDialog() throws Exception {
		logIn("demo", "123456");
		SheJiActivity a = design();
		AlertDialog plan = planDialog(a);
		// With the server stopped after the dialog is up, the save, the later save tap and the
		// background tab all get no reply.
		server.stop();
		int toasts = ShadowToast.shownToastCount();
		fill(plan, "餐厅", "餐桌");
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		// Exactly one toast comes from the failed save.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		click(a, R.id.save);
		waitFor(() -> !progress.isShowing());
		click(a, R.id.tv_background);
		waitFor(() -> !progress.isShowing());
		// the goods rows are not kept under the background tab, where a tap would read them as backgrounds
		assertEquals(0, ((AdapterView<?>) a.findViewById(R.id.grid_mall_rexiao)).getCount());
		// Restores a running server for the After hooks.
		server = MallServer.start();
	}

	@Test
	public void cancelStepDropsTheChange() throws Exception {
		SheJiActivity a = design();
		Bitmap original = shown(a);
		click(a, R.id.edit);
		tapPopupItem(1);
		// Rotating with the first sub item turns the picture 20 wide. After the cancel, committing
		// finds the original 40.
		tapPopupItem(0);
		assertEquals(20, shown(a).getWidth());
		click(a, R.id.cancel_step);
		// Cancelling restores the same bitmap object that was shown before the step.
		assertSame(original, shown(a));
		click(a, R.id.save_step);
		assertEquals(40, shown(a).getWidth());
	}

	@Test
	public void toneStepCommitsWhatTheSlidersShow() throws Exception {
		SheJiActivity a = design();
		click(a, R.id.tone);
		ViewGroup bars = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((SeekBar) bars.findViewWithTag(1)).setProgress(0);
		click(a, R.id.save_step);
		int c = shown(a).getPixel(39, 0);
		assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
		assertEquals(View.GONE, a.findViewById(R.id.save_step).getVisibility());
	}

	@Test
	public void planDialogRefusesBlankTitleOrContent() throws Exception {
		logIn("demo", "123456");
		SheJiActivity a = design();
		int plans = server.plans("demo").size();
		// A title of one space counts as blank, just as empty content does.
		for (String[] fields : new String[][] { { " ", "内容" }, { "标题", "" } }) {
			AlertDialog d = planDialog(a);
			fill(d, fields[0], fields[1]);
			assertFalse(d.isShowing());
			// The form closed, and no progress dialog took its place, so no save was sent.
			assertTrue(ShadowDialog.getLatestDialog() == d);
			assertEquals(plans, server.plans("demo").size());
		}
		// One toast for each refused pair.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	private SheJiActivity design() throws Exception {
		SheJiActivity a = Robolectric.buildActivity(SheJiActivity.class, designIntent()).setup().get();
		// Returns once the goods grid has at least one item, which means the screen's first
		// request has been answered.
		waitFor(() -> ((AdapterView<?>) a.findViewById(R.id.grid_mall_rexiao)).getCount() > 0);
		return a;
	}

	private Intent designIntent() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SheJiActivity.class);
		return i.putExtra("tag", "local").putExtra("path", picture(Bitmap.CompressFormat.PNG).getPath());
	}

	/** A 40x20 picture, black on the left half, blue on the right. */
	private File picture(Bitmap.CompressFormat format) throws Exception {
		// Columns 0 to 19 stay black and columns 20 to 39 turn blue.
		Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLACK);
		for (int x = 20; x < 40; x++) {
			for (int y = 0; y < 20; y++) {
				b.setPixel(x, y, Color.BLUE);
			}
		}
		File f = File.createTempFile("pic", format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg");
		FileOutputStream out = new FileOutputStream(f);
		b.compress(format, 100, out);
		out.close();
		return f;
	}

	/** Waits until grid cell n shows the server's picture, then taps it. */
	private View loadedCell(Activity a, int n) throws Exception {
		AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.grid_mall_rexiao);
		// Only a bitmap drawable 160 wide counts as loaded. Any placeholder gives 0 or some other
		// width.
		waitFor(() -> grid.getChildCount() > n && width(((ImageView) grid.getChildAt(n).findViewById(R.id.mall_goods_icon)).getDrawable()) == 160);
		View cell = grid.getChildAt(n);
		grid.performItemClick(cell, n, n);
		return cell;
	}

	private static int width(Drawable d) {
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	private static Bitmap shown(SheJiActivity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.crop_image)).getDrawable()).getBitmap();
	}

	/**
	 * Idles the main looper after the click, so posted UI work has run before the test reads the
	 * screen.
	 */
	private void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tapPopupItem(int pos) {
		shadowOf(Looper.getMainLooper()).idle();
		AdapterView<?> items = (AdapterView<?>) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		items.performItemClick(items.getChildAt(pos), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A sub value below 0 skips the second popup tap. The step is always committed with save_step
	 * before the bitmap is read.
	 */
	private Bitmap edit(SheJiActivity a, int menu, int item, int sub) {
		click(a, menu);
		tapPopupItem(item);
		if (sub >= 0) {
			tapPopupItem(sub);
		}
		click(a, R.id.save_step);
		return shown(a);
	}

	/**
	 * A ProgressDialog is also an AlertDialog, so it is excluded in order to find the plan form.
	 */
	private AlertDialog planDialog(SheJiActivity a) throws Exception {
		click(a, R.id.save);
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void fill(AlertDialog d, String title, String content) {
		((EditText) d.findViewById(R.id.title)).setText(title);
		((EditText) d.findViewById(R.id.content)).setText(content);
		// The positive button submits the form. Idling the looper then runs the work the click
		// posted.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Map<String, Object> savePlan(SheJiActivity a, String title, String content) throws Exception {
		fill(planDialog(a), title, content);
		// Success is judged by the toast text, and the plan is then found by title, so titles
		// within one test must differ.
		waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		for (Map<String, Object> p : server.plans("demo")) {
			if (title.equals(p.get("title"))) {
				return p;
			}
		}
		throw new AssertionError("no plan " + title);
	}
}
