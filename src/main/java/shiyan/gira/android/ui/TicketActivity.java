/*
 * Drives a ticket search screen: the user picks a city, a star level, a price range and keywords,
 * and the choices are sent to TicketListActivity. Two worker threads load an ad list and a city
 * list, and both post results to one main-thread Handler. That Handler fills the ad list and maps
 * the current city name to a city id. Location requests on a shared application client can also
 * update the city name and id. City, star and price are fields shared by the location callback,
 * the city chooser result and the filter dialogs until onSubmit reads them.
 */
package shiyan.gira.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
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
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.R;
import shiyan.gira.android.adapter.ListViewLinkedInAdsAdapter;
import shiyan.gira.android.beans.City;
import shiyan.gira.android.beans.Geo;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.FilterSortDialog;
import shiyan.gira.android.widget.LoadingDialog;
import shiyan.gira.android.widget.pinyin.CityChooseActivity;

/**
 * 门票界面
 */
public class TicketActivity extends BaseActivity {

	private TextView cityTxt;// 城市
	private TextView starTxt;// 星级
	private TextView priceTxt;// 价格
	private TextView keywordsTxt;// 关键字
	private AppContext appContext;
	private String city_name;
	private String city_id;
	private Geo geo;
	private FilterSortDialog starDialog;
	private FilterSortDialog priceDialog;
	private String star;//星级
	private String price;//价格
	private String keywords;//关键字

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket);
		appContext = ((AppContext) getApplication());
		city_name = appContext.getCityName();
		// Default city id; it stays in effect until the city list arrives, a chooser result is
		// returned or a location fix is mapped.
		city_id = "189";
		
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// The screen width must be set before any touch, because the touch listener splits taps at
		// half of it.
		x_screen = metric.widthPixels;
		// The Handler is built here on the main thread, so the worker threads started next deliver
		// their results on the UI thread. Those messages run only after onCreate returns, when the
		// views from initView already exist.
		mHandler = getHandler();
		
		initLinkedInAds();
		getAds(mHandler);
		initView();// 初始化view
		getGeo(mHandler);
	}

	private void initView() {
		TextView tv = (TextView) findViewById(R.id.tvTitle);
		tv.setText("门票");
		cityTxt = (TextView) findViewById(R.id.search_city);
		if (city_name != null) {
			cityTxt.setText(city_name);
		}
		starTxt = (TextView) findViewById(R.id.search_star);
		priceTxt = (TextView) findViewById(R.id.search_price);
		keywordsTxt = (TextView) findViewById(R.id.search_keywords);
	}

	private ListViewLinkedInAdsAdapter adsAdapter;
	private List<JSONObject> listAdasData = new ArrayList<JSONObject>();

	private float x_screen;
	private boolean isLeft = true;
	private ListView adsList;
	private LinearLayout adsContainer;

	private void initLinkedInAds() {
		adsContainer = (LinearLayout) findViewById(R.id.ads_container);
		adsList = (ListView) findViewById(R.id.ads_list);
		adsAdapter = new ListViewLinkedInAdsAdapter(this, listAdasData,
				R.layout.layout_linkedin_item);
		adsList.setAdapter(adsAdapter);

		// 记录点击位置在左半屏还是右半屏
		adsList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float x = event.getX();
				// The touch event comes before the item click, so isLeft holds the half that was
				// tapped. On a 1080-pixel-wide screen, x = 300 is left and x = 700 is right.
				if (x < x_screen / 2f)
					isLeft = true;
				else
					isLeft = false;
				// Returning false leaves the event unconsumed, so the list still produces the item
				// click.
				return false;
			}
		});
		adsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position,
					long id) {
				View vv;
				// Each row shows two ads, and the tag of the title on the tapped half carries that
				// ad's ticket id.
				if (isLeft) {
					vv = v.findViewById(R.id.ads_title1);
				} else {
					vv = v.findViewById(R.id.ads_title2);
				}
				if (vv != null) {
					int ticket_id = StringUtils.toInt(vv.getTag());// 根据ID进去门票详情
					UIHelper.showLocalTicketWebDetail(TicketActivity.this,
							ticket_id, false);
				}
			}
		});
	}

	private Handler mHandler;
	private LoadingDialog loading;
	private LocationClient mLocationClient;
	private BDLocationListener mLocationListener;
	
	private Handler getHandler() {
		return new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 11://广告
					// The list is cleared and refilled in place rather than replaced, because the
					// adapter keeps a reference to this list object.
					listAdasData.clear();
					listAdasData.addAll((List<JSONObject>) msg.obj);
					adsAdapter.notifyDataSetChanged();
					break;
				case 2://标准城市列表
					geo = (Geo) msg.obj;
					// The city list has just arrived, so the id is worked out again for whatever
					// city name is current.
					city_id = getCityTCId(city_name);
					break;
				case -3://标准城市列表
					break;
				case -2:// 定位被取消
					if(!flag)
						showResult(loading, "定位被取消");
				case 1://定位成功
					if(msg.obj!=null){
						city_name = msg.obj.toString();
						cityTxt.setText(city_name);
						if(geo!=null){
							city_id = getCityTCId(city_name);
						}
						if(!flag)
							loading.cancel();
					}
					break;
				case -1://定位失败
					if(!flag)
						showResult(loading, "定位失败");
					break;
				default:
					break;
				}
			}
		};
	}
	
	private void getAds(final Handler handler) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					List<JSONObject> ads = appContext.getLinkedInAdsList();
					msg.what = 11;
					msg.obj = ads;
				} catch (Exception e) {
					msg.what = -11;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	private void getGeo(final Handler handler) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					Geo geo = appContext.getGeo(2);
					msg.what = 2;
					msg.obj = geo;
				} catch (Exception e) {
					msg.what = -3;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	private static boolean flag = false;
	private Thread locationThread;
	public void onLocation(View view) {
		if (loading == null) {
			loading = new LoadingDialog(this);

			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mLocationClient != null) {
						mLocationClient.stop();
					}
				}
			});
		}
		loading.setLoadText("正在定位...");
		loading.show();

		if (mLocationClient == null) {
			mLocationClient = ((AppContext) getApplication()).mLocationClient;
			// The client belongs to the application. The listener is registered only on the first
			// tap, because mLocationClient stays set afterwards, so later taps only restart it;
			// onDestroy unregisters it.
			mLocationClient
					.registerLocationListener(mLocationListener = new BDLocationListener() {

						@Override
						public void onReceiveLocation(BDLocation location) {
							// This callback does not go through the Handler. On success it updates
							// the fields directly and stores the city, latitude and longitude in
							// the application context.
							if (loading.isShowing()) {
								loading.dismiss();
							}
							// 没有城市的结果是定位失败，城市不变
							if (StringUtils.isEmpty(location.getCity())) {
								// A fix with no city goes to the Handler as a failure. city_name
								// and city_id keep their old values.
								mHandler.sendEmptyMessage(-1);
								return;
							}
							cityTxt.setText(location.getCity());
							city_name = location.getCity();
							appContext.setCityName(location.getCity());
							appContext.setLat(location.getLatitude());
							appContext.setLon(location.getLongitude());
							city_id = getCityTCId(city_name);
						}
					});
		}
		mLocationClient.start();
	}
	
	private void showResult(final LoadingDialog loading,String msg){
		loading.setLoadText(msg);
		loading.show();
		// A new Handler is created on the calling thread, and it cancels the dialog 1200 ms later.
		// Cancelling also fires the cancel listener set in onLocation, which stops the location
		// client.
		final android.os.Handler handler = new android.os.Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				loading.cancel();
			}
		};
		handler.postDelayed(runnable, 1200);
	}

	public void onChooseCity(View view){
		Intent intent = new Intent(this, CityChooseActivity.class);
		intent.putExtra("geo_type", 2);
		// Request code 2 must match the check in onActivityResult.
		startActivityForResult(intent, 2);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==2){
			if (data != null) {
				if (resultCode == RESULT_OK) {
					city_name = data.getStringExtra("city_name");
					// The chooser returns its own id, so getCityTCId is not used on this path.
					city_id = data.getStringExtra("city_id");
					cityTxt.setText(city_name);
				}
			}
		}
	}
	
	public void onPrice(View view) {
		if (priceDialog == null) {
			priceDialog = new FilterSortDialog(this);
			priceDialog.setHeaderTitle("价格");
			// The labels in R.array.ticket_price must be in the same order as the switch cases,
			// because the label at the chosen index is what the button shows.
			final List<String> data = Arrays.asList(getResources().getStringArray(R.array.ticket_price));
			priceDialog.setListData(data);
			priceDialog.setOnOkBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					switch (priceDialog.current_position) {
					case 0:
						// Position 0 clears the price filter. The other positions become "min,max"
						// strings; for example, position 2 gives "50,100".
						price = "";
						break;
					case 1:
						price = "0,50";
						break;
					case 2:
						price = "50,100";
						break;
					case 3:
						price = "100,10000";
						break;
					default:
						price = "";
						break;
					}
					priceTxt.setText(data.get(priceDialog.current_position));// 价格
					priceDialog.cancel();
				}

			});
		}
		priceDialog.show();
	}
	
	public void onStar(View view) {
		if (starDialog == null) {
			starDialog = new FilterSortDialog(this);
			starDialog.setHeaderTitle("星级");
			final List<String> data = Arrays.asList(getResources().getStringArray(R.array.ticket_star));
			starDialog.setListData(data);
			starDialog.setOnOkBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Position 1 maps to "5" and position 5 maps to "1", so the order is reversed.
					// Any position outside 0 to 5 leaves the earlier star value unchanged.
					switch (starDialog.current_position) {
					case 0:
						star = "";
						break;
					case 1:
						star = "5";
						break;
					case 2:
						star = "4";
						break;
					case 3:
						star = "3";
						break;
					case 4:
						star = "2";
						break;
					case 5:
						star = "1";
						break;
					default:
						break;
					}
					starTxt.setText(data.get(starDialog.current_position));// 星级
					starDialog.cancel();
				}

			});
		}
		starDialog.show();
	}
	
	public void onSubmit(View view){
		if(StringUtils.isEmpty(city_name)){
			UIHelper.ToastMessage(this, "请选择城市");
		}else{
			keywords = keywordsTxt.getText().toString().trim();
				// star and price are still null if their dialogs were never confirmed, and they
				// are then passed as null extras.
				Intent intent = new Intent(TicketActivity.this,TicketListActivity.class);
				intent.putExtra("city_id", city_id);
				intent.putExtra("city_name", city_name);
				intent.putExtra("star", star);
				intent.putExtra("price", price);
				intent.putExtra("keywords", keywords);
				startActivity(intent);
		}
	}
	
	private String getCityTCId(String name) {
		// Returns the id of the first city in geo's list whose name appears within the given name.
		// For example, "武汉市" matches an entry named "武汉". If there is no list, no name or no
		// match, it falls back to the default "189".
		if(geo!=null && name!=null){
			List<City> list = geo.getCommList();
			for (City city : list) {
				if (name.contains(city.getName())) {
					return city.getId();
				}
			}
		}
		return "189";
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(TicketActivity.this);
	}

	@Override
	public void onPause() {
		// The shared client is stopped whenever the screen leaves the foreground, so each fix
		// needs a new tap on the location control.
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		super.onPause();
		MobclickAgent.onPause(TicketActivity.this);
	}
	
	@Override
	public void onStop() {
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// 共用的定位客户端不再通知关闭了的界面
		if (mLocationClient != null) {
			mLocationClient.unRegisterLocationListener(mLocationListener);
		}
		super.onDestroy();
	}
}
