/*
 * Shows a paged list of travel lines read from a local SQLite table, narrowed by a line type, a
 * sub-category key and a search keyword. loadData runs on a background thread. It fetches one page
 * of 20 rows, the total count and, when they are still empty, the three filter option lists, then
 * posts a Message to the handler from getLvHandler. On the UI thread that handler replaces or
 * appends rows, updates the title count and sets the footer button. The filter dialogs, the search
 * result and onBack all change the shared fields type, tagKey, tagValue and keywords, then reload
 * from page 1.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.adapter.ListViewLineAdapter;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.FilterTypeDialog;
import shiyan.gira.android.widget.TelphoneListDialog;

public class LineIndexActivity extends BaseFragmentActivity {
	private TextView header;
	private ListView listView;
	private ListViewLineAdapter adapter;
	private TextView loadMoreBtn;
	private DBManager db;
	private SQLiteDatabase database;
	/**
	 * listData backs the adapter. The other three lists hold the options for the three filter
	 * dialogs, and each starts with a "全部" entry whose key is empty.
	 */
	private List<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> listTheme = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> listPlace = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> listBlock = new ArrayList<HashMap<String, String>>();
	private Handler mHandler;
	private PreloadFragment preLoadingFg;
	private FilterTypeDialog nearbyFilterDialog;
	private FilterTypeDialog innerFilterDialog;
	private FilterTypeDialog outterFilterDialog;
	private TelphoneListDialog phoneDialog;
	/**
	 * When type is 0 the query adds no range condition; 3, 4 and 5 are set by the three filter
	 * dialogs and become "range=" in the query.
	 */
	private int type; // 0.热门线路 3.周边线路 4.境内线路 5.海外线路
	/**
	 * Total rows matching the current conditions across all pages; the loader thread writes it and
	 * the handler shows it in the title.
	 */
	private int count; // 总记录条数

	// 搜索关键词，默认为空，查询全部
	private String keywords = "";
	/**
	 * tagKey holds an id from tb_line_place that is matched against crange, and an empty value
	 * means no sub-filter; tagValue is the title text shown before the count.
	 */
	private String tagKey = "";
	private String tagValue = "热门线路";
	private AppContext appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_line);
		appContext = (AppContext) getApplication();
		// The handler is created before initView, because initView ends with the first loadData,
		// which posts to it.
		mHandler = getLvHandler(listView);
		db = new DBManager(this);
		// One database handle is opened here and shared by every loader thread.
		database = db.openDatabase();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		preLoadingFg = new PreloadFragment();
		// The preload fragment covers the list container; the handler switches it to state 1 on
		// success or -1 on failure.
		ft.add(R.id.list_container, preLoadingFg).commit();
		initView();
	}

	private void initView() {
		header = (TextView) findViewById(R.id.tvTitle);
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Tapping the title scrolls back to the top only when more than one page (over 20
				// rows) is loaded.
				if (listView != null && listData.size() > 20) {
					listView.setSelection(0);
				}
			}
		});
		listView = (ListView) findViewById(R.id.xListView);
		// 顶部广告
		try {
			View headerView = LayoutInflater.from(this).inflate(
					R.layout.layout_list_top_ads, null);
			List<HashMap<String, String>> listAds = appContext
					.getListAds("line");
			if (listAds.size() > 0) {
				LinearLayout adsView = (LinearLayout) headerView
						.findViewById(R.id.ads);
				// At most two ads are shown. A color such as "0xFF0000" becomes "#FF0000" so
				// Color.parseColor accepts it. A missing or malformed color throws, which jumps to
				// the catch below, so the ad header is then never added.
				for (int i = 0; i < listAds.size() && i < 2; i++) {
					TextView tv = (TextView) LayoutInflater.from(this)
							.inflate(R.layout.layout_ad_text, null);
					tv.setTextColor(Color.parseColor(listAds.get(i)
							.get("color").replaceFirst("0x", "#")));
					tv.setText(listAds.get(i).get("title"));
					final String url = listAds.get(i).get("url");
					// Only ads with a non-empty url get a click handler.
					if (!StringUtils.isEmpty(url))
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								UIHelper.showAds(LineIndexActivity.this, url, Constant.AD_TYPE_COMMON);
							}
						});
					adsView.addView(tv);
				}
				// The header is added only when ads exist. Header and footer are both added before
				// setAdapter, which older ListView versions require.
				listView.addHeaderView(headerView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		View footerView = LayoutInflater.from(this).inflate(
				R.layout.layout_listview_footer, null);
		loadMoreBtn = (TextView) footerView.findViewById(R.id.load_more_btn);
		listView.addFooterView(footerView);
		adapter = new ListViewLineAdapter(this, listData,
				R.layout.layout_listview_line_item);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				try {
					if (view instanceof ViewGroup) {
						// The line id is read from the tag on the row's title view. Header and
						// footer rows lack that view or tag, so clicks on them do nothing.
						View v = view.findViewById(R.id.listitem_line_title);
						if (v != null && v.getTag() != null) {
							UIHelper.showLineWebDetail(LineIndexActivity.this,
									StringUtils.toInt(v.getTag()), false);
						}
					}
				} catch (Exception e) {
				}
			}
		});
		loadData(mHandler, 1, 1);
	}

	private Handler getLvHandler(final ListView listview) {
		return new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					preLoadingFg.setState(getSupportFragmentManager()
							.beginTransaction(), 1);
					List<HashMap<String, String>> addToList = (List<HashMap<String, String>>) msg.obj;
					// 数据处理
					switch (msg.arg1) {
					// Action 1 (reload) clears the list first, while action 3 (load more) appends.
					// For example, 45 matching rows arrive as 20, 20 and 5.
					case 1: // 初始化
						listData.clear();// 先清除原有数据
						break;
					}
					listData.addAll(addToList);
					header.setText(tagValue + "(" + count + "条)");
					adapter.notifyDataSetChanged();
					// A short page means the last one was reached. With exactly 40 rows the second
					// page is full, so the button stays active, and the next load returns 0 rows
					// and disables it.
					if (addToList.size() < 20) {
						loadMoreBtn.setText("已显示全部");
						loadMoreBtn.setClickable(false);
					} else {
						loadMoreBtn.setText("显示下20条");
						loadMoreBtn.setClickable(true);
					}
					break;
				// On failure only the fragment state changes, and rows already loaded stay in
				// listData.
				case -1: // 有异常﹑提示用户重新加载
					preLoadingFg.setState(getSupportFragmentManager()
							.beginTransaction(), -1);
					break;
				}
			}
		};
	}

	/**
	 * 线程加载数据
	 * 
	 * @param page
	 *            页码，每页20条
	 * @param action
	 *            1：重新加载 3：加载更多
	 */
	private void loadData(final Handler mHandler, final int page,
			final int action) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// "1=1" lets every later condition start with " and".
					String condition = " where 1=1 ";
					List<String> args = new ArrayList<String>();
					if (type != 0) { // 有线路类型查询条件
						condition += " and range=" + type;
					}
					if (!StringUtils.isEmpty(tagKey)) {
						condition += " and crange=" + tagKey;
					}
					if (!StringUtils.isEmpty(keywords)) {
						condition += " and title like ?";
						args.add("%" + keywords + "%");
					}
					// Only keywords is passed as a bound parameter. The same args serve the count
					// query too, because both queries use the same condition.
					String[] selectionArgs = args.toArray(new String[args.size()]);
					Cursor cur = database
							.rawQuery(
									"select * from tb_line "
											+ condition
											+ " order by date(`enddate`) desc limit "
											+ ((page - 1) * 20) + ",20", selectionArgs);
					List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
					while (cur.moveToNext()) {
						HashMap<String, String> map = new HashMap<String, String>();
						// Every column is stored as a string under its column name.
						for (int i = 0; i < cur.getColumnCount(); i++) {
							map.put(cur.getColumnName(i), cur.getString(i));
						}
						list.add(map);
					}
					cur.close();
					// 获取总记录条数
					cur = database.rawQuery(
							"select id from tb_line " + condition, selectionArgs);
					if (cur != null) {
						count = cur.getCount(); // 获得总记录数
					}
					cur.close();
					// 周边线路主题
					if (listTheme.size() == 0) {
						cur = database
								.rawQuery(
										"select id,name from tb_line_place where pid=3;",
										null);
						if (cur != null) {
							HashMap<String, String> def = new HashMap<String, String>();
							def.put("key", "");
							def.put("value", "全部");
							listTheme.add(def);
							while (cur.moveToNext()) {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("key", cur.getString(0));
								map.put("value", cur.getString(1));
								listTheme.add(map);
							}
						}
						cur.close();
					}
					// 境内城市
					if (listPlace.size() == 0) {
						cur = database
								.rawQuery(
										"select id,name from tb_line_place where pid=4;",
										null);
						if (cur != null) {
							HashMap<String, String> def = new HashMap<String, String>();
							def.put("key", "");
							def.put("value", "全部");
							listPlace.add(def);
							while (cur.moveToNext()) {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("key", cur.getString(0));
								map.put("value", cur.getString(1));
								listPlace.add(map);
							}
						}
						cur.close();
					}
					// 海外地点
					if (listBlock.size() == 0) {
						cur = database
								.rawQuery(
										"select id,name from tb_line_place where pid=5;",
										null);
						if (cur != null) {
							HashMap<String, String> def = new HashMap<String, String>();
							def.put("key", "");
							def.put("value", "全部");
							listBlock.add(def);
							while (cur.moveToNext()) {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("key", cur.getString(0));
								map.put("value", cur.getString(1));
								listBlock.add(map);
							}
						}
						cur.close();
					}
					// A success message carries the rows in obj; a failure message carries the
					// exception with what -1. Both keep the action in arg1 so the handler knows
					// whether to clear.
					msg.obj = list;
					msg.what = 1;
					msg.arg1 = action;
				} catch (Exception e) {
					msg.obj = e;
					msg.what = -1;
					msg.arg1 = action;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	// 加载更多
	@Override
	public void onLoadMore(View view) {
		// The next page comes from the rows already loaded: 40 rows means page 3.
		loadData(mHandler, (listData.size() / 20) + 1, 3);
	}

	// 重新加载
	public void onReload(View view) {
		loadData(mHandler, 1, 1);
	}

	public void onNearbyTravel(View view) { // 周边线路筛选
		// The dialog is built once and reused, so it keeps its last selection between openings.
		if (nearbyFilterDialog == null) {
			nearbyFilterDialog = new FilterTypeDialog(this);
			nearbyFilterDialog.setHeaderTitle("主题");
			nearbyFilterDialog.setListData(listTheme);
			nearbyFilterDialog.setOnOkBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// An empty key means "全部" was picked. This clears tagKey but keeps type 3,
						// so every nearby line is listed.
						if (StringUtils.isEmpty(nearbyFilterDialog.current_key)) {
							tagKey = "";
							tagValue = "全部周边线路";
						} else {
							tagKey = nearbyFilterDialog.current_key;
							tagValue = listTheme
									.get(nearbyFilterDialog.current_position)
									.get("value").toString();
						}
						type = 3;
						// Only one sub-filter applies at a time, so the other dialogs are reset to
						// their first entry.
						if (innerFilterDialog != null) {
							innerFilterDialog.current_position = 0;
						}
						if (outterFilterDialog != null) {
							outterFilterDialog.current_position = 0;
						}
						loadData(mHandler, 1, 1);
					} catch (Exception e) {
					}
					// The dialog is closed even if applying the filter threw.
					nearbyFilterDialog.cancel();
				}
			});
		}
		nearbyFilterDialog.show();
	}

	/**
	 * Works the same as the nearby filter, but uses listPlace and type 4.
	 */
	public void onInnerTravel(View view) {// 境内线路筛选
		if (innerFilterDialog == null) {
			innerFilterDialog = new FilterTypeDialog(this);
			innerFilterDialog.setHeaderTitle("城市");
			innerFilterDialog.setListData(listPlace);
			innerFilterDialog.setOnOkBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						if (StringUtils.isEmpty(innerFilterDialog.current_key)) {
							tagKey = "";
							tagValue = "全部境内线路";
						} else {
							tagKey = innerFilterDialog.current_key;
							tagValue = listPlace
									.get(innerFilterDialog.current_position)
									.get("value").toString();
						}
						type = 4;
						if (nearbyFilterDialog != null) {
							nearbyFilterDialog.current_position = 0;
						}
						if (outterFilterDialog != null) {
							outterFilterDialog.current_position = 0;
						}
						loadData(mHandler, 1, 1);
					} catch (Exception e) {
					}
					innerFilterDialog.cancel();
				}
			});
		}
		innerFilterDialog.show();
	}

	/**
	 * Works the same as the nearby filter, but uses listBlock and type 5.
	 */
	public void onOutterTravel(View view) {// 海外线路筛选
		if (outterFilterDialog == null) {
			outterFilterDialog = new FilterTypeDialog(this);
			outterFilterDialog.setHeaderTitle("海外");
			outterFilterDialog.setListData(listBlock);
			outterFilterDialog.setOnOkBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						if (StringUtils.isEmpty(outterFilterDialog.current_key)) {
							tagKey = "";
							tagValue = "全部海外线路";
						} else {
							tagKey = outterFilterDialog.current_key;
							tagValue = listBlock
									.get(outterFilterDialog.current_position)
									.get("value").toString();
						}
						type = 5;
						if (nearbyFilterDialog != null) {
							nearbyFilterDialog.current_position = 0;
						}
						if (innerFilterDialog != null) {
							innerFilterDialog.current_position = 0;
						}
						loadData(mHandler, 1, 1);
					} catch (Exception e) {
					}
					outterFilterDialog.cancel();
				}
			});
		}
		outterFilterDialog.show();
	}

	public void onPhone(View view) {// 电话咨询
		if (phoneDialog == null) {
			phoneDialog = new TelphoneListDialog(this, Constant.PHONE_LIST_TYPE_LINE);
			phoneDialog.setHeaderTitle("线路电话");
		}
		phoneDialog.show();
	}

	public void onSearch(View view) {
		try {
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("search_type", Constant.SEARCH_TYPE_LINE);
			// The result is handled only when both the request code and the result code are 100.
			startActivityForResult(intent, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100 && resultCode == 100 && data != null) {
			keywords = data.getStringExtra("keywords");// 获取搜索关键词
			// keywords is overwritten by the result, but the list reloads only for a non-empty
			// keyword.
			if (!StringUtils.isEmpty(keywords)) {
				loadData(mHandler, 1, 1);
			}
		}
	}

	@Override
	public void onBack(View view) {
		// Back removes one layer at a time: first the keyword, then the tag filter. It leaves the
		// screen only when neither is set, and a type with an empty tagKey does not hold it back.
		if (StringUtils.isEmpty(keywords) && StringUtils.isEmpty(tagKey)) {
			// 无搜索及筛选条件时,执行标准的回退
			super.onBack(view);
		} else {
			if (!StringUtils.isEmpty(keywords)) {
				keywords = "";
			} else if (!StringUtils.isEmpty(tagKey)) {
				tagKey = "";
				tagValue = "热门线路";
				if (nearbyFilterDialog != null && type == 3) {
					nearbyFilterDialog.current_position = 0;
				}
				if (innerFilterDialog != null && type == 4) {
					innerFilterDialog.current_position = 0;
				}
				if (outterFilterDialog != null && type == 5) {
					outterFilterDialog.current_position = 0;
				}
				// Resetting type to 0 drops the range condition, which matches the "热门线路" title
				// set above.
				type = 0;
			}
			// 清除条件后,重新加载数据
			loadData(mHandler, 1, 1);
		}
	}

	public void onResume() {
		super.onResume();
		// The Umeng analytics calls are paired here and in onPause, so that each visible period of
		// the screen is recorded.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
