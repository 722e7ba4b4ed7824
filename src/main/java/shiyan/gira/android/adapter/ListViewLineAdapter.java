/*
 * Binds tour-line records, each a string map, to recycled list rows. A row shows the title, a
 * price prefixed with ¥, the agency name, the start date, the day count, a star image picked from
 * the score, and a picture. The picture is loaded through one BitmapManager built with a small
 * placeholder image. Child views are cached in a holder kept as the row tag, and the line's "id"
 * is kept as the title's tag.
 */
package shiyan.gira.android.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.R;
import shiyan.gira.android.utils.BitmapManager;
import shiyan.gira.android.utils.StringUtils;

public class ListViewLineAdapter extends BaseAdapter {
	private static String TAG = ListViewLineAdapter.class.getSimpleName();
	private Context context;					//运行上下文
	private List<HashMap<String, String>> listItems;	//数据集合
	private LayoutInflater listContainer;		//视图容器
	private int itemViewResource;				//自定义项视图源
	private BitmapManager bmpManager;
	
	/**
	 * Here the star field is an image, chosen from drawable resources rather than set as text.
	 */
	static class ListItemView{					//自定义控件集合 
        public TextView title;
        public TextView price;
        public ImageView image;
        public ImageView star;	
        public TextView lxs;			//旅行社名称

        public TextView date;			//开团日期
        public TextView dates;			//旅游天数
     }
	
	/**
	 * 实例化Adapter
	 * @param context
	 * @param data
	 * @param resource
	 */
	public ListViewLineAdapter(Context context, List<HashMap<String, String>> data,int resource) {   
		this.context = context;			
		this.listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
		this.itemViewResource = resource; 
		this.listItems = data;
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), 
				R.drawable.defalut_img_small_r));
	}

	@Override
	public int getCount() {
		// A null list yields zero rows rather than an exception.
		return listItems == null ? 0 : listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i(TAG, "0");
		//自定义视图
		ListItemView  listItemView = null;
		// The holder is built only for freshly inflated rows; recycled rows return it from their
		// tag, so every row must come from this layout.
		if (convertView == null) {
			//获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);
			
			listItemView = new ListItemView();
            //获取控件对象
			listItemView.title = (TextView)convertView.findViewById(R.id.listitem_line_title);
            listItemView.price = (TextView)convertView.findViewById(R.id.listview_line_price);
            listItemView.image = (ImageView)convertView.findViewById(R.id.listitem_line_image);
            listItemView.star = (ImageView)convertView.findViewById(R.id.listview_line_star);
            listItemView.lxs = (TextView)convertView.findViewById(R.id.listview_line_lxs);
            listItemView.date = (TextView)convertView.findViewById(R.id.listview_line_date);
            listItemView.dates = (TextView)convertView.findViewById(R.id.listview_line_dates);
            //设置控件集到convertView
            convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}
		
		//设置文字和图片
		HashMap<String, String> line = listItems.get(position);
		
        // This test only rejects a null entry, and then the row is returned without being bound.
        if(line instanceof HashMap<?, ?>) {
    		try {
    			listItemView.title.setText(line.get("title"));
    			listItemView.title.setTag(line.get("id"));
    			listItemView.price.setText("¥" + line.get("cprice"));
    			listItemView.lxs.setText(line.get("lxs_name"));
    			listItemView.date.setText(line.get("startdate"));
    			// The raw "days" text is followed by the suffix, so "3" becomes "3日游".
    			listItemView.dates.setText(line.get("days") + "日游");
    			
    			// Scores 0 to 5 pick star0 to star5, so "4" shows star4. Any other value keeps
    			// star0, so it looks the same as a zero score.
    			int start_resource_id = R.drawable.star0;
    			int score = StringUtils.toInt(line.get("score"));
				switch (score) {
				case 0:
					start_resource_id = R.drawable.star0;
					break;
				case 1:
					start_resource_id = R.drawable.star1;
					break;
				case 2:
					start_resource_id = R.drawable.star2;
					break;
				case 3:
					start_resource_id = R.drawable.star3;
					break;
				case 4:
					start_resource_id = R.drawable.star4;
					break;
				case 5:
					start_resource_id = R.drawable.star5;
					break;
				default:
					break;
				}
    			listItemView.star.setImageResource(start_resource_id);
    			// The URL is passed on without an emptiness check; what a missing one shows is
    			// decided by BitmapManager.
    			bmpManager.loadBitmap(line.get("pic_url"), listItemView.image);
			} catch (Exception e) {
				// An exception is printed and leaves the fields after the failing one unset for
				// this bind.
				e.printStackTrace();
			}
        }
		return convertView;
	}
}
