/*
 * Shows a hotel's detail page in a WebView and turns "action:" links clicked inside that page into
 * native behaviour: a phone call, the map, info, room and order pages, a photo gallery or a
 * check-in/check-out date picker. onCreate reads the hotel id and stay dates from the intent and
 * pads the id. It then adds a loading fragment and builds the header and the WebView; the
 * WebView's onPageFinished switches that fragment to its loaded state. Favorite status is stored
 * in the local tb_favorite table: checkIsFavor sets isFavor at startup, and onFavor toggles both
 * the row and the button icon from that flag.
 */
package shiyan.gira.android.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.CalendarDialog;

public class HotelWebDetailActivity extends BaseFragmentActivity {
	private ImageButton favBtn;
	private WebView mWebView;
	private int hotel_id;
	private String start;
	private String end;
	private PreloadFragment preLoadingFg;
	private String hid;
	/**
	 * Every page URL is built from this prefix plus a path such as "detail/", "map/" or "info/".
	 */
	private static final String BASE_URL = Constant.HOST2 + "/api/hotel/";
	/**
	 * Index 0 to 3 of the text size. initContentView maps the app font sizes 80, 100, 120 and 140
	 * to it, and setWebViewFontSize turns it back into a zoom percentage, so the default of 1
	 * means 100%.
	 */
	private int fontSelectPosition = 1;
	private AppContext appContext;
	/**
	 * Set by checkIsFavor when a matching row exists and flipped by onFavor; it decides whether
	 * the next tap deletes or inserts.
	 */
	private boolean isFavor = false;
	/**
	 * When true, removing the favorite also sends the DEL_FAVORITE broadcast.
	 */
	private boolean isFromFavor = false;
	private String fav_title;
	private String fav_image;	
	private CalendarDialog calendarDialog;
	/**
	 * Check-in and check-out dates shown by the calendar dialog, replaced by whatever the user
	 * confirms there.
	 */
	private Date arrDate;
	private Date leaveDate;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_ondetail);
		// appContext must be set here because initContentView reads the font size from it.
		appContext = (AppContext) getApplication();
		hotel_id = getIntent().getIntExtra("hotel_id", 0);
		start = getIntent().getStringExtra("start");
		end = getIntent().getStringExtra("end");
		// hid goes into every detail URL; after the loop, for example, id 123 becomes "00000123",
		// and ids of 8 or more digits stay unchanged.
		hid = Integer.toString(hotel_id);
		// left-pad the hotel id with zeros to 8 digits
		for (int i = hid.length(); i < 8; i++) {
			hid = "0" + hid;
		}		
		isFromFavor=getIntent().getBooleanExtra("favorite", false);		
		fav_title=getIntent().getStringExtra("title");
		fav_image=getIntent().getStringExtra("image");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		preLoadingFg = new PreloadFragment();
		// The preload fragment covers the container until onPageFinished or onReload changes its
		// state.
		ft.add(R.id.detail_container, preLoadingFg).commit();
		initHeaderView();
		initContentView();
	}

	private void initHeaderView(){
		RelativeLayout layout=(RelativeLayout)findViewById(R.id.header);
		TextView title=(TextView) findViewById(R.id.tvTitle);
		title.setText("详细信息");
		title.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mWebView!=null){
					mWebView.scrollTo(0, 0);
				}
			}
			
		});
		favBtn=(ImageButton) findViewById(R.id.fav_btn);
		// checkIsFavor also sets isFavor as a side effect, so onFavor starts from the stored
		// state.
		if(checkIsFavor(Constant.FAVOR_TYPE_JD,hotel_id)){
			favBtn.setImageResource(R.drawable.icon_fav);
		}		
	}
	
	private void initContentView() {
		// Any other stored size leaves position 1, that is 100% text.
		switch (appContext.getFontSize()) {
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
		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				super.onGeolocationPermissionsShowPrompt(origin, callback);
				UIHelper.askGeolocation(HotelWebDetailActivity.this, origin, callback);
			}			
		});
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.startsWith("action")){
					// Splitting on ':' puts the verb in params[1] and its arguments after it, and
					// each branch checks the exact part count; for example, "action:map:1" gives 3
					// parts and opens map/1.html.
					String[] params = url.split(":");
					if(params.length > 1){
						// action:call:number
						if(params.length == 3 && params[1].equalsIgnoreCase("call") && !StringUtils.isEmpty(params[2])){
							UIHelper.callPhone(HotelWebDetailActivity.this, params[2]);
							return true;
						}
						// action:map:1
						if(params.length == 3 && params[1].equalsIgnoreCase("map") && !StringUtils.isEmpty(params[2])){
							UIHelper.showCommonHtml(HotelWebDetailActivity.this, BASE_URL + "map/"+params[2]+".html",Constant.COMMON_HTML_TYPE_HOTEL);
							return true;
						}
						// action:info:1
						if(params.length == 3 && params[1].equalsIgnoreCase("info") && !StringUtils.isEmpty(params[2])){
							UIHelper.showCommonHtml(HotelWebDetailActivity.this, BASE_URL + "info/"+params[2]+".html",Constant.COMMON_HTML_TYPE_HOTEL);
							return true;
						}
						// action:selectdate:07/19/2014:07/21/2014
						if(params.length == 4 && params[1].equalsIgnoreCase("selectdate") && !StringUtils.isEmpty(params[2])&& !StringUtils.isEmpty(params[3])){
							// The dialog and its OK listener are built only once, so the dates are
							// parsed from the URL only on that first tap. Later taps reopen the
							// dialog with the last stored arrDate and leaveDate, and a parse
							// failure leaves those unchanged.
							if(calendarDialog == null)
							{
								calendarDialog = new CalendarDialog(HotelWebDetailActivity.this);
								calendarDialog.setHeaderTitle("选择入住-离店日期");
								try {
									SimpleDateFormat s = new SimpleDateFormat("MM/dd/yyyy");
									arrDate = s.parse(params[2]);
									leaveDate = s.parse(params[3]);					
								} catch (Exception e) { }
									
								calendarDialog.setOnOkBtnClickListener(new View.OnClickListener() {					
									@Override
									public void onClick(View view) {  
										// The first and last selected dates become check-in and
										// check-out; they are formatted back to MM/dd/yyyy and
										// passed to the page's reselect JavaScript function.
										List<Date> dateList = calendarDialog.calendar.getSelectedDates();  
										arrDate = dateList.get(0);  
										leaveDate = dateList.get(dateList.size()-1);
										calendarDialog.cancel();
										SimpleDateFormat s = new SimpleDateFormat("MM/dd/yyyy");
										String start = s.format(arrDate);
										String end = s.format(leaveDate);
										mWebView.loadUrl("javascript:reselect('"+start+"','"+end+"');");
									}  
						        });
							}
							calendarDialog.show(arrDate,leaveDate);
							return true;
						}
						// action:room:1:x:07/19/2014:07/21/2014
						if(params.length == 6 && params[1].equalsIgnoreCase("room") && !StringUtils.isEmpty(params[2])&& !StringUtils.isEmpty(params[3])&& !StringUtils.isEmpty(params[4])&& !StringUtils.isEmpty(params[5])){
							// For example, "action:room:5:9:S:E" with hid 00000123 opens
							// detail/00000123/5/9.html?start=S&end=E.
							UIHelper.showCommonHtml(HotelWebDetailActivity.this, BASE_URL + "detail/"+hid+"/"+params[2]+"/"+params[3]+".html" + "?start="+params[4]+"&end="+params[5],Constant.COMMON_HTML_TYPE_HOTEL);
							return true;
						}
						// action:photo:url
						if(params.length == 3 && params[1].equalsIgnoreCase("photo") && !StringUtils.isEmpty(params[2])){
							// A raw URL would contain ':' and split into more than three parts, so
							// it has to arrive percent-encoded and is decoded here.
							String urlstr= URLDecoder.decode(params[2]);
							UIHelper.showGalleryDetail(HotelWebDetailActivity.this, urlstr, Constant.GALLERY_TYPE_HOTEL);
							return true;
						}
						// action:order:...
						if(params.length == 9 && params[1].equalsIgnoreCase("order") && !StringUtils.isEmpty(params[2])&& !StringUtils.isEmpty(params[3])&& !StringUtils.isEmpty(params[4])&& !StringUtils.isEmpty(params[5])&& !StringUtils.isEmpty(params[6])&& !StringUtils.isEmpty(params[7])&& !StringUtils.isEmpty(params[8])){
							// Parts 3 to 8 become the h, p, r, start, end and price query
							// parameters of the order page.
							UIHelper.showCommonHtml(HotelWebDetailActivity.this, BASE_URL + "detail/"+hid+"/order.html" + "?h="+params[3]+"&p="+params[4]+"&r="+params[5]+"&start="+params[6]+"&end="+params[7]+"&price="+params[8],Constant.COMMON_HTML_TYPE_HOTEL);
							return true;
						}	
					}
				}
				return false;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// State 1 shows the loaded page; onReload sets the state back to 0.
				preLoadingFg.setState(getSupportFragmentManager()
						.beginTransaction(), 1);
			}
		});
		WebSettings settings = mWebView.getSettings();
		settings.setSupportZoom(true);
		settings.setDefaultFontSize(15);
		settings.setDomStorageEnabled(true);
		// This reads fontSelectPosition, so it must run after the switch above.
		setWebViewFontSize();
		settings.setJavaScriptEnabled(true);
		
		mWebView.loadUrl(BASE_URL + "detail/"+hid+".html" + "?start="+start+"&end="+end);
	}

	/**
	 * Toggles the favorite from isFavor: it deletes the type-7 row for this hotel, or inserts one
	 * with the title and image from the intent, then updates the icon and the flag to match. The
	 * database is closed in finally even when a statement fails.
	 */
	public void onFavor(View view){
		SQLiteDatabase db=new DBManager(this).openInnerDatabase();
		try{
			if(isFavor){
				   db.execSQL("delete from tb_favorite where type=7 and target_id="+hotel_id);
				   favBtn.setImageResource(R.drawable.icon_unfav);
				   UIHelper.ToastMessage(this, "已取消收藏");
				   isFavor=false;
				   if(isFromFavor){
					   Intent intent = new Intent("shiyan.gira.android.action.DEL_FAVORITE");
					   sendBroadcast(intent);
				   }			   
			}else{
				   db.execSQL("insert into tb_favorite(type,target_id,image,title) values(7,"+hotel_id+",?,?)", new Object[]{fav_image, fav_title});
				   favBtn.setImageResource(R.drawable.icon_fav);
				   UIHelper.ToastMessage(this, "收藏成功");
				   isFavor=true;
			}			
		}catch(Exception e){e.printStackTrace();}finally{db.close();}
	}	
	@SuppressLint("NewApi")
	private void setWebViewFontSize() {
		// Positions 0 to 3 give 80, 100, 120 and 140; for example, position 2 gives (2+4)*20 =
		// 120.
		int textzoom = (fontSelectPosition + 4) * 20;
		// setTextZoom exists from Ice Cream Sandwich on; older versions fall back to the four
		// coarse TextSize steps, and any other value falls back to NORMAL.
		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mWebView.getSettings().setTextZoom(textzoom);
		} else {
			WebSettings.TextSize t;
			switch (textzoom) {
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
			default:
				t = WebSettings.TextSize.NORMAL;
				break;
			}
			mWebView.getSettings().setTextSize(t);
		}
	}
	
	/**
	 * Puts the loading fragment back to state 0 before reloading; onPageFinished sets it to 1
	 * again.
	 */
	public void onReload(View view) {
		preLoadingFg.setState(getSupportFragmentManager().beginTransaction(),
				0);
		mWebView.reload();
	}
	
	/**
	 * Returns true when any tb_favorite row matches the type and id, and sets isFavor in that
	 * case. Any exception counts as not favorited, and the database is closed in finally.
	 */
	private boolean checkIsFavor(int type,int target_id){
		SQLiteDatabase db=null;
	    try{
	    	db=new DBManager(this).openInnerDatabase();      
	    	Cursor cursor = db.rawQuery("select id from tb_favorite where type="+type+" and target_id="+target_id, null);
	        if(cursor.getCount() > 0){
	        	isFavor=true;
	        	return true;
	        }else{
	        	return false;
	        }       	        	
	    }catch(Exception e){
	    	return false;
	    }finally{
	    	if(db!=null){
	    		db.close();
	    	}
	    }	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each resume and pause is reported to MobclickAgent so the analytics library can track
		// sessions.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
