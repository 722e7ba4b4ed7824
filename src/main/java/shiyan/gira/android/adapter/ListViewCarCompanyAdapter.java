/*
 * Fills rows of a car rental company list from string maps: name, phone, address, a distance label
 * and a thumbnail. Rows are recycled through a ListItemView holder kept in each view's tag, so
 * widgets are found only when a row is first inflated. The distance value is turned into metre or
 * kilometre text. The thumbnail is loaded by a BitmapManager created with a small default drawable
 * decoded in the constructor.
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

/*ListItem的适配器,继承自BaseAdapter*/
public class ListViewCarCompanyAdapter extends BaseAdapter{
	private static String TAG = "ListViewCarCompanyAdapter";	
	private Context context;					//运行上下文
	private List<HashMap<String, String>> listItems;	//数据集合
	private LayoutInflater listContainer;		//视图容器
	private int itemViewResource;				//自定义项视图源
	private BitmapManager bmpManager;			//Bitmap异步加载器
	
	/*自定义控件集合*/        
	static class ListItemView{            
		public TextView name;
		public TextView tel;
		public ImageView image;
		public TextView address;	//公司地址名称
		public TextView distant;	//公司距离
	}
	
	public ListViewCarCompanyAdapter(Context context, List<HashMap<String, String>> data,int resource){
		this.context = context;
		listContainer = LayoutInflater.from(context);	//创建视图容器
		this.itemViewResource = resource;
		this.listItems = data;
		// The drawable is decoded once here and shared by every row through this one
		// BitmapManager.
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
			listItemView.name = (TextView)convertView.findViewById(R.id.listitem_name);			//公司名称
			listItemView.tel = (TextView)convertView.findViewById(R.id.listitem_tel);			//公司电话
			listItemView.image = (ImageView)convertView.findViewById(R.id.listitem_image);
			listItemView.address = (TextView)convertView.findViewById(R.id.listitem_address);
			listItemView.distant = (TextView)convertView.findViewById(R.id.listitem_distant);
			
			//设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			// The tag was set to a ListItemView on first inflate, so this cast holds for views
			// this adapter made.
			listItemView = (ListItemView)convertView.getTag();
		}
		
		//获取传入map数据
		HashMap<String,String> company = listItems.get(position);
		if (company instanceof HashMap<?, ?>) {
			//设置标题
			listItemView.name.setText(company.get("name"));
			
			// The company id is kept on the name view's tag so it can be read back from the row.
			listItemView.name.setTag(company.get("id"));
			
			listItemView.address.setText(company.get("address"));
			listItemView.tel.setText(company.get("tel"));
			
			// A missing or non-numeric distance counts as 0.
			double distant = StringUtils.toDouble(company.get("distance"));
			// Between 0 and 1000 exclusive, metres are shown truncated, e.g. 523.7 gives "523米".
			// From 1000, kilometres are shown to one decimal, e.g. 2345 gives "2.3公里". 0 or a
			// negative value shows no distance.
			if (distant < 1000 && distant > 0) {
				listItemView.distant.setText((int)distant + "米");
			} else if(distant >= 1000) {
				distant = distant / 1000;
				// %.1f formats with the default locale, so the decimal separator follows the
				// device's locale settings.
				listItemView.distant.setText(String.format("%.1f", distant) + "公里");
			} else {
				// Clearing is needed because a recycled row may still show the previous company's
				// distance.
				listItemView.distant.setText("");
			}
			
			//设置缩略图片
			bmpManager.loadBitmap(company.get("thumb"), listItemView.image);
		}

		return convertView;
	}

}
