/*
 * Binds a list of hotel records, each a string map, to recycled list rows. The constructor decodes
 * a small placeholder image once and hands it to one BitmapManager that every row shares. When
 * getView gets no recycled view, it inflates the row and caches its child views in a holder stored
 * as the row's tag; otherwise it reuses that holder. It then fills each field from fixed map keys
 * and asks the manager to load the thumbnail into the row image. getItem and getItemId return
 * fixed values, and the row's map is kept as the title view's tag instead.
 */
package shiyan.gira.android.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.R;
import shiyan.gira.android.utils.BitmapManager;
import shiyan.gira.android.utils.StringUtils;

public class ListViewHotelAdapter extends BaseAdapter {

	private static String TAG = ListViewHotelAdapter.class.getSimpleName();
	
	private Context context;					//运行上下文
	private List<HashMap<String, String>> listItems;	//数据集合
	private LayoutInflater listContainer;		//视图容器
	private int itemViewResource;				//自定义项视图源
	/**
	 * One manager serves every row; it is built with the default image decoded in the constructor.
	 */
	private BitmapManager bmpManager;
	
	/**
	 * Child views are looked up once per inflated row and kept here, so recycled rows skip
	 * findViewById.
	 */
	static class ListItemView{					//自定义控件集合 
        public TextView title;
        public TextView price;
        public ImageView image;
        public TextView star;	
        public TextView address;
        public TextView good;
        public TextView distant;
     }
	
	/**
	 * 实例化Adapter
	 * @param context
	 * @param data
	 * @param resource
	 */
	public ListViewHotelAdapter(Context context, List<HashMap<String, String>> data,int resource) {   
		this.context = context;			
		this.listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
		this.itemViewResource = resource; 
		this.listItems = data;
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), 
				R.drawable.defalut_img_small_r));
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the adapter can be attached before any data is set.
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
		// A null convertView means there is nothing to recycle, so the row is inflated and its
		// holder built; otherwise the holder comes back from the tag. The cast there relies on
		// every row coming from this same layout.
		if (convertView == null) {
			//获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);
			
			listItemView = new ListItemView();
            //获取控件对象
			listItemView.title = (TextView)convertView.findViewById(R.id.listitem_hotel_title);
            listItemView.price = (TextView)convertView.findViewById(R.id.listitem_hotel_price);
            listItemView.image = (ImageView)convertView.findViewById(R.id.listitem_hotel_image);
            listItemView.star = (TextView)convertView.findViewById(R.id.listitem_hotel_star);
            listItemView.address = (TextView)convertView.findViewById(R.id.listitem_hotel_address);
            listItemView.good = (TextView)convertView.findViewById(R.id.listitem_hotel_good);
            listItemView.distant = (TextView)convertView.findViewById(R.id.listitem_hotel_distant);

            //设置控件集到convertView
            convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}
		
		//设置文字和图片
		HashMap<String, String> hotel = listItems.get(position);
		
        // For a declared HashMap this test fails only on null, so a null entry skips all binding
        // for the row.
        if(hotel instanceof HashMap<?, ?>) {
    		// Any exception from the setters below is printed and stops the rest of this row's
    		// binding.
    		try {
    			listItemView.title.setText(hotel.get("subject"));
    			listItemView.title.setTag(hotel);
    			listItemView.price.setText(hotel.get("price"));
    			listItemView.address.setText(hotel.get("address"));
    			String score = hotel.get("score");
    			// The rating line is only written when "score" is non-empty; otherwise it is cleared.
    			if (!StringUtils.isEmpty(score)) {
					listItemView.good.setText(hotel.get("score") + "  好评");
				} else {
					listItemView.good.setText("");
				}
    			// The converted "star" value picks a label: 2 to 5 each get their own, and any
    			// other result keeps this default, including 0 and 1.
    			String star = "经济型";
    			switch (StringUtils.toInt(hotel.get("star"))) {
				case 2:
					star = "舒适型";
					break;
				case 3:
					star = "三星级";
					break;
				case 4:
					star = "四星级";
					break;
				case 5:
					star = "五星级";
					break;

				default:
					break;
				}
    			listItemView.star.setText(star);
    			
    			// Distance has its own try so a failure here does not skip the thumbnail load that
    			// follows.
    			try {
    				String distant = "";
    				// -1 is passed as the fallback, and negative results leave the text empty,
    				// which also clears a recycled row. Values 0 to 999 show in metres, so 850
    				// gives "850米". From 1000 up the value is divided by 1000.0 and formatted with
    				// one decimal, so 2360 gives "2.4公里" and 1000 gives "1.0公里".
    				int distance = StringUtils.toInt(hotel.get("distance"), -1);
    				if (distance > -1 && distance < 1000) {
    					distant = distance + "米";
    				}else if (distance >= 1000) {
    					DecimalFormat df=new DecimalFormat("#.0");  
    					distant = df.format(distance / 1000.0) + "公里";  
					}
    				listItemView.distant.setText(distant);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			
    			// A thumbnail load is only started when "thumb" is non-empty; otherwise the row shows
    			// the placeholder, and a load still pending for the row's earlier hotel is dropped.
    			if (!StringUtils.isEmpty(hotel.get("thumb"))) {
					bmpManager.loadBitmap(hotel.get("thumb"), listItemView.image);
				} else {
					bmpManager.loadBitmap(null, listItemView.image);
				}
			} catch (Exception e) {
				// Failures are only printed; the row is still returned with whatever was set
				// before the failure.
				e.printStackTrace();
			}
        }
		return convertView;
	}
}
