/*
 * Lists specialty-product entries from the local SQLite table tb_special_list, 20 rows per page,
 * under an optional ad header and above a load-more footer, with type filter, sort order and
 * keyword search. onCreate opens the database, refreshes the distance data from the app's stored
 * coordinates and shows a PreloadFragment. initView then builds the list and requests page 1.
 * loadData queries on a background thread and posts a Message to the handler from getLvHandler. On
 * the main thread that handler fills listData, the header count and the footer: action 1 replaces
 * the list, while other actions append. The filter fields are read by every load, and the
 * "nearest" sort first gets a location fix, then reloads when it arrives.
 */
package shiyan.gira.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.AppManager;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.adapter.ListViewTcAdapter;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.FilterSortDialog;
import shiyan.gira.android.widget.FilterTypeDialog;
import shiyan.gira.android.widget.LoadingDialog;
import shiyan.gira.android.widget.TelphoneListDialog;

/**
 * 
{@link TcActivity} 
* @Description: 特产活动界面
 */
public class TcActivity extends BaseFragmentActivity {

	/**
	 * Total rows matching the current filters, written by the loader thread and shown by the
	 * handler as "(N家)".
	 */
	private int count = 0;
	/**
	 * Backing list of the adapter; changed only inside the handler, on the main thread.
	 */
	private List<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>(); 
	/**
	 * Options for the type dialog, filled once by the first successful load, with the "全部" entry
	 * (key "-1") first.
	 */
	private List<HashMap<String, String>> listType = new ArrayList<HashMap<String, String>>(); 
	/**
	 * Empty means no keyword condition; set from the search result and cleared by onBack.
	 */
	private String keywords = "";
	/**
	 * Empty means all types; otherwise a type id matched against the type column.
	 */
	private String filterType = "";
	/**
	 * Appended to the SQL as an ORDER BY clause; empty keeps the table's own order.
	 */
	private String filterSort = "";
	
	private TextView header;
    private Handler mHandler;
	private TextView loadMoreBtn;
	private ListViewTcAdapter adapter;
	private PreloadFragment preLoadingFg;
	private ListView listView;
	private FilterSortDialog sortDialog;
	private FilterTypeDialog typeDialog;
	private TelphoneListDialog phoneDialog;
	
