/*
 * Binds a list of string-keyed place maps to rows showing name, address, type, a formatted
 * distance, a star image picked from the score and a picture. Child views are found once per
 * inflated row and cached on its tag. The picture is requested from a BitmapManager by URL, with a
 * small default drawable as placeholder.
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

import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.R;
import shiyan.gira.android.utils.BitmapManager;
import shiyan.gira.android.utils.StringUtils;

public class ListViewTcAdapter extends BaseAdapter {

	private static String TAG = ListViewTcAdapter.class.getSimpleName();
	
	// 填充数据的list
	private List<HashMap<String,String>> listItems;
	// 填充列表的接口
	private LayoutInflater listContainer;
	// 显示的item视图
	private int itemViewResource;
	/**
	 * One manager serves all rows; it is built once with the default image.
	 */
	private BitmapManager bmpManager;
	
	private Context context;
	
	// 自定义控件集合
	static class ListItemView {
		public ImageView image;
		public TextView title;
		public ImageView star;
		public TextView address;
		public TextView type;
		public TextView distant;
	}

	public ListViewTcAdapter(Context context, List<HashMap<String,String>> data,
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
		ListItemView listItemView = null;

		// Child views are looked up once per inflated row; recycled rows reuse the holder from the
		// tag.
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);

			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.title = (TextView) convertView
					.findViewById(R.id.listitem_tc_title);
			
			listItemView.image = (ImageView) convertView
					.findViewById(R.id.listitem_tc_image);
			listItemView.star = (ImageView) convertView
					.findViewById(R.id.listitem_tc_star);
			listItemView.address = (TextView) convertView
					.findViewById(R.id.listitem_tc_address);
			listItemView.type = (TextView) convertView
					.findViewById(R.id.listitem_tc_type);
			listItemView.distant = (TextView) convertView
					.findViewById(R.id.listitem_tc_distant);
			
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// 设置文字和图片
		HashMap<String,String> tc = listItems.get(position);
		// False only for a null entry, which leaves the recycled row's content in place.
		if(tc instanceof HashMap<?, ?>) {
			try {
				listItemView.title.setText(tc.get("name"));
				// Only the id string is kept on the title view's tag.
				listItemView.title.setTag(tc.get("id"));
				listItemView.address.setText(tc.get("address"));
				listItemView.type.setText(tc.get("type"));
				// Distance is in metres. Values between 0 and 1000 (exclusive) show whole metres,
				// for example 350.7 shows as "350米". Values from 1000 show kilometres to one
				// decimal, for example 2345 shows as "2.3公里".
				// A missing or non-numeric distance counts as 0, so the stars and image below are
				// still set. For 0 or a negative value the text is cleared, so a recycled row never
				// keeps the previous row's distance.
				double distant = StringUtils.toDouble(tc.get("distance"));
				if(distant < 1000 && distant > 0)
					listItemView.distant.setText((int)distant + "米");
				else if(distant >= 1000)
					listItemView.distant.setText(String.format("%.1f", distant/1000.0)+"公里");
				else
					listItemView.distant.setText("");
				
				// Starts at zero stars so a score outside 0 to 5, for example 7 or -1, still
				// resets the image of a recycled row to zero stars instead of keeping the old one.
				int start_resource_id = R.drawable.star0;
				// The score string is converted with StringUtils.toInt, and each case 0 to 5 picks
				// the matching star drawable.
				switch(StringUtils.toInt(tc.get("score"))) {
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
				}
				listItemView.star.setImageResource(start_resource_id);
				
				// Runs last, so an exception in an earlier step leaves the recycled row's picture.
				bmpManager.loadBitmap(tc.get("pic_url"), listItemView.image);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		return convertView;
	}

}
