package shiyan.gira.android.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import shiyan.gira.android.AppManager;

/**
 * The FragmentActivity counterpart of BaseActivity: registers with AppManager on create and is
 * removed from it on destroy.
 */
public class BaseFragmentActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//注册Activity到应用程序管理器中
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//从应用程序管理器中移除当前Activity
		AppManager.getAppManager().finishActivity(this);
	}

	/**
	 * The (View) signature lets a layout onClick attribute call this directly.
	 */
	public void onBack(View v) {
		finish();
	}

	/**
	 * 加载更多: the layout's load-more button calls this; list screens override it.
	 */
	public void onLoadMore(View v) {
	}
}
