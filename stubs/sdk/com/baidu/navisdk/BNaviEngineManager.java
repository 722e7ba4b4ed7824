// Stand-in for the Baidu navigation SDK (not served by any registry): the engine start-up callback.
package com.baidu.navisdk;

public class BNaviEngineManager {

	public interface NaviEngineInitListener {
		void engineInitSuccess();

		void engineInitStart();

		void engineInitFail();
	}
}
