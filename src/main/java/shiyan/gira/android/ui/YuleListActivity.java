/*
 * Lists entertainment venues of one category, taken from the intent's "type", out of the local
 * SQLite table tb_fun_list, 20 rows per page. loadData runs each query on a new thread and posts
 * the rows and the total count to mHandler. On the main thread, the handler then replaces or
 * appends to listData, updates the header count and the load-more footer, and switches the
 * PreloadFragment to success or error. Search keywords (from SearchActivity) and the sort clause
 * (from FilterSortDialog) are fields that every query reads, so they are set before loadData is
 * called. Choosing distance sort first takes a location fix; the fix updates stored distances and
 * then reloads the list.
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
import shiyan.gira.android.adapter.ListViewYuleAdapter;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.FilterSortDialog;
import shiyan.gira.android.widget.LoadingDialog;
import shiyan.gira.android.widget.TelphoneListDialog;

public class YuleListActivity extends BaseFragmentActivity{
	/**
	 * type picks the category and the SQL; count is the total number of matching rows, written by
	 * the query thread before it posts and read by the handler for the header.
	 */
	private int type,count;
	private TelphoneListDialog phoneDialog;
	private AppContext appContext;
	private LocationClient mLocationClient;
	private BDLocationListener mLocationListener;
	private DBManager db;
	private SQLiteDatabase database;
	private ListView listView;
	private ListViewYuleAdapter adapter;
	/**
	 * Backing list of the adapter; it is only changed inside the handler, on the main thread.
	 */
	private List<HashMap<String, String>> listData=new ArrayList<HashMap<String,String>>();
	private TextView loadMoreBtn;
	/**
	 * An empty keywords means no search filter, and an empty filterSort means no ORDER BY.
	 */
	private String title,keywords="",filterType="",filterSort="";
	private FilterSortDialog sortDialog;
	private TextView header;
	private LoadingDialog loading;
	private PreloadFragment preLoadingFg;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yule_list);
		appContext=(AppContext) getApplication();
		Intent intent=getIntent();
		type=intent.getIntExtra("type", 0);
		// Created before initView because initView's first loadData passes this handler.
		mHandler=getLvHandler(listView);
		db=new DBManager(this);
		// Opened once here and reused by every query of this screen.
		database=db.openDatabase();
		// Recomputes stored distances from the last known position before the first query, so the
		// distance column matches it.
		appContext.updateYuleDistance(database, appContext.getLon(), appContext.getLat());
		FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
		preLoadingFg=new PreloadFragment();
		// The fragment covers list_container until the handler reports LOAD_SUCCESS or LOAD_ERROR.
		ft.add(R.id.list_container, preLoadingFg).commit();
		initView();
	}
	
	private void initView(){
		header=(TextView)findViewById(R.id.tvTitle);
		title="十堰娱乐";
		// Any type not listed keeps the default title.
		switch (type) {
		case 2:
			title="KTV";
			break;
		case 3:
			title="咖啡馆";
			break;
		case 4:
			title="电影院";
			break;
		case 5:
			title="养生会所";
			break;
		case 6:
			title="酒吧";
			break;
		case 7:
			title="茶馆";
			break;
		case 8:
			title="健身房";
			break;
		case 9:
			title="娱乐城";
			break;
		}
		header.setText(title);
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumping to the top only happens when more than one page (20 rows) is loaded.
				if(listView!=null && listData.size()>20){
					listView.setSelection(0);
				}
			}
		});
		listView=(ListView) findViewById(R.id.xListView);
		try {
			// Any failure, such as a missing or malformed color, is caught, and the list is then
			// shown without the ads header.
			View headerView=LayoutInflater.from(this).inflate(R.layout.layout_list_top_ads, null);
			List<HashMap<String,String>> listAds=appContext.getListAds("ent");
			if(listAds.size()>0){
				LinearLayout adsView=(LinearLayout) headerView.findViewById(R.id.ads);
				// Shows at most the first two ads.
				for(int i=0;i<listAds.size() && i<2;i++){
					TextView tv=(TextView) LayoutInflater.from(this).inflate(R.layout.layout_ad_text, null);
					// A value like "0xFF3300" becomes "#FF3300", the form Color.parseColor
					// accepts.
					tv.setTextColor(Color.parseColor(listAds.get(i).get("color").replaceFirst("0x", "#")));
					tv.setText(listAds.get(i).get("title"));
					final String url=listAds.get(i).get("url");
					if(!StringUtils.isEmpty(url)){
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								UIHelper.showAds(YuleListActivity.this, url, 0);
							}
						});
					}
					adsView.addView(tv);
				}
				// Added before setAdapter, which older Android versions require for header views.
				listView.addHeaderView(headerView);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		View footerView=LayoutInflater.from(this).inflate(R.layout.layout_listview_footer, null);
		loadMoreBtn=(TextView)footerView.findViewById(R.id.load_more_btn);
		listView.addFooterView(footerView);
		adapter=new ListViewYuleAdapter(this, listData,R.layout.layout_food_listitem,type);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				try {
					// Only rows holding a title view whose tag carries the venue id open a detail
					// page; header and footer taps fall through and do nothing.
					if(view instanceof ViewGroup){
						View v=view.findViewById(R.id.listitem_food_title);
						if(v!=null && v.getTag()!=null){
							UIHelper.showYuleWebDetail(YuleListActivity.this, 
									StringUtils.toInt(v.getTag()),
									type,
									false);
						}
					}
				} catch (Exception e) {
				}
			}
		});
		// Page 1 with action 1, which replaces the list contents.
		loadData(mHandler, type, 1, 1);
	}
	
	private Handler getLvHandler(final ListView listview){
		return new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch ( msg.what) {
				case 1:
					//填充预加载页面
					preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), PreloadFragment.LOAD_SUCCESS);
					List<HashMap<String, String>> addToList= (List<HashMap<String, String>>)msg.obj;
					// arg1 comes from loadData's action: 1 clears listData first, while 3 (load
					// more) appends.
					switch(msg.arg1){
					case 1:
						listData.clear();
						break;
					}
					listData.addAll(addToList);
					header.setText(title+"("+count+"家)");
					adapter.notifyDataSetChanged();
					// A short page means there are no more rows: with 37 matches, page 1 gives 20
					// and page 2 gives 17, so the footer then reads "已显示全部" and is no longer
					// clickable.
					if(addToList.size()<20){
						loadMoreBtn.setText("已显示全部");
						loadMoreBtn.setClickable(false);
					}else{
						loadMoreBtn.setText("显示下20条");
						loadMoreBtn.setClickable(true);
					}
					break;
				case -1:
					//填充预加载页面
					preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), PreloadFragment.LOAD_ERROR);
					break;
				}
			}
		};
	}
	
	private void loadData(final Handler mHandler, final int type, final int page, final int action){
		new Thread(){
			public void run(){
				Message msg=new Message();
				try{
					// Matches type values that contain the type wrapped in commas: ",2,4," matches
					// type 4, but ",14," does not.
					String condition=" where type like \"%,"+type+",%\"";
					String[] args=null;
					if(!StringUtils.isEmpty(keywords)){
						// The same keyword pattern is bound twice, once for name and once for
						// address.
						condition+=" and (name like ? or address like ?)";
						args=new String[]{"%"+keywords+"%","%"+keywords+"%"};
					}
					if(!StringUtils.isEmpty(filterSort)){
						condition+=" order by "+filterSort;
					}
					String sql;
					// Cinemas (type 4) select overplus in place of price.
					if(type==4){
						// The offset is (page-1)*20, so page 3 reads rows 40 to 59.
						sql="select id,name,address,overplus,pic_url,score,distance,score from tb_fun_list "+condition+" limit "+(page-1)*20+",20";
					}else{
						sql="select id,name,address,price,pic_url,score,distance,score from tb_fun_list "+condition+" limit "+(page-1)*20+",20";
					}
					Cursor cur=database.rawQuery(sql, args);
					List<HashMap<String, String>> list=new ArrayList<HashMap<String,String>>();
					if(cur!=null){
						while(cur.moveToNext()){
							HashMap<String, String> map=new HashMap<String, String>();
							// Each row becomes a map keyed by column name; score is selected
							// twice, so it ends up under a single key.
							for(int i=0;i<cur.getColumnCount();i++){
								map.put(cur.getColumnName(i), cur.getString(i));
							}
							list.add(map);
						}
					}
					cur.close();
					// Same condition and arguments without a limit, so the row count is the total
					// number of matches, not the page size.
					cur=database.rawQuery("select id from tb_fun_list"+condition, args);
					if(cur!=null){
						count=cur.getCount();
					}
					cur.close();
					msg.obj=list;
					msg.what=1;
					msg.arg1=action;
				}catch(Exception e){
					msg.obj=e;
					msg.what=-1;
					// action travels even on error, though the handler's -1 case does not read it.
					msg.arg1=action;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	
	private void onLocation(){
		// The dialog is built once; cancelling it stops the location request.
		if(loading==null){
			loading=new LoadingDialog(this);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(mLocationClient!=null){
						mLocationClient.stop();
					}
				}
			});
		}
		loading.setLoadText("正在定位...");
		loading.show();
		// The listener is registered only once on the client shared through AppContext, and is
		// removed again in onDestroy.
		if(mLocationClient==null){
			mLocationClient=((AppContext)getApplication()).mLocationClient;
			// 注册监听函数
			mLocationListener = new BDLocationListener() {
				
				@Override
				public void onReceiveLocation(BDLocation location) {
					//更新本地距离
					appContext.updateYuleDistance(new DBManager(appContext).openDatabase(), 
							location.getLongitude(),
							location.getLatitude());
					//停止等待
					if(loading.isShowing()){
						loading.dismiss();
					}
					UIHelper.ToastMessage(YuleListActivity.this, location.getAddrStr(), 4000);
					appContext.setCityName(location.getCity());
					appContext.setLat(location.getLatitude());
					appContext.setLon(location.getLongitude());
					loadData(mHandler, type, 1, 1);
					mLocationClient.stop();
				}
			};
			mLocationClient.registerLocationListener(mLocationListener);
		}
		mLocationClient.start();
	}
	
	@Override
	public void onLoadMore(View view){
		// The next page number comes from the loaded count: 40 rows gives page 3. Action 3 appends
		// the rows.
		loadData(mHandler, type, listData.size()/20+1, 3);
	}
	
	public void onFilterSort(View view){
		if(sortDialog==null){
			sortDialog=new FilterSortDialog(this);
			final List<String> data=Arrays.asList(getResources().getStringArray(R.array.food_sort));
			sortDialog.setListData(data);
			sortDialog.setOnOkBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// First set to the array entry, then overwritten for positions 0 to 4.
					filterSort=data.get(sortDialog.current_position);
					sortDialog.cancel();
					switch(sortDialog.current_position){
					case 3:
						filterSort=" price asc";
						break;
					case 4:
						filterSort=" price desc";
						break;
					case 2:
						filterSort=" score desc";
						break;
					case 0:
						filterSort="";
						break;
					case 1:
						// Adding 0.000000 makes SQLite compare distance as a number rather than as
						// text.
						filterSort=" distance+0.000000 asc";
						//重新定位
						onLocation();
						break;
					}
					// For distance sort the reload waits for the location callback.
					if(sortDialog.current_position!=1){
						loadData(mHandler, type, 1, 1);
					}
				}
			});
		}
		sortDialog.show();
	}
	
	public void onPhone(View view){
		if(phoneDialog==null){
			phoneDialog=new TelphoneListDialog(this, Constant.PHONE_LIST_TYPE_YULE);
			phoneDialog.setHeaderTitle("娱乐电话");
		}
		phoneDialog.show();
	}
	
	/**
	 * 搜索内容
	 * @param view
	 */
	public void onSearch(View view){
		try{
			Intent intent=new Intent(this,SearchActivity.class);
			intent.putExtra("search_type", Constant.SEARCH_TYPE_YULE);
			// Request code 100; onActivityResult also requires result code 100.
			startActivityForResult(intent, 100);
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	/**
	 * 重新加载
	 * @param view
	 */
	public void onReload(View view){
		loadData(mHandler, type, 1, 1);
	}
	
	/**
	 * 查询结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==100 && resultCode==100 && data!=null){
			keywords=data.getStringExtra("keywords");
			// Only a non-empty keyword triggers the reload of page 1.
			if(!StringUtils.isEmpty(keywords)){
				loadData(mHandler, type, 1, 1);
			}
		}
	}
	
	@Override
	public void onBack(View view){
		// While a search is active, back clears it and reloads the full list; only a later back
		// leaves the screen.
		if(!StringUtils.isEmpty(keywords)){
			if(!StringUtils.isEmpty(keywords)){
				keywords="";
			}
			loadData(mHandler, type, 1, 1);
		}else{
			super.onBack(view);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		// Location is stopped in onPause and onStop, so no fix is requested while the screen is
		// not visible.
		if(mLocationClient!=null){
			mLocationClient.stop();
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onStop(){
		if(mLocationClient!=null){
			mLocationClient.stop();
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// 定位客户端全局共享，退出时注销监听
		if(mLocationClient!=null){
			// The client is shared, so only this screen's listener is removed, not the client
			// itself.
			mLocationClient.unRegisterLocationListener(mLocationListener);
		}
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}
}
