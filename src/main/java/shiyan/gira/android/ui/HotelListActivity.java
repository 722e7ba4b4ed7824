/*
 * Shows a paged hotel search list for one city, seeded from Intent extras, with dialogs that
 * filter by area, price and star level and change the sort order. Every search goes through
 * loadData, which runs the query on a background thread and posts the result to the single Handler
 * built in getLvHandler. That Handler replaces or appends rows, then updates the count in the
 * title and the load-more footer. Area names and values are fetched once in the same way and read
 * later by the zone dialog. The PreloadFragment state decides whether progress and errors appear
 * in the fragment on the first load or in a LoadingDialog afterwards.
 */
package shiyan.gira.android.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.adapter.ListViewHotelAdapter;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.FilterSortDialog;
import shiyan.gira.android.widget.LoadingDialog;
import shiyan.gira.android.widget.TelphoneListDialog;

public class HotelListActivity extends BaseFragmentActivity {

	private TextView header;

	/**
	 * Defaults that the Intent extras in onCreate replace; every later search sends the current
	 * value of these filter fields.
	 */
	private String cityId = "1807";
	private String cityName = "十堰";
	private String arrDate;
	private String leaveDate;
	private String keywords;
	private String lprice;
	private String hprice;
	private String level;
	private String sort; // Distance-按距离远近 RateAsc-按价格低到高 RateDesc-按价格高到低
	private String place;
	private AppContext appContext;
	private boolean isLocated = false; // 是否是LBS搜索

	/**
	 * The adapter is built over this same list, so clearing or appending here and then calling
	 * notifyDataSetChanged is what refreshes the rows.
	 */
	private List<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
	private List<String> listPlaceName = new ArrayList<String>();
	private List<String> listPlaceValue = new ArrayList<String>();

	private ListViewHotelAdapter adapter;
	private ListView listView;
	private Handler mHandler;
	private TextView loadMoreBtn;

	/**
	 * Total number of matches reported by the search, compared with listData.size() to decide
	 * whether more pages remain.
	 */
	private int count = 0;
	private PreloadFragment preLoadingFg;
	private LoadingDialog loading;

	private FilterSortDialog priceDialog;
	private FilterSortDialog zoneDialog;
	private FilterSortDialog sortDialog;
	private FilterSortDialog starDialog;

