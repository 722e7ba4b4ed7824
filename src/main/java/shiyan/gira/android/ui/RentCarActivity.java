/*
 * Lists rental cars or rental companies from a local SQLite database, twenty rows per page, behind
 * a loading placeholder. loadData runs each query on a new thread and posts the rows to the
 * handler from getLvHandler. That handler appends to or replaces listData, swaps in the adapter
 * for the list kind when it changed, and updates the title count and footer button. It also
 * removes the placeholder. Filter dialogs, search results and the back button change the shared
 * filter fields and restart at page 1; load more and reload fetch the next page of whichever list
 * is showing.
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.adapter.ListViewCarAdapter;
import shiyan.gira.android.adapter.ListViewCarCompanyAdapter;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.FilterSortDialog;
import shiyan.gira.android.widget.FilterTypeDialog;

public class RentCarActivity extends BaseFragmentActivity {
	/**
	 * Sent as Message.what to tell the handler which list the rows belong to; loadData also uses
	 * it to pick the query.
	 */
	private static final int LIST_TYPE_CAR = 0x100;
	private static final int LIST_TYPE_COMPANY = 0x200;

	private AppContext appContext;
	private TextView header;
	private List<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
	/**
	 * Type filter options, filled on a car load while empty: 全部 with key -1 first, then the
	 * categories, then 租车公司 with key 100 last.
	 */
	private List<HashMap<String, String>> listType = new ArrayList<HashMap<String, String>>();
	private ListView listView;
	private BaseAdapter adapter;
	private SQLiteDatabase database;
	private DBManager db;
	private TextView loadMoreBtn;

	/**
	 * Total matching rows; the worker thread sets it before posting its message, and the handler
	 * shows it in the title.
	 */
	private int count;
	private PreloadFragment preLoadingFg;
	private Handler mHandler;
	private FilterTypeDialog priceDialog;
	private FilterSortDialog sortDialog;
	private FilterTypeDialog typeDialog;
	/**
	 * Search text and filters used only by the car query; empty means no condition. filterPrice
	 * and filterSort are SQL fragments appended to the query text.
	 */
	private String keywords = "";
	private String filterType = "";
	private String filterPrice = "";
	private String filterSort = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rentcar);
		appContext = (AppContext) getApplication();
		mHandler = getLvHandler();
		db = new DBManager(this);
		database = db.openDatabase();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		preLoadingFg = new PreloadFragment();
		// The placeholder covers the list container until a successful message removes it.
		ft.add(R.id.list_container, preLoadingFg).commit();
		initView();
	}

	private void initView() {
		header = (TextView) findViewById(R.id.tvTitle);
		header.setText("十堰租车");
		header.setClickable(true);
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps back to the top only when more than one page (20 rows) is loaded.
				if (listView != null && listData.size() > 20) {
					listView.setSelection(0);
				}
			}
		});
		listView = (ListView) findViewById(R.id.xListView);
		try {
			View headerView = LayoutInflater.from(this).inflate(
					R.layout.layout_list_top_ads, null);
			final List<HashMap<String, String>> listAds = appContext
					.getListAds("zuche");
			if (listAds.size() > 0) {
				LinearLayout adsView = (LinearLayout) headerView
						.findViewById(R.id.ads);
				DisplayMetrics outMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
				// At most two ads are shown; a color such as 0xFF8800 is rewritten to #FF8800 so
				// Color.parseColor accepts it.
				for (int i = 0; i < listAds.size() && i < 2; i++) {
					TextView tv = (TextView) LayoutInflater.from(this).inflate(
							R.layout.layout_ad_text, null);
					tv.setTextColor(Color.parseColor(listAds.get(i)
							.get("color").replaceFirst("0x", "#")));
					tv.setText(listAds.get(i).get("title"));
					final String url = listAds.get(i).get("url");
					if (!StringUtils.isEmpty(url)) {
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								UIHelper.showAds(RentCarActivity.this, url, 0);
							}
						});
					}
					adsView.addView(tv);
				}
				listView.addHeaderView(headerView);
			}
		} catch (Exception e) {
			// Any exception in this block, such as a color that does not parse, skips
			// addHeaderView, so the list shows no ad header.
			e.printStackTrace();
		}

		View footerView = LayoutInflater.from(this).inflate(
				R.layout.layout_listview_footer, null);
		loadMoreBtn = (TextView) footerView.findViewById(R.id.load_more_btn);
		// Header and footer are added before setCarView calls setAdapter, which older ListView
		// versions require.
		listView.addFooterView(footerView);

		setCarView();
	}

	/**
	 * Shows the price and sort buttons, binds a new car adapter to the shared listData, and starts
	 * a page-1 refresh. The handler also calls it when a car result arrives while the company
	 * adapter is set.
	 */
	private void setCarView() {
		findViewById(R.id.search_price).setVisibility(View.VISIBLE);
		findViewById(R.id.search_order).setVisibility(View.VISIBLE);
		adapter = new ListViewCarAdapter(this, listData,
				R.layout.layout_listview_car);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
				try {
					if (view instanceof ViewGroup) {
						// The car id comes from the tag on the row's title view; rows lacking that
						// view or tag are ignored.
						View v = view.findViewById(R.id.listitem_car_title);
						if (v != null && v.getTag() != null) {
							UIHelper.showCarWebDetail(RentCarActivity.this,
									StringUtils.toInt(v.getTag()), false);
						}
					}
				} catch (Exception e) {
				}
			}
		});
		loadData(mHandler, 1, 1, LIST_TYPE_CAR);
	}

	/**
	 * Hides the price and sort buttons, whose filters only feed the car query, and starts a page-1
	 * company refresh.
	 */
	private void setCompanyView() {
		findViewById(R.id.search_price).setVisibility(View.GONE);
		findViewById(R.id.search_order).setVisibility(View.GONE);
		adapter = new ListViewCarCompanyAdapter(this, listData,
				R.layout.layout_listview_car_company);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
				try {
					if (view instanceof ViewGroup) {
						View v = view.findViewById(R.id.listitem_name);
						if (v != null && v.getTag() != null) {
							UIHelper.showCarCompanyWebDetail(
									RentCarActivity.this,
									StringUtils.toInt(v.getTag()));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		loadData(mHandler, 1, 1, LIST_TYPE_COMPANY);
	}

	/**
	 * The Handler is created in onCreate, so it runs on that thread and all list and view changes
	 * happen there.
	 */
	private Handler getLvHandler() {
		return new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				try {
					List<HashMap<String, String>> addToList = (List<HashMap<String, String>>) msg.obj;
					switch (msg.what) {
					case LIST_TYPE_CAR:
						preLoadingFg.setState(RentCarActivity.this
								.getSupportFragmentManager().beginTransaction(),
								PreloadFragment.LOAD_SUCCESS);
						// arg1 of 1 is a refresh that empties the list first; 3, from load more or
						// reload, appends.
						switch (msg.arg1) {
						case 1:
							// refresh:
							listData.clear();
							break;
						default:
							break;
						}
						if (adapter instanceof ListViewCarAdapter) {
							listData.addAll(addToList);
						} else {
							listData.clear();
							listData.addAll(addToList);
							setCarView();
						}
						header.setText("十堰租车(" + count + "台)");
						adapter.notifyDataSetChanged();
						// Fewer than 20 rows means the last page was reached. With 35 matches the
						// loads return 20 then 15, and the second one disables the button. With
						// exactly 40 matches a third, empty load is needed before the button is
						// disabled.
						if (addToList.size() < 20) {
							loadMoreBtn.setText("已显示全部");
							loadMoreBtn.setClickable(false);
						} else {
							loadMoreBtn.setText("显示下20条");
							loadMoreBtn.setClickable(true);
						}
						break;
					case LIST_TYPE_COMPANY:
						preLoadingFg.setState(RentCarActivity.this
								.getSupportFragmentManager().beginTransaction(),
								PreloadFragment.LOAD_SUCCESS);
						switch (msg.arg1) {
						case 1:
							// refresh:
							listData.clear();
							break;
						default:
							break;
						}
						if (adapter instanceof ListViewCarCompanyAdapter) {
							listData.addAll(addToList);
						} else {
							listData.clear();
							listData.addAll(addToList);
							setCompanyView();
						}
						header.setText("十堰租车公司(" + count + "家)");
						adapter.notifyDataSetChanged();
						if (addToList.size() < 20) {
							loadMoreBtn.setText("已显示全部");
							loadMoreBtn.setClickable(false);
						} else {
							loadMoreBtn.setText("显示下20条");
							loadMoreBtn.setClickable(true);
						}
						break;
					// A LOAD_ERROR message from loadData flips the placeholder to its other view.
					case PreloadFragment.LOAD_ERROR:
						preLoadingFg.setState(RentCarActivity.this
								.getSupportFragmentManager().beginTransaction(),
								PreloadFragment.LOAD_ERROR);
						break;
					}
				} catch (Exception e) {
					// A failure while applying the rows, such as obj not being a list, is also
					// shown as a load error.
					preLoadingFg.setState(RentCarActivity.this
							.getSupportFragmentManager().beginTransaction(),
							PreloadFragment.LOAD_ERROR);
				}
			}
		};
	}

	/**
	 * page is 1-based and becomes an offset: page 3 gives limit 40,20. action is passed through as
	 * arg1, and type picks both the query and Message.what.
	 */
	private void loadData(final Handler mHandler, final int page,
			final int action, final int type) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					List<HashMap<String, String>> list = null;
					String sql = "";
					list = new ArrayList<HashMap<String, String>>();
					// bound values for the "?" placeholders in the condition
					List<String> args = new ArrayList<String>();
					Cursor cur;
					switch (type) {
					case LIST_TYPE_CAR:
						// where 1=1 lets every optional clause start with and.
						String condition = " where 1=1";
						if (!StringUtils.isEmpty(filterType)) {
							condition += " and type like ?";
							args.add("%" + filterType + "%");
						}
						if (!StringUtils.isEmpty(keywords)) {
							condition += " and (name like ? or zc_name like ?)";
							args.add("%" + keywords + "%");
							args.add("%" + keywords + "%");
						}
						if (!StringUtils.isEmpty(filterPrice)) {
							// price+0 makes SQLite compare price as a number, with filterPrice
							// such as " between 200 and 300".
							condition += " and price+0 " + filterPrice;
						}
						if (!StringUtils.isEmpty(filterSort)) {
							// The order by goes into condition, so the count query carries it too,
							// and the limit is appended after it.
							condition += " order by " + filterSort;
						}
						// The type list is built only while it is empty, so later loads reuse it.
						if (listType.size() == 0) {
							cur = database
									.rawQuery(
											"select id,name from tb_rentcar_cates where pid!=0",
											null);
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
								HashMap<String, String> company = new HashMap<String, String>();
								company.put("key", "100");
								company.put("value", "租车公司");
								listType.add(company);
							}
							cur.close();
						}
						// The count uses the same condition and arguments, so it covers all pages,
						// not only this one.
						cur = database.rawQuery(
								"select id from tb_rentcar_list" + condition,
								args.toArray(new String[0]));
						if (cur != null) {
							count = cur.getCount();
						}
						cur.close();
						sql = "select * from tb_rentcar_list " + condition;
						break;
					case LIST_TYPE_COMPANY:
						// Company distances are updated from the current longitude and latitude
						// before the rows are read.
						appContext.updateCarCompanyDistance(database,
								appContext.getLon(), appContext.getLat());
						cur = database.rawQuery(
								"select id from tb_rentcar_company", null);
						if (cur != null) {
							count = cur.getCount();
						}
						cur.close();
						sql = "select * from tb_rentcar_company";
						break;
					}
					// For the company list args is empty, since only the car case adds bound
					// values.
					cur = database.rawQuery(sql + " limit "
							+ (page - 1) * 20 + "," + 20,
							args.toArray(new String[0]));
					while (cur.moveToNext()) {
						HashMap<String, String> map = new HashMap<String, String>();
						for (int i = 0; i < cur.getColumnCount(); i++) {
							map.put(cur.getColumnName(i), cur.getString(i));
						}
						list.add(map);
					}
					cur.close();
					msg.obj = list;
					msg.what = type;
					msg.arg1 = action;
				} catch (Exception e) {
					// Any exception in the queries becomes a LOAD_ERROR message that carries the
					// exception.
					msg.obj = e;
					msg.what = PreloadFragment.LOAD_ERROR;
					msg.arg1 = action;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public void onLoadMore(View v) {
		if (adapter instanceof ListViewCarCompanyAdapter) {
			// The next page follows from the rows already loaded: 40 rows give page 3, and action
			// 3 makes the handler append.
			loadData(mHandler, listData.size() / 20 + 1, 3, LIST_TYPE_COMPANY);
		} else {
			loadData(mHandler, listData.size() / 20 + 1, 3, LIST_TYPE_CAR);
		}
	}

	public void onFilterType(View view) {
		// The dialog is built once. Its listener reads current_key: -1 clears the type filter, 100
		// switches to the company list, and any other key is used as the type filter.
		if (typeDialog == null) {
			typeDialog = new FilterTypeDialog(this);
			typeDialog.setHeaderTitle("类型");
			typeDialog.setListData(listType);
			typeDialog
					.setOnOkBtnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								if (typeDialog.current_key
										.equalsIgnoreCase("-1")) {
									filterType = "";
									loadData(mHandler, 1, 1, LIST_TYPE_CAR);
								} else if (typeDialog.current_key
										.equalsIgnoreCase("100")) {
									filterType = "";
									loadData(mHandler, 1, 1, LIST_TYPE_COMPANY);
								} else {
									filterType = typeDialog.current_key;
									loadData(mHandler, 1, 1, LIST_TYPE_CAR);
								}
							} catch (Exception e) {
							}
							typeDialog.cancel();
						}
					});
		}
		typeDialog.show();
	}

	public void onFilterPrice(View view) {
		if (priceDialog == null) {
			priceDialog = new FilterTypeDialog(this);
			priceDialog.setHeaderTitle("价格");
			List<String> data = Arrays.asList(getResources().getStringArray(
					R.array.car_price));
			priceDialog.setListData(data);
			priceDialog
					.setOnOkBtnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Each position maps to a price range clause. A position outside 0 to
							// 5 leaves the previous filter in place.
							switch (priceDialog.current_position) {
							case 0:
								filterPrice = "";
								break;
							case 1:
								filterPrice = " between 0 and 200";
								break;
							case 2:
								filterPrice = " between 200 and 300";
								break;
							case 3:
								filterPrice = " between 300 and 400";
								break;
							case 4:
								filterPrice = " between 400 and 500";
								break;
							case 5:
								filterPrice = " > 500";
								break;
							}
							priceDialog.cancel();
							loadData(mHandler, 1, 1, LIST_TYPE_CAR);
						}
					});
		}
		priceDialog.show();
	}

	public void onFilterSort(View view) {
		if (sortDialog == null) {
			sortDialog = new FilterSortDialog(this);
			final List<String> data = Arrays.asList(getResources().getStringArray(
					R.array.car_sort));
			sortDialog.setListData(data);
			sortDialog
					.setOnOkBtnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Positions 0 to 2 replace the picked text with an order by clause;
							// for other positions the array entry itself stays as the sort text.
							filterSort = data.get(sortDialog.current_position);
							sortDialog.cancel();
							switch (sortDialog.current_position) {
							case 0:
								filterSort = "";
								break;
							case 1:
								filterSort = "price+0 asc";
								break;
							case 2:
								filterSort = "price+0 desc";
								break;
							}
							loadData(mHandler, 1, 1, LIST_TYPE_CAR);
						}
					});
		}
		sortDialog.show();
	}

	/**
	 * Runs the same next-page load as onLoadMore, appending with action 3.
	 */
	public void onReload(View view) {
		try {
			if (adapter instanceof ListViewCarCompanyAdapter) {
				loadData(mHandler, listData.size() / 20 + 1, 3,
						LIST_TYPE_COMPANY);
			} else {
				loadData(mHandler, listData.size() / 20 + 1, 3, LIST_TYPE_CAR);
			}
		} catch (Exception e) {
		}
	}

	public void onSearch(View view) {
		try {
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("search_type", Constant.SEARCH_TYPE_CAR);
			// Request code 100; onActivityResult reacts only when the result code is also 100.
			startActivityForResult(intent, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100 && resultCode == 100) {
			if (data != null) {
				// The keywords are stored even when empty, but only non-empty keywords start a
				// page-1 car reload.
				keywords = data.getStringExtra("keywords");
				if (!StringUtils.isEmpty(keywords)) {
					loadData(mHandler, 1, 1, LIST_TYPE_CAR);
				}
			}
		}
	}

	/**
	 * While a search is active, back clears it and reloads the full car list instead of leaving.
	 */
	public void onBack(View view) {
		if (!StringUtils.isEmpty(keywords)) {
			if (!StringUtils.isEmpty(keywords)) {
				keywords = "";
			}
			loadData(mHandler, 1, 1, LIST_TYPE_CAR);
		} else {
			super.onBack(view);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports session resume and pause to Umeng analytics.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
