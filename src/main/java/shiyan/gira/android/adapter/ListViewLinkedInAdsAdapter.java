/*
 * Lays out ad entries two per row. Row n reads the org.json objects at indices 2n and 2n+1 and
 * shows each one's title and ¥-prefixed price, with the id kept as the title's tag. Child views
 * are found once per inflated row and cached in a holder stored as the view tag.
 */
package shiyan.gira.android.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

import shiyan.gira.android.R;

public class ListViewLinkedInAdsAdapter extends BaseAdapter {

	private static String TAG = ListViewLinkedInAdsAdapter.class.getSimpleName();
	
	private Context context;					//运行上下文
	private List<JSONObject> listItems;	//数据集合
	private LayoutInflater listContainer;		//视图容器
	private int itemViewResource;				//自定义项视图源
	
	static class ListItemView{					//自定义控件集合 
        public TextView title1;
        public TextView price1;
        public TextView title2;
        public TextView price2;
     }
	
	/**
	 * 实例化Adapter
	 * @param context
	 * @param data
	 * @param resource
	 */
	public ListViewLinkedInAdsAdapter(Context context, List<JSONObject> data,int resource) {   
		this.context = context;			
		this.listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
		this.itemViewResource = resource; 
		this.listItems = data;
	}

	@Override
	public int getCount() {
		// Integer division drops an odd last item, so 5 ads give 2 rows and the fifth is never
		// shown.
		return listItems == null ? 0 : listItems.size() / 2; // 比如只有3条news_title则此处返回1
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
		if (convertView == null) {
			//获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);
			
			listItemView = new ListItemView();
            //获取控件对象
			listItemView.title1 = (TextView)convertView.findViewById(R.id.ads_title1);
			listItemView.price1 = (TextView)convertView.findViewById(R.id.ads_price1);
			listItemView.title2 = (TextView)convertView.findViewById(R.id.ads_title2);
			listItemView.price2 = (TextView)convertView.findViewById(R.id.ads_price2);

            //设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}
		
		//设置文字和图片
		int item_position = position * 2;
		// Each half has its own try, so a failure on one item still lets the other be bound.
		// Errors are discarded silently.
		try {
			JSONObject obj = listItems.get(item_position);
			
	        if(obj instanceof JSONObject) {

				listItemView.title1.setText(obj.optString("title"));  // 如果此处错误，则会执行到catch
				// optString gives an empty string for a missing key, so absent fields show blank
				// rather than throwing.
				listItemView.title1.setTag(obj.optString("id"));
				listItemView.price1.setText("¥" + obj.optString("price"));
	        }
        } catch (Exception e) {
		}
        
        try {
			// A failure here, such as a missing second item, leaves the recycled row's earlier
			// second entry in place.
			JSONObject obj = listItems.get(item_position + 1);
			
	        if(obj instanceof JSONObject) {
				listItemView.title2.setText(obj.optString("title"));
				listItemView.title2.setTag(obj.optString("id"));
				listItemView.price2.setText("¥"+obj.optString("price"));
	        }
        } catch (Exception e) {
		}
		return convertView;
	}
}
