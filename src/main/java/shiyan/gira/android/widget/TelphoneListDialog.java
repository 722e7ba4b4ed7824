/*
 * A full-screen dialog that lists phone numbers grouped under headings, read from a local SQLite
 * database through DBManager. The constructor that takes a type stores it, sets the content view
 * and then calls initView. initView loads the data and adds a heading row, followed by one row per
 * entry, into the container. The one-argument constructor skips loading, so its list stays empty.
 * Tapping a row passes its number to UIHelper.callPhone.
 */
package shiyan.gira.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.R;
import shiyan.gira.android.beans.UseTelephone;
import shiyan.gira.android.ui.UIHelper;
import shiyan.gira.android.utils.DBManager;

public class TelphoneListDialog extends Dialog {
	private Context mContext;
	private TextView titleView;
	
	/**
	 * Group names in the order the first query returns them. getTelListData fills it and initView
	 * then reads it, so it holds data only after that call.
	 */
	private List<String> catalog = new ArrayList<String>();
	/**
	 * Selects the table in getTelListData, where 1 to 6 each name a phone table. The one-argument
	 * constructor leaves it at 0 and never loads data.
	 */
	private int type;
	
	public TelphoneListDialog(Context context) {
		super(context, R.style.Dialog);
		this.mContext = context;
		LayoutInflater lin = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = lin.inflate(R.layout.layout_phone_list, null);
		
		titleView = (TextView) view.findViewById(R.id.tvTitle);
		
		TextView cancelBtn = (TextView) view.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		setContentView(view);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.TOP;
		lp.alpha = 1.0f; // 透明度
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		
		getWindow().setAttributes(lp);
		getWindow().setWindowAnimations(R.style.dialogBT);
	}
	
	public TelphoneListDialog(Context context, int type) {
		super(context, R.style.Dialog);
		this.mContext = context;
		// type must be set before initView, which reads it through getTelListData.
		this.type = type;
		LayoutInflater lin = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = lin.inflate(R.layout.layout_phone_list, null);
		
		titleView = (TextView) view.findViewById(R.id.tvTitle);
		
		TextView cancelBtn = (TextView) view.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		setContentView(view);
		
		// Runs after setContentView, because findViewById on the dialog finds the container only
		// once the content view exists.
		initView();
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.TOP;
		lp.alpha = 1.0f; // 透明度
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		
		getWindow().setAttributes(lp);
		getWindow().setWindowAnimations(R.style.dialogBT);
	}
	
	public void setHeaderTitle(String title) {
		titleView.setText(title);
	}

	private void initView() {
        LinearLayout container = (LinearLayout)findViewById(R.id.container);
        HashMap<String,List<UseTelephone>> table = getTelListData();
        // Nothing is added when the query found no groups.
        if(catalog.size()>0 && table!=null) {
            for(int i=0;i<catalog.size();i++) {
            	final String title = catalog.get(i);
            	container.addView(getListTitleView(title));
            	// Each name in catalog comes from the grouped type column of the same table, so it
            	// has at least one row and therefore a list in the map.
            	List<UseTelephone> list = table.get(title);
            	for(final UseTelephone tel : list) {
                    container.addView(getListItemView(tel.getName(),tel.getPhone()));
                }
            }
        }
    }

    private HashMap<String, List<UseTelephone>> getTelListData() {
    	HashMap<String,List<UseTelephone>> table = new HashMap<String, List<UseTelephone>>();
    	
    	DBManager db = new DBManager(mContext);
        SQLiteDatabase database = db.openDatabase();
        
        String table_name = "";
        switch (type) {
			case 1:
				table_name = "tb_food_phone";
				break;
			case 2:
				table_name = "tb_fun_phone";
				break;
			case 3:
				table_name = "tb_special_phone";
				break;
			case 4:
				table_name = "tb_line_phone";
				break;
			case 5:
				table_name = "tb_ticket_phone";
				break;
			case 6:
				table_name = "tb_hotel_phone";
				break;
			default:
				break;
		}
        
        // Grouping by type yields one name per distinct type, and these are sorted by listorder
        // ascending to give the display order of the headings.
        Cursor cur = database.rawQuery("select type from "+table_name+" group by type order by listorder asc", null);
        while(cur.moveToNext()) {
        	catalog.add(cur.getString(0));
        }
        cur.close();
        
        // A second pass reads every row and buckets it by type, keeping row order within each
        // bucket. The map itself is unordered, which is why catalog supplies the order of the
        // headings.
        cur = database.rawQuery("select name,tel,type from "+table_name, null);
        while(cur.moveToNext()) {
        	UseTelephone bean = new UseTelephone();
        	bean.setName(cur.getString(0));
        	bean.setPhone(cur.getString(1));
        	String type = cur.getString(2);
        	// The first row of a type creates its list and puts it in the map; later rows append
        	// to the same list.
        	if(table.get(type)!=null) {
        		List<UseTelephone> list = table.get(type);
        		list.add(bean);
        	}else {
        		List<UseTelephone> list = new ArrayList<UseTelephone>();
        		list.add(bean);
        		
        		table.put(type, list);
        	}
        }
        cur.close();
        // Both cursors are closed before the database is closed.
        db.closeDatabase();
        
       return table;
	}

	private View getListTitleView(String title) {
		View item_container = LayoutInflater.from(mContext).inflate(R.layout.title_item,null);
		TextView titleTv = (TextView)item_container.findViewById(R.id.item_title);
		titleTv.setText(title);
		return item_container;
    }

    /**
     * tel is final so the click listener can capture it. The whole row is clickable, not only the
     * number text.
     */
    private View getListItemView(String name,final String tel) {
		View item_container = LayoutInflater.from(mContext).inflate(R.layout.tel_item, null);
		TextView nameTv = (TextView)item_container.findViewById(R.id.item_name);
		nameTv.setText(name);
		TextView telTv = (TextView)item_container.findViewById(R.id.item_tel);
		telTv.setText(tel);
		item_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.callPhone(mContext,tel);
			}
		});
		return item_container;
    }
}
