/*
 * Shows grouped gallery entries. Each list item is a map holding a "tag" label and a "list" of
 * string maps, and each is drawn as a heading over a GridView of that group. Every bind creates a
 * fresh GridViewGalleryAdapter for the group and installs a click listener. The listener starts
 * GalleryActivity with the clicked grid position, the intro gallery type, this adapter's block_id,
 * the group tag and, when it can be read, the item's "tid". Rows are recycled through a holder
 * kept in the view tag.
 */
package shiyan.gira.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.ui.GalleryActivity;
import shiyan.gira.android.utils.StringUtils;

public class ListViewIntroGalleryAdapter extends BaseAdapter {
	private static String TAG = ListViewIntroGalleryAdapter.class.getSimpleName();
	private Context context;	//运行上下文
	private List<HashMap<String, Object>> listItems;	//数据集合
	private LayoutInflater listContainer;		//视图容器
	private int itemViewResource;				//自定义项视图源
	/**
	 * This value is passed unchanged into every gallery Intent.
	 */
	private String block_id;
	
	static class ListItemView{					//自定义控件集合 
        public TextView name;			//类型名称，比如 A级
        public GridView grid;			//GridView
        public GridViewGalleryAdapter adapter;
     }
	
	/**
	 * 实例化Adapter
	 * @param context
	 * @param data
	 * @param resource
	 */
	public ListViewIntroGalleryAdapter(Context context, List<HashMap<String, Object>> data,
				int resource, String block_id) {   
		this.context = context;			
		this.listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
		this.block_id = block_id;
	}

	@Override
	public int getCount() {
		// There is no null check here, so the list must be set before the adapter is attached.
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.i(TAG, "0");
		//自定义视图
		ListItemView  listItemView = null;
		if (convertView == null) {
			//获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);
			
			listItemView = new ListItemView();
            //获取控件对象
            listItemView.name = (TextView)convertView.findViewById(R.id.grid_title);
            listItemView.grid = (GridView)convertView.findViewById(R.id.gridView);
            //设置控件集到convertView
            convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}
		
		//设置文字和图片
		HashMap<String, Object> map = listItems.get(position);
		
		// A new grid adapter is built on every bind because a recycled row may have shown another
		// group. The holder's previous adapter is replaced.
		listItemView.adapter = new GridViewGalleryAdapter(context, 
				(List<HashMap<String, String>>) map.get("list"), R.layout.layout_listview_gallery_item);
		listItemView.grid.setAdapter(listItemView.adapter);
		//响应GridView中item的单击事件
		listItemView.grid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view,
							int itemPosition, long id) {
								Intent intent = new Intent(context, GalleryActivity.class);
								intent.putExtra("position", itemPosition);
								intent.putExtra("gallery_type", Constant.GALLERY_TYPE_INTRO);
								intent.putExtra("block_id", block_id);
								// The listener captures this bind's position and reads listItems
								// again when clicked. A later bind of the recycled row installs a
								// new listener, so clicks always go to the group currently shown.
								intent.putExtra("tag", listItems.get(position).get("tag").toString());
								// If the group list or the clicked entry cannot be read, the
								// exception is swallowed and the Intent is sent without "tid".
								try {
									intent.putExtra("tid", StringUtils.toInt(((List<HashMap<String, String>> )listItems.get(position).get("list")).
											get(itemPosition).get("tid")));
								} catch (Exception e) {
								}

								context.startActivity(intent);
					}
				});
		
		// The tag must be present, because toString on a missing value throws and nothing here
		// catches it. The literal text "null", in any letter case, hides the heading.
		String tag = map.get("tag").toString();
		if (tag.equalsIgnoreCase("null")) {
			listItemView.name.setVisibility(View.GONE);
		}else {
			listItemView.name.setVisibility(View.VISIBLE);
			// Grade-style tags get their item count appended, so "AAAA级" with 5 entries reads
			// "AAAA级(5家)". Other tags are shown as they are.
			if (tag.contains("A") && tag.endsWith("级")) {
				listItemView.name.setText(tag + "(" + ((List<HashMap<String, String>>) map.get("list")).size() + "家)");
			}else {
				listItemView.name.setText(tag);
			}
		}

		return convertView;
	}
}
