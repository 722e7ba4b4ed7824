package shiyan.gira.android;

import backend.BackendServer;

/**
 * Starts the backend stand-in (stubs/server) once per JVM on a free port of 127.0.0.1 and points
 * Constant.HOST1 and HOST2 at it (system properties gira.host1, gira.host2). Call start() before any
 * app class reads Constant, e.g. in a static initializer or @BeforeClass of the test.
 */
public class TestBackend {

	public static synchronized String start() {
		// a system property, not a static field: each Robolectric sandbox loads this class anew
		String url = System.getProperty("gira.backend");
		if (url == null) {
			try {
				url = BackendServer.start(0);
			} catch (Exception e) {
				throw new RuntimeException("the backend stand-in did not start", e);
			}
			System.setProperty("gira.backend", url);
			System.setProperty("gira.host1", url);
			System.setProperty("gira.host2", url);
		}
		return url;
	}
}
