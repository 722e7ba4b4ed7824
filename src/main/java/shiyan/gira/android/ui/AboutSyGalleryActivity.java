/*
 * Lists the photo groups of one block, reading table tb_city_file for the id passed as "block_id".
 * On create, two worker threads start: loadSy asks AppContext for banner data when the id is one
 * of three known ids, and loadData builds one entry per category with its rows. Both post to one
 * main-thread Handler, which switches on what: -1 shows the error state, 1 swaps in the list, and
 * 2 fills and shows the header banner. onReload puts the preload fragment back to state 0 and runs
 * loadData again.
 */
package shiyan.gira.android.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.R;
import shiyan.gira.android.adapter.ListViewIntroGalleryAdapter;
import shiyan.gira.android.utils.BitmapManager;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.StringUtils;

public class AboutSyGalleryActivity extends BaseFragmentActivity {
	private ListView lv;
	private ImageView topAds;

	private Handler mHandler;
	private ListViewIntroGalleryAdapter mAdapter;

	private DBManager db;
	private SQLiteDatabase database;
	private PreloadFragment preLoadingFg;
	private String id;
	/**
	 * Banner fields merged in with putAll, then read again when the banner is clicked.
	 */
	private HashMap<String, String> insy = new HashMap<String, String>();
	/**
	 * The same list object the adapter holds; the handler refills it in place so the adapter sees
	 * the new rows.
	 */
	private List<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();

	private AppContext appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_intro_gallery);
		appContext = (AppContext) getApplication();
		id = getIntent().getStringExtra("block_id");

		db = new DBManager(this);
		// Opened here for the first load; each loadData closes it at the end and reopens it when
		// needed.
		database = db.openDatabase();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		preLoadingFg = new PreloadFragment();
		// The preload fragment covers the list until the handler sets its state.
		ft.add(R.id.list_container, preLoadingFg).commit();

		initHeaderView();
		initContentView();

		// Must come after initContentView, because the handler keeps the adapter passed in here
		// and would get null before it is built.
		mHandler = getLvHandler(mAdapter);
		// 初始化获取"走进十堰"数据
		loadSy(mHandler, id);
		// 初始化数据
		loadData(mHandler, id);
	}

	private void initHeaderView() {
		TextView titleTv = (TextView) findViewById(R.id.tvTitle);
		titleTv.setText("\u76f8\u518c");
		titleTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the title jumps to the first row, which is the banner header.
				lv.setSelection(0);
			}
		});
	}

	private void initContentView() {
		lv = (ListView) findViewById(R.id.listView);

		// 头banner
		LayoutInflater ll = LayoutInflater.from(this);
		LinearLayout inflate = (LinearLayout) ll.inflate(R.layout.layout_image_ads, null);
		topAds = (ImageView) inflate.findViewById(R.id.ad);
		// The header is added before setAdapter, which older ListView versions require.
		lv.addHeaderView(inflate);

		mAdapter = new ListViewIntroGalleryAdapter(this, listData, R.layout.layout_listview_intro_gallery, id);
		lv.setAdapter(mAdapter);
	}

	private Handler getLvHandler(final BaseAdapter adapter) {
		return new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// -1 marks a failed load, 1 carries the list, and 2 carries banner data from
				// loadSy.
				case -1:
					preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), -1);
					break;
				case 1:
					preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), 1);

					// Clear then addAll replaces the rows while keeping the list object the
					// adapter holds.
					listData.clear();
					listData.addAll((List<HashMap<String, Object>>) msg.obj);
					adapter.notifyDataSetChanged();
					break;
				case 2:
					try {
						insy.putAll((HashMap<String, String>) msg.obj);

						if (!insy.isEmpty()) {
							// 导航图
							String image_url = insy.get("image");
							if (!StringUtils.isEmpty(image_url) && image_url.startsWith("http://"))
								new BitmapManager().loadBitmap(image_url, topAds);

							// 导航图点击事件
							topAds.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									UIHelper.showCommonHtml(AboutSyGalleryActivity.this, insy.get("list_url"), 4);
								}
							});
							topAds.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
					}
					break;
				}
			}
		};
	}

	private void loadData(final Handler mHandler, final String id) {
		new Thread() {
			public void run() {
				Message msg = new Message();

				try {
					List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
					// The end of each load closes the database, so a later load opens it again.
					if (!database.isOpen())
						database = db.openDatabase();

					// First pass: the distinct category names of the block, in alias order; each
					// becomes a map whose "tag" is the name, or the text "null" when the name is
					// empty or NULL.
					Cursor cur = database.rawQuery("select distinct cate_name from tb_city_file where pno=? order by alias asc", new String[] { String.valueOf(id) });
					if (cur != null)
						while (cur.moveToNext()) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							if (StringUtils.isEmpty(cur.getString(0)))
								map.put("tag", "null");
							else
								map.put("tag", cur.getString(0));
							list.add(map);
						}
					cur.close();

					// Second pass: for each category, its rows are read in listorder order.
					for (int i = 0; i < list.size(); i++) {
						String tag = list.get(i).get("tag").toString();
						String search = tag;
						// The "null" tag is searched as an empty string, which also finds a NULL
						// category. With no wildcard, LIKE matches the whole name, ignoring ASCII
						// case.
						if (tag.equalsIgnoreCase("null"))
							search = "";

						cur = database.rawQuery("select title,url,tid from tb_city_file where pno=? and ifnull(cate_name,'') like ? order by listorder asc", new String[] { String.valueOf(id), search });
						if (cur != null) {
							List<HashMap<String, String>> llist = new ArrayList<HashMap<String, String>>();

							while (cur.moveToNext()) {
								HashMap<String, String> tmp = new HashMap<String, String>();

								// Keys are the column names, so each row map holds title, url and
								// tid.
								tmp.put(cur.getColumnName(0), cur.getString(0));
								tmp.put(cur.getColumnName(1), cur.getString(1));
								tmp.put(cur.getColumnName(2), cur.getString(2));
								llist.add(tmp);
							}

							// An entry ends up like {"tag": name, "list": [row maps]}, the shape
							// the adapter is given.
							list.get(i).put("list", llist);
						}
						cur.close();
					}

					// Closed after both passes; any exception above skips this and posts -1 with
					// the exception as obj.
					db.closeDatabase();
					msg.obj = list;
					msg.what = 1;
				} catch (Exception e) {
					msg.obj = e;
					msg.what = -1;
				}

				// Sent on both success and failure, so the preload state always changes.
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	private void loadSy(final Handler handler, final String id) {
		new Thread() {
			public void run() {
				Message msg = new Message();

				try {
					String type = "";

					// The id is compared ignoring case; any other id leaves type empty, so nothing
					// is fetched, no message is sent and the banner stays hidden.
					if (id.equalsIgnoreCase("SY1000010"))
						type = "jingqu";
					else if (id.equalsIgnoreCase("SY1000011"))
						type = "mingchi";
					else if (id.equalsIgnoreCase("SY1000012"))
						type = "techan";

					if (!StringUtils.isEmpty(type)) {
						HashMap<String, String> sy = appContext.getInSyByType(type);

						// A message goes out only for non-empty data, so case 2 in the handler
						// always gets something to show.
						if (!sy.isEmpty()) {
							msg.obj = sy;
							msg.what = 2;

							handler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	@Override
	public void onLoadMore(View v) {
		// Reloads the whole list, which then replaces the old rows rather than adding to them.
		loadData(mHandler, id);
	}

	public void onReload(View v) {
		// State 0 is set before the reload starts.
		preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), 0);
		onLoadMore(v);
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
