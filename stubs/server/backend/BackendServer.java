package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The backend stand-in: a small working replacement for the app's server, Constant.HOST1 and HOST2 on one port of
 * 127.0.0.1. It answers every path the app calls from the seed data (stubs/server/seed.json) and what is posted
 * while it runs (Api: JSON, Pages: the HTML pages with their action: links).
 * Start: java -cp <test classes and deps> backend.BackendServer [port]  (prints its URL); tests: BackendServer.start(store).
 * System properties: gira.seed (seed file), gira.data (offline data package, default target/assets/hbyoo_data),
 * gira.apk (the file served as the app download, default target/resources.ap_).
 */
public class BackendServer implements HttpHandler {

	private final Store store;
	private final Api api;
	private final Pages pages;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

	public BackendServer(Store store) {
		this.store = store;
		this.api = new Api(store);
		this.pages = new Pages(store, api);
	}

	/** Starts a server with the given data on a free port of 127.0.0.1 in daemon threads; returns its base URL. */
	public static String start(Store store) throws Exception {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
		server.createContext("/", new BackendServer(store));
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "backend");
				t.setDaemon(true);
				return t;
			}
		}));
		// the dispatcher thread takes the daemon state of the thread that starts it
		Thread starter = new Thread() {
			public void run() {
				server.start();
			}
		};
		starter.setDaemon(true);
		starter.start();
		starter.join();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", new BackendServer(new Store(Store.seedFile())));
		ExecutorService pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.start();
		System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
	}

	static File file(String property, String def) {
		return new File(System.getProperty(property, def));
	}

	/** The offline data package's version: a checksum of the package file. */
	public static String dataVersion() {
		File f = file("gira.data", "target/assets/hbyoo_data");
		CRC32 crc = new CRC32();
		try {
			crc.update(Req.readAll(new FileInputStream(f)));
		} catch (IOException e) {
			return "hbyoo_0";
		}
		return "hbyoo_" + Long.toHexString(crc.getValue());
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			Req r = new Req(ex);
			JsonElement ans = api.answer(r);
			if (ans != null) {
				String text;
				synchronized (store) {
					text = gson.toJson(ans);
				}
				send(ex, 200, "application/json; charset=utf-8", text.replace("{host}", r.base).getBytes("UTF-8"));
				return;
			}
			String page = pages.page(r);
			if (page != null) {
				send(ex, 200, "text/html; charset=utf-8", page.replace("{host}", r.base).getBytes("UTF-8"));
			} else if ((r.path.startsWith("/img/") || r.path.startsWith("/uploads/")) && r.path.matches(".*\\.(png|jpg|jpeg|gif)")) {
				send(ex, 200, "image/png", png(r.path));
			} else if (r.path.equals("/appapi/offline_data.php") || r.path.equals("/download/app.apk")) {
				File f = r.path.startsWith("/download") ? file("gira.apk", "target/resources.ap_") : file("gira.data", "target/assets/hbyoo_data");
				if (f.isFile()) {
					send(ex, 200, "application/octet-stream", Req.readAll(new FileInputStream(f)));
				} else {
					send(ex, 404, "text/plain; charset=utf-8", ("no file " + f.getPath()).getBytes("UTF-8"));
				}
			} else {
				send(ex, 404, "text/plain; charset=utf-8", ("not found: " + r.path).getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes("UTF-8"));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A small solid PNG whose colour follows the name. */
	static byte[] png(String name) throws IOException {
		int w = 160, h = 120;
		int[] rgb = new int[w * h];
		Arrays.fill(rgb, 0x404040 + (name.hashCode() & 0x7f7f7f));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, w, h, rgb, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
