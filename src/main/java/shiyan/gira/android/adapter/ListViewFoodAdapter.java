/*
 * Fills rows of a restaurant list from string maps: name, per-person price, address, a distance
 * label, a star rating image and a picture. The constructor decodes a default drawable for
 * BitmapManager and copies longitude and latitude once from AppContext. getView reads each row's
 * distance from the map's distance value. Rows are recycled through a ListItemView holder kept in
 * each view's tag.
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

import shiyan.gira.android.AppContext;
import shiyan.gira.android.R;
import shiyan.gira.android.utils.BitmapManager;
import shiyan.gira.android.utils.StringUtils;

/*ListItem的适配器,继承自BaseAdapter*/
public class ListViewFoodAdapter extends BaseAdapter{
	private static String TAG = "ListViewFoodAdapter";	
	private Context context;					//运行上下文
	private List<HashMap<String, String>> listItems;	//数据集合
	private LayoutInflater listContainer;		//视图容器
	private int itemViewResource;				//自定义项视图源
	private BitmapManager bmpManager;			//Bitmap异步加载器
	/**
	 * These are primitive copies taken at construction, so later changes in AppContext do not
	 * reach an existing adapter.
	 */
	private double lat;
	private double lon;

	/*自定义控件集合*/        
	static class ListItemView{            
		public TextView title;
		public TextView price;
		public ImageView image;
		public ImageView star;	//店铺评分星级图片
		public TextView address;	//店铺地址名称
		public TextView distant;	//店铺距离
	}
	
	public ListViewFoodAdapter(Context context, List<HashMap<String, String>> data,int resource){
		this.context = context;
		listContainer = LayoutInflater.from(context);	//创建视图容器
		this.itemViewResource = resource;
		this.listItems = data;
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.defalut_img_small_r));
	    // The cast requires the application object to be an AppContext. Any other type throws
	    // ClassCastException here, before the adapter is usable.
	    AppContext appContext = (AppContext)context.getApplicationContext();	//获取应用程序
        lon = appContext.getLon();
        lat = appContext.getLat();
	}

	@Override
	public int getCount() {
		// A null list counts as empty rather than throwing.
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
		// 自定义视图
		Log.i(TAG , "0");
		ListItemView  listItemView = null;
		if (convertView == null) {
			convertView = listContainer.inflate(this.itemViewResource, null);	//获取list_item布局文件的视图
			listItemView = new ListItemView();
			//获取控件对象
			listItemView.title = (TextView)convertView.findViewById(R.id.listitem_food_title);			//标题
			listItemView.price = (TextView)convertView.findViewById(R.id.listitem_food_price);
			listItemView.image = (ImageView)convertView.findViewById(R.id.listitem_food_image);
			listItemView.star = (ImageView)convertView.findViewById(R.id.listitem_food_star);
			listItemView.address = (TextView)convertView.findViewById(R.id.listitem_food_address);
			listItemView.distant = (TextView)convertView.findViewById(R.id.listitem_food_distant);
			
			//设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			// The tag was set to a ListItemView on first inflate, so this cast holds for views
			// this adapter made.
			listItemView = (ListItemView)convertView.getTag();
		}
		
		//获取传入map数据
		HashMap<String,String> food = listItems.get(position);
		if (food instanceof HashMap<?, ?>) {
			try
			{
				//设置标题
				listItemView.title.setText(food.get("name"));
				listItemView.title.setTag(food.get("id"));
				// A missing per_price gives "null元/人", because concatenation turns null into
				// "null".
				listItemView.price.setText(food.get("per_price") + "元/人");
				listItemView.address.setText(food.get("address"));
				
				// A missing or non-numeric distance counts as 0, so the star and image below are
				// still set.
				double distant = StringUtils.toDouble(food.get("distance"));
				// Between 0 and 1000 exclusive, metres are shown truncated; from 1000, kilometres
				// to one decimal, e.g. 1500 gives "1.5公里". 0 or a negative value shows no
				// distance.
				if (distant < 1000 && distant > 0) {
					listItemView.distant.setText((int)distant + "米");
				} else if(distant >= 1000) {
					distant = distant / 1000;
					listItemView.distant.setText(String.format("%.1f", distant) + "公里");
				} else {
					listItemView.distant.setText("");
				}
				
				// star0 is the fallback. A score outside 0 to 5 leaves it in place through the
				// default branch, while a score of 3, for example, selects star3.
				int start_resource_id = R.drawable.star0;
				int score = StringUtils.toInt(food.get("score"));
				switch (score)
				{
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
				// The image is set on every bind so that a recycled row never keeps the previous
				// restaurant's stars.
				listItemView.star.setImageResource(start_resource_id);
				
				// The picture is loaded last, so this runs only if nothing above threw.
				bmpManager.loadBitmap(food.get("pic_url"), listItemView.image);
			}
			catch (Exception e)
			{
				// The exception is only printed. Fields after the failing call keep the recycled
				// row's content.
				e.printStackTrace();    	  
			}
		}

		return convertView;
	}

}
