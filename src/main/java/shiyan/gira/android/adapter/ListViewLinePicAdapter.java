/*
 * Renders tour lines from a fastjson JSONArray as large picture cards. The constructor stores the
 * catalog and its type, reads screen metrics from the application context, and creates a
 * BitmapManager with the large placeholder image. It also records today's date as yyyy-MM-dd.
 * getView inflates a fresh row on every call and sizes the image to the full screen width at a
 * height of 180 scaled by density. It then fills the start date, a countdown to the sign-up
 * deadline, the price, agency, day count, rating and picture from the object's keys.
 */
package shiyan.gira.android.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.R;
import shiyan.gira.android.ui.LineListPicActivity;
import shiyan.gira.android.utils.BitmapManager;
import shiyan.gira.android.utils.Screen;
import shiyan.gira.android.utils.StringUtils;

public class ListViewLinePicAdapter extends BaseAdapter {

	private Context context;					//运行上下文
	private JSONArray listItems;	//数据集合
	private LayoutInflater listContainer;		//视图容器
	private int itemViewResource;				//自定义项视图源
	private LineListPicActivity.Catalog catalog;
	private int type;
	private Screen mScreen;
	private BitmapManager bmpManager;
	/**
	 * Fixed when the adapter is built, so every countdown is measured from that day.
	 */
	private String mDate;
	
	static class ListItemView{					//自定义控件集合 
        public TextView title;
        public ImageView image;
        public TextView stime;			//正式开始时间
        public TextView etime;			//报名截止日期
        public TextView days;			//旅游天数

        public TextView lxs;			//旅行社名称
        public TextView price;			//价格
        public RatingBar score;			//评分

     }
	
	/**
	 * 实例化Adapter
	 * @param context
	 * @param data
	 * @param resource
	 */
	public ListViewLinePicAdapter(Context context, JSONArray data, 
				int resource, LineListPicActivity.Catalog catalog) {   
		this.context = context;			
		this.listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
		this.catalog = catalog;
		this.type = catalog.getCatalog();
		// The cast requires the application context to be an AppContext.
		mScreen = ((AppContext)context.getApplicationContext()).getmScreen();
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), 
				R.drawable.defalut_img_big));
		mDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	@Override
	public int getCount() {
		// The array must not be null.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		//自定义视图
		//获取list_item布局文件的视图
		convertView = listContainer.inflate(this.itemViewResource, null);
		
		ListItemView  listItemView = new ListItemView();
        //获取控件对象
		try {
			listItemView.image = (ImageView)convertView.findViewById(R.id.listitem_image);
			listItemView.title = (TextView)convertView.findViewById(R.id.listitem_title);
			listItemView.stime = (TextView)convertView.findViewById(R.id.listitem_stime);
			listItemView.etime = (TextView)convertView.findViewById(R.id.listitem_etime);
			listItemView.days = (TextView)convertView.findViewById(R.id.listitem_days);
			
			listItemView.lxs = (TextView)convertView.findViewById(R.id.listitem_lxs);
			
			listItemView.price = (TextView)convertView.findViewById(R.id.listitem_price);
			listItemView.score = (RatingBar)convertView.findViewById(R.id.listitem_score);
		} catch (Exception e) {
			e.printStackTrace();
		}

        //设置自适应左右边距、高度定位
        ViewGroup.LayoutParams params = listItemView.image.getLayoutParams();
        // The width equals the screen width in pixels, and the height scales with density, so a
        // density of 2.0 gives 360 px.
        params.width = mScreen._W;
        params.height = (int)(180 * mScreen.density);
        listItemView.image.setLayoutParams(params);
        
		//设置文字和图片
		JSONObject obj = (JSONObject) listItems.get(position);
		
        if(obj instanceof JSONObject) {
    		try {
    			listItemView.title.setText(obj.getString("title"));
    			listItemView.title.setTag(obj.getInteger("id"));
    			
    			String s_time = obj.getString("startdate");
    			// Only text that passes isDateFormat is parsed as yyyy-MM-dd and rewritten as
    			// month and day plus "开团". Any other text is shown as it is.
    			if (StringUtils.isDateFormat(s_time)) {
    				SimpleDateFormat sdfSource1 = new SimpleDateFormat("yyyy-MM-dd");   //将字符串转为时间日期格式
    		    	SimpleDateFormat sdfSource2 = new SimpleDateFormat("MM月dd日"); 
					Date date1 = sdfSource1.parse(s_time);
					s_time = sdfSource2.format(date1) + "开团";
				}
    			listItemView.stime.setText(s_time);
    			
    			//报名倒数日
    			int letime = StringUtils.daysBetween(mDate, obj.getString("enddate")) + 1;
				String timeColor = "#02a424";
				if (letime <= 10 && letime > 0) {
					timeColor = "#990b01";
				}
    			if (letime <= 0) {
    				listItemView.etime.setText(Html.fromHtml("<font color=\"#a2a2a2\">已过期</font>"));
				}else {
					listItemView.etime.setText(Html.fromHtml("<font color=\"#03ac86\">还剩</font><font color=\"" + timeColor + "\">" + letime + "天</font>"));
				}
    			listItemView.price.setText("￥" + obj.getString("cprice"));
    			listItemView.lxs.setText(obj.getString("lxs_name"));
    			
    			listItemView.days.setText(StringUtils.friendly_number(obj.getIntValue("days")) + "日游");
    			// A missing or non-numeric score makes Float.valueOf throw, and the catch then
    			// skips the picture load that follows.
    			listItemView.score.setRating(Float.valueOf(obj.getString("score")));

    			bmpManager.loadBitmap(obj.getString("pic_url"), listItemView.image);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
		return convertView;
	}
}
