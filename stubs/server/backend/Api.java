package backend;

import static backend.Store.contains;
import static backend.Store.d;
import static backend.Store.i;
import static backend.Store.json;
import static backend.Store.now;
import static backend.Store.page;
import static backend.Store.s;
import static backend.Store.sortDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/**
 * The JSON answers of the stand-in, one method per path group, each computed from the request and the store.
 */
public class Api {

	private final Store st;

	public Api(Store st) {
		this.st = st;
	}

	static JsonObject result(int code, String message, JsonElement data) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		o.addProperty("message", message);
		o.add("data", data == null ? JsonNull.INSTANCE : data);
		return o;
	}

	static JsonObject listOf(JsonArray a) {
		JsonObject o = new JsonObject();
		o.add("list", a);
		return o;
	}

	static JsonArray pageInfo(int page, int size, int total) {
		JsonArray a = new JsonArray();
		a.add(page < 1 ? 1 : page);
		a.add(size);
		a.add(total);
		return a;
	}

	static JsonObject pick(JsonObject src, String... keys) {
		JsonObject o = new JsonObject();
		for (String k : keys) {
			if (src.has(k)) {
				o.add(k, src.get(k));
			}
		}
		return o;
	}

	/** The answer for a JSON path, or null when the path is not one of these. */
	public JsonElement answer(Req r) {
		String p = r.path;
		boolean post = "POST".equals(r.method);
		if (p.equals("/api/adsapi.php")) {
			return st.obj("ads");
		} else if (p.equals("/api/ticket.php")) {
			return listOf(st.arr("linkedin"));
		} else if (p.startsWith("/api/hotel/city") || p.startsWith("/api/scenery/city")) {
			return geo(r);
		} else if (p.startsWith("/api/hotel/search")) {
			return hotels(r);
		} else if (p.startsWith("/api/scenery/search")) {
			return sceneries(r);
		} else if (p.startsWith("/api/scenery/local/detail")) {
			return localTickets(r);
		} else if (p.equals("/appapi/gs_android_zixun.php")) {
			return news(r);
		} else if (p.equals("/appapi/gs_android_zixun1.php")) {
			return strategy(r);
		} else if (p.equals("/appapi/gs_android_zixuninfo.php")) {
			return article(r.get("id"), r.base);
		} else if (p.equals("/appapi/gs_android_photos.php")) {
			JsonArray a = st.obj("photos").getAsJsonArray(r.get("id"));
			return listOf(a == null ? new JsonArray() : a);
		} else if (p.equals("/appapi/pinglun.php")) {
			return post ? postComment(r) : comments(r.get("itemid"));
		} else if (p.equals("/api/inshiyan_block.php")) {
			return st.obj("inshiyan");
		} else if (p.equals("/api/line_list.php")) {
			return lines(r);
		} else if (p.equals("/api/line_detail.php")) {
			JsonObject l = st.find("lines", "id", r.get("id"));
			return l == null ? notFound() : l;
		} else if (p.equals("/api/movie_list.php")) {
			return movies(r);
		} else if (p.equals("/api/movie_show.php")) {
			return movie(r);
		} else if (p.equals("/api/movie_pinlun.php")) {
			return movieReviews(r);
		} else if (p.equals("/api/movie_pinlun_write.php")) {
			return postMovieReview(r);
		} else if (p.equals("/api/movie_company_list.php")) {
			return cinemas();
		} else if (p.equals("/api/cinema_show.php")) {
			return cinema(r);
		} else if (p.endsWith("/user_login.php")) {
			return login(r);
		} else if (p.endsWith("/user_reg.php")) {
			return register(r);
		} else if (p.equals("/muserapi/user_task_exchange.php")) {
			return task(r);
		} else if (p.equals("/appapi/opinion_list.php")) {
			return opinions(r);
		} else if (p.equals("/appapi/opinion_add.php")) {
			return postOpinion(r);
		} else if (p.equals("/api/user_ordering.php")) {
			return booking(r);
		} else if (p.equals("/api/ysy_version.php")) {
			return version(r);
		} else if (p.equals("/appapi/increment_data.php")) {
			return increments(r);
		}
		return null;
	}

	static JsonObject notFound() {
		JsonObject o = new JsonObject();
		o.addProperty("error", "not found");
		return o;
	}

	// ---- geography, hotels, scenery ----

	private JsonElement geo(Req r) {
		boolean hotel = r.path.startsWith("/api/hotel/");
		String rest = r.path.substring(hotel ? "/api/hotel/city".length() : "/api/scenery/city".length()).replace("/", "");
		if (hotel && rest.length() > 0) {
			JsonArray zones = new JsonArray();
			JsonObject all = new JsonObject();
			all.addProperty("title", "不限");
			all.addProperty("value", "");
			zones.add(all);
			JsonArray z = st.obj("hotel_zones").getAsJsonArray(rest);
			if (z != null) {
				zones.addAll(z);
			}
			return listOf(zones);
		}
		JsonArray list = new JsonArray();
		JsonArray hot = new JsonArray();
		for (JsonObject c : st.list(hotel ? "hotel_cities" : "scenery_cities")) {
			JsonObject city = pick(c, "id", "name");
			list.add(city);
			if (i(c, "hot") == 1) {
				hot.add(city);
			}
		}
		JsonObject o = listOf(list);
		o.add("hot", hot);
		return o;
	}

	private JsonElement hotels(Req r) {
		final double lat = r.getDouble("lat", 0), lon = r.getDouble("lon", 0);
		String kw = r.get("keywords"), level = r.get("level"), place = r.get("place");
		int lp = r.getInt("lprice", -1), hp = r.getInt("hprice", -1);
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject h : st.list("hotels")) {
			if (!s(h, "cityid").equals(r.get("cityid")) || !(contains(s(h, "subject"), kw) || contains(s(h, "address"), kw))) {
				continue;
			}
			if ((lp >= 0 && i(h, "price") < lp) || (hp >= 0 && i(h, "price") > hp)) {
				continue;
			}
			if (level.length() > 0 && !("," + level.replace(" ", "") + ",").contains("," + i(h, "star") + ",")) {
				continue;
			}
			if (place.length() > 0 && !s(h, "zone").equals(place)) {
				continue;
			}
			JsonObject o = pick(h, "id", "subject", "thumb", "address");
			o.addProperty("price", String.valueOf(i(h, "price")));
			o.addProperty("score", s(h, "score"));
			o.addProperty("star", String.valueOf(i(h, "star")));
			o.addProperty("distance", String.valueOf(lat == 0 && lon == 0 ? -1
					: (int) Store.metres(lon, lat, d(h, "lon"), d(h, "lat"))));
			found.add(o);
		}
		final String sort = r.get("sort");
		Collections.sort(found, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				if (sort.equals("Distance")) {
					return Double.compare(d(a, "distance"), d(b, "distance"));
				} else if (sort.equals("StarRankDesc")) {
					return i(b, "star") - i(a, "star");
				} else if (sort.equals("RateAsc")) {
					return i(a, "price") - i(b, "price");
				} else if (sort.equals("RateDesc")) {
					return i(b, "price") - i(a, "price");
				}
				return i(a, "id") - i(b, "id");
			}
		});
		JsonObject o = new JsonObject();
		o.addProperty("count", found.size());
		o.add("list", json(page(found, r.getInt("page", 1), r.getInt("pagesize", 10))));
		return o;
	}

	private JsonElement sceneries(Req r) {
		String kw = r.get("keywords"), star = r.get("star"), price = r.get("price");
		int min = -1, max = -1;
		if (price.contains(",")) {
			String[] ps = price.split(",");
			try {
				min = Integer.parseInt(ps[0].trim());
				max = Integer.parseInt(ps[1].trim());
			} catch (Exception e) {
			}
		}
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject t : st.list("sceneries")) {
			if (!s(t, "cityid").equals(r.get("cityid"))
					|| !(contains(s(t, "name"), kw) || contains(s(t, "address"), kw) || contains(s(t, "tag"), kw))) {
				continue;
			}
			if ((min >= 0 && i(t, "lprice") < min) || (max >= 0 && i(t, "lprice") > max)) {
				continue;
			}
			if (star.length() > 0 && !star.equals(s(t, "level"))) {
				continue;
			}
			JsonObject o = pick(t, "id", "name", "thumb", "address", "tag");
			o.addProperty("lprice", s(t, "lprice"));
			o.addProperty("hprice", s(t, "hprice"));
			o.addProperty("star", stars(i(t, "level")));
			o.addProperty("level", i(t, "level"));
			o.addProperty("lon", s(t, "lon"));
			o.addProperty("lat", s(t, "lat"));
			found.add(o);
		}
		final String sort = r.get("sort");
		Collections.sort(found, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				if (sort.equals("0")) {
					return i(a, "lprice") - i(b, "lprice");
				} else if (sort.equals("1")) {
					return i(b, "lprice") - i(a, "lprice");
				} else if (sort.equals("2")) {
					return i(b, "level") - i(a, "level");
				} else if (sort.equals("3")) {
					return s(a, "name").compareTo(s(b, "name"));
				}
				return i(a, "id") - i(b, "id");
			}
		});
		for (JsonObject o : found) {
			o.remove("level");
		}
		JsonObject o = new JsonObject();
		o.addProperty("count", found.size());
		o.add("list", json(page(found, r.getInt("page", 1), r.getInt("pagesize", 20))));
		return o;
	}

	static String stars(int level) {
		StringBuilder b = new StringBuilder();
		for (int k = 0; k < level; k++) {
			b.append('A');
		}
		return b.toString();
	}

	private JsonElement localTickets(Req r) {
		String name = r.get("name");
		JsonObject found = null;
		for (JsonObject t : st.list("sceneries")) {
			if (name.length() > 0 && s(t, "name").equals(name)) {
				found = t;
				break;
			}
			if (found == null && name.length() > 0 && (s(t, "name").contains(name) || name.contains(s(t, "name")))) {
				found = t;
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("sid", found == null ? 0 : i(found, "id"));
		JsonObject detail = new JsonObject();
		detail.add("tlist", found == null ? new JsonArray() : found.getAsJsonArray("tickets"));
		o.add("detail", detail);
		return o;
	}

	// ---- news, strategy, comments ----

	private JsonElement news(Req r) {
		int catalog = r.getInt("catalog", 1), sub = r.getInt("sub_catalog", 0);
		String kw = r.get("keywords");
		List<JsonObject> found = new ArrayList<JsonObject>();
		JsonArray thumbs = new JsonArray();
		for (JsonObject n : st.list("news")) {
			if (i(n, "catalog") == catalog && (sub == 0 || i(n, "sub_catalog") == sub) && contains(s(n, "title"), kw)) {
				found.add(n);
			}
			if (catalog == 1 && i(n, "thumb") == 1) {
				JsonObject t = pick(n, "id", "title", "url");
				t.addProperty("type", i(n, "catalog") == 2 ? 1 : 0);
				thumbs.add(t);
			}
		}
		sortByDate(found);
		int pg = r.getInt("page", 1), size = r.getInt("pagesize", 20);
		JsonArray list = new JsonArray();
		for (JsonObject n : page(found, pg, size)) {
			list.add(pick(n, "id", "title", "url", "senddate", "charge", "sub_catalog"));
		}
		JsonObject o = listOf(list);
		o.add("page", pageInfo(pg, size, found.size()));
		o.add("thumbs", thumbs);
		return o;
	}

	private JsonElement strategy(Req r) {
		String kw = r.get("keywords");
		List<JsonObject> found = new ArrayList<JsonObject>();
		JsonArray thumbs = new JsonArray();
		for (JsonObject n : st.list("strategy")) {
			if (contains(s(n, "title"), kw)) {
				found.add(n);
			}
			if (i(n, "thumb") == 1) {
				thumbs.add(pick(n, "id", "title", "url"));
			}
		}
		sortByDate(found);
		int pg = r.getInt("page", 1), size = r.getInt("pagesize", 20);
		JsonArray list = new JsonArray();
		for (JsonObject n : page(found, pg, size)) {
			list.add(pick(n, "id", "type", "title", "litpic", "url", "senddate"));
		}
		JsonObject o = listOf(list);
		o.add("page", pageInfo(pg, size, found.size()));
		o.add("thumbs", thumbs);
		return o;
	}

	private static void sortByDate(List<JsonObject> l) {
		Collections.sort(l, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				int c = s(b, "senddate").compareTo(s(a, "senddate"));
				return c != 0 ? c : i(b, "id") - i(a, "id");
			}
		});
	}

	/** A news or strategy item by id, as the article page shows it. */
	public JsonObject findArticle(String id) {
		JsonObject n = st.find("news", "id", id);
		return n != null ? n : st.find("strategy", "id", id);
	}

	JsonElement article(String id, String base) {
		JsonObject n = findArticle(id);
		if (n == null) {
			return notFound();
		}
		JsonObject o = pick(n, "id", "title", "senddate", "source", "content", "catalog", "type");
		o.addProperty("litpic", n.has("litpic") ? s(n, "litpic") : s(n, "url"));
		o.addProperty("comment_count", commentsOf("news" + id).size());
		o.addProperty("share_tit", s(n, "title"));
		o.addProperty("share_url", base + "/appapi/gs_android_news.php?id=" + s(n, "id"));
		o.addProperty("share_des", s(n, "content").replaceAll("<[^>]*>", "").trim());
		return o;
	}

	List<JsonObject> commentsOf(String itemid) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonObject c : st.list("comments")) {
			if (s(c, "itemid").equals(itemid)) {
				l.add(c);
			}
		}
		sortDesc(l, "id");
		return l;
	}

	private JsonElement comments(String itemid) {
		List<JsonObject> l = commentsOf(itemid);
		JsonArray list = new JsonArray();
		for (JsonObject c : l) {
			list.add(pick(c, "id", "nickname", "score", "content", "addtime"));
		}
		JsonObject o = new JsonObject();
		o.addProperty("itemid", itemid);
		o.addProperty("count", l.size());
		o.add("list", list);
		return o;
	}

	private JsonElement postComment(Req r) {
		if (r.get("itemid").length() == 0) {
			return result(0, "评论对象不存在", null);
		}
		if (r.get("content").length() == 0) {
			return result(0, "请填写评论内容", null);
		}
		String score = r.get("score");
		if (score.length() > 0) {
			int sc = r.getInt("score", 0);
			if (sc < 1 || sc > 5) {
				return result(0, "评分应为1-5分", null);
			}
			score = String.valueOf(sc);
		}
		JsonObject user = st.user(r);
		JsonObject c = new JsonObject();
		c.addProperty("id", st.nextId("comments"));
		c.addProperty("itemid", r.get("itemid"));
		c.addProperty("nickname", r.get("nickname").length() > 0 ? r.get("nickname") : user != null ? s(user, "nickname") : "游客");
		c.addProperty("score", score);
		c.addProperty("content", r.get("content"));
		c.addProperty("addtime", now("yyyy-MM-dd HH:mm:ss"));
		c.addProperty("uid", user == null ? 0 : i(user, "uid"));
		st.add("comments", c);
		JsonObject reward;
		if (user != null) {
			st.addPoints(user, 5);
			reward = result(1, "获得5积分", null);
		} else {
			reward = result(0, "登录后发表评论可获得积分", null);
		}
		reward.remove("data");
		return result(1, "评论成功", reward);
	}

	// ---- lines ----

	private JsonElement lines(Req r) {
		String type = r.get("type"), tag = r.get("tag"), kw = r.get("keywords");
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject l : st.list("lines")) {
			if ((type.length() == 0 || s(l, "type").equals(type)) && (tag.length() == 0 || s(l, "tag").equals(tag))
					&& contains(s(l, "title"), kw)) {
				found.add(l);
			}
		}
		int pg = r.getInt("page", 1), size = r.getInt("pagesize", 10);
		JsonArray list = new JsonArray();
		for (JsonObject l : page(found, pg, size)) {
			list.add(pick(l, "id", "title", "startdate", "enddate", "cprice", "lxs_name", "days", "score", "pic_url"));
		}
		JsonObject o = new JsonObject();
		o.add("page", pageInfo(pg, size, found.size()));
		o.add("list", list);
		return o;
	}

	// ---- movies and cinemas ----

	private List<JsonObject> showtimes(String field, String value) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonObject t : st.list("showtimes")) {
			if (s(t, field).equals(value)) {
				l.add(t);
			}
		}
		return l;
	}

	private JsonElement movies(Req r) {
		JsonArray list = new JsonArray();
		for (JsonObject m : st.list("movies")) {
			if (i(m, "status") != r.getInt("type", 0)) {
				continue;
			}
			List<JsonObject> times = showtimes("mid", s(m, "id"));
			Set<String> cinemas = new LinkedHashSet<String>();
			for (JsonObject t : times) {
				cinemas.add(s(t, "cinema"));
			}
			JsonObject o = pick(m, "id", "name", "score", "brief", "type", "d2", "d3", "pic_url");
			o.addProperty("c1", String.valueOf(cinemas.size()));
			o.addProperty("c2", String.valueOf(times.size()));
			list.add(o);
		}
		return listOf(list);
	}

	private JsonElement movie(Req r) {
		JsonObject m = st.find("movies", "id", r.get("id"));
		if (m == null) {
			return notFound();
		}
		JsonObject o = pick(m, "id", "name", "type", "region", "duration", "showtime", "pic_url", "score", "director", "actor", "brief",
				"tel", "price");
		JsonArray pics = new JsonArray();
		for (JsonElement u : m.getAsJsonArray("pics")) {
			JsonObject p = new JsonObject();
			p.add("url", u);
			pics.add(p);
		}
		o.add("pic_list", pics);
		JsonArray nm = new JsonArray();
		JsonObject cnm = new JsonObject();
		for (JsonObject c : st.list("cinemas")) {
			JsonArray times = new JsonArray();
			for (JsonObject t : showtimes("mid", s(m, "id"))) {
				if (s(t, "cinema").equals(s(c, "id"))) {
					times.add(pick(t, "starttime", "type", "language", "price"));
				}
			}
			if (times.size() > 0) {
				JsonObject n = pick(c, "id", "name", "address");
				n.addProperty("id", s(c, "id"));
				n.addProperty("count", String.valueOf(times.size()));
				nm.add(n);
				cnm.add(s(c, "id"), times);
			}
		}
		o.add("nm_list", nm);
		o.add("cnm_list", cnm);
		return o;
	}

	private JsonElement movieReviews(Req r) {
		String mid = r.get("mid");
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject c : st.list("movie_reviews")) {
			if (mid.length() == 0 || s(c, "mid").equals(mid)) {
				found.add(c);
			}
		}
		sortDesc(found, "id");
		JsonArray list = new JsonArray();
		for (JsonObject c : page(found, r.getInt("page", 1), r.getInt("pagesize", 20))) {
			JsonObject o = pick(c, "id", "mid", "nickname", "time", "good", "bad", "content", "score", "icon");
			o.addProperty("mtitle", s(st.find("movies", "id", s(c, "mid")), "name"));
			list.add(o);
		}
		return listOf(list);
	}

	private JsonElement postMovieReview(Req r) {
		JsonObject user = st.user(r);
		if (user == null) {
			return result(0, "请先登录", null);
		}
		if (st.find("movies", "id", r.get("mid")) == null) {
			return result(0, "影片不存在", null);
		}
		if (r.get("content").length() == 0) {
			return result(0, "请填写点评内容", null);
		}
		double score = Math.max(0, Math.min(10, r.getDouble("score", 0)));
		JsonObject c = new JsonObject();
		c.addProperty("id", st.nextId("movie_reviews"));
		c.addProperty("mid", r.getInt("mid", 0));
		c.addProperty("uid", i(user, "uid"));
		c.addProperty("nickname", s(user, "nickname"));
		c.addProperty("time", now("yyyy-MM-dd HH:mm"));
		c.addProperty("good", 0);
		c.addProperty("bad", 0);
		c.addProperty("content", r.get("content"));
		c.addProperty("score", String.format("%.1f", score));
		c.addProperty("icon", s(user, "avatar"));
		st.add("movie_reviews", c);
		return result(1, "点评成功", null);
	}

	private JsonElement cinemas() {
		JsonArray list = new JsonArray();
		for (JsonObject c : st.list("cinemas")) {
			List<JsonObject> times = showtimes("cinema", s(c, "id"));
			JsonObject o = new JsonObject();
			o.addProperty("id", i(c, "id"));
			o.addProperty("overplus", String.valueOf(times.size()));
			int min = 0;
			for (JsonObject t : times) {
				min = min == 0 ? i(t, "price") : Math.min(min, i(t, "price"));
			}
			if (min > 0) {
				o.addProperty("price", String.valueOf(min));
			}
			list.add(o);
		}
		return listOf(list);
	}

	private JsonElement cinema(Req r) {
		JsonObject o = new JsonObject();
		o.addProperty("cinema_id", r.getInt("id", 0));
		JsonArray movies = new JsonArray();
		for (JsonObject m : st.list("movies")) {
			JsonArray times = new JsonArray();
			for (JsonObject t : showtimes("mid", s(m, "id"))) {
				if (s(t, "cinema").equals(r.get("id"))) {
					times.add(pick(t, "starttime", "type", "language", "price"));
				}
			}
			if (times.size() > 0) {
				JsonObject mo = pick(m, "name", "pic_url");
				mo.addProperty("id", s(m, "id"));
				mo.add("times", times);
				movies.add(mo);
			}
		}
		o.add("movies", movies);
		return o;
	}

	// ---- users ----

	private JsonElement login(Req r) {
		JsonObject u = st.find("users", "phone", r.get("phone"));
		if (u == null || r.get("phone").length() == 0 || !s(u, "password").equals(r.params.get("password"))) {
			return result(0, "用户名或密码错误", null);
		}
		JsonObject d = pick(u, "uid", "nickname", "sex", "phone", "avatar", "share_code");
		d.addProperty("token", st.login(u));
		return result(1, "登录成功", d);
	}

	private JsonElement register(Req r) {
		String phone = r.get("phone"), nick = r.get("nickname"), pwd = r.params.get("password");
		if (phone.length() == 0 || nick.length() == 0 || pwd == null || pwd.length() == 0) {
			return result(0, "请填写完整信息", null);
		}
		JsonObject u = new JsonObject();
		synchronized (st) {
			if (st.find("users", "phone", phone) != null) {
				return result(0, "该手机号已注册", null);
			}
			int uid = st.nextId("users");
			u.addProperty("uid", uid);
			u.addProperty("phone", phone);
			u.addProperty("password", pwd);
			u.addProperty("nickname", nick);
			u.addProperty("sex", r.getInt("sex", 0));
			u.addProperty("avatar", r.get("avatar"));
			u.addProperty("share_code", String.format("SY%04d", uid));
			u.addProperty("invite", r.get("invite"));
			u.addProperty("points", 0);
			st.add("users", u);
			JsonObject inviter = r.get("invite").length() == 0 ? null : st.find("users", "share_code", r.get("invite"));
			if (inviter != null && inviter != u) {
				st.addPoints(inviter, 10);
			}
		}
		return result(1, "注册成功", pick(u, "uid", "share_code"));
	}

	private JsonElement task(Req r) {
		JsonObject user = st.user(r);
		if (user == null) {
			return result(0, "请先登录", null);
		}
		JsonObject t = new JsonObject();
		t.addProperty("id", st.nextId("tasks"));
		t.addProperty("uid", i(user, "uid"));
		t.addProperty("task", r.get("task"));
		t.addProperty("addtime", now("yyyy-MM-dd HH:mm:ss"));
		st.add("tasks", t);
		st.addPoints(user, 10);
		return result(1, "任务完成，获得10积分", null);
	}

	// ---- feedback and booking ----

	private JsonElement opinions(Req r) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject o : st.list("opinions")) {
			if (s(o, "type").equals(r.get("type", "suggest"))) {
				found.add(o);
			}
		}
		sortDesc(found, "id");
		JsonArray list = new JsonArray();
		for (JsonObject o : page(found, r.getInt("page", 1), r.getInt("pagesize", 20))) {
			list.add(pick(o, "id", "name", "tel", "title", "content", "inputtime"));
		}
		return listOf(list);
	}

	private JsonElement postOpinion(Req r) {
		String type = r.get("type");
		if (!type.equals("consult") && !type.equals("suggest")) {
			return result(0, "类型错误", null);
		}
		if (r.get("content").length() == 0) {
			return result(0, "请填写内容", null);
		}
		JsonObject o = new JsonObject();
		o.addProperty("id", st.nextId("opinions"));
		o.addProperty("type", type);
		o.addProperty("name", r.get("name"));
		o.addProperty("tel", r.get("tel"));
		o.addProperty("title", r.get("title"));
		o.addProperty("content", r.get("content"));
		o.addProperty("inputtime", now("yyyy-MM-dd HH:mm:ss"));
		st.add("opinions", o);
		return result(1, "提交成功", null);
	}

	private JsonElement booking(Req r) {
		if (r.get("name").length() == 0 || r.get("phone").length() == 0) {
			return result(0, "请填写联系人和电话", null);
		}
		int num = r.getInt("num", 0);
		if (num < 1) {
			return result(0, "请选择人数", null);
		}
		if (r.get("time").length() == 0) {
			return result(0, "请选择时间", null);
		}
		JsonObject b = new JsonObject();
		b.addProperty("id", st.nextId("bookings"));
		b.addProperty("fid", r.getInt("fid", 0));
		b.addProperty("num", num);
		b.addProperty("time", r.get("time"));
		b.addProperty("name", r.get("name"));
		b.addProperty("phone", r.get("phone"));
		b.addProperty("uid", r.getInt("uid", 0));
		b.addProperty("addtime", now("yyyy-MM-dd HH:mm:ss"));
		st.add("bookings", b);
		return result(1, "预订成功", null);
	}

	// ---- versions and data ----

	private JsonElement version(Req r) {
		JsonObject v = st.obj("version");
		JsonObject o = new JsonObject();
		o.addProperty("versionCode", i(v, "versionCode"));
		o.addProperty("versionName", s(v, "versionName"));
		o.addProperty("downloadUrl", r.base + "/download/app.apk");
		o.addProperty("updateLog", s(v, "updateLog"));
		o.addProperty("dataVersion", BackendServer.dataVersion());
		o.addProperty("dataUrl", r.base + "/appapi/offline_data.php");
		return o;
	}

	private JsonElement increments(Req r) {
		int last = Math.max(0, r.getInt("last", 0));
		int newest = last;
		JsonArray rows = new JsonArray();
		List<JsonObject> all = st.list("increments");
		Collections.sort(all, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				return i(a, "id") - i(b, "id");
			}
		});
		for (JsonObject row : all) {
			if (i(row, "id") > last) {
				rows.add(row);
				newest = Math.max(newest, i(row, "id"));
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("last", newest);
		o.add("rows", rows);
		return o;
	}

	/** Hotel and scenery orders made on the order pages. */
	public JsonObject order(String kind, Map<String, String> fields) {
		JsonObject o = new JsonObject();
		o.addProperty("id", st.nextId("orders"));
		o.addProperty("kind", kind);
		for (Map.Entry<String, String> e : fields.entrySet()) {
			o.addProperty(e.getKey(), e.getValue());
		}
		o.addProperty("paid", 0);
		o.addProperty("addtime", now("yyyy-MM-dd HH:mm:ss"));
		st.add("orders", o);
		return o;
	}
}
