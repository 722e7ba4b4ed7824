/*
 * Shows a company's details and its rental car list in a WebView page loaded from assets. The page
 * calls back through the "caller" JavaScript bridge: onPageStartLoad starts a background thread
 * that reads the company row and its cars from the local SQLite database. The thread posts the
 * result to mHandler on the UI thread, which merges it into the company map, updates the preload
 * fragment and calls the page's loadComplete(). The page then pulls the map as JSON through
 * onPageLoadData. The database is opened in onCreate, closed after each load and reopened by the
 * next one.
 */
package shiyan.gira.android.ui;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.R;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.IShopWebClient;

/**
 * 公司详情界面
 *
 */
public class CarCompanyActivity extends BaseFragmentActivity {
	private AppContext appContext; 
	
	private PreloadFragment preLoadingFg;
	
	private WebView mWebView;
	private List<String> fontList = null;
	/**
	 * Index into the four font steps 80/100/120/140; stays 1 (100) when the stored size matches
	 * none of them.
	 */
	private int fontSelectPosition = 1;//字体选择默认
	private int company_id;
	
	private DBManager db;
	private SQLiteDatabase database;
	
	/**
	 * Written only by the handler on the UI thread; the bridge methods and callPhone read it.
	 */
	private HashMap<String, Object> company = new HashMap<String, Object>();//用于传递公司信息及车辆列表
	
	private Handler mHandler;
	
