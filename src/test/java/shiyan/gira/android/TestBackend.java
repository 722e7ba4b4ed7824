package shiyan.gira.android;

import backend.BackendServer;
import backend.Store;

/**
 * Starts the backend stand-in (stubs/server) on a free port of 127.0.0.1 and points Constant.HOST1 and HOST2
 * at it (system properties gira.host1, gira.host2). Each Robolectric sandbox loads this class and the app's
 * Constant anew, so each starts its own; call start() before any app class reads Constant, e.g. in a static
 * initializer or @BeforeClass of the test.
 */
public class TestBackend {

	private static Store store;
	private static String url;

	public static synchronized String start() {
		if (url == null) {
			try {
				store = new Store(Store.seedFile());
				url = BackendServer.start(store);
			} catch (Exception e) {
				throw new RuntimeException("the backend stand-in did not start", e);
			}
			System.setProperty("gira.host1", url);
			System.setProperty("gira.host2", url);
		}
		return url;
	}

	/** The stand-in's data, read and set in-process by the tests. */
	public static Store store() {
		start();
		return store;
	}
}
