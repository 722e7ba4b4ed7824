/*
 * Shows a paged list of movie fans, 20 per page, loaded on a background thread and merged into
 * listData by a main-thread Handler. Each result message carries its action in arg1: init clears
 * the list before adding, and load more appends. A page with fewer than 20 rows disables the
 * footer button. The next page number comes from how many rows are already held.
 */
package shiyan.gira.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.adapter.ListViewMovieFanAdapter;

public class MovieFanActivity extends BaseFragmentActivity {

	private AppContext appContext;
	private ListView listView;
	private ListViewMovieFanAdapter adapter;
	private List<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
	private TextView loadMoreBtn; 
	private PreloadFragment preLoadingFg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_movie_fan);
		appContext=(AppContext)getApplication();

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		preLoadingFg=new PreloadFragment();
		ft.add(R.id.list_container,preLoadingFg).commit();

		initView();  
	}  

	private void initView(){
		TextView titleTv=(TextView) findViewById(R.id.tvTitle);
		titleTv.setText("影迷");
		listView = (ListView) findViewById(R.id.xListView);
		// The footer is added before setAdapter because older ListView versions accept footers
		// only before an adapter is set.
		View footerView=LayoutInflater.from(this).inflate(R.layout.layout_listview_footer, null);
		loadMoreBtn=(TextView) footerView.findViewById(R.id.load_more_btn);
		listView.addFooterView(footerView);
		adapter = new ListViewMovieFanAdapter(MovieFanActivity.this, listData,
				R.layout.layout_fan_listitem);

		listView.setAdapter(adapter);
		// 加载数据 1表示第一页,从头加载
		loadCmt(mHandler, 1, Constant.LIST_ACTION_INIT);  
	}
 
	/**
	 * 加载 影迷 数据
	 * @param handler
	 * @param pageIndex
	 * @param action
	 */
	private void loadCmt(final Handler handler,final int pageIndex,final int action) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					List<HashMap<String,String>> list = appContext.getMovieFan(pageIndex, 20);//获得列表
					msg.what = 1;
					msg.obj = list;
					// The action is sent in both branches so the handler can tell whether to clear
					// the list first.
					msg.arg1 =action; 
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
					msg.arg1 =action; 
				} 
				handler.sendMessage(msg);
			}
		}.start();
	}

	/*
	 * 处理列表数据加载结果的Handler
	 */
	@SuppressWarnings("unchecked")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				preLoadingFg.setState(
						getSupportFragmentManager().beginTransaction(), -1);
				break;
			case 1:
				preLoadingFg.setState(
						getSupportFragmentManager().beginTransaction(), 1);
				List<HashMap<String, String>>  addToList=(List<HashMap<String, String>>) msg.obj;
				// Any action other than init falls through to the default case and appends.
				switch (msg.arg1) {
				case Constant.LIST_ACTION_INIT:
					//重新加载 ，先清除原有数据
					listData.clear();
					break;
					default: 
				}
				// A null page adds nothing but still counts as the end of the list.
				if(null!=addToList)listData.addAll(addToList);
				adapter.notifyDataSetChanged();				

				// 底部显示
				if(null==addToList||addToList.size()<20){
					loadMoreBtn.setText("已显示全部");
					loadMoreBtn.setClickable(false);
				}else{
					loadMoreBtn.setText("显示下20条");
					loadMoreBtn.setClickable(true);
				}
				break;   
			}
		}
	};
	
	public void onReload(View view){ 
		loadCmt(mHandler, 1, Constant.LIST_ACTION_INIT);  
	}
	
	public void onLoadMore(View view){ 
		// The next page is the count of full pages plus one; with 40 rows held this asks for page
		// 3.
		loadCmt(mHandler, (listData.size()/20+1), Constant.LIST_ACTION_LOADMORE);
	}
	//页面统计数据上报
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	} 
}
