/*
 * Binds a list of JSON news objects to rows showing a title, a send date and an image. Each row's
 * child views are found once at inflate time and cached on its tag for reuse. The image is
 * requested from a BitmapManager by URL, with a small default drawable given to the manager as its
 * placeholder.
 */
package shiyan.gira.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

import shiyan.gira.android.R;
import shiyan.gira.android.utils.BitmapManager;

public class ListViewNewsAdapter extends BaseAdapter {
	private static String TAG = ListViewNewsAdapter.class.getSimpleName();
	
	// 填充数据的list
	private List<JSONObject> listItems;

	// 填充列表的接口
	private LayoutInflater listContainer;

	// 显示的item视图
	private int itemViewResource;

	/**
	 * One manager serves every row of this adapter; it is built once with the default image.
	 */
	private BitmapManager bmpManager;
	
	private Context context;
	
	/**
	 * 自定义控件集合
	 */
	static class ListItemView {

		public TextView title;
		public TextView date;
		public ImageView image;
	}

	public ListViewNewsAdapter(Context context, List<JSONObject> data,
			int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
		
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.defalut_img_small_r);
		this.bmpManager = new BitmapManager(bmp);
	}

	public int getCount() {
		// A null list counts as zero rows.
		return listItems == null ? 0 : listItems.size();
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
		Log.i(TAG, 0 + "" );
		// 自定义视图
		ListItemView  listItemView = null;

		// Child views are looked up only for a newly inflated row; recycled rows take the holder
		// from their tag.
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);

			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.title = (TextView) convertView
					.findViewById(R.id.listitem_title);
			listItemView.date = (TextView) convertView
					.findViewById(R.id.listitem_date);
			listItemView.image = (ImageView) convertView
					.findViewById(R.id.listitem_image);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// 设置文字和图片
		JSONObject obj = listItems.get(position);

		// False only for a null entry, which leaves a recycled row's old content in place.
		if(obj instanceof JSONObject) {
			// getString throws when a key is missing; the exception is printed, and fields after
			// the failing one keep their recycled values.
			try {
				listItemView.title.setText(obj.getString("title"));
				// The whole JSON object is kept on the title view's tag.
				listItemView.title.setTag(obj);
				listItemView.date.setText(obj.getString("senddate"));
				
				// The URL and the target view go to the shared manager, which sets the image on
				// that view.
				bmpManager.loadBitmap(obj.getString("url"), listItemView.image);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		return convertView;
	}

}
