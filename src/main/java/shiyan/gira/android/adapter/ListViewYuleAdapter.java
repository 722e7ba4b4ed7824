/*
 * Binds a list of string maps to reusable row views. getView inflates the row layout only when no
 * recycled view is given, caches its widgets in a ListItemView holder stored as the view's tag,
 * and then fills the title, price, address, distance, star image and thumbnail from the map at
 * that position. The type given at construction picks one of two price texts and, for type 4,
 * hides the flag view. Thumbnails load through one BitmapManager per adapter, which uses the small
 * default image as its placeholder.
 */
package shiyan.gira.android.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.Html;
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

public class ListViewYuleAdapter extends BaseAdapter {

	private static String TAG = "ListViewYuleAdapter";
	private Context context;// 运行上下文
	private LayoutInflater listContainer;// 视图容器
	private int itemViewResource;// 自定义项视图源
	private List<HashMap<String, String>> listItems;// 数据集合
	private BitmapManager bmpManager;
	/**
	 * A value of 4 selects the overplus text and the hidden flag; any other value shows the price
	 * per person.
	 */
	private int type; // 列表类型

	public ListViewYuleAdapter(Context context, List<HashMap<String, String>> data, int resource, int _type) {
		this.context = context;
		listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		itemViewResource = resource;
		this.listItems = data;
		// The placeholder bitmap is decoded once here and shared by every row this adapter loads.
		this.bmpManager = new BitmapManager(BitmapFactory
				.decodeResource(context.getResources(), R.drawable.defalut_img_small_r));
		type = _type;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getView is not called for any row.
		return (listItems == null) ? 0 : listItems.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	/*
	 * (non-Javadoc) 功能：获得每一行Item 参数：position Item的位置
	 * convertView 缓存的View parent 这个View所依附的ViewGroup 返回值：Item要显示的View
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Log.i(TAG, "0");

		// 自定义视图
		ListItemView listItemView = null;

		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);
			// The flag is hidden only when the view is first inflated, and recycled views keep
			// that state. This works because type is fixed for the adapter's lifetime.
			if (this.type == 4) {
				// 类型4隐藏标识
				convertView.findViewById(R.id.flag).setVisibility(View.GONE);
			}
			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.title = (TextView) convertView
					.findViewById(R.id.listitem_food_title);
			listItemView.price = (TextView) convertView
					.findViewById(R.id.listitem_food_price);
			listItemView.image = (ImageView) convertView
					.findViewById(R.id.listitem_food_image);// 缩略图
			listItemView.star = (ImageView) convertView
					.findViewById(R.id.listitem_food_star);// 星级
			listItemView.address = (TextView) convertView
					.findViewById(R.id.listitem_food_address);
			listItemView.distant = (TextView) convertView
					.findViewById(R.id.listitem_food_distant);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			// Recycled views were built by the branch above, so their tag is always a filled
			// ListItemView and no findViewById calls repeat on scroll.
			listItemView = (ListItemView) convertView.getTag();
		}

		HashMap<String, String> yule = listItems.get(position);

		if (yule instanceof HashMap) {
			// Any exception stops binding at that field; a missing or non-numeric "distance"
			// counts as 0.
			try {
				// 设置文字和图片
				listItemView.title.setText(yule.get("name"));
				// The item's id is kept on the title view's tag, where other code can read it back
				// from the row.
				listItemView.title.setTag(yule.get("id"));
				if (this.type == 4) {
					// Html.fromHtml renders the appended suffix in grey after the overplus value.
					// A missing key is concatenated as the text null.
					listItemView.price.setText(Html.fromHtml(yule
							.get("overplus")
							+ "<font color=\"#999999\">&nbsp;&nbsp;场次</font>"));
				} else {
					listItemView.price.setText(Html.fromHtml(yule.get("price")
							+ "元/人"));
				}

				listItemView.address.setText(yule.get("address"));

				double distant = StringUtils.toDouble(yule.get("distance"));// 得到距离
				// Distance is in metres. Below 1000 it shows whole metres, e.g. 350.7 gives
				// "350米"; from 1000 on it shows one decimal of kilometres, e.g. 2345 gives
				// "2.3公里". Zero or negative clears the old text.
				if (distant < 1000 && distant > 0) {
					listItemView.distant.setText(((int) distant) + "米");
				} else if (distant >= 1000) {
					listItemView.distant.setText(String.format("%.1f", distant/1000) + "公里");
				} else {
					listItemView.distant.setText("");
				}

				// Any score outside 0 to 5 falls through the switch and keeps star0.
				int start_resource_id = R.drawable.star0;
				switch (StringUtils.toInt(yule.get("score"))) {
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

				// 设置图片(需要异步加载)
				bmpManager.loadBitmap(yule.get("pic_url"), listItemView.image);

			} catch (Exception e) {
				// When a field throws, the fields after it keep whatever the recycled view last
				// showed.
				e.printStackTrace();
			}

		}
		return convertView;
	}

	/**
	 * There is one holder per inflated view. Its fields are set once at inflation and reused for
	 * every position the view later shows.
	 */
	static class ListItemView { // 自定义控件集合

		public TextView title;// 标题
		public TextView price;
		public ImageView image;
		public ImageView star;
		public TextView address;
		public TextView distant;
	}

}
