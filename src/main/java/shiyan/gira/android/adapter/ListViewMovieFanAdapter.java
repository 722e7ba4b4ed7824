/*
 * Binds a list of string-keyed comment maps to rows, using a ListItemView holder on each row's tag
 * to avoid repeated view lookups. Each comment's text is prefixed with its movie title in blue
 * between # marks, and clicking that text opens the movie by its id. Clicking the good count only
 * shows a "+1" toast. The user icon is decoded from base64, scaled to 200x200 and given rounded
 * corners.
 */
package shiyan.gira.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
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
import shiyan.gira.android.ui.UIHelper;
import shiyan.gira.android.utils.ImageUtils;
import shiyan.gira.android.utils.Screen;
import shiyan.gira.android.utils.StringUtils;

public class ListViewMovieFanAdapter extends BaseAdapter {

	private static String TAG = ListViewMovieFanAdapter.class.getSimpleName();
	
	// 填充数据的list
	private List<HashMap<String,String>> listItems;
	// 填充列表的接口
	private LayoutInflater listContainer;
	// 显示的item视图
	private int itemViewResource;
	
	private Context context;
	// 自定义控件集合
	static class ListItemView {
		public TextView uname;
		public TextView time;
		public ImageView icon;
		public TextView bad;
		public TextView good;
		public TextView content;
		public RatingBar score;
	}

	public ListViewMovieFanAdapter(Context context, List<HashMap<String,String>> data,
			int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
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
		ListItemView  listItemView = null;

		// Child views are looked up once per inflated row; a recycled row reuses the holder from
		// its tag.
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);

			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.uname = (TextView) convertView.findViewById(R.id.user_nickname);
			listItemView.time = (TextView) convertView.findViewById(R.id.cmt_date);
			listItemView.icon = (ImageView) convertView.findViewById(R.id.user_icon);
			listItemView.good = (TextView) convertView.findViewById(R.id.d);
			listItemView.bad = (TextView) convertView.findViewById(R.id.c);
			listItemView.content = (TextView) convertView.findViewById(R.id.user_cmt_cont);
			listItemView.score = (RatingBar) convertView.findViewById(R.id.movie_repeat_mark);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// 设置文字和图片
		HashMap<String,String> cmt = listItems.get(position);
		// False only for a null entry, which skips binding and leaves a recycled row's old
		// content.
		if(cmt instanceof HashMap<?, ?>) {
			try {
				listItemView.uname.setText(cmt.get("nickname"));
				// Only the movie id string is kept on the tag here, not the whole map.
				listItemView.uname.setTag(cmt.get("mid"));
				listItemView.time.setText(cmt.get("time"));
				listItemView.bad.setText(cmt.get("bad"));
				// Title and content are joined into one HTML string, so "Up" and "nice" show a
				// blue "#Up#" followed by "nice"; markup inside the content is parsed as well, and
				// a null title shows "#null#".
				listItemView.content.setText(Html.fromHtml("<font color=\"#2377e8\">#"+cmt.get("mtitle")+"#</font>"+cmt.get("content")));
				
				// Read into a final local so the listener below can capture it; the listener is
				// replaced on every bind, so a recycled row opens the movie of its current item.
				final int mid = StringUtils.toInt(cmt.get("mid"));
				listItemView.content.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						UIHelper.showMovie(context, mid);
					}
				});
				
				listItemView.good.setText(cmt.get("good"));
				// The click only shows a toast; the count shown is not changed here.
				listItemView.good.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						UIHelper.ToastMessage(context, "+1");
					}
				});
				// A missing or non-numeric score throws here, so the icon below is not updated and
				// keeps the recycled image.
				listItemView.score.setRating(Float.valueOf(cmt.get("score").toString()));
				
				Bitmap bmp = ImageUtils.base64ToBitmap(cmt.get("icon"));
				bmp = ImageUtils.zoomBitmap(bmp, 200, 200);
				// Corner radius is 7 dip converted to pixels.
				bmp = ImageUtils.getRoundedCornerBitmap(bmp, Screen.dip2px(context, 7));
				listItemView.icon.setImageBitmap(bmp);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		return convertView;
	}

}
