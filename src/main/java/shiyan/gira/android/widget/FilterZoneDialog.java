/*
 * Two-level picker: a left list of group names and a right list showing the items of the group at
 * left_position. A cursor image slides beside the left list to the tapped group. The right adapter
 * reads left_position on every call, so changing it and notifying swaps the right list's contents.
 * right_position marks the highlighted right item, while pre_left_selected and pre_right_selected
 * remember the last tapped pair so that returning to that group restores its item. The caller sets
 * data with setListData, shows the dialog, and after OK reads left_position and right_position.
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
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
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
public class FilterZoneDialog extends Dialog {

	private Context mContext;
	/**
	 * Filled in the constructor from the default display and used only for its density in the
	 * cursor offsets.
	 */
	private DisplayMetrics metric;

	private List<String> leftListData = new ArrayList<String>();
	private List<List<String>> rightListData = new ArrayList<List<String>>();
	public int right_position = 0, left_position = 0;
	/**
	 * The last group and item tapped on the right. Both start at 0, so group 0, item 0 counts as
	 * chosen before any tap.
	 */
	private int pre_left_selected = 0, pre_right_selected = 0;
	
	private TextView titleView;
	private ListView leftLv;
	private ListViewLeftFilterAdapter mLeftAdapter;
	private ImageView currsor;
	private ListView rightLv;
	private ListViewRightFilterAdapter mRightAdapter;
	private TextView okBtn;
	

	public FilterZoneDialog(final Context context) {
        super(context, R.style.Dialog);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.layout_filter_zone, null);
        
        titleView = (TextView) v.findViewById(R.id.tvTitle);
        metric = new DisplayMetrics();
        // 获取屏幕的长宽，单位像素点
	  	getWindow().getWindowManager().getDefaultDisplay().getMetrics(metric);
        
        leftLv = (ListView) v.findViewById(R.id.listview_left);
        mLeftAdapter = new ListViewLeftFilterAdapter(mContext);
    	leftLv.setAdapter(mLeftAdapter);
    	
    	leftLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Tapping the current group does nothing: no animation runs and the right
				// selection stays.
				if( position == left_position ){
					return;
				}
				// Offsets are 50 times density per index, from the current row to the tapped one.
				// Example at density 2.0 moving from group 1 to group 3: fromY 100 and toY 300
				// pixels.
				int fromY = (int) (left_position * 50 * metric.density);
				int toY = (int) (position * 50 * metric.density);
				 
				// 创建移动动画对象，分别设置起始和结束的X、Y坐标
  				TranslateAnimation am = new TranslateAnimation(0, 0, fromY, toY);
  				
  				// 设置动画持续时间
  				am.setDuration(300);
  				
  				// 设置动画结束后是否保持结束时候的状态
  				am.setFillAfter(true);
  				am.setAnimationListener(new Animation.AnimationListener() {
  					@Override
  					public void onAnimationStart(Animation arg0) { }
  					
  					@Override
  					public void onAnimationRepeat(Animation arg0) { }
  					
  					@Override
  					public void onAnimationEnd(Animation arg0) { }
  				});
  				
  				// Fill-after holds the cursor at toY, and the next animation's fromY is computed
  				// from the same left_position, so consecutive moves join without a jump.
  				currsor.startAnimation(am);
  				am.startNow();
  				
  				// left_position must change before the right adapter is notified, since its
  				// getCount and getView index rightListData by it.
  				left_position = position;
  				/// 更新右侧listview，根据场景需要，可以选择保存上一次的选择，也可以选择直接的清空
  				if( pre_left_selected == left_position ){
  					right_position = pre_right_selected;
  				}else{
  					right_position = 0;
  				}
  				mRightAdapter.notifyDataSetChanged();
			}
		});
        
        
        // currsor is looked up after the left click listener is set, but taps can only come after
        // the constructor ends, so the listener always sees it assigned.
        currsor = (ImageView) v.findViewById(R.id.left_cussor);
        rightLv = (ListView) v.findViewById(R.id.listview_right);
        mRightAdapter = new ListViewRightFilterAdapter(mContext);
    	rightLv.setAdapter(mRightAdapter);
    	
    	rightLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				right_position = position;
				// The pair is recorded only on a right-list tap, so browsing other groups does not
				// overwrite the remembered choice.
				pre_left_selected = left_position;
				pre_right_selected = right_position;
				mRightAdapter.notifyDataSetChanged();
			}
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
        params.width = ViewGroup.LayoutParams.FILL_PARENT;
        params.height = ViewGroup.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(params);
        getWindow().setWindowAnimations(R.style.dialogBT);
    }
    
    @Override
    public void show() {
    	super.show();
    	// Only the right list is refreshed here; setListData notifies the left adapter.
    	mRightAdapter.notifyDataSetChanged();
    }
	
    
    public void setHeaderTitle(String title) {
        titleView.setText(title);
    }
    
    public void setOnOkBtnClickListener(android.view.View.OnClickListener listener) {
        okBtn.setOnClickListener(listener);
    }

    
    /**
     * Both lists are copied into this dialog's own lists. right must have at least as many entries
     * as left, since any left index is used to index right. A selected group past the new left
     * list's end goes back to the first.
     */
    public void setListData(List<String> left, List<List<String>> right) {
    	leftListData.clear();
		leftListData.addAll(left);
		
		rightListData.clear();
		rightListData.addAll(right);
		// Example: with left_position 3 and a new left list of 2 groups, both indices reset to 0,
		// and clearAnimation drops the fill-after offset so the cursor sits at the zero offset of
		// the first row. While left_position is still in range nothing is reset, and the pre_
		// values are always kept.
		if (left_position >= leftListData.size()) {
			left_position = right_position = 0;
			currsor.clearAnimation();
		}
		mLeftAdapter.notifyDataSetChanged();
		mRightAdapter.notifyDataSetChanged();
	}
    
    
    
    
    
	private class ListViewLeftFilterAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ListViewLeftFilterAdapter(Context context) {
        	inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return leftListData.size();
        }

        @Override
        public Object getItem(int position) {
            return leftListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View v = inflater.inflate(R.layout.layout_listview_zone_left, null, false);
        	TextView tv = (TextView) v.findViewById(R.id.listview_filter_zone_left_title);
       		tv.setText(leftListData.get(position));
       		
            return v;
        }
	}
	
		
	private class ListViewRightFilterAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ListViewRightFilterAdapter(Context context) {
        	inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            // Empty right data gives zero rows; otherwise the group at left_position must exist,
            // or get throws.
            return rightListData.size()>0?rightListData.get(left_position).size():0;
        }

        @Override
        public Object getItem(int position) {
            return rightListData.size()>0?rightListData.get(left_position).get(position):null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View v = inflater.inflate(R.layout.layout_listview_filter, null, false);
        	TextView tv = (TextView) v.findViewById(R.id.listview_filter_item);
       		// Each row is inflated fresh and filled from the group at left_position.
       		tv.setText(rightListData.get(left_position).get(position));
       		
        	ImageView selector = (ImageView) v.findViewById(R.id.selected_state);
        	// Only the item at right_position is colored as selected and shows its mark.
        	if( position == right_position ){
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
