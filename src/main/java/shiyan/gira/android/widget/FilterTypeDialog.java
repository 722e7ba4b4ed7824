/*
 * Top-anchored full-screen single-choice list whose items are either HashMaps with "key" and
 * "value" entries or plain objects shown by toString. The caller passes the items to setListData
 * and shows the dialog. After OK it reads current_position for the chosen index and current_key
 * for the chosen map's key. Taps update both fields and redraw, and the adapter highlights the row
 * at current_position. Each map's key travels to its row's TextView tag and back into current_key
 * on a tap.
 */
package shiyan.gira.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.R;

/**
 * 自定义筛选dialog
 */
public class FilterTypeDialog extends Dialog {

	private Context mContext;
	private List<Object> listData = new ArrayList<Object>();
	public int current_position;
	/**
	 * Stays null until a map list is set or a map row is tapped; a tap on a non-map row leaves the
	 * previous key in place.
	 */
	public String current_key;
	
	private TextView titleView;
	private ListView listview;
	private ListViewFilterAdapter mAdapter;
	private TextView okBtn;
	
	
    public FilterTypeDialog(final Context context) {
        super(context, R.style.Dialog);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.layout_filter_type, null);
        
        titleView = (TextView) v.findViewById(R.id.tvTitle);
        
        listview = (ListView) v.findViewById(R.id.listview);
        mAdapter = new ListViewFilterAdapter(mContext);
        listview.setAdapter(mAdapter);
        
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int position, long id) {
        		current_position = position;
        		try {
        			// The tag is only set for map rows, so on other rows getTag() is null,
        			// toString() throws, and the empty catch keeps current_key unchanged. Example:
        			// with rows {key a, value A} and {key b, value B}, tapping the second sets
        			// current_position 1 and current_key "b".
        			current_key = view.findViewById(R.id.listview_filter_item).getTag().toString();
        		} catch (Exception e) { }
        		mAdapter.notifyDataSetChanged();
        	};
        });
        
        
        okBtn = (TextView) v.findViewById(R.id.okBtn);
        TextView cancelBtn = (TextView) v.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cancel();
			}
        });
        setContentView(v);
        
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.TOP;
        params.alpha = 1.0f;
        // Both dimensions fill the parent, so with TOP gravity the dialog covers the screen from
        // the top.
        params.width = ViewGroup.LayoutParams.FILL_PARENT;
        params.height = ViewGroup.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(params);
        getWindow().setWindowAnimations(R.style.dialogBT);
    }
    
    @Override
    public void show() {
    	super.show();
    	mAdapter.notifyDataSetChanged();
    }


    public void setHeaderTitle(String title) {
        titleView.setText(title);
    }
	
    public void setOnOkBtnClickListener(android.view.View.OnClickListener listener) {
        okBtn.setOnClickListener(listener);
    }
	
	
	@SuppressWarnings("unchecked")
	public void setListData(Object data) {
		if( data instanceof List ) {
			listData.clear();
			listData.addAll((List<?>) data);
			
			// current_position is not reset here, so key and highlight agree only while
			// current_position is 0. An empty list or a list of strings has no key.
			if (!listData.isEmpty() && listData.get(0) instanceof HashMap) {
				// With [{key a, value A}, ...] this sets current_key to "a", which matches the
				// default highlight on row 0.
				current_key = ((HashMap<String, String>) listData.get(0)).get("key");
			}
		}
	}
	
	

	private class ListViewFilterAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ListViewFilterAdapter(Context context) {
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
        	View v = inflater.inflate(R.layout.layout_listview_filter, null, false);
        	TextView tv = (TextView) v.findViewById(R.id.listview_filter_item);
        	// A map shows its "value" text and carries its "key" as the tag; any other item shows
        	// toString(), so a null item throws here.
        	if (listData.get(position) instanceof HashMap) {
        		@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>) listData.get(position);
        		tv.setText(map.get("value"));
        		tv.setTag(map.get("key"));
        	} else {
        		tv.setText(listData.get(position).toString());
        	}
        	
        	ImageView selector = (ImageView) v.findViewById(R.id.selected_state);
        	// Only the row at current_position gets the selected color and a visible mark;
        	// INVISIBLE keeps the mark's space for alignment.
        	if( position == current_position ){
        		tv.setTextColor(mContext.getResources().getColor(R.color.selected));
        		selector.setVisibility(View.VISIBLE);
        	}else{
        		tv.setTextColor(mContext.getResources().getColor(R.color.unselected));
        		selector.setVisibility(View.INVISIBLE);
        	}
        	
            return v;
        }
	}

}
