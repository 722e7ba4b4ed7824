package backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The stand-in's data: the seed file (stubs/server/seed.json, or the file of the system property gira.seed),
 * loaded once, plus everything posted while the server runs (kept in memory, in the same lists).
 * Image and page addresses in the seed are written "{host}/..." and get the asked host when answered.
 */
public class Store {

	public final JsonObject seed;
	/** uid -> tokens issued at login */
	private final Map<Integer, Set<String>> tokens = new HashMap<Integer, Set<String>>();
	private final Map<String, Integer> ids = new HashMap<String, Integer>();

	public Store(File file) throws Exception {
		Reader r = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try {
			seed = JsonParser.parseReader(r).getAsJsonObject();
		} finally {
			r.close();
		}
		for (String k : new String[] { "comments", "movie_reviews", "users", "opinions", "bookings", "orders", "tasks" }) {
			if (!seed.has(k)) {
				seed.add(k, new JsonArray());
			}
		}
	}

	public static File seedFile() {
		String p = System.getProperty("gira.seed");
		if (p != null && p.length() > 0) {
			return new File(p);
		}
		File f = new File("stubs/server/seed.json");
		if (!f.exists()) {
			// started from a subdirectory of the project (e.g. target/)
			File up = new File("../stubs/server/seed.json");
			if (up.exists()) {
				return up;
			}
		}
		return f;
	}

	public JsonArray arr(String key) {
		return seed.getAsJsonArray(key);
	}

	public JsonObject obj(String key) {
		return seed.getAsJsonObject(key);
	}

	public synchronized List<JsonObject> list(String key) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonElement e : arr(key)) {
			l.add(e.getAsJsonObject());
		}
		return l;
	}

	/** The item of a list whose field "id" (or the given field) equals the value. */
	public synchronized JsonObject find(String key, String field, String value) {
		for (JsonElement e : arr(key)) {
			JsonObject o = e.getAsJsonObject();
			if (s(o, field).equals(value)) {
				return o;
			}
		}
		return null;
	}

	public synchronized int nextId(String key) {
		Integer n = ids.get(key);
		if (n == null) {
			n = 0;
			for (JsonElement e : arr(key)) {
				n = Math.max(n, i(e.getAsJsonObject(), key.equals("users") ? "uid" : "id"));
			}
		}
		n++;
		ids.put(key, n);
		return n;
	}

	public synchronized void add(String key, JsonObject o) {
		arr(key).add(o);
	}

	// ---- users ----

	public synchronized String login(JsonObject user) {
		String token = UUID.randomUUID().toString().replace("-", "");
		int uid = i(user, "uid");
		Set<String> set = tokens.get(uid);
		if (set == null) {
			set = new HashSet<String>();
			tokens.put(uid, set);
		}
		set.add(token);
		return token;
	}

	/** The user of a uid/token pair issued at login, or null. */
	public synchronized JsonObject user(Req req) {
		int uid = req.getInt("uid", 0);
		Set<String> set = tokens.get(uid);
		if (uid <= 0 || set == null || !set.contains(req.get("token"))) {
			return null;
		}
		return find("users", "uid", String.valueOf(uid));
	}

	public synchronized void addPoints(JsonObject user, int n) {
		user.addProperty("points", i(user, "points") + n);
	}

	// ---- small helpers ----

	public static String s(JsonObject o, String k) {
		if (o == null || !o.has(k) || o.get(k).isJsonNull()) {
			return "";
		}
		JsonElement e = o.get(k);
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	public static int i(JsonObject o, String k) {
		try {
			return (int) Double.parseDouble(s(o, k));
		} catch (Exception e) {
			return 0;
		}
	}

	public static double d(JsonObject o, String k) {
		try {
			return Double.parseDouble(s(o, k));
		} catch (Exception e) {
			return 0;
		}
	}

	public static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** Items of one page (1-based). */
	public static <T> List<T> page(List<T> all, int page, int size) {
		if (page < 1) {
			page = 1;
		}
		if (size < 1) {
			size = 20;
		}
		int from = (page - 1) * size;
		if (from >= all.size()) {
			return new ArrayList<T>();
		}
		return all.subList(from, Math.min(all.size(), from + size));
	}

	/** Newest first by the numeric field. */
	public static void sortDesc(List<JsonObject> l, final String field) {
		Collections.sort(l, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				return Double.compare(d(b, field), d(a, field));
			}
		});
	}

	public static JsonArray json(List<JsonObject> l) {
		JsonArray a = new JsonArray();
		for (JsonObject o : l) {
			a.add(o);
		}
		return a;
	}

	/** Distance in metres between two lon/lat points. */
	public static double metres(double lon1, double lat1, double lon2, double lat2) {
		double r = 6378137.0;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	public static boolean contains(String text, String kw) {
		return kw.length() == 0 || text.toLowerCase().contains(kw.toLowerCase());
	}
}
