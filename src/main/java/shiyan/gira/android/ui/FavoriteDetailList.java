/*
 * Shows the saved favorites of one category, chosen by the integer "type" extra, in a
 * swipe-to-delete list backed by the app's inner SQLite database. loadData reads the matching
 * tb_favorite rows on a worker thread and posts them to the Handler built by getLvHandler. That
 * handler swaps the rows into listData, the list the adapter shares, and shows or hides the
 * empty-state view. A receiver for the DEL_FAVORITE broadcast repeats that load, so any code that
 * changes favorites and sends the broadcast refreshes this screen. Tapping a row opens the detail
 * screen for the category, and repeated title taps can insert a random catalogue item as a new
 * favorite.
 */
package shiyan.gira.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.RandomUtils;

import shiyan.gira.android.AppManager;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.adapter.ListViewFavoriteAdapter;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.SildeDelListvew;
import shiyan.gira.android.widget.SildeDelListvew.SildeDeleteListener;

public class FavoriteDetailList extends BaseActivity {
	/**
	 * Rows shown by the adapter. This same list instance is handed to ListViewFavoriteAdapter, so
	 * it is only cleared and refilled, never replaced, and notifyDataSetChanged then redraws it.
	 */
	private List<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
	private SildeDelListvew listView;
	private ListViewFavoriteAdapter adapter;
	private Handler mHandler;
	private View nullContainer;
	private TextView nullText;
	/**
	 * Category from the "type" extra, or -1 when the extra is absent. A -1 matches no case in any
	 * switch, so the title then reads only the suffix.
	 */
	private int type;
	private DBManager db;
	private SQLiteDatabase database;

