/*
 * Shows a food screen with two switchable lists: an activity list fetched through AppContext in
 * pages of 10, and a food shop list read from a local SQLite database in pages of 20. Each load
 * runs on a new background thread and posts a Message to a Handler. The Handler replaces or
 * appends rows in the shared listData, then rebuilds the adapter for the current catalog. The type
 * filter, sort order, search keywords and location fix all feed the SQL that loadData builds, and
 * each change reloads page 1.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import shiyan.gira.android.adapter.ListViewFoodActAdapter;
import shiyan.gira.android.adapter.ListViewFoodAdapter;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.FilterSortDialog;
import shiyan.gira.android.widget.FilterTypeDialog;
import shiyan.gira.android.widget.LoadingDialog;
import shiyan.gira.android.widget.TelphoneListDialog;

/**
 * The catalog field selects the mode: 0 for the activity list, 1 for the local shop list. Both
 * lists share listData and one footer button.
 */
public class FoodActivity extends BaseFragmentActivity {

	private TextView loadMoreBtn;
	private BaseAdapter adapter;

	private ListView listView;
	private TextView header;
	private FilterSortDialog sortDialog;
	private TelphoneListDialog phoneDialog;
	private FilterTypeDialog typeDialog;
	private LoadingDialog loading;
	private Handler mHandler;
	private PreloadFragment preLoadFg;
	// 百度地图
	private LocationClient mLocationClient;
	private BDLocationListener mLocationListener;
	/**
	 * Written only by the Handler on the UI thread. Its size decides the next page in onLoadMore.
	 */
	private List<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
	/**
	 * Category choices for the type dialog. The first entry has key "-1" and means no filter. It
	 * can be filled by loadData on a worker thread or by getType on the UI thread.
	 */
	private List<HashMap<String, String>> listType = new ArrayList<HashMap<String, String>>();
	/**
	 * Read by loadData's worker thread when it runs, so a change takes effect on the next load.
	 */
	private String keywords = "", filterType = "", filterSort = "";
	private AppContext appContext;
	private SQLiteDatabase database;
	private DBManager db;
	/**
	 * count is the number of shops that match the current condition and is shown in the title.
	 * catalog starts at 0, so the first load fetches activities.
	 */
	private int count, catalog = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_food);
		appContext = (AppContext) getApplication();
		db = new DBManager(appContext);
		database = db.openDatabase();
		mHandler = getLvHandler(listView);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		preLoadFg = new PreloadFragment();
		// The preload fragment covers the list container until the Handler reports success or an
		// error.
		ft.add(R.id.list_container, preLoadFg).commit();
		initView();
	}

	private void initView() {

		header = (TextView) findViewById(R.id.tvTitle);
		header.setText("十堰美食");
		header.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Scrolls back to the top, but only when more than 20 rows are loaded.
				if (listView != null && listData.size() > 20)
					listView.setSelection(0);
			}
		});

		listView = (ListView) findViewById(R.id.xListView);
		try {
			View headerView = LayoutInflater.from(this).inflate(R.layout.layout_list_top_ads, null);
			List<HashMap<String, String>> listAds = appContext.getListAds("food");
			if (listAds.size() > 0) {
				LinearLayout adsView = (LinearLayout) headerView.findViewById(R.id.ads);
				// At most two ads are shown. A color stored with a "0x" prefix becomes "#...", the
				// form Color.parseColor accepts.
				for (int i = 0; i < listAds.size() && i < 2; i++) {
					TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_ad_text, null);
					tv.setTextColor(Color.parseColor(listAds.get(i).get("color").replaceFirst("0x", "#")));
					tv.setText(listAds.get(i).get("title"));
					final String url = listAds.get(i).get("url");
					if (!StringUtils.isEmpty(url)) {
						tv.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								UIHelper.showAds(FoodActivity.this, url, 0);
							}
						});
					}
					adsView.addView(tv);
				}
				// The header is added only when there are ads. Any exception leaves the list
				// without it.
				listView.addHeaderView(headerView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		View footerView = LayoutInflater.from(this).inflate(R.layout.layout_listview_footer, null);
		loadMoreBtn = (TextView) footerView.findViewById(R.id.load_more_btn);
		listView.addFooterView(footerView);

		init_act_view();

		// Page 1 with action 1, which means replace the list.
		loadData(mHandler, 1, 1);
	}

	private void init_act_view() {

		// Activity mode hides search and sets the toggle icon to the other mode.
		findViewById(R.id.search_btn).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.catalog_btn)).setImageResource(R.drawable.icon_sj);

		adapter = new ListViewFoodActAdapter(this, listData, R.layout.listview_act_item);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				try {
					if (view instanceof ViewGroup) {
						View v = view.findViewById(R.id.title);
						// The adapter stores the row's map as the tag on the title view. A row
						// without a tag does nothing.
						if (v != null && v.getTag() != null) {

							@SuppressWarnings("unchecked")
							HashMap<String, String> tag = (HashMap<String, String>) v.getTag();

							UIHelper.showAds(FoodActivity.this, "http://ly.portal.example/mnews/info.php?id=" + tag.get("id"),
									tag.get("title"), 0);
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}

	private void init_sj_view() {

		// Shop mode shows search and sets the toggle icon to switch back to activities.
		findViewById(R.id.search_btn).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.catalog_btn)).setImageResource(R.drawable.icon_act);

		adapter = new ListViewFoodAdapter(this, listData, R.layout.layout_food_listitem);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				try {
					if (view instanceof ViewGroup) {
						View v = view.findViewById(R.id.listitem_food_title);
						if (v != null && v.getTag() != null) {
							// The tag on the title view holds the shop id, converted to an int for
							// the detail page.
							UIHelper.showFoodWebDetail(FoodActivity.this, StringUtils.toInt(v.getTag()), false);
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}

	private Handler getLvHandler(final ListView listview) {
		return new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					preLoadFg.setState(getSupportFragmentManager().beginTransaction(), PreloadFragment.LOAD_SUCCESS);
					List<HashMap<String, String>> addToList = (List<HashMap<String, String>>) msg.obj;
					switch (msg.arg1) {
					case 1:
						// Only a replace clears the old rows; an append keeps them.
						listData.clear();
					}
					if (msg.obj != null) {
						listData.addAll((List<HashMap<String, String>>) msg.obj);
					}
					// Must match the page size each source uses, or the "all shown" test below
					// would be wrong.
					int pageSize = catalog == 0 ? 10 : 20;
					if (msg.arg1 == 1) {
						// After a replace, the adapter and click listener are rebuilt for the
						// current catalog, because the two modes use different row layouts.
						if (catalog == 0) {
							init_act_view();
							header.setText("美女试吃团");
						} else {
							init_sj_view();
							header.setText("十堰美食(" + count + "家)");
						}
					}
					adapter.notifyDataSetChanged();

					// A page shorter than the page size means no more data. For example, 7 shops
					// on a 20-row page turns the footer into a disabled "all shown" label.
					if (addToList.size() < pageSize) {
						loadMoreBtn.setText("已显示全部");
						loadMoreBtn.setClickable(false);
					} else {
						loadMoreBtn.setText("显示下" + pageSize + "条");
						loadMoreBtn.setClickable(true);
					}

					break;
				case -1:
					preLoadFg.setState(getSupportFragmentManager().beginTransaction(), PreloadFragment.LOAD_ERROR);
					break;
				}
			}
		};
	}

	private void loadData(final Handler mHandler, final int page, final int action) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				// catalog is read when the thread runs, not when loadData is called.
				if (catalog == 1) {
					// Refreshes the stored distances from the last known position before querying,
					// so the distance sort uses current values.
					appContext.updateFoodDistance(database, appContext.getLon(), appContext.getLat());
					try {
						String condition = " where 1=1";
						if (!StringUtils.isEmpty(filterType))
							condition += " and food_cates like \"%," + filterType + ",%\"";
						if (!StringUtils.isEmpty(keywords)) {
							// double the quotes so the search text stays inside the literal
							String safeKeywords = keywords.replace("\"", "\"\"");
							condition += " and (name like \"%" + safeKeywords + "%\" or address like \"%" + safeKeywords
									+ "%\")";
						}
						if (!StringUtils.isEmpty(filterSort))
							condition += " order by " + filterSort;

						// 上一次查询美食类型为空，表示首次加载
						Cursor cur;
						// The category list is loaded only once, with the "all" entry first.
						if (listType.size() == 0) {
							cur = database.rawQuery("select id,name from tb_food_cates where pid!=0", null);
							if (cur != null) {
								HashMap<String, String> def = new HashMap<String, String>();
								def.put("key", "-1");
								def.put("value", "全部");
								listType.add(def);
								while (cur.moveToNext()) {
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("key", cur.getString(0));
									map.put("value", cur.getString(1));
									listType.add(map);
								}
							}
							cur.close();
						}
						cur = database.rawQuery("select id from tb_food_list" + condition, null);
						if (cur != null) {
							// The total number of matches, shown in the title after a replace.
							count = cur.getCount();
						}
						cur.close();
						cur = database.rawQuery(
								"select id,name,address,pic_url,per_price+0 per_price,distance,score+0 score from tb_food_list"
										+ condition + " limit " + (page - 1) * 20 + ",20", null);
						List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
						while (cur.moveToNext()) {
							HashMap<String, String> map = new HashMap<String, String>();
							for (int i = 0; i < cur.getColumnCount(); i++) {
								// Each row becomes a map from column name to string value, which
								// is what the adapters read.
								map.put(cur.getColumnName(i), cur.getString(i));
							}
							list.add(map);
						}
						cur.close();
						msg.obj = list;
						msg.what = 1;
						msg.arg1 = action;
					} catch (Exception e) {
						// On failure the exception travels in msg.obj, and the Handler only
						// switches the preload fragment to its error state.
						msg.obj = e;
						msg.what = -1;
						msg.arg1 = action;
					}
				} else if (catalog == 0) {
					try {
						List<HashMap<String, String>> list = appContext.getFoodActList(page);
						msg.obj = list;
						msg.what = 1;
						msg.arg1 = action;
					} catch (Exception e) {
						msg.obj = e;
						msg.what = -1;
						msg.arg1 = action;
					}
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Same category load as in loadData, run on the UI thread when the type dialog opens first.
	 */
	private void getType() {
		if (listType.size() == 0) {
			Cursor cur = database.rawQuery("select id,name from tb_food_cates where pid!=0", null);
			if (cur != null) {
				HashMap<String, String> def = new HashMap<String, String>();
				def.put("key", "-1");
				def.put("value", "全部");
				listType.add(def);
				while (cur.moveToNext()) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("key", cur.getString(0));
					map.put("value", cur.getString(1));
					listType.add(map);
				}
			}
			cur.close();
		}
	}

	@Override
	public void onLoadMore(View view) {
		int pageSize = 20;
		if (catalog == 0)
			pageSize = 10;
		// The next page is derived from how many rows are loaded. For example, 40 shops at 20 per
		// page gives page 3, and action 3 appends it.
		loadData(mHandler, listData.size() / pageSize + 1, 3);
	}

	private void onLocation() {

		if (loading == null) {
			loading = new LoadingDialog(this);
			// Cancelling the loading dialog stops location updates, so no reload follows.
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
			// The location client belongs to the application. The listener is registered only
			// once, and onDestroy removes it.
			mLocationClient = ((AppContext) getApplication()).mLocationClient;
			mLocationListener = new BDLocationListener() {

				@Override
				public void onReceiveLocation(BDLocation location) {
					// Distances are recomputed from the new fix before the reload, so the distance
					// order is based on it.
					appContext.updateFoodDistance(new DBManager(appContext).openDatabase(),
							location.getLongitude(), location.getLatitude());
					if (loading.isShowing())
						loading.dismiss();
					UIHelper.ToastMessage(FoodActivity.this, location.getAddrStr(), 4000);
					appContext.setCityName(location.getCity());
					appContext.setLat(location.getLatitude());
					appContext.setLon(location.getLongitude());
					// Reloads page 1 with the new position, then stops the client so it reports
					// only one fix.
					loadData(mHandler, 1, 1);
					mLocationClient.stop();
				}
			};
			mLocationClient.registerLocationListener(mLocationListener);
		}
		mLocationClient.start();
	}

	public void onFilterType(View view) {
		// Both filter dialogs switch to shop mode, because filters apply only to the SQL query.
		catalog = 1;
		if (listType.isEmpty())
			getType();
		if (typeDialog == null) {
			typeDialog = new FilterTypeDialog(this);
			typeDialog.setHeaderTitle("类型");
			typeDialog.setListData(listType);
			typeDialog.setOnOkBtnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					try {
						// Key "-1" is the "all" entry, so it clears the category filter.
						if (typeDialog.current_key.equalsIgnoreCase("-1")) {
							filterType = "";
						} else {
							filterType = typeDialog.current_key;
						}
						loadData(mHandler, 1, 1);
					} catch (Exception e) {

					}
					typeDialog.cancel();
				}
			});
		}
		typeDialog.show();
	}

	public void onFilterSort(View view) {
		catalog = 1;
		if (sortDialog == null) {
			sortDialog = new FilterSortDialog(this);
			final List<String> data = Arrays.asList(getResources().getStringArray(R.array.food_sort));
			sortDialog.setListData(data);
			sortDialog.setOnOkBtnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// This placeholder value is overwritten for positions 0 to 4. Adding "+0" to a
					// column makes SQLite sort it as a number.
					filterSort = data.get(sortDialog.current_position);
					sortDialog.cancel();
					switch (sortDialog.current_position) {
					case 0:
						filterSort = "";
						break;
					case 1:
						filterSort = "distance+0.000000 asc";
						// Distance sorting needs a location fix first, so this case reloads from
						// the location listener rather than here.
						onLocation();
						break;
					case 2:
						filterSort = " score desc";
						break;
					case 3:
						filterSort = " per_price+0 asc";
						break;
					case 4:
						filterSort = " per_price+0 desc";
						break;
					}
					if (sortDialog.current_position != 1)
						loadData(mHandler, 1, 1);
				}
			});
		}
		sortDialog.show();
	}

	public void onPhone(View view) {
		if (phoneDialog == null) {
			phoneDialog = new TelphoneListDialog(this, Constant.PHONE_LIST_TYPE_FOOD);
			phoneDialog.setHeaderTitle("美食电话");
		}
		phoneDialog.show();

	}

	public void onSearch(View view) {
		try {
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("search_type", Constant.SEARCH_TYPE_FOOD);
			// Request code 100 is checked in onActivityResult.
			startActivityForResult(intent, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onReload(View view) {
		loadData(mHandler, 1, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code must also be 100. Empty keywords leave the current list unchanged.
		if (requestCode == 100 && resultCode == 100 && data != null) {
			keywords = data.getStringExtra("keywords");
			if (!StringUtils.isEmpty(keywords))
				loadData(mHandler, 1, 1);
		}
	}

	public void onShowAct(View view) {
		// Toggles between the two modes. Any value other than 1 switches to 1.
		if (catalog == 1)
			catalog = 0;
		else
			catalog = 1;
		loadData(mHandler, 1, 1);
	}

	@Override
	public void onBack(View view) {
		// While a search is active, back clears the keywords and reloads the full list instead of
		// leaving the screen.
		if (!StringUtils.isEmpty(keywords)) {
			if (!StringUtils.isEmpty(keywords))
				keywords = "";
			loadData(mHandler, 1, 1);
		} else {
			super.onBack(view);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {
		// Location updates are stopped whenever the screen leaves the foreground.
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		super.onPause();
		MobclickAgent.onPause(this);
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
		// The client is the app's, so its listener must not outlive this screen.
		if (mLocationClient != null) {
			mLocationClient.unRegisterLocationListener(mLocationListener);
		}
		super.onDestroy();
		// Removes this activity from the app's activity stack.
		AppManager.getAppManager().finishActivity(this);
	}
}
