/*
 * Fills rows of a car rental list from string maps: name, a price label, pickup address name,
 * driver text, seat count and a picture. Each row's widgets are looked up once on inflate and
 * cached in a ListItemView held in the view's tag, so recycled rows skip findViewById. Pictures go
 * through a BitmapManager built with a small default drawable decoded once in the constructor.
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

/*ListItem的适配器,继承自BaseAdapter*/
public class ListViewCarAdapter extends BaseAdapter{
	private static String TAG = "ListViewCarAdapter";	
	private Context context;					//运行上下文
	private List<HashMap<String, String>> listItems;	//数据集合
	private LayoutInflater listContainer;		//视图容器
	private int itemViewResource;				//自定义项视图源
	private BitmapManager bmpManager;			//Bitmap异步加载器
	
	/*自定义控件集合*/        
	static class ListItemView{            
		public TextView title;
		public TextView price;
		public ImageView image;
		public TextView num;	//载客
		public TextView address;	//租车地址名称
		public TextView driver;	//是否有司机
	}
	
	public ListViewCarAdapter(Context context, List<HashMap<String, String>> data,int resource){
		this.context = context;
		listContainer = LayoutInflater.from(context);	//创建视图容器
		this.itemViewResource = resource;
		this.listItems = data;
		// The drawable is decoded once here and handed to the single BitmapManager that every row
		// of this adapter shares.
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.defalut_img_small_r));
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
			listItemView.title = (TextView)convertView.findViewById(R.id.listitem_car_title);			//标题
			listItemView.price = (TextView)convertView.findViewById(R.id.listitem_car_price);
			listItemView.image = (ImageView)convertView.findViewById(R.id.listitem_car_image);
			listItemView.num = (TextView)convertView.findViewById(R.id.listitem_car_num);
			listItemView.address = (TextView)convertView.findViewById(R.id.listitem_car_address);
			listItemView.driver = (TextView)convertView.findViewById(R.id.listitem_car_driver);
			//设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			// The tag was set to a ListItemView when this view was first inflated, so the cast
			// holds for views this adapter made.
			listItemView = (ListItemView)convertView.getTag();
		}
		
		//获取传入map数据
		HashMap<String,String> car = listItems.get(position);
		if (car instanceof HashMap<?, ?>) {
			// Any exception in this block, for example contains throwing on a missing price, is
			// printed, and the fields not yet set keep what the recycled view showed before.
			try
			{
				//设置标题
				listItemView.title.setText(car.get("name"));
				// The car id is stored on the title view's tag for later lookup from the row.
				listItemView.title.setTag(car.get("id"));
				String price = car.get("price");
				// Price text is checked in order: text containing 里程 shows 按里程, otherwise text
				// containing 面议 shows 面议, otherwise 元/天 is appended, so "300" becomes "300元/天".
				if (price.contains("里程")) {
					price = "按里程";
				} else if(price.contains("面议")){
					price = "面议";
				} else {
					price = price + "元/天";
				}
				listItemView.price.setText(price);
				listItemView.address.setText(car.get("zc_name"));
				listItemView.driver.setText(car.get("has_driver"));
				listItemView.num.setText(car.get("carry_num"));
				
				bmpManager.loadBitmap(car.get("url"), listItemView.image);
			}
			catch (Exception e)
			{
				e.printStackTrace();    	  
			}
		}

		return convertView;
	}

}
