/*
 * Lets the user type a search keyword or pick one from recent history, and returns the choice to
 * the calling activity. The search_type extra chooses the header title and limits history rows to
 * that type. History loads on a worker thread and reaches listData through a main-thread handler,
 * and the adapter reads that list. A typed keyword is recorded first; either choice is then
 * returned with result code 100 in the keywords extra of the starting intent, and the activity
 * finishes. Whichever method needs the inner database first opens it, and onDestroy closes it.
 */
package shiyan.gira.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.StringUtils;

public class SearchActivity extends BaseActivity {
	/**
	 * This is -1 without a search_type extra; no case then matches, so the header is left empty.
	 */
	private int type;
	private TextView header;
	private ListView listView;
	private EditText keywordsTxt;
	private ListViewAdapter mAdapter;
	private Handler mHandler;
	private DBManager db;
	private SQLiteDatabase database;
	private List<String> listData = new ArrayList<String>();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_search);
		
		type = getIntent().getIntExtra("search_type", -1);
		
		initView();
	}
	
	private void initView(){
		header = (TextView)findViewById(R.id.tvTitle);	
		String title = "";
		switch(type){
		case Constant.SEARCH_TYPE_FOOD:
			title = "美食搜索";
			break;
		case Constant.SEARCH_TYPE_YULE:
			title = "休闲场所搜索";
			break;
		case Constant.SEARCH_TYPE_TC:
			title = "特产搜索";
			break;
		case Constant.SEARCH_TYPE_STRATEGY:
			title = "攻略搜索";
			break;
		case Constant.SEARCH_TYPE_LINE:
			title = "线路搜索";
			break;
		case Constant.SEARCH_TYPE_CAR:
			title = "租车搜索";
			break;
		}
		header.setText(title);
		
		keywordsTxt = (EditText)findViewById(R.id.search_keywords);
		keywordsTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent keyEvent) {
				// Only the search action is handled; empty or whitespace-only input shows a toast
				// and keeps the screen open. Returning true consumes every editor action.
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					String keywords = v.getText().toString().trim();
					if(!StringUtils.isEmpty(keywords)){
						putHistory(keywords);
						setResult(100,getIntent().putExtra("keywords", keywords));
						finish();
					}else{
						UIHelper.ToastMessage(SearchActivity.this, "请输入关键词");
					}
				}
				return true;
			}		
		});
		
		listView = (ListView)findViewById(R.id.listview);
		mAdapter = new ListViewAdapter(this);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
				// A history pick is returned without being recorded again.
				setResult(100,getIntent().putExtra("keywords", listData.get(position)));
				finish();	
			}
		});
		
		mHandler = getHistoryHandler(mAdapter);
		loadHistory(mHandler);
	}
	
	private Handler getHistoryHandler(final BaseAdapter adapter){
		return new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// Any other message is ignored, including the empty one sent after a failed load.
				if(msg.what == 1){
					try{
						List<String> list = (List<String>) msg.obj;
						listData.clear();
						listData.addAll(list);						
						adapter.notifyDataSetChanged();
					}catch(Exception e){
						
					}
				}
			}
		};
	}
	
	/**
	 * Reads up to 8 distinct keywords of the current type, ordered by id descending, and posts
	 * them as message 1. On failure the message is sent with what 0 and no list.
	 */
	private void loadHistory(final Handler handler){
		new Thread(){
			public void run(){
				Message msg = new Message();
				try{	
					// The db and database fields are filled lazily here on the worker thread, and
					// the other methods reuse them.
					if(db == null){
						db = new DBManager(SearchActivity.this);
					}
					
					if(database == null){
						database = db.openInnerDatabase();
					}
					
					List<String> list = new ArrayList<String>();
					Cursor cur = database.rawQuery("select distinct keywords from tb_search_history where type="+type+" order by id desc limit 8;", null);
					while(cur.moveToNext()){
						list.add(cur.getString(0));
					}
					
					msg.what = 1;
					msg.obj = list;
				}catch(Exception e){
					e.printStackTrace();
				}
				
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	public void onClear(View view){
		try{
			if(db == null){
				db = new DBManager(this);
			}
			
			if(database == null){
				database = db.openInnerDatabase();
			}
			
			// Removes only the current type's history and empties the visible list; any error is
			// silently ignored.
			database.execSQL("delete from tb_search_history where type="+type);
			listData.clear();
			mAdapter.notifyDataSetChanged();
		}catch(Exception e){
			
		}
	}
	
	private void putHistory(final String keywords){
		try{
			if(db == null){
				db = new DBManager(this);
			}
			
			if(database == null){
				database = db.openInnerDatabase();
			}
			
			// The keyword is bound as a parameter. Repeated keywords add new rows, and the
			// distinct in loadHistory shows each one once.
			database.execSQL("insert into tb_search_history(type,keywords) values("+type+",?)", new Object[]{keywords});
		}catch(Exception e){

		}
	}
	
	private class ListViewAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		
		public ListViewAdapter(Context context){
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = inflater.inflate(R.layout.layout_search_item, null,false);
			TextView tv = (TextView)view.findViewById(R.id.listview_search_keywords);
			tv.setText(listData.get(position).toString());
			
			return view;
		}
		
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The handle exists only if loadHistory, onClear or putHistory opened it.
		if(database != null){
			database.close();
		}
	}
}
