/*
 * Shows one rental car's details in a WebView that loads a bundled HTML page and talks to it
 * through a JavaScript bridge registered as caller. When the page reports it has started loading,
 * a worker thread reads the car row, its photos and its rental company's phone and address from
 * the local database into a map. It posts that map to a main-thread handler, which stores it in
 * the car field and calls the page's loadComplete function; onPageLoadData then hands the map to
 * the page as JSON. A popup toolbar offers sharing, a font-size dialog and a favourite toggle kept
 * in a separate inner database, and the share and favourite actions read the name, zc_name and url
 * entries of the car map.
 */
package shiyan.gira.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.share.QQShare;
import shiyan.gira.android.share.WXShare;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.IFoodWebClient;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.ShareDialog;

public class RentCarWebDetailActivity extends BaseFragmentActivity {
	
	private WebView mWebView;
	private int car_id;
	private String share_image;
	private String share_title;
	private String share_url;
	private Handler mHandler;
	private SQLiteDatabase database;
	private DBManager db;
	private Gson gson;
	private List<String> fontList = null;
	/**
	 * Column values of the current car plus the derived photo_url, photo_number, tel and address
	 * entries; it is cleared and refilled on each successful load.
	 */
	private HashMap<String, Object> car = new HashMap<String, Object>();
	private PreloadFragment preLoadingFg;
	private PopupWindow toolbarWindow;
	private ShareDialog shareDialog;
	private AppContext appContext;
	/**
	 * Index 0 to 3 into the font-size choices, where the size in percent is (index+4)*20, so the
	 * default 1 means 100.
	 */
	private int fontSelectPosition = 1;
	/**
	 * Choice held while the font dialog is open; it is copied to fontSelectPosition only when the
	 * dialog is confirmed.
	 */
	private int fontSelectTempPosition = 1;
	/**
	 * Set by checkIsFavor when the toolbar is first built and flipped by onFavor; it decides which
	 * favourite icon is shown.
	 */
	private boolean isFavor = false;
	/**
	 * True when the activity was started with the favorite extra; removing the favourite then also
	 * sends a DEL_FAVORITE broadcast.
	 */
	private boolean isFromFavor = false;
	private LinearLayout container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_detail);
		appContext = (AppContext)getApplication();
		car_id = getIntent().getIntExtra("car_id",-1);	
		isFromFavor = getIntent().getBooleanExtra("favorite",false);
		db = new DBManager(this);
		// loadCarData queries this handle on its worker thread and closes it through
		// db.closeDatabase when it is done.
		database = db.openDatabase();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		preLoadingFg = new PreloadFragment();
		// The preload fragment covers the detail container until the handler switches it to its
		// success or error state.
		ft.add(R.id.detail_container, preLoadingFg).commit();

		initHeaderView();
		initContentView();

		mHandler = getHandler();
		gson = new GsonBuilder().create();
	}

	private void initHeaderView(){
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.header);
		TextView title = (TextView) findViewById(R.id.tvTitle);
		title.setText("详细信息");
		
		// Tapping the title scrolls the page back to the top.
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(mWebView != null){
					mWebView.scrollTo(0, 0);
				}
			}
		});
	}

	private void initContentView(){

		fontList = Arrays.asList(getResources().getStringArray(R.array.app_font_size));
		// Maps the stored percent size back to a dialog index; any value other than 80, 100, 120
		// or 140 keeps index 1.
		switch(appContext.getFontSize()){
		case 80:
			fontSelectPosition = 0;
			break;
		case 100:
			fontSelectPosition = 1;
			break;
		case 120:
			fontSelectPosition = 2;
			break;
		case 140:
			fontSelectPosition = 3;
			break;
		default:
			break;

		}
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setDefaultFontSize(15);
		setWebViewFontSize();
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Scripts in the page call these methods through caller: onPageStartLoad starts the
		// database read, and onPageLoadData returns the car map serialized by Gson, which is an
		// empty object until the handler has filled it.
		mWebView.addJavascriptInterface(new IFoodWebClient() {

			@Override
			public void onTest(String parms) {
				UIHelper.ToastMessage(RentCarWebDetailActivity.this, parms);
			}

			@Override
			public void onRedirect(String url, int position) {

			}

			@Override
			public void onPageStartLoad() {
				// mHandler is read when the page calls this, not when the bridge is registered.
				loadCarData(mHandler, car_id);
			}

			@Override
			public void onPageFinished() {

			}

			@Override
			public String onPageLoadData() {
				System.out.println(gson.toJson(car));
				return gson.toJson(car);
			}

			@Override
			public void callPhone() {
				// The tel entry comes from the company lookup in loadCarData.
				UIHelper.callPhone(RentCarWebDetailActivity.this, car.get("tel").toString());
			}

			@Override
			public void onShowGallery() {
				UIHelper.showGalleryDetail(RentCarWebDetailActivity.this, car_id,Constant.GALLERY_TYPE_RENTCAR);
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

		}, "caller");

		mWebView.loadUrl("file:///android_asset/zuche_info.html");
	}

	/**
	 * The handler is created in onCreate and so handles messages on the main thread, which makes
	 * it the single place where the loaded map is written. Message 1 carries the map; message -1
	 * carries the exception, which only moves the fragment to its error state.
	 */
	private Handler getHandler(){
		return new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					preLoadingFg.setState(RentCarWebDetailActivity.this.getSupportFragmentManager().beginTransaction(), PreloadFragment.LOAD_SUCCESS);
					RentCarWebDetailActivity.this.car.clear();
					// The map is refilled before loadComplete runs, so an onPageLoadData call made
					// from that script sees the new data.
					RentCarWebDetailActivity.this.car.putAll((HashMap<String,Object>)msg.obj);
					mWebView.loadUrl("javascript:loadComplete();");
					break;
				// Any exception in loadCarData lands here, and the preload fragment is put in
				// state -1.
				case -1:
					preLoadingFg.setState(RentCarWebDetailActivity.this.getSupportFragmentManager().beginTransaction(), PreloadFragment.LOAD_ERROR);
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Runs three queries on a new thread: every column of the car row, then the photos joined
	 * through pno and ordered by front_cover, then the company's tel and address looked up by
	 * zc_id. Cursor values are stored as strings except photo_number, which is the photo count.
	 * The result goes to the handler as message 1, or as message -1 with the exception.
	 */
	private void loadCarData(final Handler handler,final int id){
		new Thread(){
			public void run(){
				Message msg = new Message();
				try{
					HashMap<String, Object> car = new HashMap<String,Object>();
					Cursor cur = database.rawQuery("select * from tb_rentcar_list where id="+id, null);
					if(cur != null){
						// If several rows matched, later rows overwrite earlier ones column by
						// column.
						while(cur.moveToNext()){
							for(int i=0;i<cur.getColumnCount();i++){
								// A price of "0" becomes the negotiable label, and "200" becomes
								// "200" plus the per-day suffix; an empty price, or one already
								// containing either label word, is stored unchanged.
								if(cur.getColumnName(i).equalsIgnoreCase("price")){
									String price = cur.getString(i);
									if(!StringUtils.isEmpty(price) && price.equalsIgnoreCase("0")){
										price = "面议";
									}else if(!StringUtils.isEmpty(price) && !price.contains("面议") && !price.contains("里程")){
										price += "元/天";
									}
									car.put(cur.getColumnName(i), price);
								}else{
									car.put(cur.getColumnName(i), cur.getString(i));
								}
							}
						}
					}
					cur.close();

					cur = database.rawQuery("select tb_rentcar_photo.[url] url from tb_rentcar_photo,tb_rentcar_list where tb_rentcar_list.[id]="+id+" and tb_rentcar_list.[pno]=tb_rentcar_photo.[pno] order by front_cover", null);
					if(cur != null && cur.getCount()>0){
						// Only the first photo in front_cover order is kept as photo_url, while
						// photo_number holds the total count.
						cur.moveToFirst();
						car.put("photo_url", cur.getString(0));
						car.put("photo_number",cur.getCount());
					}
					cur.close();
					
					// The company is found through the zc_id column of the car row.
					int zc_id = StringUtils.toInt(car.get("zc_id"));
					cur = database.rawQuery("select tel,address from tb_rentcar_company where id="+zc_id, null);
					if(cur != null && cur.getCount()>0){
						cur.moveToFirst();
						car.put("tel", cur.getString(0));
						car.put("address", cur.getString(1));
					}
					cur.close();
					db.closeDatabase();
					msg.obj = car;
					msg.what = 1;
				}catch(Exception e){
					msg.obj = e;
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * The popup and the favourite lookup are built only on the first tap; later taps just show or
	 * hide the popup, and onFavor keeps isFavor current after that first lookup.
	 */
	public void onToolbar(View view){
		if(toolbarWindow == null){
			container = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_menu_toolbar, null);
			toolbarWindow = new PopupWindow(container,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			toolbarWindow.setFocusable(true);
			toolbarWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.base_dropdown_panel_bg));
			toolbarWindow.setOutsideTouchable(false);

			checkIsFavor(Constant.FAVOR_TYPE_CAR,car_id);
		}
		
		if(isFavor){
			ImageView favor = (ImageView) container.findViewById(R.id.favor);
			favor.setImageResource(R.drawable.toolbar_favor);
		}

		if(toolbarWindow.isShowing()){
			toolbarWindow.dismiss();
		}else{
			toolbarWindow.showAsDropDown(view);
		}
	}

	/**
	 * Reached from the toolbar popup, so onToolbar has already built toolbarWindow.
	 */
	public void onShare(View view){
		toolbarWindow.dismiss();

		if(shareDialog == null){
			shareDialog = new ShareDialog(this);
		}

		shareDialog.show();

	}

	/**
	 * Each share handler builds the share link from car_id and takes the title, description and
	 * image from the name, zc_name and url entries of the car map.
	 */
	public void onShareToQQ(View view){
		shareDialog.cancel();

		QQShare qqShare = QQShare.getQQShareInstance(this,car.get("name").toString(), "http://www.travelguide.example/api/share.php?type=car_"+car_id, car.get("zc_name").toString(), car.get("url").toString(), null, null);
		qqShare.shareToQQFriends();
	}

	public void onShareToQQZ(View view){
		shareDialog.cancel();

		QQShare qqShare = QQShare.getQQShareInstance(this, car.get("name").toString(), "http://www.travelguide.example/api/share.php?type=car_"+car_id, car.get("zc_name").toString(), car.get("url").toString(), null, null);
		qqShare.shareToQzone();
	}

	public void onShareToWX(View view){
		shareDialog.cancel();

		WXShare wxShare = WXShare.getWXShareInstance(this,car.get("name").toString(), "http://www.travelguide.example/api/share.php?type=car_"+car_id, car.get("zc_name").toString(), car.get("url").toString(), null, null);
		wxShare.shareToWX();
	}

	public void onShareToWXF(View view){
		shareDialog.cancel();

		WXShare wxShare = WXShare.getWXShareInstance(this,car.get("name").toString(), "http://www.travelguide.example/api/share.php?type=car_"+car_id, car.get("zc_name").toString(), car.get("url").toString(), null, null);
		wxShare.shareToWXFriends();
	}

	/**
	 * This share and the next one both open ShareSinaActivity with request code 200; only the
	 * share_type extra differs.
	 */
	public void onShareToSINAWB(View view){
		shareDialog.cancel();

		Intent intent = new Intent(this,ShareSinaActivity.class);
		intent.putExtra("share_url", "http://www.travelguide.example/api/share.php?type=car_"+car_id);
		intent.putExtra("share_title", car.get("name").toString());
		intent.putExtra("share_type", Constant.SHARE_SINA_WB);
		startActivityForResult(intent, 200);
	}

	public void onShareToQQWB(View view){
		shareDialog.cancel();

		Intent intent = new Intent(this,ShareSinaActivity.class);
		intent.putExtra("share_url", "http://www.travelguide.example/api/share.php?type=car_"+car_id);
		intent.putExtra("share_title", car.get("name").toString());
		intent.putExtra("share_type", Constant.SHARE_TENCENT_WB);
		startActivityForResult(intent, 200);
	}

	/**
	 * The dialog edits fontSelectTempPosition, and only the positive button commits it. It stores
	 * (index+4)*20 in AppContext, so index 2 gives 120, and applies the size at once. Cancel
	 * resets the temporary value to 1 and leaves the committed index unchanged.
	 */
	public void onFont(View view){
		toolbarWindow.dismiss();
		// Starting from the current index means that pressing OK without picking a size keeps the
		// current size.
		fontSelectTempPosition = fontSelectPosition;
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle("设置字体大小")
		.setSingleChoiceItems(R.array.app_font_size, fontSelectPosition,new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				fontSelectTempPosition = which;
			}

		}).setNegativeButton("取消", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				fontSelectTempPosition = 1; //默认中字体
			}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				appContext.setFontSize((fontSelectTempPosition+4)*20);	
				fontSelectPosition = fontSelectTempPosition;
				fontSelectTempPosition = 1;	//reset default font size
				setWebViewFontSize(); //修改后立即应用
			}
		});

		builder.show();
	}

	/**
	 * Toggles this car's favourite row of type 8 in the inner database and updates the icon and
	 * isFavor to match. An insert stores the car's url and name as image and title. This method
	 * reassigns the db and database fields with a new inner-database handle.
	 */
	public void onFavor(View view){
		toolbarWindow.dismiss();

		db = new DBManager(this);
		database = db.openInnerDatabase();
		try{
			ImageView favor = (ImageView) view.findViewById(R.id.favor);
			if(isFavor){
				database.execSQL("delete from tb_favorite where type=8 and target_id="+car_id);
				favor.setImageResource(R.drawable.toolbar_unfavor);
				UIHelper.ToastMessage(this, "已取消收藏");
				isFavor = false;
				if(isFromFavor){
					Intent intent = new Intent("shiyan.gira.android.action.DEL_FAVORITE");
					sendBroadcast(intent); //收藏被取消后发送广播动作
				}
			}else{
				database.execSQL("insert into tb_favorite(type,target_id,image,title) values(8,"+car_id+",?,?)",
						new Object[]{car.get("url").toString(), car.get("name").toString()});
				favor.setImageResource(R.drawable.toolbar_favor);
				UIHelper.ToastMessage(this, "收藏成功");
				isFavor = true;		
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			db.closeDatabase();
		}
	}

	/**
	 * API 14+ uses text zoom; older versions fall back to WebSettings.TextSize.
	 */
	@SuppressLint("NewApi")
	private void setWebViewFontSize(){
		// This uses the same mapping as the dialog: indexes 0 to 3 give 80, 100, 120 and 140
		// percent.
		int fontSize = (fontSelectPosition+4)*20;

		// Build.VERSION.SDK is a string, so it is parsed before the comparison.
		if(Integer.valueOf(Build.VERSION.SDK)>=14){
			mWebView.getSettings().setTextZoom(fontSize);
		}else{
			WebSettings.TextSize t;
			switch(fontSize){
			case 80:
				t = WebSettings.TextSize.SMALLER;
				break;
			case 100:
				t = WebSettings.TextSize.NORMAL;
				break;
			case 120:
				t = WebSettings.TextSize.LARGER;
				break;
			case 140:
				t = WebSettings.TextSize.LARGEST;
				break;
			// An index outside 0 to 3 falls back to normal size.
			default:
				t = WebSettings.TextSize.NORMAL;
				break;
			}

			mWebView.getSettings().setTextSize(t);
		}
	}

	/**
	 * 重载加载点击事件
	 * @param view
	 */
	public void onReload(View view){
		// Puts the preload fragment into its reload state.
		preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), PreloadFragment.LOAD_RELOAD);	
	}

	/**
	 * Sets isFavor to true when a matching row exists but never sets it to false; any exception
	 * counts as not a favourite. onToolbar ignores the return value.
	 */
	private boolean checkIsFavor(int type,int id){
		SQLiteDatabase dbase = null;
		try{
			DBManager db = new DBManager(this);
			dbase = db.openInnerDatabase();

			Cursor cur = dbase.rawQuery("select id from tb_favorite where type="+type+" and target_id="+id, null);
			if(cur.getCount()>0){
				isFavor = true;
				return true;
			}
			else
				return false;
		}catch(Exception e){
			return false;
		}finally{
			if(dbase!=null)
				dbase.close();
		}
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
