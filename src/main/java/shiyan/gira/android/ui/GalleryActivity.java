/*
 * Shows a swipeable pager of images, each with a title, a text and a "current/total" counter.
 * onCreate reads the intent extras, opens the local database and builds the views. It then starts
 * a worker thread that builds a list of maps keyed title, pic_url and content from one of four
 * sources, chosen by gallery_type: SQLite photo tables, a strategy list fetched through
 * AppContext, the pipe-separated urls extra, or the hdata JSON array. The worker posts that list
 * with what 1 to a Handler created on the main thread, which refills listData, refreshes the
 * adapter and jumps to the requested page.
 */
package shiyan.gira.android.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.adapter.ListViewGalleryAdapter;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.StringUtils;

public class GalleryActivity extends BaseActivity {
	
	private AppContext appContext;
	/**
	 * Selects the data source in loadData; -1 when the extra is absent.
	 */
	private int type;
	/**
	 * A nonzero tid makes the intro type read ticket photos by tid instead of city files.
	 */
	private int tid;
	private TextView titleTxt, gTitle, infoTxt;
	private ViewPager vp;
	private ListViewGalleryAdapter mAdapter;
	/**
	 * The same instance is handed to the adapter and read by the page listener, so it is refilled
	 * in place rather than replaced.
	 */
	private List<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
	private String id, tag, urls;
	private Handler mHandler;
	private SQLiteDatabase database;
	private DBManager db;
	private int selectedPosition = 0;
	/**
	 * Used only by the line type; stays null when the extra is missing or cannot be parsed.
	 */
	private JSONArray hdata = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		appContext = (AppContext)getApplication();
		type = getIntent().getIntExtra("gallery_type", -1);
		id = getIntent().getStringExtra("block_id");
		tid = getIntent().getIntExtra("tid", 0);
		tag = getIntent().getStringExtra("tag");
		urls = getIntent().getStringExtra("urls");
		try {
			hdata = (JSONArray) JSONArray.parse(getIntent().getStringExtra("hdata"));
		} catch (Exception e) {}
		selectedPosition = getIntent().getIntExtra("position", 0);
		db = new DBManager(this);
		database = db.openDatabase();
		
