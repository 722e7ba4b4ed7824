/*
 * Shows one scenery's detail page in a WebView loaded from a local HTML asset, filled with data
 * read on a worker thread from a local SQLite database and from a ticket list held by AppContext.
 * The page drives loading through the JavaScript bridge named "caller": onPageStartLoad starts
 * loadTicketData, which posts a Message to the main-thread Handler. On success the Handler copies
 * the result into the shared ticket map and calls loadComplete() in the page, which then pulls the
 * data as JSON through onPageLoadData. A toolbar popup offers favoriting, sharing and a font size
 * dialog, and these read name, address and url from the same ticket map, so they expect a finished
 * load.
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
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.share.QQShare;
import shiyan.gira.android.share.WXShare;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.IShopWebClient;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.ShareDialog;

@SuppressLint("SetJavaScriptEnabled")
public class TicketLocalWebDetailActivity extends BaseFragmentActivity {

	private WebView mWebView;
	/**
	 * Opened in onCreate and read by the worker thread in loadTicketData; onFavor replaces both
	 * this and db with the inner database that holds favorites.
	 */
	private SQLiteDatabase database;
	private DBManager db;
	private AppContext appContext;
	private Handler mHandler;
	private Gson gson;
	
	/**
	 * Comes from the "ticket_id" extra, 0 when absent; keys the detail query, the photo query, the
	 * gallery and the favorite rows.
	 */
	private int ticket_id;
	/**
	 * Prefix for the order pages opened from "action:detail-order" links in the page.
	 */
	private static final String BASE_URL = Constant.HOST2 + "/api/scenery/detail/";
	
	/**
	 * Placeholder fragment over detail_container; this class sets its state to 0 while loading, 1
	 * when loaded and -1 on error.
	 */
	private PreloadFragment preLoadingFg;

	//工具栏属性
	private LinearLayout container;    
	private ShareDialog shareDialog;
	private PopupWindow toolbarWindow;

	//字体属性
	private List<String> fontList = null;
	/**
	 * Index into app_font_size, turned into a zoom percent by (index + 4) * 20, so 0, 1, 2 and 3
	 * give 80, 100, 120 and 140; the temp value holds the dialog choice until it is confirmed.
	 */
	private int fontSelectPosition = 1,fontSelectTempPosition = 1;

	//景点详情数据
	private HashMap<String, Object> ticket = new HashMap<String, Object>();
	//收藏状态
	private boolean isFavor = false;
	/**
	 * Set from the "favorite" extra; when true, removing the favorite broadcasts DEL_FAVORITE.
	 */
	private boolean isFromFavor = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web_detail);

		appContext = ((AppContext) getApplication());

		// Missing extra yields 0, which matches no row and ends in the "-2" path of the Handler.
		ticket_id = getIntent().getIntExtra("ticket_id", 0);
		isFromFavor = getIntent().getBooleanExtra("favorite", false);
		
		db = new DBManager(this);
		database = db.openDatabase();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		preLoadingFg = new PreloadFragment();
		ft.add(R.id.detail_container, preLoadingFg).commit();

		initHeaderView();
		initContentView();
		
		mHandler = getHandler();
		
		gson = new GsonBuilder().create();
	}

	private void initHeaderView() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.header);
		TextView title = (TextView) findViewById(R.id.tvTitle);
		
		title.setText("详细信息");
		title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mWebView != null) {
					mWebView.scrollTo(0, 0);
				}
			}
		});
	}

	private void initContentView() {
		     
		//初始化字体
		fontList = Arrays.asList(getResources().getStringArray(R.array.app_font_size));
		// Maps the stored percent back to a list index; any other stored value keeps the default
		// index 1 (100%).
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
		
	     
		mWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links of the form "action:detail-order:a:b:c" must split into exactly five
				// parts, all non-empty, e.g. "action:detail-order:12:3:5" opens BASE_URL +
				// "order/12/3/5.html"; returning true keeps the WebView from loading the link
				// itself, and every other URL returns false so the WebView loads it.
				if (url.startsWith("action")) {
					String []params = url.split(":");
					if(params.length == 5) {
						if(params[1].equalsIgnoreCase("detail-order") && !StringUtils.isEmpty(params[2]) && !StringUtils.isEmpty(params[3])
								&& !StringUtils.isEmpty(params[4])) {
							UIHelper.showCommonHtml(TicketLocalWebDetailActivity.this, BASE_URL + "order/" + params[2] + "/" + params[3] + "/" + params[4] + ".html", Constant.COMMON_HTML_TYPE_TICKET);
							return true;
						}
					}
				} 
				return false;
			}
		});
		
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setDefaultFontSize(15);

		// Runs after the default size is set so the saved font choice applies before the page
		// loads.
		setWebViewFontSize();
		
		// Needed for the page to call the "caller" bridge and for the javascript: call to
		// loadComplete().
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		mWebView.addJavascriptInterface(new IShopWebClient() {
			
			@Override
			public void onTest(String message) {
				UIHelper.ToastMessage(TicketLocalWebDetailActivity.this, message);
			}

			@Override
			public void onPageFinished() {
			}

			@Override
			public void callPhone() {
				// Does nothing when the loaded data has no "tel" value.
				if (ticket.get("tel") != null) {
					UIHelper.callPhone(TicketLocalWebDetailActivity.this, ticket.get("tel").toString());
				}
			}

			@Override
			public void onShowGallery() {
				UIHelper.showGalleryDetail(TicketLocalWebDetailActivity.this, ticket_id, Constant.GALLERY_TYPE_TICKET_LOCAL);
            }

			@Override
			public void onShowComment() {
			}

			@Override
			public void onRedirect(String url, int type) {
				// Type 0 opens the intro page, 1 the map and 2 the booking notes, each with a JSON
				// string of the ticket fields it needs; these fields must be present in ticket,
				// and other types do nothing.
				switch(type) {
				case 0:
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("name", ticket.get("name").toString());
					map.put("address", ticket.get("address").toString());
					map.put("intro", ticket.get("intro").toString());
					map.put("media_url", ticket.get("media_url").toString());
					UIHelper.showCommonWebDetail(TicketLocalWebDetailActivity.this, url, "景区介绍", gson.toJson(map));
					map.clear();
					break;
				case 1:
					HashMap<String, String> map1 = new HashMap<String, String>();
					map1.put("name", ticket.get("name").toString());
					map1.put("lon", ticket.get("lon").toString());
					map1.put("lat", ticket.get("lat").toString());
					UIHelper.showCommonWebDetail(TicketLocalWebDetailActivity.this, url, "景区地图", gson.toJson(map1));
					map1.clear();
					break;
				case 2:
					HashMap<String, String> map2 = new HashMap<String, String>();
					map2.put("ticket_mark", ticket.get("ticket_mark").toString());
					UIHelper.showCommonWebDetail(TicketLocalWebDetailActivity.this, url, "预定须知", gson.toJson(map2));
					map2.clear();
					break;
				}
			}

			@Override
			public void onShowCommentForm() {
			}

			@Override
			public void onPageStartLoad() {
				// Starts the background load; the result comes back through mHandler, not as a
				// return value.
				loadTicketData(mHandler, ticket_id);
			}

			@Override
			public String onPageLoadData() {
				System.out.println(gson.toJson(ticket));
				// Serializes the whole map, including the nested "ticket" list and the "sid" added
				// in loadTicketData.
				return gson.toJson(ticket);
			}
       
			@Override
			public int onLoadCommentCount() {
				return 0;
			}
		}, "caller");

		// Loading this asset is what starts the cycle, since the page calls onPageStartLoad
		// through the bridge.
		mWebView.loadUrl("file:///android_asset/scenery_detail.html");
	}

	/**
	 * Created in onCreate on the main thread, so handleMessage runs on the UI thread even though
	 * loadTicketData posts from a worker thread.
	 */
	private Handler getHandler() {
		return new Handler() {
			public void handleMessage(Message msg) {
				// Codes come from loadTicketData: 1 carries the scenery map in obj, -1 carries the
				// exception, -2 means no row matched; 0, sent when the cursor was null, falls to
				// default and is ignored.
				switch (msg.what) {
				case 1:
					preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), 1);
					ticket.clear();
					// Cleared first so keys from an earlier load, e.g. before onReload, do not
					// linger alongside the new data.
					ticket.putAll((HashMap<String, Object>) msg.obj);
					// Tells the page the data is ready; the page then fetches it through
					// onPageLoadData.
					mWebView.loadUrl("javascript:loadComplete();");
					break;
				case -1:
					preLoadingFg.setState(getSupportFragmentManager()
							.beginTransaction(),
							-1);
					// falls through to -2: the error also closes the page
				case -2:
					UIHelper.ToastMessage(TicketLocalWebDetailActivity.this, "暂无此景点");
					finish();
					break;
				default:
					break;
				}
			}
		};
	}
	
	/**
	 * Builds the result on a new thread and always finishes by sending exactly one Message to the
	 * given handler, so all UI work happens in handleMessage.
	 */
	private void loadTicketData(final Handler handler, final int id) {

		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					HashMap<String, Object> scenery = new HashMap<String, Object>();
					
					StringBuffer query = new StringBuffer();
					query.append("select * from tb_ticket_list where id=" + id);
					

					Cursor cur = database.rawQuery(query.toString(), null);

					if (cur != null) {
						// Each column of the matching row becomes a key in scenery, with its value
						// read as a string except "level".
						while (cur.moveToNext()) {
							for (int i = 0; i < cur.getColumnCount(); i++) {
								// Level becomes a run of "A" characters, e.g. 4 gives "AAAA" and 0
								// gives an empty string.
								if (cur.getColumnName(i).equalsIgnoreCase("level")) {
									int star = cur.getInt(i);
									String starStr = "";
									for (int s = 0; s < star; s++) {
										starStr +="A";
									}
									scenery.put(cur.getColumnName(i),
											starStr);
								}
								else {
									scenery.put(cur.getColumnName(i),
											cur.getString(i));
								}
							}
						}
						cur.close();
					
						//加载用户封面
						try {
							// Photos sort by front_cover ascending and the first row's url becomes
							// photo_url, with the row count as photo_number; with no photos
							// neither key is set, and any error here is swallowed so photos stay
							// optional.
							cur = database.rawQuery(
								"select url from tb_ticket_photo where tid=" + ticket_id  + " order by front_cover", null);
							if (cur != null) {
								if (cur.getCount() > 0) {
									cur.moveToFirst();
									scenery.put("photo_url", cur.getString(0));
									scenery.put("photo_number", cur.getCount());
								}	
							}
							cur.close();
						} catch(Exception e) {}
					
						//加载门票列表
						try {
							// Expects JSON like {"sid":..,"detail":{"tlist":[...]}}; each tlist
							// entry becomes a map of string values, except its "list" key, which
							// becomes a list of string maps. Any failure here, such as a missing
							// name or bad JSON, leaves out only "sid" and "ticket".
							String ticket = appContext.getLocalTicketListByName(scenery.get("name").toString());
							JSONObject jsonObject = new JSONObject(ticket);
							int sid = jsonObject.optInt("sid");
							JSONArray array = jsonObject.optJSONObject("detail").optJSONArray("tlist");
							List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
						
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.optJSONObject(i);
								HashMap<String, Object> map = new HashMap<String, Object>();
							
								Iterator<String> keyIter = obj.keys();
								while (keyIter.hasNext()) {
									String key = keyIter.next();
									if (key.equalsIgnoreCase("list")) {
										List<HashMap<String, String>> llist = new ArrayList<HashMap<String, String>>();
										JSONArray arr = obj.optJSONArray(key);
										for (int j = 0; j < arr.length(); j++) {
											HashMap<String, String> mmap = new HashMap<String, String>();
											JSONObject oobj = arr.optJSONObject(j);
											Iterator<String> kkeyIter = oobj.keys();
											while (kkeyIter.hasNext()) {
												String kkey = kkeyIter.next();
												mmap.put(kkey, oobj.optString(kkey));
											}
											llist.add(mmap);
										}
										map.put(key, llist);
									} else {
										map.put(key, obj.optString(key));
									}
								}
							
								list.add(map);
							}
						
						
							scenery.put("sid", sid);
							scenery.put("ticket", list);
						} catch(Exception e) {}
					
					
						// No "id" key means the query found no row, so the page is closed with a
						// message instead of shown.
						if (scenery.get("id") == null)
							msg.what = -2;
						else {
							msg.obj = scenery;
							msg.what = 1;
						}
					}
					
					db.closeDatabase();
				} catch (Exception e) {
					// Any failure outside the two inner try blocks reports -1, which shows the
					// error state and closes the activity.
					msg.obj = e;
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();

	}
	
	//工具菜单
	public void onToolbar(View view) {
		// The popup is built once and reused; the favorite check runs only on that first build,
		// and later changes to isFavor come from onFavor.
		if (toolbarWindow == null) {
			container = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_menu_toolbar, null);
			toolbarWindow = new PopupWindow(container, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			toolbarWindow.setFocusable(true);
			toolbarWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.base_dropdown_panel_bg));
			toolbarWindow.setOutsideTouchable(false);
			
			//检查是否收藏
			checkIsFavor(Constant.FAVOR_TYPE_TICKET, ticket_id);      	               
		}
		// Only the favorited icon is set here; when not favorited the icon keeps whatever the
		// layout or onFavor last set.
		if (isFavor) {
			((ImageView)container.findViewById(R.id.favor)).setImageResource(R.drawable.toolbar_favor);
		}
		// A second tap on the toolbar button closes the popup instead of showing it again.
		if (toolbarWindow.isShowing()){
			toolbarWindow.dismiss();
		}else {
			toolbarWindow.showAsDropDown(view);
		}
	}
	//收藏景点
	public void onFavor(View view) {
		toolbarWindow.dismiss();
		db = new DBManager(this);
		// Favorites live in the inner database, the same one checkIsFavor reads.
		database = db.openInnerDatabase();
		try {
			// Looks up the icon inside the clicked view.
			ImageView favor = (ImageView)view.findViewById(R.id.favor);
			if (isFavor) {
				database.execSQL("delete from tb_favorite where type=6"
						+ " and target_id=" + ticket_id);
				favor.setImageResource(R.drawable.toolbar_unfavor);
				UIHelper.ToastMessage(this, "已取消收藏");	
				isFavor = false;
				//发送广播更新列表
				if (isFromFavor) {
					// Lets the favorites list that opened this page remove the entry.
					Intent intent = new Intent("shiyan.gira.android.action.DEL_FAVORITE");
					sendBroadcast(intent);
				}
			}
			else {
				// Type 6 marks a scenery favorite and must match the type used in the delete above
				// and in checkIsFavor(Constant.FAVOR_TYPE_TICKET, ...).
				database.execSQL("insert into tb_favorite(type,target_id,image,title) values(6,?,?,?)",
						new Object[] { ticket_id, ticket.get("url").toString(), ticket.get("name").toString() });
				favor.setImageResource(R.drawable.toolbar_favor);
				UIHelper.ToastMessage(this, "收藏成功");				
				isFavor = true;
			}
		} catch (Exception e) {
			// On failure isFavor and the icon stay as they were, since both are changed only after
			// execSQL succeeds.
			e.printStackTrace();
		} finally {
			db.closeDatabase();
		}
	}
	
	//分享
	public void onShare(View view) {	
		toolbarWindow.dismiss();
		// The dialog is created on first use and reused; the share handlers below cancel it before
		// sharing.
		if (shareDialog == null) {
			shareDialog = new ShareDialog(this);    
		}
		shareDialog.show();
	}
	public void onShareToQQ(View view) {
		shareDialog.cancel();
		// Shares name and address with the photo url from the loaded ticket map; the QQ, Qzone and
		// WeChat variants below differ only in the target they call.
		QQShare.getQQShareInstance(this, ticket.get("name").toString(), "http://www.portal.example/", ticket.get("address").toString(),
				ticket.get("url").toString(), null, null).shareToQQFriends();
	}
	public void onShareToQQZ(View view) {
		shareDialog.cancel();
		QQShare.getQQShareInstance(this, ticket.get("name").toString(), "http://www.portal.example/", ticket.get("address").toString(), 
				ticket.get("url").toString(), null, null).shareToQzone();	
	}
	public void onShareToWX(View view) {
		shareDialog.cancel();
		WXShare.getWXShareInstance(this, ticket.get("name").toString(), "http://www.portal.example/", ticket.get("address").toString(), 
				ticket.get("url").toString(), null, null).shareToWX();
	}
	public void onShareToWXF(View view) {
		shareDialog.cancel();
		WXShare.getWXShareInstance(this, ticket.get("name").toString(), "http://www.portal.example/", ticket.get("address").toString(),
				ticket.get("url").toString(), null, null).shareToWXFriends();
	}
	public void onShareToSINAWB(View view) {
		shareDialog.cancel();
		// Both Weibo variants open ShareSinaActivity and differ only in share_type; they pass the
		// name but not the address or image.
		Intent intent = new Intent(TicketLocalWebDetailActivity.this, ShareSinaActivity.class);
    	intent.putExtra("share_url", "http://www.portal.example/");
    	intent.putExtra("share_title", ticket.get("name").toString());
    	intent.putExtra("share_type", Constant.SHARE_SINA_WB);
    	startActivityForResult(intent, 200);
	}	
	public void onShareToQQWB(View view) {
		shareDialog.cancel();
		Intent intent = new Intent(TicketLocalWebDetailActivity.this, ShareSinaActivity.class);
    	intent.putExtra("share_url", "http://www.portal.example/");
    	intent.putExtra("share_title", ticket.get("name").toString());
    	intent.putExtra("share_type", Constant.SHARE_TENCENT_WB);
    	startActivityForResult(intent, 200);
	}
	
	//设置字体大小
	public void onFont(View view) {
		toolbarWindow.dismiss();
		new AlertDialog.Builder(this)                    
		.setTitle("设置字体大小")
		.setSingleChoiceItems(R.array.app_font_size, fontSelectPosition, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				fontSelectTempPosition = which;
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel drops the pending choice by resetting the temp index to the default 1.
				fontSelectTempPosition = 1;
			}
		})
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Saves the percent for later pages, e.g. index 2 gives (2 + 4) * 20 = 120.
				appContext.setFontSize((fontSelectTempPosition + 4) * 20);
				fontSelectPosition = fontSelectTempPosition;
				fontSelectTempPosition = 1;
				setWebViewFontSize();
			}
		}).show();
	}

	@SuppressLint("NewApi")
	private void setWebViewFontSize() {
		// Ice Cream Sandwich and later take the percent directly through setTextZoom; older
		// versions only accept the four TextSize steps, so the percent is mapped to the nearest
		// named size, with NORMAL for anything unexpected.
		int fontSize = (fontSelectPosition + 4) * 20;
		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			mWebView.getSettings().setTextZoom(fontSize);
		}
		else
		{
			TextSize t;
			switch(fontSize){
			case 80:
				t = TextSize.SMALLER;
				break;
			case 100:
				t = TextSize.NORMAL;
				break;
			case 120:
				t = TextSize.LARGER;
				break;
			case 140:
				t = TextSize.LARGEST;
				break;
			default:
				t = TextSize.NORMAL;
				break;
			}
			mWebView.getSettings().setTextSize(t);
		}
	}
	
	//加载重试
	public void onReload(View view) {
		// Puts the placeholder back into its loading state before running the same load used on
		// first open.
		preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), 0);
		if (mHandler != null) { 
			loadTicketData(mHandler, ticket_id);
		}
	}

	//检查是否已收藏
	private boolean checkIsFavor(int type, int id) {         
		// Sets isFavor to true when a row of the given type and id exists but never sets it to
		// false; errors return false and leave isFavor unchanged.
		SQLiteDatabase dbase = null;
		try {
			dbase = new DBManager(this).openInnerDatabase();
			Cursor cur = dbase.rawQuery("select id from tb_favorite where type=" + type 
					+ " and target_id=" + id, null);
			if (cur.getCount() > 0) {
				isFavor = true;
				return true;
			}
		} catch(Exception e) {
			return false;
		} finally {
			if (dbase != null)
				dbase.close();
		}
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking; onPause below closes the session this opens.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