	private BroadcastReceiver mReceiver;
	/**
	 * Title-tap counters: click_times counts taps, trigger is how many taps must pass before
	 * inserts start, and try_times caps the inserts at three.
	 */
	private int try_times = 0;
	private int trigger = 0;
	private int click_times = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite_list);
		type = getIntent().getIntExtra("type", -1);
		db = new DBManager(FavoriteDetailList.this);
		database = db.openInnerDatabase();

		initView();

		// Reloads the list whenever DEL_FAVORITE arrives, including the broadcast this screen
		// sends after its own random insert.
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equalsIgnoreCase(
						"shiyan.gira.android.action.DEL_FAVORITE")) {
					loadData(mHandler, type);
				}

			}

		};

		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("shiyan.gira.android.action.DEL_FAVORITE");
		registerReceiver(mReceiver, myIntentFilter);
		
		// RandomUtils.nextInt(5, 20) excludes the upper bound, so trigger is 5 to 19. With trigger
		// 5, the first insert happens on the sixth title tap.
		trigger = RandomUtils.nextInt(5, 20);
	}

	private void initView() {
		TextView header = (TextView) findViewById(R.id.tvTitle);
		String title = "";
		// Types not listed here, such as FAVOR_TYPE_JD, which the item click does handle, leave
		// the title prefix empty.
		switch (type) {
		case Constant.FAVOR_TYPE_FOOD:
			title = "美食";
			break;
		case Constant.FAVOR_TYPE_YULE:
			title = "娱乐";
			break;
		case Constant.FAVOR_TYPE_TC:
			title = "特产";
			break;
		case Constant.FAVOR_TYPE_NEWS:
			title = "攻略";
			break;
		case Constant.FAVOR_TYPE_LINE:
			title = "线路";
			break;
		case Constant.FAVOR_TYPE_TICKET:
			title = "门票";
			break;
		case Constant.FAVOR_TYPE_CAR:
			title = "租车";
		}
		header.setText(title + "收藏");
		// Hidden feature: after a random number of title taps, a random item is added to the favorites
		header.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				click_times++;
				// Once the taps pass trigger, each further tap uses one try until three are used.
				// Taps after that do nothing.
				if (click_times > trigger && try_times < 3) {
					try_times++;
					try {
						String sql = "";
						HashMap<String, String> map = new HashMap<String, String>();
						// Each category picks one random row from its own catalogue table,
						// selecting the id, the name or title, and the image url in that column
						// order, which the cursor reads by index below.
						switch (type) {
						case Constant.FAVOR_TYPE_FOOD:
							sql="select id,name,pic_url from tb_food_list order by RANDOM() limit 1";
							break;
						case Constant.FAVOR_TYPE_YULE:
							sql="select id,name,pic_url from tb_fun_list order by RANDOM() limit 1";
							break;
						case Constant.FAVOR_TYPE_TC:
							sql="select id,name,pic_url from tb_special_list order by RANDOM() limit 1";
							break;
						case Constant.FAVOR_TYPE_NEWS:
							UIHelper.ToastMessage(FavoriteDetailList.this, "点你妹~");
							finish();
							break;
						case Constant.FAVOR_TYPE_LINE:
							sql="select id,title,pic_url from tb_line order by RANDOM() limit 1";
							break;
						case Constant.FAVOR_TYPE_TICKET:
							sql="select id,name,url from tb_ticket_list order by RANDOM() limit 1";
							break;
						case Constant.FAVOR_TYPE_CAR:
							sql="select id,name,url from tb_rentcar_list order by RANDOM() limit 1";
							break;
						}
						// Catalogue tables are read through openDatabase, while favorites live in
						// the inner database, so the connection is switched before the insert.
						database = new DBManager(FavoriteDetailList.this)
						.openDatabase();

						Cursor cur = database.rawQuery(sql, null);
						// limit 1 allows at most one pass. With no row the map stays empty, the
						// toString calls in the insert throw, and control lands in the catch with
						// its unlucky message.
						while (cur.moveToNext()) {
							map.put("target_id", cur.getString(0));
							map.put("title", cur.getString(1));
							map.put("image", cur.getString(2));
						}
						cur.close();
						database.close();
						
						database = new DBManager(FavoriteDetailList.this).openInnerDatabase();
						database.execSQL("insert into tb_favorite(type,target_id,image,title) values(?,?,?,?)", new Object[]{type, map.get("target_id"), map.get("image").toString(), map.get("title").toString()});
						database.close();
						// The toast text depends on which of the three tries succeeded.
						if(try_times==1){
							UIHelper.ToastMessage(FavoriteDetailList.this,
									"手气不错哦~");
						}else if(try_times==2){
							UIHelper.ToastMessage(FavoriteDetailList.this,
									"RP不错哦~");
						}else if(try_times>2){
							UIHelper.ToastMessage(FavoriteDetailList.this,
									"FFC~");
						}
						// Sending DEL_FAVORITE makes this screen's receiver reload the list, and
						// lets other screens that listen for it, such as the favorites overview,
						// refresh their counts.
						Intent intent = new Intent("shiyan.gira.android.action.DEL_FAVORITE");
						sendBroadcast(intent);
					} catch (Exception e) {
						if(try_times==1){
							UIHelper.ToastMessage(FavoriteDetailList.this,
									"手气太差，^_^!!");
						}else if(try_times==2){
							UIHelper.ToastMessage(FavoriteDetailList.this,
									"不是手气太差，是今天RP太差，@_@!!");
						}else if(try_times>2){
							UIHelper.ToastMessage(FavoriteDetailList.this,
									"你妈妈喊你回家吃饭咯，zzzz..");
						}
					}

				}
			}
		});
		listView = (SildeDelListvew) findViewById(R.id.xListView);
		listView.setFilpperDeleteListener(new SildeDeleteListener() {

			@Override
			public void filpperOnclick(float xPosition, float yPosition) {
				if (listView.getChildCount() != 0) {
					listView.pointToPosition((int) xPosition, (int) yPosition);
				}
			}

			@Override
			public void filpperDelete(float xPosition, float yPosition) {
				// pointToPosition gives an adapter position, but getChildAt indexes only the
				// visible rows, so the first visible position is subtracted. For example, position
				// 12 with row 10 at the top gives child 2, and that child's delete button is
				// shown.
				if (listView.getChildCount() != 0) {
					int index = listView.pointToPosition((int) xPosition,
							(int) yPosition);
					int firstVisiblePostion = listView.getFirstVisiblePosition();
					View ib = listView.getChildAt(
							index - firstVisiblePostion).findViewById(R.id.listitem_delbtn);
					ib.setVisibility(View.VISIBLE);
				}
			}
		});
		adapter = new ListViewFavoriteAdapter(this, listData,
				R.layout.layout_favorite_item);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// The row's data map is read from the tag on its title view, so its keys are
					// tb_favorite column names such as target_id, title, image and type.
					HashMap<String, String> map = (HashMap<String, String>) view
							.findViewById(R.id.listitem_title).getTag();
					switch (type) {
					case Constant.FAVOR_TYPE_FOOD:
						UIHelper.showFoodWebDetail(FavoriteDetailList.this,
								StringUtils.toInt(map.get("target_id")), true);
						break;
					case Constant.FAVOR_TYPE_YULE:
						UIHelper.showYuleWebDetail(FavoriteDetailList.this,
								StringUtils.toInt(map.get("target_id")), true);
						break;
					case Constant.FAVOR_TYPE_TC:
						UIHelper.showTcWebDetail(FavoriteDetailList.this,
								StringUtils.toInt(map.get("target_id")), true);
						break;
					case Constant.FAVOR_TYPE_NEWS:
						UIHelper.showNewsDetail(FavoriteDetailList.this,
								StringUtils.toInt(map.get("target_id")),
								map.get("title"), map.get("image"), true);
						break;
					case Constant.FAVOR_TYPE_LINE:
						UIHelper.showLineWebDetail(FavoriteDetailList.this,
								StringUtils.toInt(map.get("target_id")), true);
						break;
					case Constant.FAVOR_TYPE_TICKET:
						// The ticket list holds two ticket kinds, so the row's own stored type
						// decides which detail screen opens.
						if (StringUtils.toInt(map.get("type")) == Constant.FAVOR_TYPE_TICKET) {
							UIHelper.showLocalTicketWebDetail(
									FavoriteDetailList.this,
									StringUtils.toInt(map.get("target_id")),
									true);
						} else if (StringUtils.toInt(map.get("type")) == Constant.FAVOR_TYPE_WBTICKET) {
							UIHelper.showTicketWebDetail(
									FavoriteDetailList.this,
									StringUtils.toInt(map.get("target_id")),
									map.get("title"), map.get("image"), true);
						}
						break;
					case Constant.FAVOR_TYPE_JD:
						UIHelper.showHotelWebDetail(FavoriteDetailList.this,
								StringUtils.toInt(map.get("target_id")),
								map.get("title"), map.get("image"), true);
						break;
					case Constant.FAVOR_TYPE_CAR:
						UIHelper.showCarWebDetail(FavoriteDetailList.this,
								StringUtils.toInt(map.get("target_id")), true);
						break;
					}
				} catch (Exception e) {

				}
			}
		});
		// The handler must exist before loadData runs, so the worker thread has somewhere to post
		// its result.
		mHandler = getLvHandler(listView);
		if (listData.isEmpty()) {
			loadData(mHandler, type);
		}
		// These views are looked up after loadData starts. This works because the handler runs on
		// the main thread only after initView has returned.
		nullContainer = findViewById(R.id.null_container);
		nullText = (TextView) findViewById(R.id.null_text);
	}

	private Handler getLvHandler(final ListView listview) {
		return new Handler() {
			public void handleMessage(Message msg) {
				// Only what == 1 is handled. The 0 and -1 results from loadData leave the list and
				// the empty view as they were.
				switch (msg.what) {
				case 1:
					listData.clear();
					List<HashMap<String, String>> list = (List<HashMap<String, String>>) msg.obj;
					if (list != null && list.size() > 0) {
						listData.addAll(list);
						nullContainer.setVisibility(View.GONE);
					} else {
						// With no rows, the empty view shows a category message. Categories
						// missing from this switch, such as tickets, leave txt empty and keep the
						// layout's default text.
						nullContainer.setVisibility(View.VISIBLE);
						String txt = "";
						switch (type) {
						case Constant.FAVOR_TYPE_FOOD:
							txt = "美食";
							break;
						case Constant.FAVOR_TYPE_YULE:
							txt = "娱乐";
							break;
						case Constant.FAVOR_TYPE_TC:
							txt = "特产";
							break;
						case Constant.FAVOR_TYPE_NEWS:
							txt = "攻略";
							break;
						case Constant.FAVOR_TYPE_LINE:
							txt = "线路";
							break;
						case Constant.FAVOR_TYPE_JD:
							txt = "酒店";
							break;
						case Constant.FAVOR_TYPE_CAR:
							txt = "租车";
							break;
						}
						if (!StringUtils.isEmpty(txt)) {
							nullText.setText("您还未收藏任何" + txt + "信息！");
						}
					}
					adapter.notifyDataSetChanged();
					break;
				}

			}
		};
	}

	private void loadData(final Handler mHandler, final int type) {
		// The connection is opened on the calling thread and stored in the shared field, then read
		// and closed by the worker thread.
		database = new DBManager(this).openInnerDatabase();
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					String sql = "";
					// Both ticket kinds share one list, so the query takes rows of the literal
					// types 6 and 9 together. Every other type filters by its own number.
					if (type == Constant.FAVOR_TYPE_TICKET || type == Constant.FAVOR_TYPE_WBTICKET) {
						sql = "select * from tb_favorite where type=6 or type=9";
					} else {
						sql = "select * from tb_favorite where type=" + type;
					}
					Cursor cur = database.rawQuery(sql, null);
					if (cur != null) {
						List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
						// Each column becomes a map entry keyed by its column name, with its value
						// read as a string.
						while (cur.moveToNext()) {
							HashMap<String, String> map = new HashMap<String, String>();
							for (int i = 0; i < cur.getColumnCount(); i++) {
								map.put(cur.getColumnName(i), cur.getString(i));
							}
							list.add(map);
						}
						msg.what = 1;
						msg.obj = list;
					} else {
						msg.what = 0;
					}
					cur.close();
					database.close();
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
				}
				// The result goes to the main-thread handler, which owns listData, so the worker
				// never touches the adapter itself.
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	public void onResume() {
		super.onResume();
		// Analytics session tracking pairs this call with the one in onPause.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 取消广播注册
		unregisterReceiver(mReceiver);
		AppManager.getAppManager().finishActivity(this);
	}
}
