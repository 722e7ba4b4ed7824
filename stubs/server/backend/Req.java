package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * One request to the backend stand-in: method, path, the parameters of the query string and of the body
 * (multipart/form-data as HttpClientHelper._post sends it, or url-encoded), and the base URL it was asked on.
 */
public class Req {

	public String method;
	public String path;
	public String base;
	public Map<String, String> params = new HashMap<String, String>();

	public Req(HttpExchange ex) throws IOException {
		method = ex.getRequestMethod().toUpperCase();
		String p = ex.getRequestURI().getRawPath();
		if (p == null || p.length() == 0) {
			p = "/";
		}
		p = decode(p, false);
		while (p.contains("//")) {
			p = p.replace("//", "/");
		}
		path = p;
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null || host.length() == 0) {
			host = "127.0.0.1:" + ex.getLocalAddress().getPort();
		}
		base = "http://" + host;
		parseForm(ex.getRequestURI().getRawQuery());
		if ("POST".equals(method)) {
			byte[] body = readAll(ex.getRequestBody());
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.toLowerCase().startsWith("multipart/form-data")) {
				parseMultipart(body, ct);
			} else {
				parseForm(new String(body, "ISO-8859-1"));
			}
		}
	}

	public String get(String name) {
		String v = params.get(name);
		return v == null ? "" : v.trim();
	}

	public String get(String name, String def) {
		String v = get(name);
		return v.length() == 0 ? def : v;
	}

	public int getInt(String name, int def) {
		try {
			return Integer.parseInt(get(name));
		} catch (Exception e) {
			try {
				return (int) Double.parseDouble(get(name));
			} catch (Exception e2) {
				return def;
			}
		}
	}

	public double getDouble(String name, double def) {
		try {
			return Double.parseDouble(get(name));
		} catch (Exception e) {
			return def;
		}
	}

	private void parseForm(String raw) {
		if (raw == null || raw.length() == 0) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(k, true), decode(v, true));
		}
	}

	/**
	 * Lenient decoding: raw non-ASCII text (a value appended without URL-encoding) is taken as UTF-8,
	 * %XX sequences are decoded, a stray % stays as it is.
	 */
	static String decode(String s, boolean plus) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
					out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
					i += 2;
				} else if (c == '+' && plus) {
					out.write(' ');
				} else if (c < 256) {
					out.write(c);
				} else {
					out.write(String.valueOf(c).getBytes("UTF-8"));
				}
			}
			return new String(out.toByteArray(), "UTF-8");
		} catch (IOException e) {
			return s;
		}
	}

	private static int hex(char c) {
		return Character.digit(c, 16);
	}

	private void parseMultipart(byte[] body, String ct) throws UnsupportedEncodingException {
		String boundary = null;
		for (String part : ct.split(";")) {
			part = part.trim();
			if (part.toLowerCase().startsWith("boundary=")) {
				boundary = part.substring(9).trim();
				if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
					boundary = boundary.substring(1, boundary.length() - 1);
				}
			}
		}
		if (boundary == null) {
			return;
		}
		byte[] delim = ("--" + boundary).getBytes("ISO-8859-1");
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			// skip the line end after the delimiter
			if (start < body.length && body[start] == '\r') {
				start++;
			}
			if (start < body.length && body[start] == '\n') {
				start++;
			}
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
				end -= 2;
			} else if (end >= 1 && body[end - 1] == '\n') {
				end -= 1;
			}
			int hdrEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
			int skip = 4;
			if (hdrEnd < 0 || hdrEnd > end) {
				hdrEnd = indexOf(body, "\n\n".getBytes("ISO-8859-1"), start);
				skip = 2;
			}
			if (hdrEnd >= 0 && hdrEnd <= end) {
				String headers = new String(body, start, hdrEnd - start, "UTF-8");
				int dataStart = hdrEnd + skip;
				byte[] data = new byte[Math.max(0, end - dataStart)];
				System.arraycopy(body, dataStart, data, 0, data.length);
				String name = headerParam(headers, "name");
				if (name != null) {
					params.put(name, new String(data, "UTF-8"));
				}
			}
			pos = next;
		}
	}

	private static String headerParam(String headers, String key) {
		for (String line : headers.split("\r?\n")) {
			if (!line.toLowerCase().startsWith("content-disposition")) {
				continue;
			}
			for (String item : line.split(";")) {
				item = item.trim();
				if (item.toLowerCase().startsWith(key + "=")) {
					String v = item.substring(key.length() + 1).trim();
					if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
						v = v.substring(1, v.length() - 1);
					}
					return v;
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pat, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) {
				if (data[i + j] != pat[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