	private TelphoneListDialog phoneDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_hotel_list);

		appContext = (AppContext) getApplication();
		SDKInitializer.initialize(getApplicationContext());
		// The handler must exist before initView, because initView starts both background loads
		// with it.
		mHandler = this.getLvHandler(listView);

		// The fragment is added before any load, since loadData and the handler both read its
		// state.
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		preLoadingFg = new PreloadFragment();
		ft.add(R.id.list_container, preLoadingFg).commit();

		cityId = getIntent().getStringExtra("city_id");
		cityName = this.getIntent().getStringExtra("city_name");
		arrDate = this.getIntent().getStringExtra("arr_date");
		leaveDate = this.getIntent().getStringExtra("leave_date");
		keywords = this.getIntent().getStringExtra("keywords");
		String price = this.getIntent().getStringExtra("price");
		isLocated = this.getIntent().getBooleanExtra("isLocated", false);

		// A price extra like "150,300" gives lprice "150" and hprice "300"; any other number of
		// parts leaves both bounds unset.
		if (!StringUtils.isEmpty(price)) {
			String[] p = price.split(",");
			if (p.length == 2) {
				lprice = p[0];
				hprice = p[1];
			}
		}

		this.initView();
	}

	private void initView() {
		header = (TextView) this.findViewById(R.id.tvTitle);
		header.setText(cityName);
		header.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Tapping the title jumps back to the top only once more than 10 rows are loaded.
				if (listView != null && listData.size() > 10) {
					listView.setSelection(0);
				}
			}
		});

		listView = (ListView) this.findViewById(R.id.xListView);

		// Any failure while building the ad header, such as a missing color entry, is caught so
		// that the list still loads without the header.
		try {
			View headerView = LayoutInflater.from(this).inflate(
					R.layout.layout_list_top_ads, null);
			List<HashMap<String, String>> listAds = appContext
					.getListAds("hotel");
			if (listAds.size() > 0) {
				LinearLayout adsView = (LinearLayout) headerView
						.findViewById(R.id.ads);

				DisplayMetrics outMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

				// At most two ads are shown, whatever the size of listAds.
				for (int i = 0; i < listAds.size() && i < 2; i++) {
					TextView tv = (TextView) LayoutInflater.from(this).inflate(
							R.layout.layout_ad_text, null);
					// A color such as "0xFF0000" becomes "#FF0000", the form Color.parseColor
					// accepts.
					tv.setTextColor(Color.parseColor(listAds.get(i)
							.get("color").replaceFirst("0x", "#")));
					tv.setText(listAds.get(i).get("title"));
					final String url = listAds.get(i).get("url");
					if (!StringUtils.isEmpty(url)) {
						tv.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								UIHelper.showAds(HotelListActivity.this, url, Constant.AD_TYPE_COMMON);
							}
						});
					}
					adsView.addView(tv);
				}

				// The header is attached only when at least one ad exists.
				listView.addHeaderView(headerView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		View footerView = LayoutInflater.from(this).inflate(
				R.layout.layout_listview_footer, null);
		loadMoreBtn = (TextView) footerView.findViewById(R.id.load_more_btn);

		// Header and footer are added before setAdapter, which older ListView versions require.
		listView.addFooterView(footerView);
		adapter = new ListViewHotelAdapter(this, listData,
				R.layout.layout_listview_hotel);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				try {
					// The row's data map is stored as the tag of its title view; header and footer
					// rows have no such tag and are ignored, and any exception is swallowed.
					if (view instanceof ViewGroup) {
						View v = view.findViewById(R.id.listitem_hotel_title);
						if (null != v && null != v.getTag()) {
							HashMap<String, String> map = (HashMap<String, String>) v
									.getTag();
							UIHelper.showHotelWebDetail(
									HotelListActivity.this,
									StringUtils.toInt(map.get("id")),
									arrDate,
									leaveDate,
									map.get("subject").toString(),
									map.get("thumb").toString(),
									false);
						}
					}
				} catch (Exception e) {
				}
			}
		});

		loading = new LoadingDialog(this);
		// Page 1 with action 1, so the handler replaces any existing rows.
		this.loadData(mHandler, 1, 1);

		// 绑定区域数据
		this.loadPlaceData(mHandler, cityId);
	}

	// 获取listview的初始化Handler
	private Handler getLvHandler(final ListView lv) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Message codes: -1 is a failed search, 1 is a search result, 2 is the area list.
				// The -2 sent when the area load fails falls through to default and is ignored.
				switch (msg.what) {
				case -1: // 有异常--显示加载出错
					// 第一次显示加载出错，之后关掉加载中的对话框
					if (preLoadingFg.getState() != 1) {
						preLoadingFg.setState(getSupportFragmentManager()
								.beginTransaction(), -1);
					} else {
						loading.cancel();
					}
					break;
				case 1: {
					// 第一次，去掉加载中的图标
					if (preLoadingFg.getState() != 1) {
						preLoadingFg.setState(getSupportFragmentManager()
								.beginTransaction(), 1);
					} else {
						loading.cancel();
					}

					HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;

					// 数据处理,区分是刷新数据
					switch (msg.arg1) {
					// Action 1 (new search or filter change) clears old rows; action 3 from
					// onLoadMore falls through and appends.
					case 1:
						listData.clear();
						break;
					}

					// 绑定数据
					try {
						List<HashMap<String, String>> addToList = (List<HashMap<String, String>>) map
								.get("list");
						if (map.get("list") != null
								&& map.get("list") instanceof List) {
							listData.addAll(addToList);
						}
						adapter.notifyDataSetChanged();
						// For example, with count 42 the title reads "十堰(42家)" when cityName is
						// "十堰".
						count = StringUtils.toInt(map.get("count"));
						header.setText(cityName + "(" + count + "家)");

						// With count 42 and 40 rows loaded, the footer offers the next 10; at 42
						// rows it shows that everything is loaded and stops responding to clicks.
						if (count <= listData.size()) {
							loadMoreBtn.setText("已显示全部");
							loadMoreBtn.setClickable(false);
						} else {
							loadMoreBtn.setText("显示下10条");
							loadMoreBtn.setClickable(true);
						}

					} catch (Exception e) {
					}
					break;
				}
				case 2: {
					List<HashMap<String, String>> list = (List<HashMap<String, String>>) msg.obj;
					if (null != list) {
						listPlaceName.clear();
						listPlaceValue.clear();

						// Names and values are kept as parallel lists, so the same index pairs a
						// title with its query value.
						for (int i = 0; i < list.size(); i++) {
							listPlaceName.add(list.get(i).get("title"));
							listPlaceValue.add(list.get(i).get("value"));
						}
					}

					if (null != zoneDialog) {
						if (zoneDialog.isShowing()) {
							zoneDialog.show();
						}
					}
					break;
				}

				default:
					break;
				}
			}
		};
	}

	/**
	 * Page numbers start at 1 with 10 rows per page; action is passed through as arg1 to choose
	 * between replacing and appending.
	 */
	private void loadData(final Handler mHandler, final int page,
			final int action) {
		// The spinner dialog is used only after the first load, because before that the fragment
		// shows progress.
		if (preLoadingFg.getState() == 1) {
			loading.setLoadText("正在加载...");
			loading.show();
		}

		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					HashMap<String, Object> map = appContext.searchHotelList(
							cityId, arrDate, leaveDate, keywords, lprice,
							hprice, level, sort, place, page, 10);
					msg.obj = map;
					msg.what = 1;
					msg.arg1 = action;
				} catch (Exception e) {
					// The exception is attached, but the handler only switches on what and does
					// not read it.
					msg.obj = e;
					msg.what = -1;
					msg.arg1 = action;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	private void loadPlaceData(final Handler mHandler, final String cityId) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					List<HashMap<String, String>> list = appContext
							.getPlaceByCityId(cityId);
					msg.obj = list;
					msg.what = 2;
				} catch (Exception e) {
					msg.obj = e;
					msg.what = -2;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public void onLoadMore(View view) {
		// The next page is rows/10+1. With 20 rows that gives page 3, and with 25 rows it also
		// gives page 3 because of integer division. Action 3 appends.
		this.loadData(mHandler, listData.size() / 10 + 1, 3);
	}

	// 区域筛选
	public void onFilterZone(View view) {
		// The dialog is built only after the area data has arrived; until then, and if the city
		// has no areas, the tap does nothing.
		if (null == zoneDialog) {
			if (listPlaceName.size() <= 0 || listPlaceValue.size() <= 0) {
				return;
			}

			zoneDialog = new FilterSortDialog(this);
			zoneDialog.setHeaderTitle("区域");
			zoneDialog.setListData(listPlaceName);
			zoneDialog.setOnOkBtnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The selected index picks the value at the same position as the displayed
					// name.
					place = listPlaceValue.get(zoneDialog.current_position);
					loadData(mHandler, 1, 1);
					zoneDialog.cancel();
				}
			});
		}

		if (!zoneDialog.isShowing()) {
			zoneDialog.show();
		}
	}

	// 价格筛选
	public void onPrice(View view) {
		if (null == priceDialog) {
			priceDialog = new FilterSortDialog(this);
			priceDialog.setHeaderTitle("价格");

			List<String> data = Arrays.asList(getResources().getStringArray(
					R.array.hotel_price));
			priceDialog.setListData(data);
			priceDialog.setOnOkBtnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Position 0 clears both bounds and positions 1 to 4 set fixed ranges; any
					// other position keeps the previous bounds.
					switch (priceDialog.current_position) {
					case 0:
						lprice = "";
						hprice = "";
						break;
					case 1:
						lprice = "0";
						hprice = "150";
						break;
					case 2:
						lprice = "150";
						hprice = "300";
						break;
					case 3:
						lprice = "300";
						hprice = "500";
						break;
					case 4:
						lprice = "500";
						hprice = "10000";
						break;
					default:
						break;
					}

					// Reloads page 1 with replacement, and the other filters are kept because they
					// live in fields.
					loadData(mHandler, 1, 1);
					priceDialog.cancel();
				}
			});
		}

		priceDialog.show();
	}

	// 电话查询
	public void onPhone(View view) {
		if (null == phoneDialog) {
			phoneDialog = new TelphoneListDialog(this, Constant.PHONE_LIST_TYPE_HOTEL);
			phoneDialog.setHeaderTitle("酒店电话");
		}

		phoneDialog.show();
	}

	// 点评排序
	public void onFilterSort(View view) {
		if (null == sortDialog) {
			sortDialog = new FilterSortDialog(this);
			final List<String> data = Arrays.asList(getResources().getStringArray(
					R.array.hotel_sort));
			sortDialog.setListData(data);
			sortDialog.setOnOkBtnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// sort first takes the display label, then positions 0 to 4 overwrite it with
					// a query code; any other position sends the label itself.
					sort = data.get(sortDialog.current_position);
					sortDialog.cancel();

					switch (sortDialog.current_position) {
					case 0:
						sort = "Default";
						break;
					case 1:
						sort = "Distance";
						break;
					case 2:
						sort = "StarRankDesc";
						break;
					case 3:
						sort = "RateAsc";
						break;
					case 4:
						sort = "RateDesc";
						break;
					default:
						break;
					}

					loadData(mHandler, 1, 1);
				}
			});
		}

		sortDialog.show();
	}

	// 等级排序
	public void onFilterStar(View view) {
		if (null == starDialog) {
			starDialog = new FilterSortDialog(this);
			List<String> data = Arrays.asList(getResources().getStringArray(
					R.array.hotel_star));
			starDialog.setListData(data);
			starDialog.setOnOkBtnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// Position 0 clears the level and position 4 sends the list "0,1,2"; other
					// positions outside 0 to 4 keep the previous level.
					switch (starDialog.current_position) {
					case 0:
						level = "";
						break;
					case 1:
						level = "5";
						break;
					case 2:
						level = "4";
						break;
					case 3:
						level = "3";
						break;
					case 4:
						level = "0,1,2";
						break;
					default:
						break;
					}
					loadData(mHandler, 1, 1);
					starDialog.cancel();

				}
			});
		}

		starDialog.show();
	}

	/**
	 * Restarts the first-page search with the current filters, replacing the rows.
	 */
	public void onReload(View view) {
		this.loadData(mHandler, 1, 1);
	}

	// 显示结果
	private void showResult(final LoadingDialog dialog, String message) {
		dialog.setLoadText(message);
		dialog.show();
		final Handler mHandler = new Handler();

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				dialog.cancel();
			}
		}, 1200L);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The Umeng analytics calls are paired in onResume and onPause so that the page session is
		// opened and closed.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
