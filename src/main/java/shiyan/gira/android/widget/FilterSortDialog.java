/*
 * Bottom-anchored single-choice list dialog: the caller sets a title and a list of strings, shows
 * it, and on OK reads current_position as the chosen index. Item taps update current_position and
 * redraw. The inner adapter highlights whichever row matches it, so that field is the state shared
 * by the click handler, the adapter and the caller. The dialog is as wide as the display and as
 * tall as its content.
 */
package shiyan.gira.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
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
import java.util.List;

import shiyan.gira.android.R;

/**
 * 自定义筛选dialog
 */
public class FilterSortDialog extends Dialog {
	
	private List<String> listData = new ArrayList<String>();
	private Context mContext;
	/**
	 * Starts at 0, so the first row is highlighted before any tap; it is public so the caller can
	 * read the choice after OK.
	 */
	public int current_position = 0;
	
	private TextView titleView;
	private ListView listview;
	private ListViewFilterAdapter mAdapter;
	private TextView okBtn;
	
	
    public FilterSortDialog(final Context context) {
        super(context, R.style.Dialog);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.layout_filter_sort, null);
        
        titleView = (TextView) v.findViewById(R.id.tvTitle);
        
        listview = (ListView) v.findViewById(R.id.listview);
        mAdapter = new ListViewFilterAdapter(mContext);
        listview.setAdapter(mAdapter);
        
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int position, long id) {
        		// Only the index is stored; notifyDataSetChanged then redraws every row, so the
        		// old highlight clears and the new one appears.
        		current_position = position;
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
        params.gravity = Gravity.BOTTOM;
        params.alpha = 1.0f;
        
        DisplayMetrics metrics = new DisplayMetrics();
        if (metrics != null) {
        	getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        	params.width = metrics.widthPixels;
        	// WRAP_CONTENT lets the window shrink to the list's height instead of filling the
        	// screen.
        	params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        getWindow().setAttributes(params);
        getWindow().setWindowAnimations(R.style.dialogBT);
    }
    
    @Override
    public void show() {
    	super.show();
    	// Notifying after super.show() makes the rows reflect data passed to setListData since the
    	// last show.
    	mAdapter.notifyDataSetChanged();
    }
    
    public void setOnOkBtnClickListener(android.view.View.OnClickListener listener) {
        okBtn.setOnClickListener(listener);
    }


	public void setHeaderTitle(String title) {
		titleView.setText(title);
	}
	
	public void setListData(List<String> data) {
		// The caller's list is kept by reference, with no notify and no reset of current_position.
		// data must not be null, since getCount calls size() on it.
		this.listData = data;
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
        	// Each row is inflated anew rather than taken from convertView, so its color and mark
        	// are always set from scratch.
        	View v = inflater.inflate(R.layout.layout_listview_filter, null, false);
        	TextView tv = (TextView) v.findViewById(R.id.listview_filter_item);
       		tv.setText(listData.get(position));
       		
        	ImageView selector = (ImageView) v.findViewById(R.id.selected_state);
        	// Only the row whose index equals current_position gets the selected color and a
        	// visible mark; INVISIBLE keeps the mark's space so the text stays aligned.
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
