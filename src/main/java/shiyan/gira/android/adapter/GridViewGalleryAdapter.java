/*
 * Binds a list of string maps to grid cells, each showing a title and a square picture. The
 * constructor reads the screen width once and sizes the picture so that three cells fit across,
 * with 40 pixels set aside per cell. getView applies that size when it first inflates a cell. It
 * also passes the size to BitmapManager as the target width and height for the load. Cells are
 * recycled through the ListItemView holder stored in the view's tag.
 */
package shiyan.gira.android.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.R;
import shiyan.gira.android.utils.BitmapManager;

/*ListItem的适配器,继承自BaseAdapter*/
public class GridViewGalleryAdapter extends BaseAdapter{
	private static String TAG = "GridViewGalleryAdapter";	
	private Context context;					//运行上下文
	private List<HashMap<String, String>> listItems;	//数据集合
	private LayoutInflater listContainer;		//视图容器
	private int itemViewResource;				//自定义项视图源
	private BitmapManager bm;					//Bitmap异步加载器
	/**
	 * Default side length in pixels, replaced in the constructor by the width computed from the
	 * display.
	 */
	private int image_width = 80;					//图片显示宽度
	
	/*自定义控件集合*/        
	static class ListItemView{            
		public TextView name;
		public ImageView image;
	}
	
	public GridViewGalleryAdapter(Context context, List<HashMap<String, String>> data,int resource){
		this.context = context;
		listContainer = LayoutInflater.from(context);	//创建视图容器
		this.itemViewResource = resource;
		this.listItems = data;
		bm = new BitmapManager();
		
		DisplayMetrics metric = new DisplayMetrics();
		if (metric != null) {
			WindowManager windowsManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowsManager.getDefaultDisplay().getMetrics(metric);
			// Three columns with 40 pixels taken off per column: on a 720-pixel-wide screen, (720
			// - 120) / 3 = 200 pixels for each side.
			image_width = ((metric.widthPixels) - 40*3)/3;
		}
	}

	@Override
	public int getCount() {
		return listItems.size();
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
			// The size is set only on a fresh inflate, because a recycled view already carries the
			// same width and height from this adapter.
			convertView = listContainer.inflate(this.itemViewResource, null);	//获取list_item布局文件的视图
			listItemView = new ListItemView();
			//获取控件对象
			listItemView.name = (TextView)convertView.findViewById(R.id.textView);			//标题
			listItemView.image = (ImageView)convertView.findViewById(R.id.imageView); 

			//设置控件集到convertView
			
			ViewGroup.LayoutParams params = listItemView.image.getLayoutParams();
			params.width = image_width;
			params.height = image_width;
			listItemView.image.setLayoutParams(params);
			
			convertView.setTag(listItemView);
		}else {
			// The tag was set to a ListItemView when the view was first inflated, so this cast
			// holds for views this adapter made.
			listItemView = (ListItemView)convertView.getTag();
		}
		
		//获取传入map数据
		HashMap<String, String> album = listItems.get(position);
		
		//设置文字
		listItemView.name.setText(album.get("title"));
		// The row's id rides on the title view's tag so that code holding the view can read it
		// back.
		listItemView.name.setTag(album.get("id"));
		
		//设置图片
		bm.loadBitmap(album.get("url"), listItemView.image,image_width, image_width);

		return convertView;
	}

}
