/*
 * Shows the user's submitted feedback as a paged list with pull-to-refresh and load-more. A
 * PreloadFragment covers the list container until the first load finishes. Each load runs
 * AppContext.getSuggestList on a background thread and sends the result to a main-thread Handler.
 * The action code travels with the message, so the Handler knows whether to replace the list or
 * append to it. listData is the backing list shared with the adapter and is changed only inside
 * that Handler.
 */
package shiyan.gira.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.adapter.ListViewSuggestAdapter;
import shiyan.gira.android.widget.LoadingDialog;
import shiyan.gira.android.widget.XListView;
import shiyan.gira.android.widget.XListViewFooter;

public class SuggestListActivity extends BaseFragmentActivity implements XListView.IXListViewListener {

	private ListViewSuggestAdapter mAdapter;
	private AppContext appContext;
	private List<JSONObject> listData = new ArrayList<JSONObject>();
	private LoadingDialog loading;
	private XListView listView;
	private Handler mHandler;
	private PreloadFragment preLoadingFg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggest_list);
		appContext = (AppContext)getApplication();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		preLoadingFg = new PreloadFragment();
		// The Handler reads and sets this fragment's state, so it must be added before the first
		// load can return.
		ft.add(R.id.list_container,preLoadingFg).commit();
		
		initView();
		loading = new LoadingDialog(this);
		// initView must run first, because the Handler keeps the XListView and adapter it receives
		// here, and both would still be null before it.
		mHandler = getLvHandler(listView, mAdapter);
		loadData(mHandler, 1, Constant.LIST_ACTION_INIT);
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTitle)).setText("反馈列表");
		listView = (XListView) findViewById(R.id.xListView);
		listView.setDivider(null);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);

		mAdapter = new ListViewSuggestAdapter(SuggestListActivity.this,
				listData, R.layout.layout_suggest_listitem);
		listView.setAdapter(mAdapter);
	}

	private Handler getLvHandler(final XListView lv, final BaseAdapter adapter) {
		return new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// The first success switches the preload fragment to its success state. Later
					// successes only cancel the loading dialog.
					if(preLoadingFg.getState() != PreloadFragment.LOAD_SUCCESS) preLoadingFg.setState(getSupportFragmentManager().beginTransaction(),PreloadFragment.LOAD_SUCCESS);
					else loading.cancel();
					List<JSONObject> list = (List<JSONObject>) msg.obj;
					switch (msg.arg1) {
					case Constant.LIST_ACTION_INIT:// 初次加载
					case Constant.LIST_ACTION_REFRESH:// 刷新
						listData.clear();
						listData.addAll(list);
						lv.stopRefresh();
						break;
					case Constant.LIST_ACTION_LOADMORE:// 加载更多
						listData.addAll(list);
						break;
					}
					// A page of fewer than 20 items is the last one: the footer goes to state 3.
					if (list.size() < Constant.PAGESIZE) {
						lv.mFooterView.setState(XListViewFooter.STATE_NOMORE);
					}
					// Clearing the received list leaves listData intact, because addAll has
					// already copied its elements.
					list.clear();
					adapter.notifyDataSetChanged();
					break;
				// On failure the list stays as it was; the pull refresh and the footer are reset.
				case -1:
					preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), PreloadFragment.LOAD_ERROR);
					lv.stopRefresh();
					break;
				}
			}
		};
	}

	private void loadData(final Handler handler, final int page,
			final int action) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					List<JSONObject> list = appContext.getSuggestList(page,
							action == Constant.LIST_ACTION_REFRESH || action == Constant.LIST_ACTION_INIT);
					msg.what = 1;
					msg.obj = list;
					// arg1 is set on both paths, so the Handler always knows which action the
					// result belongs to.
					msg.arg1 = action;
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
					msg.arg1 = action;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public void onRefresh() {
		loadData(mHandler, 1, Constant.LIST_ACTION_REFRESH);

	}

	@Override
	public void onLoadMore() {
		// Integer division picks the page after the full pages held: with 2 × PAGESIZE items this
		// requests page 3. A partial last page rounds down, so 1.5 × PAGESIZE items requests page
		// 2 again.
		loadData(mHandler, listData.size() / Constant.PAGESIZE + 1, Constant.LIST_ACTION_LOADMORE);
	}

	/**
	 * The View argument is not used; this restarts from page 1 as an initial load, so a success
	 * also updates the preload fragment.
	 */
	public void onReload(View v) {
		loadData(mHandler, 1, Constant.LIST_ACTION_INIT);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
}
