/*
 * Shows the entertainment start screen: a list of ads inside a scroll view plus category buttons
 * that open other screens. onCreate starts two background threads. One refreshes cinema info in
 * the local database. The other fetches the gallery ads and posts them to mHandler, which runs on
 * the main thread, appends them to adsList and refreshes the adapter. Category buttons share
 * onStart, which picks the target screen from the view's tag.
 */
package shiyan.gira.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.R;
import shiyan.gira.android.adapter.ListViewYuleAdsAdapter;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.ListViewForScrollView;

public class YuleActivity extends BaseActivity {
	private AppContext appContext;
	/**
	 * Same list instance the adapter was given, so appending here and calling notifyDataSetChanged
	 * is enough to show new ads.
	 */
	private List<JSONObject> adsList=new ArrayList<JSONObject>();
	private ListViewForScrollView adsLv;
	private ListViewYuleAdsAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yule);
		appContext=(AppContext) getApplication();
		initView();
		//更新电影数据
		getMovieData();
	}
	
	private void initView(){
		((TextView)findViewById(R.id.tvTitle)).setText("娱乐");
		adsLv=(ListViewForScrollView) findViewById(R.id.repeat_parent_layoutoo);
		adapter=new ListViewYuleAdsAdapter(this, adsList, R.layout.layout_yule_ads_item);
		adsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// A missing "url" or "title" key throws JSONException, which is swallowed, so the
				// tap then does nothing.
				try{
					JSONObject obj=adsList.get(position);
					UIHelper.showAds(YuleActivity.this, obj.getString("url"), obj.getString("title"), 0);
				}catch(Exception e){
				}
			}
		});
		adsLv.setAdapter(adapter);
		// Started after setAdapter, so the handler that later appends ads always finds the adapter
		// attached.
		loadGalleryData(mHandler);
	}
	
	/**
	 * 更新电影信息
	 */
	private void getMovieData(){
		// Runs off the main thread; the cinema table is only updated when a non-empty map comes
		// back, and any failure is ignored.
		new Thread(){
			public void run(){
				try {
					HashMap<Integer, HashMap<String,String>> data=appContext.getMovieData();
					if(data!=null && data.size()>0){
						appContext.updateCinemaInfo(new DBManager(YuleActivity.this).openDatabase(), data);
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}
	
	private void loadGalleryData(final Handler handler){
		new Thread(){
			public void run(){
				// With a null or empty result, msg.what stays 0, and on an exception it is -1;
				// mHandler handles neither, so the ad list simply stays empty.
				Message msg=new Message();
				try{
					List<JSONObject> obj=appContext.getGalleryAdsList();
					if(obj!=null && obj.size()>0){
						msg.what=1;
						msg.obj=obj;
					}
				}catch(Exception e){
					msg.what=-1;
					msg.obj=e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	public void onStart(View view){
		// The tag is read as an int: tag "4" opens MovieActivity, while tag "2" opens
		// YuleListActivity with extra type=2.
		int type=StringUtils.toInt(view.getTag());
		Intent intent=new Intent();
		if(type==4){
			intent.setClass(this, MovieActivity.class);
		}else{
			intent.setClass(this, YuleListActivity.class);
			intent.putExtra("type", type);
		}
		startActivity(intent);
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				adsList.addAll((List<JSONObject>)msg.obj);
				adapter.notifyDataSetChanged();
				((ScrollView)findViewById(R.id.scrollView1)).smoothScrollTo(0, 0);
				break;
			}
		}
	};
	
	@Override
	public void onResume(){
		super.onResume();
		// Paired with MobclickAgent.onPause below, so analytics records the time this screen is
		// visible.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
