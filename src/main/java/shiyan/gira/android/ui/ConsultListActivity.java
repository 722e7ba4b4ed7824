/*
 * Shows the consultation list in a pull-to-refresh XListView backed by listData. Every load
 * (initial, refresh, load-more or reload after an error) runs AppContext.getConsultList on a
 * worker thread. The worker posts to the handler built by getLvHandler, carrying the action in
 * arg1. The handler replaces or appends rows and marks the footer as having no more when a page is
 * short. It also switches the PreloadFragment to success or error.
 */
package shiyan.gira.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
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
import shiyan.gira.android.adapter.ListViewConsultAdapter;
import shiyan.gira.android.widget.LoadingDialog;
import shiyan.gira.android.widget.XListView;
import shiyan.gira.android.widget.XListViewFooter;

/**
 * @Description: 游客咨询投诉列表
 * 
 */
public class ConsultListActivity extends BaseFragmentActivity implements XListView.IXListViewListener {
	private AppContext appContext;
	private ListViewConsultAdapter mAdapter;
	/**
	 * Handed to the adapter in initView and only changed in place by the handler, never
	 * reassigned.
	 */
	private List<JSONObject> listData = new ArrayList<JSONObject>();
	private Handler mHandler;
	private XListView listView;
	private LoadingDialog loading;
	private PreloadFragment preLoadingFg;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consult_list);
		appContext = (AppContext) getApplication();
		
		//使用静态Fragment动态加载的方式实现预加载布局显示
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		preLoadingFg = new PreloadFragment();
		transaction.add(R.id.list_container, preLoadingFg).commit();
		
		initView();
		loading = new LoadingDialog(this);
		// Built after initView so the captured listView and mAdapter are non-null, and before
		// loadData so the first result has a receiver.
		mHandler = getLvHandler(listView, mAdapter);
		loadData(mHandler, 1, Constant.LIST_ACTION_INIT); // pageindex, action
	}

	private void initView(){
		((TextView) findViewById(R.id.tvTitle)).setText("咨询投诉列表");
		
		listView = (XListView) findViewById(R.id.xListView);
		listView.setDivider(null);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		
		mAdapter = new ListViewConsultAdapter(this, listData, R.layout.layout_consult_listitem);
		listView.setAdapter(mAdapter);
		
	}
	
	private Handler getLvHandler(final XListView listview,
			final BaseAdapter adapter)
	{
		return new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// The first success hides the preload layout; later successes cancel the
					// loading dialog instead.
					if(preLoadingFg.getState()!=PreloadFragment.LOAD_SUCCESS)
						preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), PreloadFragment.LOAD_SUCCESS);
					else
						loading.cancel();
					@SuppressWarnings("unchecked")
					List<JSONObject> list = (List<JSONObject>) msg.obj;
					// arg1 carries the action set in loadData: init and refresh replace the rows,
					// while load-more appends.
					switch (msg.arg1) {
					case Constant.LIST_ACTION_INIT:
					case Constant.LIST_ACTION_REFRESH:
						listData.clear();// 先清除原有数据
						listData.addAll(list);
						listview.stopRefresh();
						break;
					case Constant.LIST_ACTION_LOADMORE:
						listData.addAll(list);
						break;
					}
					if (list.size() < Constant.PAGESIZE) {
						listview.mFooterView.setState(XListViewFooter.STATE_NOMORE);
					}
					// The fetched list is emptied only after its items were copied into listData.
					list.clear();
					adapter.notifyDataSetChanged();
					break;
				case -1:
					// Shows the error state whatever the action was, and stops the pull-refresh
					// indicator.
					preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), PreloadFragment.LOAD_ERROR);
					listview.stopRefresh();
					break;
				}
			}
			
		};
	}
	
	private void loadData(final Handler handler, final int page,final int action)
	{
		new Thread()
		{
			public void run()
			{
				Message msg = new Message();
				try
				{
					// The second argument is true for init and refresh and false for load-more.
					List<JSONObject> list = appContext.getConsultList(page, action == Constant.LIST_ACTION_REFRESH || action == Constant.LIST_ACTION_INIT);
					msg.what = 1;
					msg.obj = list;
					msg.arg1 = action;
				} catch (Exception e)
				{
					msg.what = -1;
					msg.obj = e;
					msg.arg1 = action;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public void onRefresh()
	{
		loadData(mHandler, 1, Constant.LIST_ACTION_REFRESH);
	}

	@Override
	public void onLoadMore()
	{
		// Integer division picks the next page: with a page size of 10 and 25 rows loaded, 25/10+1
		// = 3.
		loadData(mHandler, listData.size() / Constant.PAGESIZE + 1, Constant.LIST_ACTION_LOADMORE);
	}

	public void onReload(View v)
	{
		// Reloads page 1 as an init action, so a success replaces whatever rows listData held.
		loadData(mHandler, 1, Constant.LIST_ACTION_INIT);
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
