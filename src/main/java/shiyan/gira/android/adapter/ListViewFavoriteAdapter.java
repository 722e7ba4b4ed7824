/*
 * Fills rows of a favorites list from string maps with a title, the time it was added, an image
 * and a delete button. Each row's title view carries its whole map as a tag, and the delete button
 * carries the row's id. A click on the delete button removes the matching row from tb_favorite in
 * the inner database opened through DBManager. It then closes the database and sends the
 * DEL_FAVORITE broadcast. The click does not change the adapter's own list.
 */
package shiyan.gira.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.R;
import shiyan.gira.android.utils.BitmapManager;
import shiyan.gira.android.utils.DBManager;

/*ListItem的适配器,继承自BaseAdapter*/
public class ListViewFavoriteAdapter extends BaseAdapter{
	private static String TAG = "ListViewFavoriteAdapter";	
	private Context context;					//运行上下文
	private List<HashMap<String, String>> listItems;	//数据集合
	private LayoutInflater listContainer;		//视图容器
	private int itemViewResource;				//自定义项视图源
	private BitmapManager bmpManager;			//Bitmap异步加载器
	/**
	 * If this is set, the delete click handler hides the button before deleting.
	 */
	private ImageButton curDel_btn;
	
	/*自定义控件集合*/        
	static class ListItemView{            
		public ImageView image;
		public TextView title;
		public TextView date;
		public ImageButton delBtn;
	}
	
	public ListViewFavoriteAdapter(Context context, List<HashMap<String, String>> data,int resource){
		this.context = context;
		listContainer = LayoutInflater.from(context);	//创建视图容器
		this.itemViewResource = resource;
		this.listItems = data;
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.defalut_img_small_r));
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
		Log.i(TAG , "0");
		ListItemView  listItemView = null;
		if (convertView == null) {
			convertView = listContainer.inflate(this.itemViewResource, null);	//获取list_item布局文件的视图
			listItemView = new ListItemView();
			//获取控件对象
			listItemView.image = (ImageView)convertView.findViewById(R.id.listitem_image);
			listItemView.title = (TextView)convertView.findViewById(R.id.listitem_title);
			listItemView.date = (TextView)convertView.findViewById(R.id.listitem_date);
			listItemView.delBtn = (ImageButton)convertView.findViewById(R.id.listitem_delbtn);
			//设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			// The tag was set to a ListItemView on first inflate, so this cast holds for views
			// this adapter made.
			listItemView = (ListItemView)convertView.getTag();
		}
		
		//获取传入map数据
		HashMap<String,String> favor = listItems.get(position);
		if (favor instanceof HashMap<?, ?>) {
			try
			{
				//设置文字
				listItemView.title.setText(favor.get("title"));
				// The whole map is kept on the title view so that code holding the row can read
				// every field.
				listItemView.title.setTag(favor);
				listItemView.date.setText(favor.get("addtime"));

				//设置图片
				bmpManager.loadBitmap(favor.get("image"), listItemView.image);
				
				//删除收藏按钮
				listItemView.delBtn.setClickable(true);
				// onClick reads the id back from the clicked view's tag instead of capturing the
				// position. This keeps the id right when a recycled button is rebound to another
				// row.
				listItemView.delBtn.setTag(favor.get("id"));	
				// A new listener is set on each bind, replacing the one left from the row's
				// previous data.
				listItemView.delBtn.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						if (curDel_btn != null) {
							curDel_btn.setVisibility(View.GONE);
						}
						
						//执行数据库删除操作
						try
						{
							DBManager dbm = new DBManager(context);
							SQLiteDatabase db = dbm.openInnerDatabase();
							String sql = "delete from tb_favorite where id=?";
							// The id is passed as a bind argument rather than joined into the SQL
							// text.
							db.execSQL(sql, new Object[] { v.getTag().toString() });
							db.close();
							Intent intent = new Intent("shiyan.gira.android.action.DEL_FAVORITE");
							// The broadcast goes out only after the delete and close succeed. Any
							// exception skips it and is printed.
							context.sendBroadcast(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			catch (Exception e)
			{
				e.printStackTrace();    	  
			}
		}

		return convertView;
	}

}
