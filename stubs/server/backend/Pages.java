/*
 * Builds HTML pages for request paths and returns null for any other path, so the caller can fall
 * back to JSON, images or files. page() splits the path into segments and passes it by prefix to a
 * builder for hotels, sceneries, train or flight lists, block lists, articles, the user page or
 * the phone book. Each builder reads records from the shared Store and saves orders through Api.
 * Links use the action: scheme with colon-separated fields, and forms post back to their own path.
 * A hotel booking therefore runs detail page, order form on GET, order on POST, then the message
 * page that checks the payment. Dates use MM/dd/yyyy, a stay counts at least one night, and text
 * goes through esc before it enters the markup.
 */
package backend;

import static backend.Store.i;
import static backend.Store.s;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The HTML pages of the stand-in: HOST2's hotel and scenery pages with the action: links their screens catch
 * (HotelWebDetailActivity, TicketWebDetailActivity, TicketLocalWebDetailActivity, CommonHtmlClientActivity),
 * the train and flight pages, the intro list pages, the article page and the user centre.
 */
public class Pages {

	private final Store st;
	private final Api api;

	public Pages(Store st, Api api) {
		this.st = st;
		this.api = api;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + esc(title) + "</title>"
				+ "<style>body{font-family:sans-serif;margin:8px}img{max-width:100%}a{display:inline-block;margin:4px 8px 4px 0}"
				+ "li{margin:6px 0}.price{color:#e4393c}</style></head><body><h2>" + esc(title) + "</h2>\n" + body + "\n</body></html>";
	}

	static String link(String href, String text) {
		return "<a href=\"" + esc(href) + "\">" + esc(text) + "</a>";
	}

