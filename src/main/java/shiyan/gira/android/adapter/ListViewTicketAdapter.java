/*
 * Binds a list of string-keyed ticket maps to rows showing a name, a low price, an address, a
 * struck-through high price, a star text, an optional tag, a distance and a thumbnail. The
 * distance is computed from the item's lon/lat and the current position held by the application
 * context. Child views are found once per inflated row and cached on its tag; thumbnails come from
 * a BitmapManager with a small default drawable as placeholder.
 */
package shiyan.gira.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.R;
import shiyan.gira.android.utils.BaiduMapUtils;
import shiyan.gira.android.utils.BitmapManager;
import shiyan.gira.android.utils.StringUtils;

public class ListViewTicketAdapter extends BaseAdapter {

	private static String TAG = ListViewTicketAdapter.class.getSimpleName();
	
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
		public TextView title;
		public TextView price;
		public ImageView image;
		public TextView star;
		public TextView address;
		public TextView tag;
		public TextView price2;
		public TextView distance;
	}

	public ListViewTicketAdapter(Context context, List<HashMap<String,String>> data,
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

		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);

			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.title = (TextView) convertView
					.findViewById(R.id.listitem_ticket_title);
			listItemView.price = (TextView) convertView
					.findViewById(R.id.listitem_ticket_price);
			listItemView.image = (ImageView) convertView
					.findViewById(R.id.listitem_ticket_image);
			listItemView.star = (TextView) convertView
					.findViewById(R.id.listitem_ticket_star);
			listItemView.address = (TextView) convertView
					.findViewById(R.id.listitem_ticket_address);
			listItemView.tag = (TextView) convertView
					.findViewById(R.id.listitem_ticket_tag);
			listItemView.price2 = (TextView) convertView
					.findViewById(R.id.listitem_ticket_price2);
			// Set once when the row is inflated; recycled rows keep the strike-through because
			// their holder is reused.
			listItemView.price2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); 
			listItemView.distance = (TextView) convertView
					.findViewById(R.id.listitem_ticket_distance);
			
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			// Recycled rows take the holder from their tag, so the cast relies on every row having
			// been inflated above.
			listItemView = (ListItemView) convertView.getTag();
		}

		// 设置文字和图片
		HashMap<String,String> map = listItems.get(position);
		// False only for a null entry, which leaves the recycled row's content in place.
		if(map instanceof HashMap<?, ?>) {
			try {
				listItemView.title.setText(map.get("name"));
				// The row's whole map is kept on the title view's tag.
				listItemView.title.setTag(map);
				listItemView.price.setText(map.get("lprice"));
				listItemView.address.setText(map.get("address"));
				// Prefixed with the yuan sign, so "120" shows as "¥120".
				listItemView.price2.setText("¥"+map.get("hprice"));
				listItemView.star.setText(map.get("star"));
				if(!StringUtils.isEmpty(map.get("tag"))) {
					listItemView.tag.setVisibility(View.VISIBLE);
					listItemView.tag.setText(map.get("tag"));
				} else {
					// INVISIBLE keeps the tag's space in the layout; the text is also cleared so a
					// recycled row shows no old tag.
					listItemView.tag.setVisibility(View.INVISIBLE);
					listItemView.tag.setText("");
				}
				// Missing or non-numeric lon/lat, or an application that is not an AppContext,
				// throws here; the inner catch swallows it so the thumbnail below still loads, and
				// the distance text is left unchanged.
				try {
					final AppContext appcontext = (AppContext)context.getApplicationContext();
					// The item's longitude and latitude come first, then the current position from
					// the application context; the result is treated as metres.
					double distant = BaiduMapUtils.GetLongDistance(Double.parseDouble(map.get("lon")), Double.parseDouble(map.get("lat")), appcontext.getLon(), appcontext.getLat());
					// 350.7 shows "350米" and 2345 shows "2.3公里"; exactly 1000, zero or a negative
					// value sets no text, so a recycled row keeps its previous distance.
					if(distant < 1000 && distant > 0)
						listItemView.distance.setText((int)distant + "米");
					else if(distant > 1000)
						listItemView.distance.setText(String.format("%.1f", distant/1000.0)+"公里");
				} catch(Exception e) {}
				
				// The thumbnail URL and target view go to the shared manager.
				bmpManager.loadBitmap(map.get("thumb"), listItemView.image);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		return convertView;
	}

}
