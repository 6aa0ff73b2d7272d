/*
 * Browses the mall through MainActivity's tabs and GoodsDetailActivity against MallServer. It
 * checks the rows loaded, pull-down reload, paging on scroll, and how the pages treat failed,
 * stripped or oversized replies. Loading is awaited through waitLoaded, which needs both the
 * expected row count and no dialog showing, and gestures are built from touch events by drag.
 * Tests that stop the server start a new MallServer at their end. One test points http.proxyPort
 * at a local HttpServer that serves a hand-made reply.
 */
package org.talrorio.ruanzhuang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.talrorio.mallstub.MallServer;
import org.talrorio.ruanzhuang.activity.GoodsDetailActivity;
import org.talrorio.ruanzhuang.activity.MainActivity;
import org.talrorio.ruanzhuang.util.AppData;
import org.talrorio.ruanzhuang.util.GetRealURL;
import org.talrorio.ruanzhuang.util.PostUtil;
import org.talrorio.ruanzhuang.widget.PullDownView;

import com.sun.net.httpserver.HttpServer;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class MallBrowseTest extends AppCase {

	/**
	 * tb1 is the page shown at launch, so only other tabs are clicked.
	 */
	private MainActivity main(int tab) {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		if (tab != R.id.tb1) {
			a.findViewById(tab).performClick();
			idleFor(0);
		}
		return a;
	}

	/**
	 * Both conditions are needed: during a reload the count can already match the old rows, so the
	 * dialog must also be gone.
	 */
	private void waitLoaded(final AdapterView<?> list, final int rows) throws Exception {
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return list.getCount() == rows && (d == null || !d.isShowing());
		});
	}

	/**
	 * getChildAt is indexed by visible child, so the adapter position is offset by the first
	 * visible position; the row must be on screen or getChildAt returns null.
	 */
	private String title(ListView list, int position) {
		return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.linggan_title))
				.getText().toString();
	}

	/**
	 * Sends a down event, ten evenly spaced moves 50 ms apart, and an up event one second after
	 * the down, all at the view's horizontal centre; e.g. from 10 to 90 the moves land at 18, 26
	 * and on up to 90.
	 */
	private void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, toY, 0));
	}

	private void pullDown(PullDownView v) {
		// Drags 80 dp down from y 10, scaled by density so the distance is the same on any screen;
		// at density 1.5 the drag ends at 130 px.
		drag(v, 10, 10 + 80 * v.getResources().getDisplayMetrics().density);
	}

	/**
	 * The list sits inside PullDownView and is reached through getListView.
	 */
	private ListView inspirations(MainActivity a) {
		return ((PullDownView) a.findViewById(R.id.common_listview_modle)).getListView();
	}

	@Test
	public void inspirationsShowAndPullDownReloadsThem() throws Exception {
		MainActivity a = main(R.id.tb1);
		ListView list = inspirations(a);
		waitLoaded(list, 3);
		assertEquals("北欧风客厅：留白与原木", title(list, 0));
		// The first inspiration's title is changed on the server while holding its monitor, so the
		// reload must bring back the new title.
		synchronized (server) {
			server.inspirations().get(0).put("title", "新中式书房");
		}
		pullDown((PullDownView) a.findViewById(R.id.common_listview_modle));
		// The reload is done when row 0 shows the new title and the dialog has closed, and the
		// count must still be 3.
		waitFor(() -> "新中式书房".equals(title(list, 0)) && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(3, list.getCount());
	}

	@Test
	public void failedInspirationRepliesKeepRowsAndCloseTheDialog() throws Exception {
		MainActivity a = main(R.id.tb1);
		ListView list = inspirations(a);
		waitLoaded(list, 3);
		// With the server stopped, the pull-down still opens the dialog. Waiting for 3 rows with
		// the dialog closed means a failed reply must close it and keep the old rows. A freshly
		// built page gets no rows at all.
		server.stop();
		pullDown((PullDownView) a.findViewById(R.id.common_listview_modle));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitLoaded(list, 3);
		ListView fresh = inspirations(main(R.id.tb1));
		waitLoaded(fresh, 0);
		server = MallServer.start();
	}

	/**
	 * Logs in as demo. For each i it uploads a 20 by 20 bitmap to the URL for code 28, reads
	 * design_id from the reply, and posts it to code 29 as plan 方案i with goods 1 and 4, one of
	 * each. Each post must return status 1.
	 */
	private void savePlans(int n) throws Exception {
		logIn("demo", "123456");
		for (int i = 1; i <= n; i++) {
			String up = PostUtil.uploadFile(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888),
					GetRealURL.getRealUrl(AppData.glob, 28));
			String id = new JSONObject(up).getString("design_id");
			String saved = PostUtil.sendPost(GetRealURL.getRealUrl(AppData.glob, 29), "&design_id=" + id + "&title=方案" + i
					+ "&introduce=&goods_id=1,4&number=1,1&user_id=" + AppData.glob.getUid());
			assertEquals("1", new JSONObject(saved).getString("status"));
		}
	}

	@Test
	public void plansPageOnScrollAndShowSavedPlans() throws Exception {
		// Before any plan is saved the grid holds two rows, and dragging past the end only brings
		// the no-more-data toast, leaving two.
		AbsListView all = (AbsListView) main(R.id.tb2).findViewById(R.id.grid_mall_rexiao);
		waitLoaded(all, 2);
		drag(all, all.getHeight() - 10, -3000);
		waitFor(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		waitLoaded(all, 2);
		savePlans(5);
		MainActivity a = main(R.id.tb2);
		AbsListView grid = (AbsListView) a.findViewById(R.id.grid_mall_rexiao);
		// After five saves the first page holds six rows with 方案5 at position 0, while demo has
		// seven plans on the server, so one is left for the next page.
		waitLoaded(grid, 6);
		assertEquals("方案5", ((Map<?, ?>) grid.getItemAtPosition(0)).get("title"));
		assertEquals(7, server.plans("demo").size());
		drag(grid, grid.getHeight() - 10, -3000);
		// One drag loads the seventh plan at position 6; a further drag finds nothing more and
		// keeps 7.
		waitLoaded(grid, 7);
		assertEquals("温馨北欧客厅", ((Map<?, ?>) grid.getItemAtPosition(6)).get("title"));
		drag(grid, grid.getHeight() - 10, -3000);
		waitFor(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		waitLoaded(grid, 7);
	}

	@Test
	public void planRowsShowTheirOwnGoodsAndLeavingDuringALoadIsSafe() throws Exception {
		logIn("demo", "123456");
		String id = new JSONObject(PostUtil.uploadFile(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888),
				GetRealURL.getRealUrl(AppData.glob, 28))).getString("design_id");
		PostUtil.sendPost(GetRealURL.getRealUrl(AppData.glob, 29), "&design_id=" + id + "&title=单品&introduce=&goods_id=5&number=1&user_id="
				+ AppData.glob.getUid());
		MainActivity a = main(R.id.tb2);
		AbsListView grid = (AbsListView) a.findViewById(R.id.grid_mall_rexiao);
		// Three rows: the new single-goods plan and the two that already exist.
		waitLoaded(grid, 3);
		// a row of a plan with two goods, bound again to the plan with one, keeps no second icon
		View row = grid.getChildAt(1);
		// The second icon of row 1 arrives asynchronously, so the test waits for it before
		// rebinding that view.
		waitFor(() -> ((ImageView) row.findViewById(R.id.goods_list_icon2)).getDrawable() != null);
		grid.getAdapter().getView(0, row, grid);
		idleFor(100);
		assertNull(((ImageView) row.findViewById(R.id.goods_list_icon2)).getDrawable());
		// leaving the tab while a page is loading: its reply comes after the page is gone
		synchronized (server) {
			drag(grid, grid.getHeight() - 10, -3000);
			a.findViewById(R.id.tb3).performClick();
			idleFor(0);
		}
		// The late reply must still close the dialog and raise the no-more-data toast without
		// failing.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void goodsGridOpensDetailWithPictures() throws Exception {
		MainActivity a = main(R.id.tb4);
		AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.grid_mall_rexiao);
		// Six goods load; after a short idle the third row is clicked, and its intent must carry
		// goods_id 3.
		waitLoaded(grid, 6);
		idleFor(100);
		grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(GoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("3", detail.getStringExtra("goods_id"));
		GoodsDetailActivity d = Robolectric.buildActivity(GoodsDetailActivity.class, detail).setup().get();
		TextView name = (TextView) d.findViewById(R.id.goods_detail_name);
		waitFor(() -> "简约茶几".equals(name.getText().toString()));
		assertEquals("¥899.00", ((TextView) d.findViewById(R.id.goods_detail_price)).getText().toString());
		assertEquals("销量：58件", ((TextView) d.findViewById(R.id.goods_detail_num)).getText().toString());
		ViewPager pager = (ViewPager) d.findViewById(R.id.guidePages);
		// Two images give two pager pages and two picture rows; picture items are absolute URLs.
		assertEquals(2, pager.getAdapter().getCount());
		AdapterView<?> pictures = (AdapterView<?>) d.findViewById(R.id.goods_pictrue_list);
		assertEquals(2, pictures.getCount());
		assertEquals("http://shop.example/data/files/store_1/goods/3_1.jpg", pictures.getItemAtPosition(0));
		waitFor(() -> ((ImageView) pager.getChildAt(0).findViewById(R.id.goods_detail_icon)).getDrawable() != null);
		// one header, the page's own; the picture list takes no focus, so the page stays at its top
		assertTrue(d.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		pictures.requestFocus();
		idleFor(100);
		assertEquals(0, ((View) name.getParent().getParent()).getScrollY());
	}

	@Test
	public void detailShowsRepliesWithoutSomeKeysOrWithMoreThanFiveImages() throws Exception {
		// With the server stopped, the first detail page still gets a pager adapter, but with zero
		// pages.
		server.stop();
		GoodsDetailActivity blank = Robolectric.buildActivity(GoodsDetailActivity.class, new Intent().putExtra("goods_id", "3")).setup().get();
		ViewPager none = (ViewPager) blank.findViewById(R.id.guidePages);
		waitFor(() -> none.getAdapter() != null);
		assertEquals(0, none.getAdapter().getCount());
		// a reply with six images, and no picture list or specs: the five pages show the first five
		JSONArray images = new JSONArray();
		for (int i = 1; i <= 6; i++) {
			images.put(new JSONObject().put("image_url", "data/files/store_1/goods/3_" + i + ".jpg"));
		}
		// The reply holds only goods_id, goods_name and six images.
		byte[] reply = new JSONObject().put("goods_id", "3").put("goods_name", "简约茶几").put("_images", images).toString().getBytes("UTF-8");
		// Port 0 lets the system pick a free port; every exchange answers 200 with the same fixed
		// bytes.
		HttpServer six = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		six.createContext("/", x -> {
			x.sendResponseHeaders(200, reply.length);
			x.getResponseBody().write(reply);
			x.close();
		});
		six.start();
		// The detail request built next is expected to reach this server through http.proxyPort.
		System.setProperty("http.proxyPort", "" + six.getAddress().getPort());
		GoodsDetailActivity d = Robolectric.buildActivity(GoodsDetailActivity.class, new Intent().putExtra("goods_id", "3")).setup().get();
		TextView name = (TextView) d.findViewById(R.id.goods_detail_name);
		waitFor(() -> "简约茶几".equals(name.getText().toString()));
		assertEquals(5, ((ViewPager) d.findViewById(R.id.guidePages)).getAdapter().getCount());
		assertEquals(0, ((AdapterView<?>) d.findViewById(R.id.goods_pictrue_list)).getCount());
		// Stops the local server at once and puts a new MallServer in the server field.
		six.stop(0);
		server = MallServer.start();
	}
}