	private Gson gson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_telbook);
		appContext = (AppContext)getApplication();
		
		// Defaults to 0 when the extra is missing, in which case the queries look for id 0.
		company_id=getIntent().getIntExtra("company_id", 0);
		
		db = new DBManager(this);
		// loadCompanyData closes this database through db when its queries end.
		database=db.openDatabase();
		
		//loading
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        preLoadingFg = new PreloadFragment();
        // The preload fragment covers detail_container until the handler sets the success or error
        // state.
        ft.add(R.id.detail_container, preLoadingFg).commit(); 
		
		initHeaderView();
		initContentView();
		mHandler=getHandler();
	    gson=new GsonBuilder().create();
	}
	
	private void initHeaderView() {
		RelativeLayout layout=(RelativeLayout) findViewById(R.id.header);
		TextView title=(TextView) findViewById(R.id.tvTitle);
		title.setText("详细信息");
        // Tapping the title scrolls the page back to its top.
        title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(mWebView!=null){
					mWebView.scrollTo(0, 0);
				}
			}
		});
	}
	
	private void initContentView() {
		fontList = Arrays.asList(getResources().getStringArray(R.array.app_font_size));
		// Maps the stored font percentage to a position; setWebViewFontSize turns it back with
		// (position+4)*20, e.g. position 2 gives 120.
		switch(appContext.getFontSize()){
			case 80:fontSelectPosition=0;break;
			case 100:fontSelectPosition=1;break;
			case 120:fontSelectPosition=2;break;
			case 140:fontSelectPosition=3;break;
		}
		mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setDefaultFontSize(15);
        setWebViewFontSize();
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The bridge is registered before loadUrl so that the page script can reach "caller" as
        // soon as it runs.
        mWebView.addJavascriptInterface(new IShopWebClient() {
			@Override
			public void onTest(String message) {
				UIHelper.ToastMessage(CarCompanyActivity.this, message);
			}
			@Override
			public void onPageStartLoad() {
				//加载公司信息及车辆列表
				loadCompanyData(mHandler, company_id);
			}
			@Override
			public String onPageLoadData() {
				// Returns "{}" until a load has succeeded; afterwards it holds the company columns
				// plus "chelist", a list of car maps.
				System.out.println(gson.toJson(company));
				return gson.toJson(company);
			}
			
			@Override
			public void onPageFinished() {
			}
			
			@Override
			public void callPhone() {
				// Calls only when the company row had a non-null tel column; values were stored as
				// strings by getString.
				if(company.get("tel")!=null)
					UIHelper.callPhone(CarCompanyActivity.this, company.get("tel").toString());
			}
			
			@Override
			public void onShowGallery() {
				//列表页面相册?未提供公司相册功能-_-
			}
			
			@Override
			public void onShowComment() {
				
			}
			
			@Override
			public void onShowCommentForm() {
				
			}
			
			@Override
			public int onLoadCommentCount() {
				return 0;
			}
			@Override
			public void onRedirect(String url, int car_id) {
				// The url is not used; the car detail is opened by car_id alone.
				UIHelper.showCarWebDetail(CarCompanyActivity.this,car_id,false);
			}
        }, "caller");
        mWebView.loadUrl("file:///android_asset/zuche_company_detail.html");
	}
	
	/**
	 * The Handler is built in onCreate, so it binds to the UI thread and the loader's messages run
	 * there: -1 shows the error state, 1 the success state.
	 */
	private Handler getHandler(){
		return new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case -1:
					preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), PreloadFragment.LOAD_ERROR);
					break;
				case 1:
					preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), PreloadFragment.LOAD_SUCCESS);
					if(msg.obj!=null){
						// putAll merges, so keys from an earlier load stay unless a new load
						// overwrites them.
						company.putAll((HashMap<String, Object>)msg.obj);
					}
					// Tells the page the data is ready; the page then calls onPageLoadData.
					mWebView.loadUrl("javascript:loadComplete();");//加载完毕
					break;
				}
			}
		};
	}
	
	/**
	 * Runs two queries with id concatenated into the SQL. If several company rows match, later
	 * rows overwrite earlier keys. Any exception sends what -1 with the exception. The finally
	 * block closes the database whatever the outcome, before the message is sent.
	 */
	private void loadCompanyData(final Handler handler,final int id){
		new Thread(){
			public void run() {
				Message msg = new Message();
				Cursor cur=null;
				try{
					// A reload comes back here after finally closed the database.
					if(!database.isOpen())
						database=db.openDatabase();
					HashMap<String,Object> map=new HashMap<String,Object>();
					cur=database.rawQuery("select * from tb_rentcar_company where id="+id, null);
					if(cur!=null){
						// Each column is read as a string and keyed by its column name.
						while(cur.moveToNext()){
							for(int i=0;i<cur.getColumnCount();i++){
								map.put(cur.getColumnName(i), cur.getString(i));
							}
						}
					}
					cur.close();
					cur=database.rawQuery("select id,name,carry_num,price,url,has_driver from tb_rentcar_list where zc_id="+id, null);
					List<HashMap<String,String>> clist=new ArrayList<HashMap<String,String>>();
					if(cur!=null){
						while(cur.moveToNext()){
							HashMap<String,String> cmap=new HashMap<String,String>();
							for(int i=0;i<cur.getColumnCount();i++){
								cmap.put(cur.getColumnName(i), cur.getString(i));
							}
							clist.add(cmap);
						}
					}
					map.put("chelist", clist);
					cur.close();
					msg.obj=map;
					msg.what=1;
				}catch (Exception e) {
					msg.obj = e;
					msg.what = -1;
				}finally{
					db.closeDatabase();
				}
				handler.sendMessage(msg);
			};
		}.start();
	}
	
	@SuppressLint("NewApi")
	private void setWebViewFontSize(){
		// Positions 0 to 3 give 80, 100, 120 and 140.
		int fontSize = (fontSelectPosition + 4) * 20;
		// API 14 and up takes the percentage as text zoom; older versions use the matching
		// TextSize, or NORMAL for any other value.
		if(Integer.valueOf(android.os.Build.VERSION.SDK)>=14)
			mWebView.getSettings().setTextZoom(fontSize);
		else{
			WebSettings.TextSize t;
			switch(fontSize){
			case 80:t=WebSettings.TextSize.SMALLER;break;
			case 100:t=WebSettings.TextSize.NORMAL;break;
			case 120:t=WebSettings.TextSize.LARGER;break;
			case 140:t=WebSettings.TextSize.LARGEST;break;
			default:t=WebSettings.TextSize.NORMAL;break;
			}
			mWebView.getSettings().setTextSize(t);
		}
	}
	
	/**
	 * Reloading the page makes it call onPageStartLoad again, which repeats the database load.
	 */
	public void onReload(View v){
		preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), PreloadFragment.LOAD_RELOAD);
		mWebView.reload();
	}
    
	@Override
	public void onResume() {
		super.onResume();
		// Reports resume and pause to the analytics agent.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