	static String p(String text) {
		return "<p>" + esc(text) + "</p>\n";
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.replaceAll("\\.html$", ""));
		} catch (Exception e) {
			return -1;
		}
	}

	static final String MDY = "MM/dd/yyyy";

	static String day(int add) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, add);
		return new SimpleDateFormat(MDY).format(c.getTime());
	}

	static int nights(String start, String end) {
		try {
			SimpleDateFormat f = new SimpleDateFormat(MDY);
			Date a = f.parse(start), b = f.parse(end);
			return (int) Math.max(1, Math.round((b.getTime() - a.getTime()) / 86400000.0));
		} catch (Exception e) {
			return 1;
		}
	}

	/** The page of a path, or null when the path is not a page. */
	public String page(Req r) {
		String[] seg = r.path.substring(1).split("/");
		if (r.path.startsWith("/api/hotel/") && seg.length >= 4 && seg[2].matches("detail|map|info")) {
			return hotel(r, seg);
		} else if (r.path.startsWith("/api/scenery/detail/")) {
			return scenery(r, seg);
		} else if (r.path.startsWith("/api/train/") || r.path.startsWith("/api/flight/")) {
			return trips(r, r.path.startsWith("/api/train/"));
		} else if (r.path.equals("/api/inshiyan_list.php")) {
			return insyList(r);
		} else if (r.path.equals("/appapi/gs_android_news.php")) {
			return article(r);
		} else if (r.path.equals("/muserapi/index.php")) {
			return ucenter(r);
		} else if (r.path.startsWith("/adapter/phone_book_")) {
			return phoneBook(r);
		}
		return null;
	}

	// ---- hotels: /api/hotel/{detail|map|info}/{hid}.html, /api/hotel/detail/{hid}/{room}/{x}.html, .../order.html, .../message.html

	private String hotel(Req r, String[] seg) {
		JsonObject h = st.find("hotels", "id", String.valueOf(num(seg[3])));
		if (h == null) {
			return html("酒店不存在", p("没有找到这家酒店。"));
		}
		String hid = s(h, "id");
		String start = r.get("start", day(0)), end = r.get("end", day(1));
		int n = nights(start, end);
		StringBuilder b = new StringBuilder();
		if (seg[2].equals("map")) {
			b.append("<img src=\"").append(r.base).append("/img/map_hotel").append(hid).append(".png\">");
			b.append(p("地址：" + s(h, "address"))).append(p("经度 " + s(h, "lon") + "，纬度 " + s(h, "lat")));
			b.append(link("action:call:" + s(h, "tel"), "电话 " + s(h, "tel")));
			return html(s(h, "subject") + " 地图", b.toString());
		}
		if (seg[2].equals("info")) {
			b.append(p(s(h, "intro"))).append(p("设施：" + s(h, "facilities"))).append(p("地址：" + s(h, "address")));
			b.append(link("action:call:" + s(h, "tel"), "电话 " + s(h, "tel")));
			return html(s(h, "subject") + " 简介", b.toString());
		}
		if (seg.length == 4) {
			// the detail page
			StringBuilder photos = new StringBuilder();
			for (JsonElement u : h.getAsJsonArray("photos")) {
				photos.append(photos.length() > 0 ? "|" : "").append(u.getAsString().replace("{host}", r.base));
			}
			b.append("<img src=\"").append(s(h, "thumb")).append("\">");
			b.append(p("星级：" + i(h, "star") + "  评分：" + s(h, "score")));
			b.append(p("地址：" + s(h, "address")));
			b.append(link("action:call:" + s(h, "tel"), "电话")).append(link("action:map:" + hid, "地图"))
					.append(link("action:info:" + hid, "酒店简介")).append(link("action:photo:" + enc(photos.toString()), "相册"));
			b.append(p("入住 " + start + "  离店 " + end + "  共" + n + "晚"));
			b.append(link("action:selectdate:" + start + ":" + end, "修改日期"));
			b.append("<ul>");
			for (JsonElement e : h.getAsJsonArray("rooms")) {
				JsonObject room = e.getAsJsonObject();
				int price = i(room, "price");
				b.append("<li>").append(esc(s(room, "name") + " " + s(room, "bed") + " " + s(room, "breakfast")))
						.append(" <span class=\"price\">¥").append(price).append("/晚，共¥").append(price * n).append("</span> ")
						.append(link("action:room:" + s(room, "id") + ":" + hid + ":" + start + ":" + end, "详情"))
						.append(link("action:order:" + hid + ":" + hid + ":" + s(room, "id") + ":1:" + start + ":" + end + ":" + price, "预订"))
						.append("</li>");
			}
			b.append("</ul><script>function reselect(s,e){location.href='").append(r.base).append("/api/hotel/detail/").append(seg[3])
					.append("?start='+s+'&end='+e;}</script>");
			return html(s(h, "subject"), b.toString());
		}
		if (seg[4].equals("order.html")) {
			return "POST".equals(r.method) ? hotelOrder(r, h) : hotelOrderForm(r, h);
		}
		if (seg[4].equals("message.html")) {
			return hotelPaid(r, h);
		}
		// a room: /api/hotel/detail/{hid}/{room}/{x}.html
		JsonObject room = null;
		for (JsonElement e : h.getAsJsonArray("rooms")) {
			if (s(e.getAsJsonObject(), "id").equals(seg[4])) {
				room = e.getAsJsonObject();
			}
		}
		if (room == null) {
			return html("房型不存在", p("没有找到这个房型。"));
		}
		int price = i(room, "price");
		b.append(p("床型：" + s(room, "bed") + "  早餐：" + s(room, "breakfast")));
		b.append(p("入住 " + start + "  离店 " + end + "  共" + n + "晚，¥" + price + "/晚，合计¥" + price * n));
		b.append(link("action:order:" + hid + ":" + s(room, "id") + ":1:" + start + ":" + end + ":" + price, "预订"));
		b.append(link("action:call:" + s(h, "tel"), "电话咨询"));
		return html(s(h, "subject") + " " + s(room, "name"), b.toString());
	}

	private String hotelOrderForm(Req r, JsonObject h) {
		String hid = s(h, "id");
		StringBuilder b = new StringBuilder();
		b.append(p("入住 " + r.get("start") + "  离店 " + r.get("end") + "  单价¥" + r.get("price") + "/晚"));
		b.append("<form method=\"post\" action=\"").append(r.base).append("/api/hotel/detail/").append(hid).append("/order.html\">");
		for (String k : new String[] { "h", "p", "start", "end", "price" }) {
			b.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(r.get(k))).append("\">");
		}
		b.append("<p>房间数：<input id=\"r\" name=\"r\" value=\"").append(esc(r.get("r", "1"))).append("\" readonly> ")
				.append(link("action:selectroom", "选择")).append("</p>");
		b.append("<p>保留到：<input id=\"keep\" name=\"keep\" value=\"\" readonly> ").append(link("action:selecttime", "选择")).append("</p>");
		b.append("<p>入住人：<input id=\"name\" name=\"name\"></p><p>手机号：<input id=\"phone\" name=\"phone\"></p>");
		b.append("<p><button type=\"submit\" onclick=\"return check()\">提交订单</button></p></form>");
		b.append("<script>function resetRoom(a,pos,text){var n=parseInt(text);document.getElementById('r').value=isNaN(n)?pos+1:n;}")
				.append("function resetTime(t,k){document.getElementById('keep').value=t;}")
				.append("function check(){if(!document.getElementById('name').value||!document.getElementById('phone').value){")
				.append("location.href='action:uialert:'+encodeURIComponent('请填写入住人和手机号');return false;}return true;}</script>");
		return html(s(h, "subject") + " 预订", b.toString());
	}

	private String hotelOrder(Req r, JsonObject h) {
		if (r.get("name").length() == 0 || r.get("phone").length() == 0) {
			return html("预订失败", p("请填写入住人和手机号") + link("action:uialert:" + enc("请填写入住人和手机号"), "确定"));
		}
		JsonObject room = null;
		for (JsonElement e : h.getAsJsonArray("rooms")) {
			if (s(e.getAsJsonObject(), "id").equals(r.get("p"))) {
				room = e.getAsJsonObject();
			}
		}
		if (room == null) {
			return html("预订失败", p("房型不存在"));
		}
		int rooms = Math.max(1, r.getInt("r", 1));
		int total = i(room, "price") * rooms * nights(r.get("start"), r.get("end"));
		Map<String, String> f = new LinkedHashMap<String, String>();
		f.put("hid", s(h, "id"));
		f.put("room", s(room, "id"));
		f.put("rooms", String.valueOf(rooms));
		for (String k : new String[] { "start", "end", "keep", "name", "phone" }) {
			f.put(k, r.get(k));
		}
		f.put("price", String.valueOf(total));
		JsonObject o = api.order("hotel", f);
		return html("订单已提交", p("订单号：" + s(o, "id")) + p(s(h, "subject") + " " + s(room, "name") + " " + rooms + "间")
				+ p("入住 " + r.get("start") + "  离店 " + r.get("end") + "  合计¥" + total)
				+ link("action:pay:" + s(h, "id") + ":" + s(o, "id") + ":" + total, "去支付"));
	}

	private String hotelPaid(Req r, JsonObject h) {
		JsonObject o = st.find("orders", "id", r.get("orderid"));
		if (o == null || !s(o, "kind").equals("hotel") || !s(o, "hid").equals(s(h, "id"))) {
			return html("支付失败", p("订单不存在"));
		}
		if (!s(o, "price").equals(r.get("price"))) {
			return html("支付失败", p("支付金额与订单不符"));
		}
		if (i(o, "paid") == 0) {
			return html("未支付", p("订单号：" + s(o, "id") + "  待支付¥" + s(o, "price")));
		}
		return html("支付成功", p("订单号：" + s(o, "id") + "  已支付¥" + s(o, "price"))
				+ link("action:done:message.html?orderid=" + s(o, "id"), "完成"));
	}

	// ---- scenery: /api/scenery/detail/{id}.html, detail/{intro|map|notice}/{id}.html, detail/order/{sid}/{gid}/{iid}.html

	private String scenery(Req r, String[] seg) {
		String kind = seg.length == 4 ? "detail" : seg[3];
		String id = seg.length == 4 ? seg[3] : seg.length > 4 ? seg[4] : "";
		JsonObject t = st.find("sceneries", "id", String.valueOf(num(id)));
		if (t == null) {
			return html("景点不存在", p("没有找到这个景点。"));
		}
		String sid = s(t, "id");
		StringBuilder b = new StringBuilder();
		if (kind.equals("intro")) {
			return html(s(t, "name") + " 介绍", p(s(t, "intro")) + p("地址：" + s(t, "address")));
		} else if (kind.equals("map")) {
			b.append("<img src=\"").append(r.base).append("/img/map_scenery").append(sid).append(".png\">");
			return html(s(t, "name") + " 地图", b + p("地址：" + s(t, "address")) + p("经度 " + s(t, "lon") + "，纬度 " + s(t, "lat")));
		} else if (kind.equals("notice")) {
			return html(s(t, "name") + " 预订须知", p(s(t, "notice")));
		} else if (kind.equals("order")) {
			return seg.length == 7 ? sceneryOrder(r, t, seg[5], String.valueOf(num(seg[6]))) : html("参数错误", p("参数错误"));
		}
		StringBuilder photos = new StringBuilder();
		for (JsonElement u : t.getAsJsonArray("photos")) {
			photos.append(photos.length() > 0 ? "|" : "").append(u.getAsString().replace("{host}", r.base));
		}
		b.append("<img src=\"").append(s(t, "thumb")).append("\">");
		b.append(p(Api.stars(i(t, "level")) + "级景区  " + s(t, "tag") + "  ¥" + s(t, "lprice") + "起"));
		b.append(p("地址：" + s(t, "address")));
		b.append(link("action:detail-intro:" + sid, "景区介绍")).append(link("action:detail-map:" + sid, "景区地图"))
				.append(link("action:detail-xuzhi:" + sid, "预订须知")).append(link("action:detail-photo:" + enc(photos.toString()), "相册"));
		b.append("<ul>");
		for (JsonElement g : t.getAsJsonArray("tickets")) {
			JsonObject group = g.getAsJsonObject();
			for (JsonElement e : group.getAsJsonArray("list")) {
				JsonObject item = e.getAsJsonObject();
				b.append("<li>").append(esc(s(group, "type_name") + " " + s(item, "name"))).append(" <s>¥").append(s(item, "price"))
						.append("</s> <span class=\"price\">¥").append(s(item, "yhprice")).append("</span> ")
						.append(link("action:detail-order:" + sid + ":" + s(group, "id") + ":" + s(item, "id"), "预订")).append("</li>");
			}
		}
		b.append("</ul>");
		return html(s(t, "name"), b.toString());
	}

	private String sceneryOrder(Req r, JsonObject t, String gid, String iid) {
		JsonObject group = null, item = null;
		for (JsonElement g : t.getAsJsonArray("tickets")) {
			if (s(g.getAsJsonObject(), "id").equals(gid)) {
				group = g.getAsJsonObject();
				for (JsonElement e : group.getAsJsonArray("list")) {
					if (s(e.getAsJsonObject(), "id").equals(iid)) {
						item = e.getAsJsonObject();
					}
				}
			}
		}
		if (item == null) {
			return html("票种不存在", p("没有找到这个票种。"));
		}
		String title = s(t, "name") + " " + s(group, "type_name") + " " + s(item, "name");
		if ("POST".equals(r.method)) {
			int count = r.getInt("num", 0);
			if (r.get("name").length() == 0 || r.get("phone").length() == 0 || r.get("date").length() == 0 || count < 1) {
				return html("预订失败", p("请填写出行日期、张数、取票人和手机号")
						+ link("action:alert:1:" + enc("请填写出行日期、张数、取票人和手机号"), "确定"));
			}
			Map<String, String> f = new LinkedHashMap<String, String>();
			f.put("sid", s(t, "id"));
			f.put("ticket", s(group, "id") + "/" + s(item, "id"));
			f.put("num", String.valueOf(count));
			for (String k : new String[] { "date", "name", "phone" }) {
				f.put(k, r.get(k));
			}
			f.put("price", String.valueOf(i(item, "yhprice") * count));
			JsonObject o = api.order("scenery", f);
			return html("预订成功", p("订单号：" + s(o, "id")) + p(title + " " + count + "张，出行日期 " + r.get("date"))
					+ p("合计¥" + s(o, "price") + "，请到景区售票处凭手机号取票。"));
		}
		StringBuilder b = new StringBuilder();
		b.append(p("单价¥" + s(item, "yhprice") + "（原价¥" + s(item, "price") + "）"));
		b.append("<form method=\"post\" action=\"").append(r.base).append(r.path).append("\">");
		b.append("<p>出行日期：<input id=\"date\" name=\"date\" readonly> ").append(link("action:selecttime", "选择")).append("</p>");
		b.append("<p>张数：<input name=\"num\" value=\"1\"></p><p>取票人：<input id=\"name\" name=\"name\"></p>")
				.append("<p>手机号：<input id=\"phone\" name=\"phone\"></p>")
				.append("<p><button type=\"submit\" onclick=\"return check()\">提交订单</button></p></form>");
		b.append("<script>function resetTime(t){document.getElementById('date').value=t;}")
				.append("function check(){if(!document.getElementById('date').value||!document.getElementById('name').value||!document.getElementById('phone').value){")
				.append("location.href='action:alert:1:'+encodeURIComponent('请填写出行日期、取票人和手机号');return false;}return true;}</script>");
		return html(title, b.toString());
	}

	// ---- train and flight search pages

	private String trips(Req r, boolean train) {
		String from = r.get("from"), to = r.get("to");
		StringBuilder b = new StringBuilder();
		b.append("<form method=\"get\" action=\"").append(r.base).append(r.path).append("\">出发：<input name=\"from\" value=\"")
				.append(esc(from)).append("\"> 到达：<input name=\"to\" value=\"").append(esc(to))
				.append("\"> 日期：<input name=\"date\" value=\"").append(esc(r.get("date"))).append("\"> <button type=\"submit\">查询</button></form><ul>");
		int n = 0;
		for (JsonObject t : st.list(train ? "trains" : "flights")) {
			if (Store.contains(s(t, "from"), from) && Store.contains(s(t, "to"), to)) {
				b.append("<li>").append(esc(s(t, "no") + " " + s(t, "from") + " " + s(t, "dep") + " → " + s(t, "to") + " " + s(t, "arr")))
						.append(" <span class=\"price\">¥").append(esc(s(t, "price"))).append("</span></li>");
				n++;
			}
		}
		b.append("</ul>").append(p("共" + n + (train ? "趟列车" : "个航班")));
		return html(train ? "火车票查询" : "机票查询", b.toString());
	}

	// ---- the intro blocks' list pages (opened as CommonHtmlClientActivity type 4: action:htmldetail:id:title:image)

	private String insyList(Req r) {
		JsonObject block = st.obj("inshiyan").getAsJsonObject(r.get("type"));
		if (block == null) {
			return html("没有内容", p("没有这个栏目。"));
		}
		StringBuilder b = new StringBuilder("<ul>");
		for (JsonElement e : st.obj("inshiyan_lists").getAsJsonArray(r.get("type"))) {
			JsonObject n = api.findArticle(e.getAsString());
			if (n != null) {
				String img = s(n, "url").replace("{host}", r.base).replace("http://", "");
				b.append("<li>").append(link("action:htmldetail:" + s(n, "id") + ":" + enc(s(n, "title")) + ":" + enc(img), s(n, "title")))
						.append(" ").append(esc(s(n, "senddate"))).append("</li>");
			}
		}
		return html(s(block, "title"), b.append("</ul>").toString());
	}

	// ---- an article as a web page (share links, ad targets)

	private String article(Req r) {
		JsonObject n = api.findArticle(r.get("id"));
		if (n == null) {
			return html("文章不存在", p("没有找到这篇文章。"));
		}
		StringBuilder b = new StringBuilder();
		b.append(p(s(n, "senddate") + "  " + s(n, "source"))).append(s(n, "content"));
		b.append("<h3>评论</h3><ul>");
		for (JsonObject c : api.commentsOf("news" + s(n, "id"))) {
			b.append("<li>").append(esc(s(c, "nickname") + "：" + s(c, "content") + "  " + s(c, "addtime"))).append("</li>");
		}
		return html(s(n, "title"), b.append("</ul>").toString());
	}

	// ---- the user centre (API_UCENTER_WEB_URL)

	private String ucenter(Req r) {
		JsonObject u = st.user(r);
		if (u == null) {
			return html("用户中心", p("请先登录"));
		}
		int tasks = 0, comments = 0;
		for (JsonObject t : st.list("tasks")) {
			tasks += i(t, "uid") == i(u, "uid") ? 1 : 0;
		}
		for (JsonObject c : st.list("comments")) {
			comments += i(c, "uid") == i(u, "uid") ? 1 : 0;
		}
		return html("用户中心", p("昵称：" + s(u, "nickname")) + p("手机：" + s(u, "phone")) + p("积分：" + i(u, "points"))
				+ p("邀请码：" + s(u, "share_code")) + p("已完成任务：" + tasks + "  发表评论：" + comments));
	}

	// ---- the super phone book: /adapter/phone_book_cate.html?cate= (the units of a category), /adapter/phone_book_list.html?id= (a unit's numbers)

	private String phoneBook(Req r) {
		StringBuilder b = new StringBuilder("<ul>");
		if (r.path.equals("/adapter/phone_book_cate.html")) {
			for (JsonObject u : st.list("phonebook")) {
				if (s(u, "cate").equals(r.get("cate"))) {
					b.append("<li>").append(link("phone_book_list.html?id=" + s(u, "id"), s(u, "name"))).append("</li>");
				}
			}
			return html("电话分类", b.length() > 4 ? b.append("</ul>").toString() : p("暂无号码。"));
		}
		JsonObject u = st.find("phonebook", "id", r.get("id"));
		if (u == null || !r.path.equals("/adapter/phone_book_list.html")) {
			return html("没有号码", p("没有找到这个单位。"));
		}
		for (JsonElement e : u.getAsJsonArray("tels")) {
			JsonObject t = e.getAsJsonObject();
			b.append("<li>").append(esc(s(t, "name"))).append(" ").append(link("action:call:" + s(t, "tel"), s(t, "tel"))).append("</li>");
		}
		return html(s(u, "name"), b.append("</ul>").toString());
	}
}
