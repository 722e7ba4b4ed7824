/*
 * Collects hotel search criteria (city, arrival and leaving dates, price range, keywords) and
 * opens HotelListActivity with them as extras. The city starts from the name stored in AppContext
 * and can change through a location fix on the shared location client or through
 * CityChooseActivity's result. A fix only yields a city name; its id comes from matching that name
 * against the Geo list, which a background thread loads at start and hands to a main-thread
 * Handler. Dates default to today and tomorrow, and isLocated tells the list screen whether the
 * city came from a location fix.
 */
package shiyan.gira.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.R;
import shiyan.gira.android.beans.City;
import shiyan.gira.android.beans.Geo;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.CalendarDialog;
import shiyan.gira.android.widget.FilterSortDialog;
import shiyan.gira.android.widget.LoadingDialog;
import shiyan.gira.android.widget.pinyin.CityChooseActivity;

public class HotelActivity extends BaseActivity {
	
	private AppContext appContext;
	private TextView cityTxt, arrTxt, leaveTxt, priceTxt, keywordsTxt;
	private LocationClient mLocationClient;
	private BDLocationListener mLocationListener;
	private LoadingDialog loading;
	private CalendarDialog calendarDialog;
	private FilterSortDialog priceDialog;
	/**
	 * Used until a fix or a city choice sets it; getCityELId falls back to the same value.
	 */
	private String city_name, city_id = "1807";
	private Handler mHandler;
	private Thread locationThread;
	private Date arrDate, leaveDate;
	private String price;
	/**
	 * Null until the background load delivers it; a fix arriving earlier gets the fallback id.
	 */
	private Geo geo;
	private boolean isLocated = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotel);
		appContext = (AppContext)getApplication();
		city_name = appContext.getCityName();

		initView();
		mHandler = getHandler();
		getGeo(mHandler);
	}

	private void initView() {
		((TextView)findViewById(R.id.tvTitle)).setText("酒店");
		cityTxt = (TextView)findViewById(R.id.search_city);
		if (city_name != null) {
			cityTxt.setText(city_name);
		}

		Calendar today = Calendar.getInstance();
		// Adding zero days leaves the current date, so arrival defaults to today.
		today.add(Calendar.DAY_OF_MONTH, 0);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		arrDate = today.getTime();
		leaveDate = tomorrow.getTime();
		arrTxt = (TextView)findViewById(R.id.search_arr);
		// Displayed in the device's default date format, while onSubmit sends MM/dd/yyyy.
		arrTxt.setText(DateFormat.getDateInstance().format(arrDate));
		leaveTxt = (TextView)findViewById(R.id.search_leave);
		leaveTxt.setText(DateFormat.getDateInstance().format(leaveDate));
		priceTxt = (TextView)findViewById(R.id.search_price);
		keywordsTxt = (TextView)findViewById(R.id.search_keywords);
	}
	
	private Handler getHandler() {
		return new Handler() {
			public void handleMessage(Message msg) {			
				switch (msg.what) {
					// Only what 2 is handled; on a failed load (what -3) geo stays null.
					case 2://geo
						geo = (Geo) msg.obj;
						break;
				}
			}
		};
	}
	
	private void getGeo(final Handler handler) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					Geo geo = appContext.getGeo(1);
					msg.what = 2;
					msg.obj = geo;
				} catch (Exception e) {
					msg.what = -3;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	public void onLocation(View view) {
		// Built once; cancelling it stops the client, so a pending fix is dropped.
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
		// The null check keeps the listener on the shared AppContext client from being registered
		// again on later taps; onDestroy unregisters it.
		if (mLocationClient == null) {
			mLocationClient = ((AppContext)getApplication()).mLocationClient;
			// mLocationListener is kept so onDestroy can unregister the exact instance.
			mLocationClient.registerLocationListener(mLocationListener = new BDLocationListener() {
					
				@Override
				public void onReceiveLocation(BDLocation location) {
					// Dismissed before the city check, so a fix without a city still closes the
					// dialog.
					if (loading.isShowing()) {
						loading.dismiss();
					}
					// 没有城市的结果是定位失败，城市不变
					if (StringUtils.isEmpty(location.getCity())) {
						return;
					}
					cityTxt.setText(location.getCity());
					city_name = location.getCity();
					appContext.setCityName(location.getCity());
					appContext.setLat(location.getLatitude());
					appContext.setLon(location.getLongitude());
		        	// Resolves the id only from geo; see getCityELId.
		        	city_id = getCityELId(city_name);
		        	isLocated = true;
				}
			});
		}
		// Started on every tap, including repeats; onPause and onStop stop it.
		mLocationClient.start();
	}
	
	public void onCalendarPick(View v) {
		if (calendarDialog == null) {
			calendarDialog = new CalendarDialog(HotelActivity.this);
			calendarDialog.setHeaderTitle("选择入住-离店日期");
			calendarDialog.setOnOkBtnClickListener(new View.OnClickListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					List<Date> dateList = calendarDialog.calendar.getSelectedDates();
					
					// The first selected date is arrival and the last is leaving; a single
					// selected date makes both the same day.
					arrDate = dateList.get(0);
					leaveDate = dateList.get(dateList.size()-1);
					arrTxt.setText(DateFormat.getDateInstance().format(arrDate));
					leaveTxt.setText(DateFormat.getDateInstance().format(leaveDate));
					calendarDialog.cancel();
				}
			});
		}
		// Opens with the current range preselected.
		calendarDialog.show(arrDate, leaveDate);
	}
	
	public void onChooseCity(View view) {
		Intent intent = new Intent(HotelActivity.this, CityChooseActivity.class);
		intent.putExtra("geo_type", 1);
		// Request code 2 is the one onActivityResult checks.
		startActivityForResult(intent, 2);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2 && data != null && resultCode == RESULT_OK) {
			city_name = data.getStringExtra("city_name");
			city_id = data.getStringExtra("city_id");
			cityTxt.setText(city_name);
			// A manual choice means the city no longer comes from location.
			isLocated = false;
		}
	}
	
	public void onPrice(View view) {
		if (priceDialog == null) {
			priceDialog = new FilterSortDialog(HotelActivity.this);
			priceDialog.setHeaderTitle("价格");
			final List<String> data = Arrays.asList(getResources().getStringArray(R.array.hotel_price));
			priceDialog.setListData(data);
			priceDialog.setOnOkBtnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each position maps to a "min,max" string, e.g. position 2 sends "150,300";
					// position 0 sends empty, and price stays null until a choice is made.
					switch (priceDialog.current_position) {
						case 0:
							price = "";
							break;
						case 1:
							price = "0,150";
							break;
						case 2:
							price = "150,300";
							break;
						case 3:
							price = "300,500";
							break;
						case 4:
							price = "500,10000";
							break;
					}
					// The label comes from the same string array the dialog lists.
					priceTxt.setText(data.get(priceDialog.current_position));
					priceDialog.cancel();
				}
			});
		}
		priceDialog.show();
	}
	
	public void onSubmit(View view) {
		// Checked in order, and only the first missing item is toasted.
		if (StringUtils.isEmpty(city_name)) {
			UIHelper.ToastMessage(HotelActivity.this, "请选择城市");
		} else if (arrDate == null) {
			UIHelper.ToastMessage(HotelActivity.this, "请选择入店时间");
		} else if (leaveDate == null) {
			UIHelper.ToastMessage(HotelActivity.this, "请选择离店时间");
		} else {
			Intent intent = new Intent(HotelActivity.this, HotelListActivity.class);
			intent.putExtra("city_id", city_id);
			intent.putExtra("city_name", city_name);
			intent.putExtra("keywords", keywordsTxt.getText().toString().trim());
			intent.putExtra("arr_date", new SimpleDateFormat("MM/dd/yyyy").format(arrDate));
			intent.putExtra("leave_date", new SimpleDateFormat("MM/dd/yyyy").format(leaveDate));
			intent.putExtra("price", price);
			intent.putExtra("isLocated", isLocated);
			startActivity(intent);
		}
	}
	
	private String getCityELId(String name) {
		if (geo != null) {
			for (City c : geo.getCommList()) {
				// Matches by containment in list order, so a located name "Xcity" takes the id of
				// the first list entry named "X"; with no match the fallback id is returned.
				if (name.contains(c.getName())) {
					return c.getId();
				}
			}
			return "1807";
		} else {
			return "1807";
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {//暂停定位
		// Stops location updates while the screen is not in the foreground.
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onStop() {//停止定位
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// 共用的定位客户端不再通知关闭了的界面
		if (mLocationClient != null) {
			// mLocationListener is set whenever mLocationClient is, since onLocation assigns both
			// together.
			mLocationClient.unRegisterLocationListener(mLocationListener);
		}
		super.onDestroy();
	}
	
}
