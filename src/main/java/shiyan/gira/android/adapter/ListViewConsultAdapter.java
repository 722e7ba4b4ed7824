/*
 * Fills rows of a question list from JSON objects, showing the asker's name, a short form of the
 * input time and the question title. Rows reuse a ListItemView holder stored in the view's tag, so
 * widgets are found only on first inflate. Each title view carries the question's integer id as
 * its tag.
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

/*ListItem的适配器,继承自BaseAdapter*/
public class ListViewConsultAdapter extends BaseAdapter{
	private static String TAG = "ListViewConsultAdapter";	
	private Context context;					//运行上下文
	private List<JSONObject> listItems;	//数据集合
	private LayoutInflater listContainer;		//视图容器
	private int itemViewResource;				//自定义项视图源
	
	/*自定义控件集合*/        
	static class ListItemView{            
		public TextView title;
		public TextView name;
		public TextView date;
	}
	
	public ListViewConsultAdapter(Context context, List<JSONObject> data,int resource){
		this.context = context;
		listContainer = LayoutInflater.from(context);	//创建视图容器
		this.itemViewResource = resource;
		this.listItems = data;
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
		ListItemView  listItemView = null;
		if (convertView == null) {
			convertView = listContainer.inflate(this.itemViewResource, null);	//获取list_item布局文件的视图
			listItemView = new ListItemView();
			//获取控件对象
			listItemView.title = (TextView)convertView.findViewById(R.id.consult_listitem_title);			//问题标题
			listItemView.name = (TextView)convertView.findViewById(R.id.consult_listitem_name);			//客户名字
			listItemView.date = (TextView)convertView.findViewById(R.id.consult_listitem_date);			//提问日期
			//设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			// The tag was set to a ListItemView on first inflate, so this cast holds for views
			// this adapter made.
			listItemView = (ListItemView)convertView.getTag();
		}
		
		//获取传入map数据
		JSONObject obj = listItems.get(position);
		if (obj instanceof JSONObject) {
			// JSONObject.getString and getInt throw JSONException when a key is absent. The catch
			// prints it and leaves any fields not yet set showing whatever the recycled view held.
			try
			{
				//设置文字
				listItemView.name.setText(StringUtils.isEmpty(obj.getString("name")) ? "匿名" : obj.getString("name") );//名字
				// The inputtime string is passed to StringUtils.toShortDateString and its result
				// is shown as the date.
				listItemView.date.setText(StringUtils.toShortDateString((obj.getString("inputtime"))));//提问日期
				listItemView.title.setText(obj.getString("title"));			//问题标题
				// The id is stored as an Integer tag, unlike the string ids that the map-based
				// adapters store.
				listItemView.title.setTag(obj.getInt("id"));	//主键
				} catch (Exception e) {
				e.printStackTrace();    	  
			}
		}
		
		return convertView;
	}

}