		// initView must run first, because getLvHandler captures mAdapter and vp and would
		// otherwise get null.
		initView();
		mHandler = getLvHandler(mAdapter, vp);
		loadData(mHandler, id, tag);
	}

	private void initView() {
		titleTxt = (TextView) findViewById(R.id.tvTitle);
		gTitle = (TextView) findViewById(R.id.gallery_title);
		infoTxt = (TextView) findViewById(R.id.gallery_info);
		vp = (ViewPager) findViewById(R.id.image_swiper);
		mAdapter = new ListViewGalleryAdapter(GalleryActivity.this, listData);
		vp.setAdapter(mAdapter);
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				gTitle.setText(listData.get(position).get("title"));
				infoTxt.setText(listData.get(position).get("content"));
				// Arithmetic runs left to right before concatenation, so position 2 of 5 pages
				// shows "3/5".
				titleTxt.setText(position+1+"/"+listData.size());
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	private Handler getLvHandler(final PagerAdapter adapter, 
			final ViewPager viewpager) {
		return new Handler() {
			public void handleMessage(Message msg) {			
				switch (msg.what) {
					case 1://data loaded
						listData.clear();//先清除原有数据
						// msg.obj is the list built by loadData; only what 1 carries a list.
						listData.addAll((List<HashMap<String, String>>) msg.obj);
						adapter.notifyDataSetChanged();
						// listData.get below needs at least selectedPosition+1 items; an empty
						// result makes the get throw.
						viewpager.setCurrentItem(selectedPosition);
						gTitle.setText(listData.get(selectedPosition).get("title"));
						infoTxt.setText(listData.get(selectedPosition).get("content"));
						titleTxt.setText(selectedPosition+1+"/"+listData.size());
						break;
				}
			}
		};
	}
	
	private void loadData(final Handler mHandler, final String id, 
			final String tag) {
		// The worker reads type, tid, tag, urls and hdata, which onCreate sets before loadData
		// starts it.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
					String sql = "";
					String[] args = null;
					switch (type) {
						case Constant.GALLERY_TYPE_INTRO://城市概况标记
						case Constant.GALLERY_TYPE_FOOD://美食标记
						case Constant.GALLERY_TYPE_RENTCAR://租车标记
						case Constant.GALLERY_TYPE_TC://特产标记
						case Constant.GALLERY_TYPE_YULE://娱乐标记
						case Constant.GALLERY_TYPE_TICKET_LOCAL:
							// The outer case groups the SQL-backed types; this inner switch picks
							// the statement and its bound arguments.
							switch (type) {
								case Constant.GALLERY_TYPE_INTRO://城市概况标记
									if (tid != 0) {
										// tid is an int, so it is concatenated and args stays
										// null; descending front_cover puts cover rows first, and
										// the page is reset to 0.
										sql = "select title,url,intro from tb_ticket_photo where tid="+tid+" order by front_cover desc";
										selectedPosition = 0;
									} else {
										String searchTag = tag;
										// tag must be non-null here. The literal text "null"
										// becomes an empty pattern, which also finds a NULL category.
										if (tag.equalsIgnoreCase("null")) {
											searchTag = "";
										}
										// LIKE without wildcards matches the whole string,
										// case-insensitively for ASCII letters in SQLite.
										sql = "select title,url,content from tb_city_file where pno=? and ifnull(cate_name,'') like ? order by listorder asc";
										args = new String[] {String.valueOf(id), searchTag};
									}
									break;
								case Constant.GALLERY_TYPE_FOOD://美食标记
									sql = "select title,url,intro from tb_food_photo where c_id=? order by front_cover";
									args = new String[] {String.valueOf(id)};
									break;
								case Constant.GALLERY_TYPE_RENTCAR://租车标记
									// The list row's id picks its pno, and every photo sharing
									// that pno is returned.
									sql = "select tb_rentcar_photo.[title] title,tb_rentcar_photo.[url] url,tb_rentcar_photo.[intro] intro from tb_rentcar_photo,tb_rentcar_list where tb_rentcar_list.[id]=? and tb_rentcar_photo.[pno]=tb_rentcar_list.[pno] order by front_cover";
									args = new String[] {String.valueOf(id)};
									break;
								case Constant.GALLERY_TYPE_TC://特产标记
									sql = "select title,url,intro from tb_techan_photo where c_id=? order by front_cover";
									args = new String[] {String.valueOf(id)};
									break;
								case Constant.GALLERY_TYPE_YULE://娱乐标记
									sql = "select title,url,intro from tb_yule_photo where c_id=? order by front_cover";
									args = new String[] {String.valueOf(id)};
									break;
								case Constant.GALLERY_TYPE_TICKET_LOCAL:
									sql = "select title,url,intro from tb_ticket_photo where tid=? order by front_cover";
									args = new String[] {String.valueOf(id)};
									break;
							}
							
							Cursor cur = database.rawQuery(sql, args);
							if (cur != null) {
								while (cur.moveToNext()) {
									// Column 2 is intro or content depending on the table, and
									// both land under the "content" key.
									switch (type) {
										case Constant.GALLERY_TYPE_INTRO://城市概况标记
										case Constant.GALLERY_TYPE_FOOD://美食标记
										case Constant.GALLERY_TYPE_RENTCAR://租车标记
										case Constant.GALLERY_TYPE_TC://特产标记
										case Constant.GALLERY_TYPE_YULE://娱乐标记
										case Constant.GALLERY_TYPE_TICKET_LOCAL:
											HashMap<String, String> intro_map = new HashMap<String, String>();
											intro_map.put("title", cur.getString(0));
											intro_map.put("pic_url", cur.getString(1));
											intro_map.put("content", cur.getString(2));
											list.add(intro_map);
											break;
									}
								}
							}
							cur.close();
							// The connection serves this one query; a second load would need
							// openDatabase again.
							db.closeDatabase();
							break;
						case Constant.GALLERY_TYPE_STRATEGY:
							// A network or parse failure goes to what -1.
							org.json.JSONArray array = appContext.getStrategyGalleryList(StringUtils.toInt(id)).optJSONArray("list");
							for (int i=0;i<array.length();i++) {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("title", array.optJSONObject(i).optString("title"));
								map.put("pic_url", array.optJSONObject(i).optString("url"));
								map.put("content", array.optJSONObject(i).optString("content"));
								list.add(map);
							}
							break;
						case Constant.GALLERY_TYPE_HOTEL:
						case Constant.GALLERY_TYPE_TICKET:
						case Constant.GALLERY_TYPE_MOVIE:
							// split takes a regex, so the pipe is escaped; "a.jpg|b.jpg" yields
							// two pages with empty title and content.
							String[] ps = urls.split("\\|");
							for (int i=0;i<ps.length;i++) {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("title", "");
								map.put("pic_url", ps[i]);
								map.put("content", "");
								list.add(map);
							}
							break;
						case Constant.GALLERY_TYPE_LINE:
							if (hdata != null) {
								for (int i=0;i<hdata.size();i++) {
									HashMap<String, String> map = new HashMap<String, String>();
									JSONObject object = (JSONObject) hdata.get(i);
									map.put("title", object.getString("title"));
									map.put("pic_url", object.getString("url"));
									map.put("content", object.getString("content"));
									list.add(map);
								}
							}
							break;
					}
					
					// A type matching no case still posts an empty list with what 1.
					msg.obj = list;
					msg.what = 1;
				} catch (Exception e) {
					msg.obj = e;
					msg.what = -1;
				}
				// Sent on both success and failure, so the Handler hears once per load.
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session is paired with onPause below.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
