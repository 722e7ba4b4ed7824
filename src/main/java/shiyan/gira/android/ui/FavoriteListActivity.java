/*
 * Shows the favorites home screen: eight category tiles, each showing how many tb_favorite rows
 * exist for its type and opening that category's list when tapped. initView counts the rows per
 * type in one grouped query, then walks the tile ids and reads each tile's type from its view tag.
 * A DEL_FAVORITE broadcast reruns initView, so the counts and click listeners are rebuilt after
 * any favorite change.
 */
package shiyan.gira.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import shiyan.gira.android.AppManager;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.StringUtils;

public class FavoriteListActivity extends BaseActivity {
	private BroadcastReceiver mReceiver;
	/**
	 * Row count per favorite type, refilled by each initView. Types with no rows are absent rather
	 * than stored as zero.
	 */
	private HashMap<Integer,Integer> countList = new HashMap<Integer,Integer>();
	/**
	 * Tile views, each expected to carry its favorite type as a tag. Tiles missing or without a
	 * tag are skipped.
	 */
	private int[] resource = new int[] {
			R.id.item0,R.id.item1,R.id.item2,R.id.item3,R.id.item4,R.id.item5,R.id.item6,R.id.item7 
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);
		((TextView) findViewById(R.id.tvTitle)).setText("收藏夹");
		initView();
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equalsIgnoreCase(
						"shiyan.gira.android.action.DEL_FAVORITE")) {
					initView();
				}

			}

		};

		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("shiyan.gira.android.action.DEL_FAVORITE");
		registerReceiver(mReceiver, myIntentFilter);
	}

	private void initView() {
		try {
			SQLiteDatabase db = new DBManager(FavoriteListActivity.this).openInnerDatabase();
			// Grouping by type returns one row per stored type, so the countList keys are exactly
			// the types that have favorites.
			Cursor cur = db.rawQuery("select type,count(type) from tb_favorite group by type", null);
			if(cur!=null){
				countList.clear();
				while(cur.moveToNext()){
					countList.put(cur.getInt(0), cur.getInt(1));
				}
			}
			cur.close();
			db.close();
			for(int i=0;i<resource.length;i++){
				// Each tile gets its own try, so one failing tile does not stop the rest from
				// updating.
				try {
					View view = findViewById(resource[i]);
					if(view!=null && view.getTag()!=null){
						final TextView tv = (TextView) view.findViewById(R.id.count);
						final int tag = StringUtils.toInt(view.getTag().toString());
						// A tile is active if its type has rows, or if it is the ticket tile and
						// rows of the WBTICKET type exist.
						if((countList.containsKey(tag) && countList.get(tag)>0) || (tag==Constant.FAVOR_TYPE_TICKET && countList.containsKey(Constant.FAVOR_TYPE_WBTICKET))){
							// tickets are stored under both type 6 and type 9
							if(tag==Constant.FAVOR_TYPE_TICKET && countList.containsKey(Constant.FAVOR_TYPE_WBTICKET)){
								// The ticket tile adds both kinds. For example, 2 ticket rows and
								// 3 WBTICKET rows show 5, and 3 WBTICKET rows alone show 3.
								int count = countList.containsKey(tag) ? countList.get(tag) : 0;
								tv.setText((count+countList.get(Constant.FAVOR_TYPE_WBTICKET))+"");
							}else{
								tv.setText(countList.get(tag).toString());
							}
							view.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									UIHelper.showFavorList(FavoriteListActivity.this,tag);
								}
							});
						}else{
							// Empty tiles show 0 and toast a category message instead of opening a
							// list. A tag outside the switch clears the message, so an empty toast
							// is shown.
							view.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									String msg = "您还没有搜藏任何";
									switch (tag) {
									case Constant.FAVOR_TYPE_FOOD:
										msg+="美食";
										break;
									case Constant.FAVOR_TYPE_YULE:
										msg+="娱乐";
										break;
									case Constant.FAVOR_TYPE_TC:
										msg+="特产";
										break;
									case Constant.FAVOR_TYPE_NEWS:
										msg+="攻略";
										break;
									case Constant.FAVOR_TYPE_LINE:
										msg+="线路";
										break;
									case Constant.FAVOR_TYPE_TICKET:
										msg+="门票";
										break;
									case Constant.FAVOR_TYPE_JD:
										msg+="酒店";
										break;
									case Constant.FAVOR_TYPE_CAR:
										msg+="租车";
										break;
									default:
										msg = "";
										break;
									}
									if(!StringUtils.isEmpty(msg)) {msg+="信息！";}
									UIHelper.ToastMessage(FavoriteListActivity.this, msg);
								}
							});
							tv.setText("0");
						}
						
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		
	}

	public void onResume() {
		super.onResume();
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
