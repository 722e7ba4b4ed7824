/*
 * Binds a list of string-keyed comment maps to list rows, one map per row. getView inflates a row
 * only when no recycled view is offered, caches its child views in a ListItemView holder on the
 * row's tag, then fills text, a star rating and a user icon from the map. The icon is decoded from
 * a base64 string, scaled to 200x200 and given rounded corners.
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
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.R;
import shiyan.gira.android.utils.BitmapManager;
import shiyan.gira.android.utils.ImageUtils;
import shiyan.gira.android.utils.Screen;

public class ListViewMovieCmtAdapter extends BaseAdapter {
	private static String TAG = ListViewMovieCmtAdapter.class.getSimpleName();
	
	// 填充数据的list
	private List<HashMap<String,String>> listItems;
	// 填充列表的接口
	private LayoutInflater listContainer;
	// 显示的item视图
	private int itemViewResource;
	/**
	 * Built in the constructor from the small default drawable.
	 */
	private BitmapManager bmpManager;
	
	private Context context;
	
	static class ListItemView { // 自定义控件集合

		public TextView uname;
		public TextView time;
		public ImageView icon;
		public TextView bad;
		public TextView good;
		public TextView content;
		public RatingBar score;
	}

	public ListViewMovieCmtAdapter(Context context, List<HashMap<String,String>> data,
			int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
		
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.defalut_img_small_r);
		this.bmpManager = new BitmapManager(bmp);
	}
	
	public int getCount() {
		// A null list counts as zero rows instead of throwing.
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
		ListItemView listItemView = null;

		// Child views are looked up once per inflated row and kept on its tag; a recycled row
		// reuses that holder, so the cast in the else branch relies on every row having been made
		// here.
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);

			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.uname = (TextView) convertView.findViewById(R.id.txt_moviedetails_talk_name);
			listItemView.time = (TextView) convertView.findViewById(R.id.txt_moviedetails_talk_time);
			listItemView.icon = (ImageView) convertView.findViewById(R.id.img_moviedetails_talk_pic);
			listItemView.good = (TextView) convertView.findViewById(R.id.movie_repeat_good_num);
			listItemView.bad = (TextView) convertView.findViewById(R.id.movie_repeat_bad_num);
			listItemView.content = (TextView) convertView.findViewById(R.id.txt_moviedetails_talk_content);
			listItemView.score = (RatingBar) convertView.findViewById(R.id.movie_repeat_mark);
			
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// 设置文字和图片
		HashMap<String,String> cmt = listItems.get(position);
		// This is false only for a null entry, which skips binding, so a recycled row keeps the
		// text and image it showed before.
		if(cmt instanceof HashMap<?, ?>) {
			// Any failure, such as a missing score (null toString) or a non-numeric one, stops
			// binding at that step; fields already set keep their new values and later ones keep
			// the recycled row's values.
			try {
				listItemView.uname.setText(cmt.get("nickname"));
				// The row's whole map is kept on the name view's tag.
				listItemView.uname.setTag(cmt);
				listItemView.time.setText(cmt.get("time"));
				listItemView.bad.setText(cmt.get("bad"));
				listItemView.content.setText(cmt.get("content"));
				listItemView.good.setText(cmt.get("good"));
				// The score string is parsed as a float, so "3.5" shows three and a half stars.
				listItemView.score.setRating(Float.valueOf(cmt.get("score").toString()));
				
				Bitmap bmp = ImageUtils.base64ToBitmap(cmt.get("icon"));
				bmp = ImageUtils.zoomBitmap(bmp, 200, 200);
				// Corner radius is 7 dip, converted to pixels for the current screen.
				bmp = ImageUtils.getRoundedCornerBitmap(bmp, Screen.dip2px(context, 7));
				
				listItemView.icon.setImageBitmap(bmp);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		return convertView;
	}

}