	/**
	 * Opened once in onCreate and shared by every loader thread.
	 */
	private SQLiteDatabase database;
	private DBManager db;
	private AppContext appContext;
	private LocationClient mLocationClient;  //百度地图定位
	private BDLocationListener mLocationListener;
	private LoadingDialog loading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tc);
		
		appContext = (AppContext)getApplication();
		// listView is still null here, but the handler never uses its argument: it reads the
		// fields, which initView assigns before any message arrives.
		mHandler = getLvHandler(listView);
		
		db = new DBManager(this);
		database = db.openDatabase();
		// Runs with the app's stored longitude and latitude before any query reads the distance
		// column.
		appContext.updateTcDistance(database, appContext.getLon(), appContext.getLat());
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		preLoadingFg = new PreloadFragment();
		// The handler later switches this fragment to its success or error state.
		ft.add(R.id.list_container, preLoadingFg).commit();
		
		initView();  //初始化其它控件的视图
	}
	
	/**
	 * 初始化其它控件视图
	 * 
	 */
	private void initView()
	{
		header = (TextView)findViewById(R.id.tvTitle);
		header.setText("十堰特产");
		header.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Jumping to the top only happens once more than one page of 20 is shown.
				if (listView != null && listData.size() > 20)
				{
					//回到顶部
					listView.setSelection(0);
				}
			}
		});
		
		listView = (ListView)findViewById(R.id.xListView);
        
        //加载头部广告
        try{
        	View headerView = LayoutInflater.from(this).inflate(R.layout.layout_list_top_ads, null);
        	List<HashMap<String, String>> listAds = appContext.getListAds("specialty");
        	if (listAds.size() > 0)
        	{
        		LinearLayout adsView = (LinearLayout)headerView.findViewById(R.id.ads);
        		TextView tv;
        		// At most two ads are shown, even if more are configured.
        		for (int i = 0; i < listAds.size() && i < 2; i++) {
					tv = (TextView)LayoutInflater.from(TcActivity.this).inflate(R.layout.layout_ad_text, null);
					// Colors are stored like "0x…" and rewritten to "#…" for Color.parseColor; a
					// bad value throws, and the catch then skips the rest of the header, including
					// addHeaderView.
					tv.setTextColor(Color.parseColor(listAds.get(i).get("color").replaceFirst("0x", "#")));
					tv.setText(listAds.get(i).get("title"));
					// Final copy so each ad's click listener keeps its own URL.
					final String url = listAds.get(i).get("url");
					if (!StringUtils.isEmpty(url))
					{
						tv.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								UIHelper.showAds(TcActivity.this, url, 0);
							}
						});
					}
					adsView.addView(tv);
				}
        		// Added only when at least one ad exists, and before setAdapter, which older
        		// ListView versions require.
        		listView.addHeaderView(headerView);
        	}
        }catch (Exception e) {
			e.printStackTrace();
		}
        
        View footerView = LayoutInflater.from(this).inflate(R.layout.layout_listview_footer, null);
        loadMoreBtn = (TextView)footerView.findViewById(R.id.load_more_btn);
        listView.addFooterView(footerView);  //load more button
        
        adapter = new ListViewTcAdapter(this, listData, R.layout.layout_listview_tc);
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				try
				{
					// The entry id is read from the tag on the row's title view; rows without that
					// view or tag, such as the footer, are ignored.
					if (view instanceof ViewGroup)
					{
						View v = view.findViewById(R.id.listitem_tc_title);
						if (v != null && v.getTag() != null)
						{
							UIHelper.showTcWebDetail(TcActivity.this, StringUtils.toInt(v.getTag()), false);
						}
					}
				}catch (Exception e) {
				}
			}
		});
        
        // Action 1 replaces whatever the list holds.
        loadData(mHandler, 1, 1);  //默认加载第1页插入新数据
	}
	
	/**
	 * 获取ListView的句柄
	 * 
	 * @param lv
	 * @return
	 */
	private Handler getLvHandler(final ListView lv) {
		// Created on the main thread in onCreate, so handleMessage runs there even though loadData
		// posts from a worker thread.
		return new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case -1: //有异常
					preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), PreloadFragment.LOAD_ERROR);
					break;
				case 1: //listview数据
					// Any successful load, first page or later, hides the preload fragment.
					preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), PreloadFragment.LOAD_SUCCESS);
					
					List<HashMap<String, String>> addToList = (List<HashMap<String, String>>) msg.obj;
					
					// Only action 1 clears first; action 3 from onLoadMore appends.
					switch (msg.arg1) {
					case 1:  //插入新数据
						listData.clear();
						break;
					}
					
					listData.addAll(addToList);
					
					header.setText("十堰特产" + "(" + count + "家)");
					
					adapter.notifyDataSetChanged();
					
					// A short page means the end: with 45 rows, pages bring 20, 20 and 5, and the
					// third one disables the button; if the total is an exact multiple of 20, the
					// button stays enabled until a load returns no rows.
					if (addToList.size() < 20)
					{
						loadMoreBtn.setText("已显示全部");
						loadMoreBtn.setClickable(false);    
					} else {
						loadMoreBtn.setText("显示下20条");
						loadMoreBtn.setClickable(true);    
					}
					break;
				}
			}
		};
	}
	
    /**
     * 数据加载
     * @param mHandler 加载成功或失败的回调
     * @param page
     * @param action
     */
	private void loadData(final Handler mHandler, final int page, final int action) {
		// Each call starts its own thread, so loads started close together can overlap and both
		// post a result.
		new Thread() {
			@Override
			public void run() {
				
				Message msg = new Message();
				try {
					
					// "1=1" lets every filter below be added with a plain "and".
					String condition = " where 1=1";
					List<String> args = new ArrayList<String>();
					
					//过滤类型
					if (!StringUtils.isEmpty(filterType))
					{
						// The pattern only matches an id with a comma on each side, so filter 900
						// matches ",900,1000," but not ",9000,".
						condition += " and type like ?";  //900,1000
						args.add("%," + filterType + ",%");
					}
					
					//过滤搜索关键字
					if (!StringUtils.isEmpty(keywords))
					{
						// The same keyword is bound twice, once per placeholder.
						condition += " and (name like ? or address like ?)";
						args.add("%" + keywords + "%");
						args.add("%" + keywords + "%");
					}
					
					//排序
					if (!StringUtils.isEmpty(filterSort))
					{
						condition += " order by " + filterSort;
					}
					
					String[] selectionArgs = args.toArray(new String[args.size()]);
					
					//查询数据列表
					Cursor cur = database.rawQuery("select id,name,address,pic_url,distance,score from tb_special_list " + condition + " limit " + ((page - 1)* 20) + ",20", selectionArgs);
					
					List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
					
					if (cur != null)
					{
						while (cur.moveToNext()) {
							HashMap<String, String> map = new HashMap<String, String>();
							for (int i=0; i < cur.getColumnCount(); i++)
							{
								// Every value is stored as a string under its column name, so the
								// adapter gets the keys id, name, address, pic_url, distance and
								// score.
								map.put(cur.getColumnName(i), cur.getString(i));
							}
							list.add(map);
						}
					}
					cur.close();
					
					//查询总数
					cur = database.rawQuery("select id from tb_special_list" + condition, selectionArgs);
					if (cur != null)
					{
						count = cur.getCount();
					}
					cur.close();
					
					// Type options are loaded only once per activity.
					if (listType.size() == 0)  //加载弹窗的数据
					{
						//查询特产类型
						cur = database.rawQuery("select id,name from tb_techan_cates where pid!=0", null);
						
						if (cur != null)
						{
							//列表上方题头
							HashMap<String, String> def = new HashMap<String, String>();
							// The "-1" key is turned back into an empty filter in onFilterType.
							def.put("key", "-1");
							def.put("value", "全部");
							listType.add(def);
							
							HashMap<String, String> map;
							while (cur.moveToNext()) {
								map = new HashMap<String, String>();
								map.put("key", cur.getString(0));
								map.put("value", cur.getString(1));
								listType.add(map);
							}
						}
						cur.close();
					}
					
					msg.obj = list;
					msg.what = 1;
					// The action is passed through so the handler knows whether to replace or
					// append.
					msg.arg1 = action;
				} catch (Exception e) {
					// The handler does not read the exception; it only shows the error state.
					msg.obj = e;
					msg.what = -1;
					msg.arg1 = action;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * 定位
	 */
	private void onLocation()
	{
		// Created once; canceling it also stops a location request that is still running.
		if (loading == null)
		{
			loading = new LoadingDialog(this);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mLocationClient != null)
						mLocationClient.stop();
				}
			});
		}
		loading.setLoadText("正在定位...");
		loading.show();
		
		// Taken from AppContext and given a listener only on the first call; later calls just
		// restart it.
		if (mLocationClient == null)
		{
			mLocationClient = ((AppContext)getApplication()).mLocationClient;
			mLocationListener = new BDLocationListener() {
			
				@Override
				public void onReceiveLocation(BDLocation location) {
					
					// Distances are updated from the new fix before the reload below, so the
					// distance sort uses the new position.
					appContext.updateTcDistance(new DBManager(appContext).openDatabase(), 
							location.getLongitude(), location.getLatitude());
					
					if (loading.isShowing())
					{
						loading.dismiss();
					}
					
					//定位成功
					String result = location.getAddrStr();
					UIHelper.ToastMessage(TcActivity.this, result, 4000);
					
					appContext.setCityName(location.getCity());
					appContext.setLat(location.getLatitude());
					appContext.setLon(location.getLongitude());
					
					// Reloads page 1 in place of the direct reload that onFilterSort skips for
					// this sort.
					loadData(mHandler, 1, 1);  //重载数据列表
	                // Stopped after the first fix, so each request gives a single result.
	                mLocationClient.stop();
				}
			};
			mLocationClient.registerLocationListener(mLocationListener);
		}
		mLocationClient.start();
	}
	/**
	 * 加载下20条
	 * 
	 * @param view
	 */
	@Override
	public void onLoadMore(View view)
	{
		// The next page number comes from the rows already loaded: 40 rows gives page 3; action 3
		// appends.
		loadData(mHandler, (listData.size()/20) + 1, 3);
	}
	
	/**
	 * 类型筛选
	 * 
	 * @param view
	 */
	public void onFilterType(View view)
	{
		//显示筛选对话框
		if (typeDialog == null)
		{
			typeDialog = new FilterTypeDialog(this);
			typeDialog.setHeaderTitle("类型");
			typeDialog.setListData(listType);
			typeDialog.setOnOkBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try
					{
						// "-1" is the "全部" entry, which clears the type filter.
						if (typeDialog.current_key.equalsIgnoreCase("-1"))
						{
							filterType = "";
						}else{
							filterType = typeDialog.current_key;
						}
						loadData(mHandler,1, 1);  //过滤刷新列表
					}catch (Exception e) {
					}
					// Closed even if starting the load threw.
					typeDialog.cancel();
				}
			});
		}
		typeDialog.show();
	}
	
	/**
	 * 排序筛选
	 * 
	 * @param view
	 */
	public void onFilterSort(View view)
	{
		//显示筛选对话框
		if (sortDialog == null)
		{
			sortDialog = new FilterSortDialog(this);
	    	// The tc_sort string array; positions 0 to 2 get fixed SQL below.
	    	final List<String> data = Arrays.asList(this.getResources().getStringArray(R.array.tc_sort));
	    	sortDialog.setListData(data);
	    	sortDialog.setOnOkBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Positions above 2 keep the array text itself as the ORDER BY clause.
					filterSort = data.get(sortDialog.current_position);
					sortDialog.cancel();  //隐藏弹窗
					
					switch (sortDialog.current_position) {
					case 0:  //默认
						filterSort = "";
						break;
					case 1:  //距离最近
						// Adding 0.000000 makes SQLite compare distance as a number rather than as
						// text.
						filterSort = " distance+0.000000 asc";
						//发起定位
						onLocation();
						break;
					case 2:  //评价最高
						filterSort = " score desc";
						break;
					}
					
					// The "nearest" sort reloads from the location callback instead, once
					// distances are updated.
					if (sortDialog.current_position != 1)
					{
						loadData(mHandler, 1, 1);  //重载数据列表
					}
				}
			});
		}
		sortDialog.show();
	}
	
	/**
	 * 十堰特产热线
	 * 
	 * @param view
	 */
	public void onPhone(View view)
	{
		//显示特产热线对话框
		if (phoneDialog == null)
		{
			// Created once and reused on later taps.
			phoneDialog = new TelphoneListDialog(this, Constant.PHONE_LIST_TYPE_TC);
			phoneDialog.setHeaderTitle("特产电话");
		}
		phoneDialog.show();
	}
	
    public void onSearch(View view)
    {
    	try
	    {
	    	Intent intent = new Intent(this, SearchActivity.class);
	    	intent.putExtra("search_type", Constant.SEARCH_TYPE_TC);
	    	// Request code 100 is matched in onActivityResult, which also needs result code 100.
	    	startActivityForResult(intent, 100);
	    }catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 重载
     * 
     * @param view
     */
    public void onReload(View view) {
    	loadData(mHandler, 1, 1);
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 
    	 if (requestCode == 100 && resultCode == 100 && data != null)
    	 {
    		 // An empty search result clears keywords but does not reload the list.
    		 keywords = data.getStringExtra("keywords");
    		 if (!StringUtils.isEmpty(keywords))
    		 {
    			 loadData(mHandler, 1, 1);
    		 }
    	 }
    }
    
    @Override
    public void onBack(View view)
    {
    	// While a search is active, back clears it and reloads page 1 in place; only a second back
    	// leaves.
    	if (!StringUtils.isEmpty(keywords))
    	{
    		if (!StringUtils.isEmpty(keywords))
    		{
    			keywords = "";
    		}
	        loadData(mHandler, 1, 1);
    	}else{
    		super.onBack(view);
    	}
    	
    }
    
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so Umeng analytics records each visible period.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// 定位客户端全局共享，退出时注销监听
		if (mLocationClient != null)
			mLocationClient.unRegisterLocationListener(mLocationListener);
		super.onDestroy();
		// Also removes this activity from the AppManager stack.
		AppManager.getAppManager().finishActivity(this);
	}
}
