/*
 * Shows a paged list of travel routes in three categories (type 3, 4 or 5), with a filter dialog
 * for each category, keyword search and an optional header of text ads. Each category button,
 * filter, search or reload calls loadData. loadData fetches one page of 10 rows through AppContext
 * on a worker thread, and on its first successful runs it also fills the three filter lists from
 * the local database. The handler from getLvHandler applies the result to listData, which the
 * adapter shares, and updates the title and the load-more footer. The fields type, tagKey and
 * keywords make up the current query, and the counter loads numbers each request so that only the
 * newest result is shown.
 */
package shiyan.gira.android.ui;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.adapter.ListViewLinePicAdapter;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.FilterTypeDialog;
import shiyan.gira.android.widget.TelphoneListDialog;

/**
 * 线路列表 分页加载
 */
public class LineListPicActivity extends BaseFragmentActivity {
	
	private TextView header,loadMoreBtn;
	private ImageView zbyBtn,jnyBtn,jwyBtn,sxBtn;
	private ListView listView;
	private AppContext appContext;
	/**
	 * Same instance the adapter was built with, so it is changed in place with clear/addAll and
	 * never replaced.
	 */
	private JSONArray listData = new JSONArray();
	private Handler mHandler;
	private PreloadFragment preLoadingFg;
	private DBManager db;
	private SQLiteDatabase database;
	private TelphoneListDialog phoneDialog;
	private FilterTypeDialog nearbyFilterDialog,innerFilterDialog,outterFilterDialog;
	private List<HashMap<String,String>> listTheme = new ArrayList<HashMap<String,String>>();
	private List<HashMap<String,String>> listPlace = new ArrayList<HashMap<String,String>>();
	private List<HashMap<String,String>> listBlock = new ArrayList<HashMap<String,String>>();
	private ListViewLinePicAdapter adapter;
	/**
	 * type is the active category (3, 4 or 5), and count is the total row count reported by the
	 * last successful load.
	 */
	private int type = 3,count;
	private int loads;//最近一次加载的序号
	private String keywords = "",tagKey = "",tagValue = "周边线路";
	/**
	 * Passed by reference to the adapter, so setCatalog calls made here are visible to it without
	 * rebuilding it.
	 */
	private Catalog catalog = new Catalog();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_line);
		
		appContext = (AppContext)getApplication();
		
		db = new DBManager(this);
		// Opened before initView so that the first loadData, started from initView, can query it
		// for the filter lists.
		database = db.openDatabase();
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		preLoadingFg = new PreloadFragment();
		// Added before initView starts the first load, because the handler calls setState on this
		// fragment.
		ft.add(R.id.list_container, preLoadingFg).commit();
		
		initView();
	}
	
	
	/**
	 * 初始化控件
	 */
	private void initView(){
		header = (TextView)findViewById(R.id.tvTitle);
		header.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Jumping to the top is only done when more than one page (10 rows) is loaded.
				if(listView != null && listData.size() > 10){
					listView.setSelection(0);
				}
			}
		});
		zbyBtn = (ImageView)findViewById(R.id.zby_btn);
		zbyBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clicking the already active category does nothing; otherwise the previous
				// button's image is reset and the query returns to unfiltered with no keywords.
				if(type != 3){
					if(type == 4){
						jnyBtn.setImageResource(R.drawable.jnybtn);
					}else if(type == 5){
						jwyBtn.setImageResource(R.drawable.lwybtn);
					}
					
					zbyBtn.setImageResource(R.drawable.zby_btn);
					
					type = 3;
					tagKey = "";
					tagValue = "周边线路";
					keywords = "";
					catalog.setCatalog(type);
					loadData(mHandler,1,1);
				}
			}
		});
		jnyBtn = (ImageView)findViewById(R.id.jny_btn);
		jnyBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(type == 3){
					zbyBtn.setImageResource(R.drawable.zbybtn);
				}else if(type == 4){
					return;
				}else if(type == 5){
					jwyBtn.setImageResource(R.drawable.lwybtn);
				}
				
				jnyBtn.setImageResource(R.drawable.jny_btn);
				
				type = 4;
				tagKey = "";
				tagValue = "境内线路";
				keywords = "";
				catalog.setCatalog(type);
				loadData(mHandler,1,1);
			}
		});
		jwyBtn = (ImageView)findViewById(R.id.jwy_btn);
		jwyBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(type == 3){
					zbyBtn.setImageResource(R.drawable.zbybtn);
				}else if(type == 4){
					jnyBtn.setImageResource(R.drawable.jnybtn);
				}else if(type == 5){
					return;
				}
				
				jwyBtn.setImageResource(R.drawable.jwy_btn);
				
				type = 5;
				tagKey = "";
				tagValue = "境外线路";
				keywords = "";
				catalog.setCatalog(type);
				loadData(mHandler,1,1);
			}
		});
		sxBtn = (ImageView)findViewById(R.id.sx_btn);
		sxBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Opens the filter dialog that belongs to the active category.
				switch(type){
				case 3:
					onNearbyTravel();
					break;
				case 4:
					onInnerTravel();
					break;
				case 5:
					onOutterTravel();
					break;
				}
			}
		});
		
		listView = (ListView)findViewById(R.id.xListView);
		
		try{
			View headerView = LayoutInflater.from(this).inflate(R.layout.layout_list_top_ads,null);
			List<HashMap<String,String>> listAds = appContext.getListAds("line");
			// The ad header is added only when there are ads, and at most two of them are shown.
			if(listAds.size() > 0){
				LinearLayout adsView = (LinearLayout)headerView.findViewById(R.id.ads);
				for(int i=0;(i<listAds.size() && i<2);i++){
					TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_ad_text,null);
					// The ad colour is stored with a "0x" prefix, which is turned into "#" so
					// Color.parseColor accepts it.
					tv.setTextColor(Color.parseColor(listAds.get(i).get("color").replaceFirst("0x", "#")));
					tv.setText(listAds.get(i).get("title"));
					
					final String url = listAds.get(i).get("url");
					if(!StringUtils.isEmpty(url)){
						tv.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								UIHelper.showAds(LineListPicActivity.this,url,Constant.AD_TYPE_COMMON);
							}
						});
					}
					
					adsView.addView(tv);
				}
				listView.addHeaderView(headerView);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		View footerView = LayoutInflater.from(this).inflate(R.layout.layout_listview_footer, null);
		loadMoreBtn = (TextView)footerView.findViewById(R.id.load_more_btn);
		listView.addFooterView(footerView);
		
		adapter = new ListViewLinePicAdapter(this, listData, R.layout.layout_line_listitem,catalog);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,int position, long id) {
				try {
					// The route id is read from the tag on the row's title view, so rows without
					// that view or tag do nothing when tapped.
					if(view instanceof ViewGroup){
						View v = view.findViewById(R.id.listitem_title);
						if(v != null && v.getTag() != null){
							UIHelper.showLineWebDetail(LineListPicActivity.this,StringUtils.toInt(v.getTag()),false);
						}
					}
				} catch (Exception e) {
				}
			}
		});
		
		// Must be created before the first loadData, because loadData captures the handler it is
		// given.
		mHandler = getLvHandler(listView);
		loadData(mHandler,1,1);
	}
	
	/**
	 * Builds the handler that applies load results on the UI thread. what is 1 for rows and -1 for
	 * failure. Only the latest load's result is applied; one that a newer load has replaced is dropped.
	 */
	private Handler getLvHandler(final ListView listview) {
		return new Handler() {
			public void handleMessage(Message msg) {
				// A result whose load number is not the latest is dropped. For example, if load 2
				// is still running when a category switch starts load 3, load 2's reply carries
				// arg2 2, loads is 3, and that reply is ignored.
				if (msg.arg2 != loads) {
					return;
				}
                switch (msg.what) {
                case -1:
                	preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), -1);
                	break;
                case 1:
                	preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), 1);
                	count = msg.getData().getInt("count");
                	JSONArray addToList = (JSONArray)msg.obj;
                	// Action 1 (first page or new query) replaces the list, while action 3 (load
                	// more) appends to it.
                	switch(msg.arg1){
                	case 1:
                		listData.clear();
                		break;
                	}
                	listData.addAll(addToList);
                	header.setText(tagValue + "("+count+"条)");
					adapter.notifyDataSetChanged();
					
					
					// Example: with count 37 and 30 rows shown, the footer reads "显示剩下的7条". With
					// count 45 and 30 rows shown, the remaining 15 is not under 10, so it offers
					// the next 10.
					if(listData.size() >= count){
						loadMoreBtn.setText("已显示全部");
						loadMoreBtn.setClickable(false);
					}else{
						if((count - listData.size()) < 10){
							loadMoreBtn.setText("显示剩下的"+(count - listData.size())+"条");
						}else{
							loadMoreBtn.setText("显示下10条");
						}
						loadMoreBtn.setClickable(true);
					}
					// Only a fresh query scrolls back to the top; appending keeps the current
					// position.
					if(msg.arg1 ==  1){
						listview.setSelection(0);
					}
                    break;
                }
            }
        };
	}
	
	/**
	 * Fetches one page and the filter lists off the UI thread. The result goes to the handler,
	 * with action in arg1 and the load's number in arg2 whether the load succeeds or fails.
	 */
	private void loadData(final Handler mHandler,final int page, final int action) {
		// Incremented on the calling thread before the worker starts, so a later call always gets
		// a higher number than any load still running.
		final int load = ++loads;
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.arg2 = load;
				try {
					// Reads type, tagKey and keywords when the worker runs, not when loadData was
					// called.
					HashMap<String,Object> table = appContext.getLineList(type,tagKey,page,10,keywords);
					// The total row count is taken from the third element of the "page" array.
					msg.getData().putInt("count", ((JSONArray)table.get("page")).getIntValue(2));
					
					JSONArray array = new JSONArray();
					array.addAll((JSONArray)table.get("list"));

					Cursor cur;
					// Each filter list is filled only once, on the first load that reaches this
					// point. Its first entry has key "" and value "全部", and the OK handlers treat
					// an empty key as "no filter".
					if(listTheme.size() == 0){
						cur = database.rawQuery("select id,name from tb_line_place where pid=3;",null);
						if(cur != null){
							HashMap<String,String> def = new HashMap<String,String>();
							def.put("key", "");
							def.put("value", "全部");
							listTheme.add(def);
							while(cur.moveToNext()){
								HashMap<String,String> map = new HashMap<String,String>();
								map.put("key", cur.getString(0));
								map.put("value", cur.getString(1));
								listTheme.add(map);
							}
						}
						cur.close();
					}
					if(listPlace.size() == 0){
						cur = database.rawQuery("select id,name from tb_line_place where pid=4;",null);
						if(cur != null){
							HashMap<String,String> def = new HashMap<String,String>();
							def.put("key", "");
							def.put("value", "全部");
							listPlace.add(def);
							while(cur.moveToNext()){
								HashMap<String,String> map = new HashMap<String,String>();
								map.put("key", cur.getString(0));
								map.put("value", cur.getString(1));
								listPlace.add(map);
							}
						}
						cur.close();
					}
					if(listBlock.size() == 0){
						cur = database.rawQuery("select id,name from tb_line_place where pid=5;",null);
						if(cur != null){
							HashMap<String,String> def = new HashMap<String,String>();
							def.put("key", "");
							def.put("value", "全部");
							listBlock.add(def);
							while(cur.moveToNext()){
								HashMap<String,String> map = new HashMap<String,String>();
								map.put("key", cur.getString(0));
								map.put("value", cur.getString(1));
								listBlock.add(map);
							}
						}
						cur.close();
					}
					
					msg.obj = array;
					msg.what = 1;
					msg.arg1 = action;
				} catch (Exception e) {
					// On failure the exception goes in obj, but the handler only uses what to show
					// the error state.
					msg.what = -1;
					msg.obj = e;
					msg.arg1 = action;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * 加载更多
	 * @param view click事件
	 */
	@Override
	public void onLoadMore(View view){
		// The next page number comes from the rows already shown. For example, 20 rows gives page
		// 3.
		loadData(mHandler,(listData.size()/10)+1,3);
	}
	
	/**
	 * 重新加载
	 * @param view click事件
	 */
	public void onReload(View view){
		loadData(mHandler,1,1);
	}
	
	/**
	 * 筛选周边旅游主题
	 */
	private void onNearbyTravel(){
		// Created once and reused, so the selection is kept between openings.
		if(nearbyFilterDialog == null){
			nearbyFilterDialog = new FilterTypeDialog(this);
			nearbyFilterDialog.setHeaderTitle("主题");
			nearbyFilterDialog.setListData(listTheme);
			nearbyFilterDialog.setOnOkBtnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						// An empty key means the "全部" entry was chosen, so the category is loaded
						// without a tag and keeps its default title.
						if(StringUtils.isEmpty(nearbyFilterDialog.current_key)){
							tagKey = "";
							tagValue = "周边线路";
						}else{
							tagKey = nearbyFilterDialog.current_key;
							tagValue = listTheme.get(nearbyFilterDialog.current_position).get("value").toString();
						}
						
						type = 3;
						// The other categories' selections are reset so that switching to them
						// later starts unfiltered. keywords is left unchanged, so an active search
						// still applies.
						if(innerFilterDialog != null){
							innerFilterDialog.current_position = 0;
							innerFilterDialog.current_key = "";
						}
						if(outterFilterDialog != null){
							outterFilterDialog.current_position = 0;
							outterFilterDialog.current_key = "";
						}
						
						loadData(mHandler,1,1);
					} catch (Exception e) {
					}
					nearbyFilterDialog.cancel();
				}
				
			});
		}
		
		nearbyFilterDialog.show();
	}
	
	/**
	 * 筛选境内旅游线路
	 */
	private void onInnerTravel(){
		if(innerFilterDialog == null){
			innerFilterDialog = new FilterTypeDialog(this);
			innerFilterDialog.setHeaderTitle("城市");
			innerFilterDialog.setListData(listPlace);
			innerFilterDialog.setOnOkBtnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						// Same flow as the nearby filter, but it uses listPlace and sets type 4.
						if(StringUtils.isEmpty(innerFilterDialog.current_key)){
							tagKey = "";
							tagValue = "境内线路";
						}else{
							tagKey = innerFilterDialog.current_key;
							tagValue = listPlace.get(innerFilterDialog.current_position).get("value").toString();
						}
						
						type = 4;
						if(nearbyFilterDialog != null){
							nearbyFilterDialog.current_position = 0;
							nearbyFilterDialog.current_key = "";
						}
						if(outterFilterDialog != null){
							outterFilterDialog.current_position = 0;
							outterFilterDialog.current_key = "";
						}
						
						loadData(mHandler,1,1);
					} catch (Exception e) {
					}
					innerFilterDialog.cancel();
				}
				
			});
		}
		
		innerFilterDialog.show();
	}
	
	/**
	 * 筛选境外旅游线路
	 */
	private void onOutterTravel(){
		if(outterFilterDialog == null){
			outterFilterDialog = new FilterTypeDialog(this);
			outterFilterDialog.setHeaderTitle("海外");
			outterFilterDialog.setListData(listBlock);
			outterFilterDialog.setOnOkBtnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						// Same flow as the nearby filter, but it uses listBlock and sets type 5.
						if(StringUtils.isEmpty(outterFilterDialog.current_key)){
							tagKey = "";
							tagValue = "境外线路";
						}else{
							tagKey = outterFilterDialog.current_key;
							tagValue = listBlock.get(outterFilterDialog.current_position).get("value").toString();
						}
						
						type = 5;
						if(nearbyFilterDialog != null){
							nearbyFilterDialog.current_position = 0;
							nearbyFilterDialog.current_key = "";
						}
						if(innerFilterDialog != null){
							innerFilterDialog.current_position = 0;
							innerFilterDialog.current_key = "";
						}
						
						loadData(mHandler,1,1);
					} catch (Exception e) {
					}
					outterFilterDialog.cancel();
				}
				
			});
		}
		
		outterFilterDialog.show();
	}
	
	/**
	 * 线路电话列表
	 * @param view click事件
	 */
	public void onPhone(View view){
		// Created on first use and reused after that.
		if(phoneDialog == null){
			phoneDialog = new TelphoneListDialog(this,Constant.PHONE_LIST_TYPE_LINE);
			phoneDialog.setHeaderTitle("线路电话");
		}
		phoneDialog.show();
	}
	
	/**
	 * 线路搜索 
	 * @param view 搜索按钮
	 */
	public void onSearch(View view) {
		try {
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("search_type", Constant.SEARCH_TYPE_LINE);
			startActivityForResult(intent, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Reacts only to result code 100 for request 100. keywords is stored even when empty, but
		// a reload starts only for a non-empty search.
		switch (resultCode) {
		case 100:
			if(requestCode == 100 && data != null){
				keywords = data.getStringExtra("keywords");
				if(!StringUtils.isEmpty(keywords)){
					loadData(mHandler,1,1);
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Holds the active category for ListViewLinePicAdapter. It is updated only by the category
	 * buttons.
	 */
	public class Catalog{
		
		private int catalog;
		
		public int getCatalog(){
			return catalog;
		}
		
		public void setCatalog(int catalog){
			this.catalog = catalog;
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the analytics SDK can track the time spent on this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
