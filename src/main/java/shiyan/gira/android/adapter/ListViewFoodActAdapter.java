/*
 * Fills rows of a food event list from string maps: title, a short date from senddate, a charge
 * prefixed with ￥, and a picture. Widgets are found once per inflated row and kept in a
 * ListItemView held in the view's tag. Date and price sit in their own inner try block, so a
 * failure there still lets the picture load.
 */
package shiyan.gira.android.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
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

/* 美食活动ListItem的适配器,继承自BaseAdapter */
public class ListViewFoodActAdapter extends BaseAdapter {
	private Context context; // 运行上下文
	private List<HashMap<String, String>> listItems; // 数据集合
	private LayoutInflater listContainer; // 视图容器
	private int itemViewResource; // 自定义项视图源
	private BitmapManager bmpManager; // Bitmap异步加载器

	/* 自定义控件集合 */
	static class ListItemView {
		public TextView title;
		public ImageView image;
		public TextView date;
		public TextView price;
	}

	public ListViewFoodActAdapter(Context context,
			List<HashMap<String, String>> data, int resource) {
		this.context = context;
		listContainer = LayoutInflater.from(context); // 创建视图容器
		this.itemViewResource = resource;
		this.listItems = data;
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				this.context.getResources(), R.drawable.defalut_img_small_r));
	}

	@Override
	public int getCount() {
		// A null list counts as empty rather than throwing.
		return listItems == null ? 0 : listItems.size();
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
		ListItemView listItemView = null;
		if (convertView == null) {
			convertView = listContainer.inflate(this.itemViewResource, null); // 获取list_item布局文件的视图
			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.title = (TextView) convertView
					.findViewById(R.id.title); // 标题
			listItemView.date = (TextView) convertView.findViewById(R.id.date);
			listItemView.image = (ImageView) convertView
					.findViewById(R.id.image);
			listItemView.price = (TextView) convertView
					.findViewById(R.id.price);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			// The tag was set to a ListItemView on first inflate, so this cast holds for views
			// this adapter made.
			listItemView = (ListItemView) convertView.getTag();
		}

		// 获取传入map数据
		HashMap<String, String> act = listItems.get(position);
		try {
			// 设置标题
			listItemView.title.setText(act.get("title"));
			listItemView.title.setTag(act);// 传递整个map

			// Exceptions here are dropped without printing. If the date conversion throws, the
			// price line is skipped too and keeps the recycled row's text.
			try {
				listItemView.date.setText(StringUtils.toShortDateString(act
						.get("senddate")));
				// A missing charge gives the text ￥null, because string concatenation turns null
				// into "null".
				listItemView.price.setText("￥" + act.get("charge"));
			} catch (Exception e) {
			}

			// The picture is loaded even when the date or price step failed, since that failure is
			// caught by the inner block.
			bmpManager.loadBitmap(act.get("url"), listItemView.image);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

}
