/*
 * Binds a list of JSON picture objects to rows with an image, a title and a date. Each image is
 * sized on every bind to the full screen width and 180 dip high, using the Screen object held by
 * the application context. Images come from a BitmapManager by URL, with the large default
 * drawable as placeholder.
 */
package shiyan.gira.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.R;
import shiyan.gira.android.utils.BitmapManager;
import shiyan.gira.android.utils.Screen;

public class ListViewPictureAdapter extends BaseAdapter {

	// 填充数据的list
	private List<JSONObject> listItems;
	
	// 填充列表的接口
	private LayoutInflater listContainer;

	// 显示的item视图
	private int itemViewResource;

	private BitmapManager bmpManager;
	
	private Context context;
	
	/**
	 * Screen metrics taken from the application, read in getView for sizing.
	 */
	private Screen mScreen;
	
	/**
	 * 自定义控件集合
	 */
	static class ListItemView {
		public TextView title;
		public ImageView image;
		public TextView time;
	}

	public ListViewPictureAdapter(Context context, List<JSONObject> data,
			int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
		
		// The application context must be an AppContext, or construction fails with a
		// ClassCastException.
		this.mScreen = ((AppContext)context.getApplicationContext()).getmScreen();
		
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.defalut_img_big);
		this.bmpManager = new BitmapManager(bmp);
	}
	
	public int getCount() {
		// The list must not be null here; a null list throws.
		return listItems.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	/**
	 * ListView Item设置
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// 自定义视图
		ListItemView listItemView = null;

		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);
			listItemView = new ListItemView();
			// If a lookup throws, the holder is still stored with whatever fields were set before
			// the failure.
			try {
				// 获取控件对象
				listItemView.image = (ImageView) convertView
						.findViewById(R.id.listitem_image);
				listItemView.title = (TextView) convertView
						.findViewById(R.id.listitem_title);
				listItemView.time = (TextView) convertView
						.findViewById(R.id.listitem_date);
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		
		// Done on every bind, not only at inflate: with a density of 2.0 the image becomes
		// mScreen._W wide and 360 px high.
		ViewGroup.LayoutParams params = listItemView.image.getLayoutParams();
		params.width = mScreen._W;
		params.height = (int)(180 * mScreen.density);
		listItemView.image.setLayoutParams(params);

		// 设置文字和图片
		JSONObject obj = listItems.get(position);
		if(obj instanceof JSONObject) {
			// A missing key makes getString throw; later fields keep the recycled row's values.
			try {
				listItemView.title.setText(obj.getString("title"));
				// The whole JSON object is kept on the title view's tag.
				listItemView.title.setTag(obj);
				listItemView.time.setText(obj.getString("senddate"));
				bmpManager.loadBitmap(obj.getString("url"), listItemView.image);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		return convertView;
	}
}
