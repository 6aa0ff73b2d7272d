/*
 * Stand-in for the 软装 mall's server (shop.example, images.example, update-host.example), which can't be had here.
 * An HTTP server on 127.0.0.1 that the app reaches through the JVM proxy setting (http.proxyHost/http.proxyPort).
 * It keeps its state in memory, seeded from stubs/server/seed.json, and answers each act in the shape its screen parses.
 */
package org.talrorio.mallstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class MallServer implements HttpHandler {
	private static final int PAGE = 6;
	private HttpServer http;
	private ExecutorService pool;
	private M db;
	private String version;
	private int seq = 1000;
	private final Random rnd = new Random();
	private final Map<String, byte[]> pics = new HashMap<>();
	private final Map<String, String> sms = new HashMap<>();

	/** Loads stubs/server/seed.json into fresh state, starts on a free port and points the JVM's HTTP proxy at it. */
	public static MallServer start() {
		try {
			System.setProperty("java.awt.headless", "true");
			MallServer s = new MallServer();
			s.load((M) new Json(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8")).val());
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			s.http.createContext("/", s);
			s.pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "mallstub");
				t.setDaemon(true);
				return t;
			});
			s.http.setExecutor(s.pool);
			s.http.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + s.port());
			return s;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		MallServer s = start();
		System.out.println("MallServer (mall server stand-in) on 127.0.0.1:" + s.port() + " - use it as the HTTP proxy");
		Thread.currentThread().join();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public synchronized void setVersion(String v) {
		version = v;
	}

	public synchronized Map<String, Object> user(String name) {
		return find(l("users"), "user_name", name);
	}

	public synchronized List<Map<String, Object>> cart(String name) {
		List<Map<String, Object>> r = new ArrayList<>();
		for (M c : mine("carts", "user_id", name))
			r.add(row(c));
		return r;
	}

	public synchronized List<Map<String, Object>> orders(String name) {
		return new ArrayList<Map<String, Object>>(mine("orders", "buyer_id", name));
	}

	public synchronized List<Map<String, Object>> addresses(String name) {
		return new ArrayList<Map<String, Object>>(mine("addresses", "user_id", name));
	}

	public synchronized List<Map<String, Object>> plans(String name) {
		return new ArrayList<Map<String, Object>>(mine("plans", "user_id", name));
	}

	/** The live inspiration rows (code 3), so a test can change what the server holds; change them under synchronized (server). */
	public synchronized List<Map<String, Object>> inspirations() {
		return new ArrayList<Map<String, Object>>(l("inspirations"));
	}

	public synchronized String lastSmsCode(String mobile) {
		return sms.get(mobile);
	}

	private List<M> mine(String list, String key, String name) {
		M u = find(l("users"), "user_name", name);
		return u == null ? new ArrayList<M>() : of(list, key, u.s("user_id"));
	}

	private void load(M seed) {
		db = seed;
		version = db.s("version");
		for (String k : new String[] { "carts", "designs", "comments" })
			db.put(k, new ArrayList<M>());
		for (M g : l("goods"))
			for (M sp : g.l("specs"))
				sp.put("goods_id", g.s("goods_id"));
		List<M> os = l("orders");
		db.put("orders", new ArrayList<M>());
		for (M o : os) {
			List<M> rows = new ArrayList<>();
			for (Object it : (List<?>) o.remove("items"))
				rows.add(m("spec_id", ((List<?>) it).get(0), "quantity", ((List<?>) it).get(1)));
			M r = order(o.s("order_id"), find(l("users"), "user_id", o.s("buyer_id")), rows,
					find(l("addresses"), "addr_id", "" + o.remove("addr_id")), "");
			r.putAll(o);
			l("orders").add(r);
		}
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		byte[] out;
		String type = "image/png";
		int code = 200;
		try {
			byte[] in = read(x.getRequestBody());
			URI u = x.getRequestURI();
			String k = u.getPath().substring(1);
			synchronized (this) {
				if (k.equals("index.php")) {
					Map<String, String> p = new HashMap<>();
					form(p, u.getRawQuery());
					String ct = x.getRequestHeaders().getFirst("Content-Type");
					boolean pic = ct != null && ct.startsWith("image/");
					if (!pic)
						form(p, new String(in, "UTF-8"));
					out = json(api(g(p, "act"), p, in)).getBytes("UTF-8");
					type = "application/json; charset=UTF-8";
				} else if (k.equals(apk())) {
					out = apkBytes();
					type = "application/vnd.android.package-archive";
				} else if (pics.containsKey(k)) {
					out = pics.get(k);
					type = "image/jpeg";
				} else
					out = png(k);
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = new byte[0];
			code = 500;
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, out.length > 0 ? out.length : -1);
		x.getResponseBody().write(out);
		x.close();
	}

	private Object api(String act, Map<String, String> p, byte[] body) {
		M u = me(p);
		switch (act) {
		case "session":
			return m("status", "1", "session_id", hex());
		case "login": {
			M a = find(l("users"), "user_name", g(p, "username").trim());
			if (a == null || !a.s("password").equalsIgnoreCase(g(p, "password")))
				return fail("用户名或密码错误");
			if (a.s("oauth_token").isEmpty())
				a.with("oauth_token", hex(), "oauth_token_secret", hex());
			a.with("last_login", now(), "logins", "" + (toInt(a.s("logins"), 0) + 1));
			return ok("登录成功").with("user_id", a.s("user_id"), "oauth_token", a.s("oauth_token"), "oauth_token_secret",
					a.s("oauth_token_secret"));
		}
		case "register": {
			String n = g(p, "username").trim(), pw = g(p, "password");
			if (n.isEmpty() || pw.isEmpty())
				return fail("用户名和密码不能为空");
			if (p.containsKey("repassword") && !pw.equals(p.get("repassword")))
				return fail("两次输入的密码不一致");
			String sent = sms.get(g(p, "mobile").trim());
			if (sent != null && !sent.equals(g(p, "mobile_code").trim()))
				return fail("验证码错误");
			if (find(l("users"), "user_name", n) != null)
				return fail("用户名已存在");
			l("users").add(m("user_id", id(), "user_name", n, "password", pw.toLowerCase(), "email", g(p, "email"), "phone_mob",
					g(p, "mobile"), "real_name", "", "nick_name", "", "gender", "0", "portrait", "", "last_login", "0", "last_ip", "",
					"logins", "0"));
			return ok("注册成功");
		}
		case "sms_code": {
			String mob = g(p, "mobile").trim();
			if (mob.isEmpty())
				return fail("请输入手机号码");
			String c = String.format("%06d", rnd.nextInt(1000000));
			sms.put(mob, c);
			System.out.println("[mallstub] SMS code for " + mob + ": " + c);
			return ok("验证码已发送");
		}
		case "version":
			if (num(version) > num(g(p, "version")))
				return m("status", "2", "message", "发现新版本" + version, "download", m("app_id", "1", "app_type", "android", "app_name",
						"软装", "app_version", version, "app_path", apk(), "add_time", now(), "status", "1"));
			return ok("已是最新版本");
		case "goods_list": {
			List<M> r = new ArrayList<>();
			for (M gd : l("goods")) {
				int st = 0;
				for (M sp : gd.l("specs"))
					st += toInt(sp.s("stock"), 0);
				r.add(gd.pick("goods_id", "goods_name", "before_price", "price", "default_image").with("stock", "" + st, "collects", "0"));
			}
			return r;
		}
		case "goods_info": {
			M gd = goods(g(p, "goods_id"));
			if (gd == null)
				return fail("商品不存在");
			List<M> sp = new ArrayList<>(), im = new ArrayList<>(), cm = new ArrayList<>();
			List<String> url = new ArrayList<>();
			for (M s : gd.l("specs"))
				sp.add(s.pick("spec_id", "spec_1", "spec_2", "price", "stock"));
			for (Object i : (List<?>) gd.get("images")) {
				if (im.size() < 5)
					im.add(m("image_url", i));
				url.add("http://shop.example/" + i);
			}
			for (M c : of("comments", "goods_id", gd.s("goods_id")))
				cm.add(c.pick("buyer_id", "buyer_name", "anonymous", "evaluation_time", "comment", "evaluation", "rec_id"));
			return gd.pick("goods_id", "goods_name", "before_price", "description", "price", "sales", "spec_name_1", "spec_name_2")
					.with("_specs", sp, "_images", im, "_comments", cm, "url", url);
		}
		case "inspiration":
			return l("inspirations");
		case "background":
			return l("backgrounds");
		case "design_goods": {
			List<M> r = new ArrayList<>();
			for (M gd : l("goods"))
				r.add(gd.pick("goods_id", "store_id", "default_image", "price", "before_price").with("type", "material", "tags", ""));
			return r;
		}
		case "region": {
			List<M> r = new ArrayList<>();
			String pid = g(p, "region_id").isEmpty() ? "0" : g(p, "region_id");
			for (M x : of("regions", "parent_id", pid))
				r.add(x.pick("region_id", "region_name", "parent_id").with("sort_order", "0"));
			return r;
		}
		case "design_list": {
			List<M> all = l("plans"), r = new ArrayList<>();
			int n = 0;
			for (int i = all.size() - 1 - (Math.max(1, toInt(g(p, "page"), 1)) - 1) * PAGE; i >= 0 && n++ < PAGE; i--)
				r.add(plan(all.get(i)));
			return r;
		}
		case "design_save": {
			if (u == null)
				u = find(l("users"), "user_id", g(p, "user_id"));
			if (u == null)
				return fail("请先登录");
			M d = find(l("designs"), "design_id", g(p, "design_id"));
			if (d == null)
				return fail("请先上传设计图");
			if (g(p, "title").trim().isEmpty())
				return fail("请填写方案标题");
			List<String> ids = list(g(p, "goods_id"), ","), nums = list(g(p, "number"), ",");
			List<M> gs = new ArrayList<>();
			for (int i = 0; i < ids.size(); i++)
				if (goods(ids.get(i)) != null)
					gs.add(m("goods_id", ids.get(i), "number", i < nums.size() ? nums.get(i) : "1"));
			l("plans").remove(find(l("plans"), "design_id", d.s("design_id")));
			l("plans").add(m("design_id", d.s("design_id"), "user_id", u.s("user_id"), "title", g(p, "title"), "introduce",
					g(p, "introduce"), "cover", d.s("path"), "add_time", now(), "goods", gs));
			return ok("保存成功").with("design_id", d.s("design_id"));
		}
		}
		if (u == null)
			return fail("请先登录");
		String uid = u.s("user_id");
		M o = find(of("orders", "buyer_id", uid), "order_id", g(p, "order_id"));
		M a = find(of("addresses", "user_id", uid), "addr_id", g(p, "addr_id"));
		switch (act) {
		case "my_info":
			return u.pick("user_id", "user_name", "email", "real_name", "nick_name", "phone_mob", "last_login", "last_ip", "logins",
					"gender");
		case "user_summary":
			return u.pick("user_id", "user_name", "email", "phone_mob", "portrait", "real_name").with("zuiyoung_mid", "",
					"integralcount", "0", "br_account", "0", "number",
					m("design_num", "" + of("plans", "user_id", uid).size(), "order_num", "" + of("orders", "buyer_id", uid).size(),
							"friend_num", "0", "collect_num", "0", "comment_num", "" + of("comments", "buyer_id", uid).size(),
							"active_num", "" + of("designs", "user_id", uid).size()));
		case "cart_add": {
			M sp = spec(g(p, "spec_id"));
			int q = toInt(g(p, "quantity"), 1);
			if (sp == null || q < 1)
				return fail("商品规格不存在");
			M c = find(of("carts", "user_id", uid), "spec_id", sp.s("spec_id"));
			int n = q + (c == null ? 0 : toInt(c.s("quantity"), 0));
			if (n > toInt(sp.s("stock"), 0))
				return fail("库存不足");
			if (c == null)
				l("carts").add(c = m("rec_id", id(), "user_id", uid, "session_id", "", "spec_id", sp.s("spec_id")));
			c.put("quantity", "" + n);
			return basket(uid, "该商品已成功加入购物车");
		}
		case "cart_list":
			return basket(uid, "");
		case "cart_drop": {
			List<String> ids = list(g(p, "rec_ids"), ",");
			int n = 0;
			for (M c : of("carts", "user_id", uid))
				if (ids.contains(c.s("rec_id")) && l("carts").remove(c))
					n++;
			return n == 0 ? fail("购物车中没有这件商品") : basket(uid, "删除成功");
		}
		case "cart_update": {
			M c = find(of("carts", "user_id", uid), "rec_id", g(p, "rec_id"));
			if (c == null)
				return fail("购物车中没有这件商品");
			int q = toInt(g(p, "quantity"), 0), st = toInt(spec(c.s("spec_id")).s("stock"), 0);
			if (q < 1 || q > st)
				return fail(q < 1 ? "数量不能少于1件" : "库存不足，最多" + st + "件");
			c.put("quantity", "" + q);
			return ok("修改成功").with("quantity", "" + q, "amount", basket(uid, "").s("amount"));
		}
		case "order_submit": {
			if (a == null)
				return fail("请选择收货地址");
			List<String> ids = list(g(p, "rec_ids"), ",");
			Map<String, List<M>> by = new LinkedHashMap<>();
			for (M c : of("carts", "user_id", uid))
				if (ids.contains(c.s("rec_id"))) {
					M sp = spec(c.s("spec_id"));
					if (toInt(c.s("quantity"), 0) > toInt(sp.s("stock"), 0))
						return fail("库存不足");
					by.computeIfAbsent(goods(sp.s("goods_id")).s("store_id"), k -> new ArrayList<M>()).add(c);
				}
			if (by.isEmpty())
				return fail("请选择要结算的商品");
			for (List<M> rows : by.values()) {
				M r = order(null, u, rows, a, g(p, "postscript"));
				l("orders").add(r);
				for (M c : rows) {
					M sp = spec(c.s("spec_id")), gd = goods(sp.s("goods_id"));
					int q = toInt(c.s("quantity"), 0);
					sp.put("stock", "" + (toInt(sp.s("stock"), 0) - q));
					gd.put("sales", "" + (toInt(gd.s("sales"), 0) + q));
					l("carts").remove(c);
				}
			}
			return ok("订单提交成功");
		}
		case "order_list": {
			String t = g(p, "type");
			String st = t.equals("pending") ? "11" : t.equals("accepted") ? "20" : t.equals("shipped") ? "30" : t.equals("finished") ? "40" : null;
			List<M> os = of("orders", "buyer_id", uid), r = new ArrayList<>();
			for (int i = os.size() - 1; i >= 0; i--)
				if (st == null || st.equals(os.get(i).s("status")))
					r.add(os.get(i));
			return r;
		}
		case "address_list":
			return of("addresses", "user_id", uid);
		case "address_add":
			a = m("addr_id", id(), "user_id", uid, "states", of("addresses", "user_id", uid).isEmpty() ? "1" : "0");
			l("addresses").add(addr(a, p));
			return ok("添加成功").with("addr_id", a.s("addr_id"));
		}
		if (act.startsWith("address_") && a == null)
			return fail("地址不存在");
		if (act.startsWith("order_") && o == null)
			return fail("订单不存在");
		switch (act) {
		case "address_edit":
			addr(a, p);
			return ok("修改成功");
		case "address_drop": {
			l("addresses").remove(a);
			List<M> rest = of("addresses", "user_id", uid);
			if (a.s("states").equals("1") && !rest.isEmpty())
				rest.get(0).put("states", "1");
			return ok("删除成功");
		}
		case "address_default":
			for (M x : of("addresses", "user_id", uid))
				x.put("states", x == a ? "1" : "0");
			return ok("已设为默认地址");
		case "order_paid":
			if (!o.s("status").equals("11"))
				return fail("订单不是待付款状态");
			o.with("status", "20", "pay_time", now(), "out_trade_sn", g(p, "out_trade_no"));
			return ok("支付成功");
		case "order_drop":
			l("orders").remove(o);
			return ok("删除成功");
		case "order_receive":
			if (!o.s("status").equals("30"))
				return fail("订单还未发货");
			o.with("status", "40", "finished_time", now());
			return ok("已确认收货");
		case "order_info": {
			M st = find(l("stores"), "store_id", o.s("seller_id")), r = new M();
			r.putAll(o);
			r.putAll(st.pick("store_id", "store_name", "owner_name", "tel", "store_logo", "description", "credit_value", "praise_rate"));
			return r.with("store_banner", "http://shop.example/" + st.s("store_banner"), "order_add_time", o.s("add_time"));
		}
		case "order_comment": {
			if (!o.s("status").equals("40"))
				return fail("订单完成后才能评价");
			if (o.s("evaluation_status").equals("1"))
				return fail("您已发表评论！");
			List<String> rs = list(g(p, "rec_ids"), ","), ss = list(g(p, "stars"), ","), cs = list(g(p, "comments"), ", ");
			for (int i = 0; i < rs.size(); i++) {
				M x = find(o.l("goods_list"), "rec_id", rs.get(i));
				if (x == null)
					continue;
				x.with("evaluation", i < ss.size() ? ss.get(i) : "5.0", "comment", i < cs.size() ? cs.get(i) : "");
				l("comments").add(x.pick("rec_id", "goods_id", "evaluation", "comment").with("buyer_id", uid, "buyer_name",
						u.s("user_name"), "anonymous", "0", "evaluation_time", now()));
			}
			o.with("evaluation_status", "1", "evaluation_time", now());
			return ok("评价成功");
		}
		case "design_upload": {
			if (body.length == 0)
				return fail("没有收到图片");
			String id = id(), path = "data/files/design/" + id + ".jpg";
			pics.put(path, body);
			l("designs").add(m("design_id", id, "user_id", uid, "path", path, "add_time", now()));
			return ok("上传成功").with("design_id", id);
		}
		}
		return fail("未知接口");
	}

	private M order(String oid, M u, List<M> rows, M a, String ps) {
		if (oid == null)
			oid = id();
		M st = find(l("stores"), "store_id", goods(spec(rows.get(0).s("spec_id")).s("goods_id")).s("store_id"));
		List<M> gl = new ArrayList<>();
		double sum = 0;
		for (M r : rows) {
			M sp = spec(r.s("spec_id")), gd = goods(sp.s("goods_id"));
			int q = toInt(r.s("quantity"), 1);
			sum += num(sp.s("price")) * q;
			gl.add(m("rec_id", id(), "order_id", oid, "goods_id", gd.s("goods_id"), "goods_name", gd.s("goods_name"), "spec_id",
					sp.s("spec_id"), "specification", specText(sp), "price", sp.s("price"), "quantity", "" + q, "goods_image",
					gd.s("default_image"), "evaluation", "0", "comment", "", "credit_value", "0", "is_valid", "1", "is_aftermarket", "0"));
		}
		String fee = st.s("shipping_fee");
		M ad = a.pick("consignee", "region_id", "region_name", "address", "zipcode", "phone_mob").with("extm_id", oid,
				"order_id", oid, "shipping_id", "1", "shipping_name", "快递", "shipping_fee", fee);
		return m("order_id", oid, "order_sn", new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", toInt(oid, 0)), "type", "material",
				"extension", "normal", "seller_id", st.s("store_id"), "seller_name", st.s("store_name"), "buyer_id", u.s("user_id"),
				"buyer_name", u.s("user_name"), "buyer_email", u.s("email"), "status", "11", "add_time", now(), "payment_name", "支付宝",
				"out_trade_sn", "", "pay_time", "0", "ship_time", "0", "finished_time", "0", "goods_amount", money(sum), "discount",
				"0.00", "shipping_fee", fee, "order_amount", money(sum + num(fee)), "evaluation_status", "0", "evaluation_time", "0",
				"postscript", ps, "logistic", "", "logistic_num", "", "order_address", ad, "goods_list", gl);
	}

	private M addr(M a, Map<String, String> p) {
		for (String k : new String[] { "consignee", "region_id", "region_name", "address", "phone_mob", "zipcode" })
			if (p.containsKey(k))
				a.put(k, p.get(k));
		return a;
	}

	private M plan(M d) {
		List<M> gl = new ArrayList<>();
		int n = 0;
		for (M x : d.l("goods")) {
			M gd = goods(x.s("goods_id"));
			n += toInt(x.s("number"), 1);
			if (gd != null)
				gl.add(gd.pick("goods_id", "store_id", "goods_name", "description", "default_image", "price").with("number", x.s("number")));
		}
		M u = find(l("users"), "user_id", d.s("user_id"));
		return d.pick("design_id", "user_id", "title", "introduce", "cover", "add_time").with("thumb", d.s("cover"), "background", "",
				"content", "", "totalnum", "" + n, "if_show", "1", "goods_list", gl, "member",
				u == null ? new M() : u.pick("portrait", "user_name", "user_id"));
	}

	private M row(M c) {
		M sp = spec(c.s("spec_id")), gd = goods(sp.s("goods_id"));
		return c.pick("rec_id", "user_id", "session_id", "spec_id", "quantity").with("store_id", gd.s("store_id"), "store_name",
				find(l("stores"), "store_id", gd.s("store_id")).s("store_name"), "goods_id",
				gd.s("goods_id"), "goods_name", gd.s("goods_name"), "specification", specText(sp), "goods_image", gd.s("default_image"),
				"ycoin", "0", "base_price", gd.s("price"), "price", sp.s("price"), "subtotal",
				money(num(sp.s("price")) * toInt(c.s("quantity"), 0)), "stock", sp.s("stock"));
	}

	private M basket(String uid, String msg) {
		List<M> rows = new ArrayList<>();
		double a = 0;
		int n = 0;
		for (M c : of("carts", "user_id", uid)) {
			M r = row(c);
			rows.add(r);
			a += num(r.s("subtotal"));
			n += toInt(r.s("quantity"), 0);
		}
		M r = ok(msg).with("amount", money(a), "quantity", "" + n);
		if (!rows.isEmpty())
			r.put("goods", rows);
		return r;
	}

	private M me(Map<String, String> p) {
		String t = g(p, "oauth_token"), s = g(p, "oauth_token_secret");
		for (M u : l("users"))
			if (!t.isEmpty() && t.equals(u.s("oauth_token")) && s.equals(u.s("oauth_token_secret")))
				return u;
		return null;
	}

	private M spec(String id) {
		for (M gd : l("goods"))
			for (M sp : gd.l("specs"))
				if (sp.s("spec_id").equals(id))
					return sp;
		return null;
	}

	private M goods(String id) {
		return find(l("goods"), "goods_id", id);
	}

	private static String specText(M sp) {
		return (sp.s("spec_1") + " " + sp.s("spec_2")).trim();
	}

	private List<M> l(String k) {
		return db.l(k);
	}

	private List<M> of(String list, String k, String v) {
		List<M> r = new ArrayList<>();
		for (M x : l(list))
			if (x.s(k).equals(v))
				r.add(x);
		return r;
	}

	private static M find(List<M> list, String k, String v) {
		for (M x : list)
			if (x.s(k).equals(v))
				return x;
		return null;
	}

	private String apk() {
		return "data/files/app/ruanzhuang_" + version + ".apk";
	}

	private byte[] apkBytes() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(b);
		z.putNextEntry(new ZipEntry("classes.dex"));
		z.write(("unsigned stand-in package " + version).getBytes("UTF-8"));
		z.close();
		return b.toByteArray();
	}

	private static byte[] png(String k) throws IOException {
		BufferedImage im = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D gr = im.createGraphics();
		gr.setColor(new Color((k.hashCode() & 0x7f7f7f) | 0x808080));
		gr.fillRect(0, 0, 160, 120);
		gr.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(im, "png", b);
		return b.toByteArray();
	}

	private String id() {
		return "" + ++seq;
	}

	private String hex() {
		return String.format("%016x", rnd.nextLong());
	}

	private static String now() {
		return "" + System.currentTimeMillis() / 1000;
	}

	private static String money(double d) {
		return String.format(Locale.US, "%.2f", d);
	}

	private static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static String g(Map<String, String> p, String k) {
		String v = p.get(k);
		return v == null ? "" : v;
	}

	private static List<String> list(String s, String sep) {
		List<String> r = new ArrayList<>();
		if (!s.trim().isEmpty())
			for (String x : s.split(sep, -1))
				r.add(sep.equals(",") ? x.trim() : x);
		return r;
	}

	private static M ok(String msg) {
		return m("status", "1", "message", msg);
	}

	private static M fail(String msg) {
		return m("status", "0", "message", msg);
	}

	private static M m(Object... kv) {
		return new M().with(kv);
	}

	private static void form(Map<String, String> p, String s) {
		if (s == null)
			return;
		for (String part : s.split("&")) {
			if (part.isEmpty())
				continue;
			int i = part.indexOf('=');
			p.put(dec(i < 0 ? part : part.substring(0, i)), i < 0 ? "" : dec(part.substring(i + 1)));
		}
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		return b.toByteArray();
	}

	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	private static void write(StringBuilder b, Object o) {
		String c = "";
		if (o instanceof Map) {
			b.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(c);
				c = ",";
				quote(b, "" + e.getKey());
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (o instanceof List) {
			b.append('[');
			for (Object v : (List<?>) o) {
				b.append(c);
				c = ",";
				write(b, v);
			}
			b.append(']');
		} else
			quote(b, o == null ? "" : o.toString());
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (char c : s.toCharArray())
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		b.append('"');
	}

	/** A JSON object; every scalar is kept as a String. */
	static class M extends LinkedHashMap<String, Object> {
		String s(String k) {
			Object v = get(k);
			return v == null ? "" : v.toString();
		}

		@SuppressWarnings("unchecked")
		List<M> l(String k) {
			return (List<M>) get(k);
		}

		M with(Object... kv) {
			for (int i = 0; i < kv.length; i += 2)
				put((String) kv[i], kv[i + 1]);
			return this;
		}

		M pick(String... ks) {
			M r = new M();
			for (String k : ks)
				r.put(k, s(k));
			return r;
		}
	}

	/** Reads the seed file: objects become M, arrays ArrayList, every scalar its text. */
	static class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		private char next() {
			while (Character.isWhitespace(s.charAt(i)))
				i++;
			return s.charAt(i);
		}

		Object val() {
			char c = next();
			if (c == '{' || c == '[') {
				i++;
				M m = new M();
				List<Object> l = new ArrayList<>();
				while (next() != (c == '{' ? '}' : ']')) {
					if (c == '[')
						l.add(val());
					else {
						String k = (String) val();
						next();
						i++;
						m.put(k, val());
					}
					if (next() == ',')
						i++;
				}
				i++;
				return c == '{' ? m : l;
			}
			StringBuilder b = new StringBuilder();
			if (c == '"') {
				for (i++; (c = s.charAt(i++)) != '"'; b.append(c))
					if (c == '\\') {
						c = s.charAt(i++);
						if (c == 'u') {
							c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
							i += 4;
						} else if ("bfnrt".indexOf(c) >= 0)
							c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
					}
				return b.toString();
			}
			while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0)
				b.append(s.charAt(i++));
			return b.toString();
		}
	}
}
