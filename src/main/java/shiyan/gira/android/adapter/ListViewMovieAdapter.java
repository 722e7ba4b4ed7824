/*
 * Binds movie records, each a string map, to recycled list rows. A row shows the name, score,
 * brief, type, and an HTML status line built from the counts "c1" and "c2". It also toggles 3D and
 * 2D badges by flag and loads a poster through one BitmapManager built with a small placeholder.
 * Child views are cached in a holder kept as the row tag, and the movie's "id" is kept as the
 * name's tag.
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

public class ListViewMovieAdapter extends BaseAdapter {

	private static String TAG = ListViewMovieAdapter.class.getSimpleName();
	
	private Context context;					//运行上下文
	private List<HashMap<String, String>> listItems;	//数据集合
	private LayoutInflater listContainer;		//视图容器
	private int itemViewResource;				//自定义项视图源
	private BitmapManager bmpManager;
	
	static class ListItemView{					//自定义控件集合 
        public TextView name;
        public TextView score;			//评分
        public ImageView image;		//图片
        public TextView brief;			// 简介。实际上是为“看点”
        public TextView status;			// 今天有1家影院放映258场
        public TextView type;			//类型
        public ImageView d3;			//3D
        public ImageView d2;			//2D
     }
	
	/**
	 * 实例化Adapter
	 * @param context
	 * @param data
	 * @param resource
	 */
	public ListViewMovieAdapter(Context context, List<HashMap<String, String>> data,int resource) {   
		this.context = context;			
		this.listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
		this.itemViewResource = resource; 
		this.listItems = data;
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), 
				R.drawable.defalut_img_small_r));
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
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
		Log.i(TAG, "0");
		//自定义视图
		ListItemView  listItemView = null;
		// Only a fresh inflate builds the holder; a recycled row returns it from its tag, so every
		// row must share this layout.
		if (convertView == null) {
			//获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);
			
			listItemView = new ListItemView();
            //获取控件对象
			listItemView.name = (TextView)convertView.findViewById(R.id.movie_name);
			listItemView.score = (TextView)convertView.findViewById(R.id.movie_level_mark);
			listItemView.image = (ImageView)convertView.findViewById(R.id.listitem_movie_image);
			listItemView.brief = (TextView)convertView.findViewById(R.id.movie_simple_desc);
			listItemView.status = (TextView)convertView.findViewById(R.id.cang_txt);
			listItemView.type = (TextView)convertView.findViewById(R.id.movie_kind_type);
			listItemView.d3 = (ImageView)convertView.findViewById(R.id.d3);
			listItemView.d2 = (ImageView)convertView.findViewById(R.id.d2);

            //设置控件集到convertView
            convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}
		
		//设置文字和图片
		HashMap<String, String> movie = listItems.get(position);
		
        // The test only rejects a null entry, which skips binding for the row.
        if(movie instanceof HashMap<?, ?>) {
    		try {
    			listItemView.name.setText(movie.get("name"));
    			listItemView.name.setTag(movie.get("id"));
    			listItemView.score.setText(movie.get("score"));
    			listItemView.brief.setText(movie.get("brief"));
    			
    			// Html.fromHtml renders the two counts in the highlight colour, so c1 "3" and c2
    			// "40" read "今天3家影院放映40场" with both numbers coloured.
    			listItemView.status.setText(Html.fromHtml("今天" + "<font color=\"#f47920\">" + movie.get("c1") + "</font>家影院放映" 
    			+ "<font color=\"#f47920\">" + movie.get("c2") + "</font>场"));
    			listItemView.type.setText(movie.get("type"));
    			
    			// The badge shows for any non-zero converted flag and hides for 0. Both badges are
    			// set on every bind because a recycled row keeps its earlier visibility.
    			if (StringUtils.toInt(movie.get("d3")) == 0) {
					listItemView.d3.setVisibility(View.GONE);
				}else {
					listItemView.d3.setVisibility(View.VISIBLE);
				}
    			
    			if (StringUtils.toInt(movie.get("d2")) == 0) {
					listItemView.d2.setVisibility(View.GONE);
				}else {
					listItemView.d2.setVisibility(View.VISIBLE);
				}

    			// The poster URL is passed unchecked; the placeholder handling is left to
    			// BitmapManager.
    			bmpManager.loadBitmap(movie.get("pic_url"), listItemView.image);
			} catch (Exception e) {
				// An exception is printed and leaves the fields after the failing one unset for
				// this bind.
				e.printStackTrace();
			}
        }
		return convertView;
	}
}
