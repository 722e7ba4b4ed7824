/*
 * Shows one image per JSON object. getView inflates the row layout when no recycled view is given,
 * keeps its ImageView in a ListItemView holder on the view's tag, and then puts the whole JSON
 * object on the image's tag. It then passes the object's "image" URL to a BitmapManager, which
 * loads it asynchronously with the small default image as placeholder.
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

import java.util.List;

import org.json.JSONObject;

import shiyan.gira.android.R;
import shiyan.gira.android.utils.BitmapManager;

public class ListViewYuleAdsAdapter extends BaseAdapter {

	private static String TAG = "ListViewYuleAdsAdapter";
	private Context context;//运行上下文
	private LayoutInflater listContainer;//视图容器
	private int itemViewResource;//自定义项视图源
	private List<JSONObject> listItems;//数据集合
	private BitmapManager bmpManager;

	public ListViewYuleAdsAdapter(Context context, List<JSONObject> data,int resource) {
		this.context = context;
		listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
		itemViewResource = resource;
		listItems = data;
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.defalut_img_small_r));
	}

	public int getCount() {
		return (listItems == null) ? 0 : listItems.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	/**
	 * 功能：获得每一行Item
	 * 参数：position Item的位置
	 * 			convertView 缓存的View
	 * 			parent 这个View所依附的ViewGroup
	 * 返回值：Item要显示的View
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		Log.i(TAG, "0");
		
		//自定义视图
		ListItemView  listItemView = null;

		if (convertView == null) {
			//获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);

			listItemView = new ListItemView();
			//获取控件对象
			listItemView.image = (ImageView)convertView.findViewById(R.id.ad_image);
			//设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}

		JSONObject ads = listItems.get(position);

		// listItems holds JSONObject values, so this check only skips null entries.
		if(ads instanceof JSONObject) {
			try{
				// The tag is set before getString runs, so even an object without "image" leaves
				// the current JSON object on the view.
				listItemView.image.setTag(ads);

				//设置图片(需要异步加载)
				bmpManager.loadBitmap(ads.getString("image"), listItemView.image);

			}catch (Exception e) {
				// A missing "image" key throws before loadBitmap, so a recycled view keeps its
				// previous bitmap.
				e.printStackTrace();
			}

		}
		return convertView;
	}

	static class ListItemView{				//自定义控件集合
		public ImageView image;
	}
}
