/*
 * Shows a list of movie entries for one of two tabs and reloads it when the user switches tabs or
 * retries. loadData fetches the list for current_type on a worker thread and posts it to the
 * handler from getLvHandler, which copies it into listData for the adapter. PreloadFragment tracks
 * the load state (0 loading, 1 loaded, -1 failed): before the first success the fragment shows the
 * progress, and afterwards a LoadingDialog does.
 */
package shiyan.gira.android.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.R;
import shiyan.gira.android.adapter.ListViewMovieAdapter;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.LoadingDialog;

/**
 * 影讯
 */
public class MovieActivity extends BaseFragmentActivity {
	private List<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();

	private AppContext appContext;// 全局Context
	private ListView listView;
	private Handler mHandler;
	private LoadingDialog loading;
	private PreloadFragment preLoadingFg;
	private ListViewMovieAdapter adapter;
	private TextView btn1, btn2;
	/**
	 * 0 selects the first tab (btn1) and 1 the second; the same value is passed to getMovieList as
	 * the list type.
	 */
	private int current_type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_movie_news);
		appContext = (AppContext) getApplication();
		// 绑定handler
		mHandler = getLvHandler(listView);
		// 初始化预加载界面
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Must be added before initView, because loadData reads its state on the first call.
		preLoadingFg = new PreloadFragment();
		ft.add(R.id.list_container, preLoadingFg).commit();
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTitle)).setText("影讯");
		btn1 = (TextView) findViewById(R.id.hot_play);
		btn2 = (TextView) findViewById(R.id.will_play);
		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only when switching tabs, so tapping the tab that is already selected does
				// not reload.
				if (current_type == 1) {
					btn1.setBackgroundResource(R.drawable.ltab);
					btn1.setTextColor(Color.parseColor("#ffffff"));
					btn2.setBackgroundResource(R.color.full_transparent);
					btn2.setTextColor(Color.parseColor("#2377eb"));
					current_type = 0;
					loadData(mHandler, current_type);
				}
			}
		});
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirror of the first tab's handler: switches to type 1 only if type 0 is current.
				if (current_type == 0) {
					btn1.setBackgroundResource(R.color.full_transparent);
					btn1.setTextColor(Color.parseColor("#2377eb"));
					btn2.setBackgroundResource(R.drawable.rtab);
					btn2.setTextColor(Color.parseColor("#ffffff"));
					current_type = 1;
					loadData(mHandler, current_type);
				}
			}
		});
		listView = (ListView) findViewById(R.id.xListView);
		adapter = new ListViewMovieAdapter(this, listData,
				R.layout.layout_listview_movie_news_item);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				try {
					// The movie id is read from the tag on the row's movie_name view; any failure
					// while reading it or opening the movie is ignored.
					View name = view.findViewById(R.id.movie_name);
					UIHelper.showMovie(MovieActivity.this,
							StringUtils.toInt(name.getTag()));
				} catch (Exception e) {
				}
			}
		});
		// Must exist before loadData, which may show it.
		loading = new LoadingDialog(this);
		loadData(mHandler, current_type);
	}

	/**
	 * 加载事件
	 */
	private void loadData(final Handler mHandler, final int type) {
		// 已加载成功过时用对话框提示加载
		if (preLoadingFg.getState() == 1) {
			loading.setLoadText("正在加载...");
			loading.show();
		}
		// The fetch runs off the main thread; the result comes back as what 1 with the list, or
		// what -1 with the exception.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					List<HashMap<String, String>> list = appContext
							.getMovieList(type);
					msg.obj = list;
					msg.what = 1;
				} catch (Exception e) {
					msg.obj = e;
					msg.what = -1;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	private Handler getLvHandler(final ListView lv) {
		return new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// 加载成功
					if (preLoadingFg.getState() != 1) {
						preLoadingFg
								.setState(
										getSupportFragmentManager()
												.beginTransaction(),
										1);
					} else {
						loading.cancel();
					}
					// Contents are replaced in place, because the adapter holds this same list
					// instance.
					listData.clear();
					listData.addAll((List<HashMap<String, String>>) msg.obj);
					adapter.notifyDataSetChanged();
					break;
				case -1:// 加载失败
					// A failure closes the dialog and puts the fragment into its failed state
					// (-1).
					loading.cancel();
					preLoadingFg
							.setState(getSupportFragmentManager()
									.beginTransaction(),
									-1);
					break;
				}
			}
		};
	}

	public void onYY(View view) {
		Intent intent = new Intent(this, YuleListActivity.class);
		// Opens YuleListActivity with type 4.
		intent.putExtra("type", 4);
		startActivity(intent);
	}

	public void onYM(View view) {
		Intent intent = new Intent(this, MovieFanActivity.class);
		startActivity(intent);
	}

	/**
	 * Resetting the state to 0 first means loadData shows the fragment's progress instead of the
	 * dialog.
	 */
	public void onReload(View view) {
		// 设置预加载界面
		preLoadingFg.setState(getSupportFragmentManager()
				.beginTransaction(), 0);
		loadData(mHandler, current_type);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// 统计页面
		MobclickAgent.onPause(this);
	}

}
