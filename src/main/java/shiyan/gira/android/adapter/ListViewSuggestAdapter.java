/*
 * Binds a list of JSON feedback objects to rows showing a name, a short date and the content. Each
 * row's child views are found once and cached on its tag. An empty name is shown as "匿名".
 */
package shiyan.gira.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

import shiyan.gira.android.R;
import shiyan.gira.android.utils.StringUtils;

public class ListViewSuggestAdapter extends BaseAdapter {
	private static String TAG = ListViewSuggestAdapter.class.getSimpleName();
	
	// 填充数据的list
	private List<JSONObject> listItems;

	// 填充列表的接口
	private LayoutInflater listContainer;

	// 显示的item视图
	private int itemViewResource;
	
	private Context context;
	/**
	 * 自定义控件集合
	 */
	static class ListItemView {
		public TextView name;
		public TextView date;
		public TextView content;
	}

	public ListViewSuggestAdapter(Context context, List<JSONObject> data,
			int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.listItems = data;
		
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
		
		// 自定义视图
		ListItemView  listItemView = null;

		// Child views are looked up only for a newly inflated row; recycled rows reuse the holder
		// from the tag.
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);

			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.name = (TextView) convertView
					.findViewById(R.id.suggest_listitem_name);
			listItemView.date = (TextView) convertView
					.findViewById(R.id.suggest_listitem_date);
			listItemView.content = (TextView) convertView
					.findViewById(R.id.suggest_listitem_content);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView)convertView.getTag();
		}

		// 设置文字和图片
		JSONObject obj = listItems.get(position);

		// False only for a null entry, which leaves the recycled row's text in place.
		if(obj instanceof JSONObject) {
			// A missing key throws JSONException; fields after it keep their recycled text.
			try {
				// The name is read first only to test it; when StringUtils.isEmpty reports it
				// empty, the fixed label is shown instead.
				String name = obj.getString("name");
				listItemView.name.setText(StringUtils.isEmpty(name) ? "匿名" : obj.getString("name"));
				// The raw inputtime string is shortened by StringUtils.toShortDateString before
				// display.
				listItemView.date.setText(StringUtils.toShortDateString(obj.getString("inputtime")));
				listItemView.content.setText(obj.getString("content"));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		return convertView;
	}
}
