/*
 * Shows one movie's details and its comment list, fetching both on background threads that post
 * their results to a single main-thread Handler. onCreate adds a preload fragment, then starts the
 * detail load and the comment load. A message with what 1 merges the detail map into the shared
 * movie field and calls FillView to fill the layout. A message with what 2 replaces cmtList in
 * place and refreshes the adapter. The listeners set up in FillView read movie again when clicked,
 * and coming back from the comment form with code 350 reloads the comments.
 */
package shiyan.gira.android.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.adapter.ListViewMovieCmtAdapter;
import shiyan.gira.android.utils.BitmapManager;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.ListViewForScrollView;

public class MovieDetailActivity extends BaseFragmentActivity {

	private AppContext appContext;
	/**
	 * Filled only by the handler's success case; FillView and the click listeners read keys such
	 * as name, score, pic_list, nm_list, cnm_list, tel, id and price from it.
	 */
	private HashMap<String, Object> movie = new HashMap<String, Object>();
	private ListViewMovieCmtAdapter adapter;
	/**
	 * The adapter holds this same list object, so it is cleared and refilled in place rather than
	 * replaced.
	 */
	private List<HashMap<String, String>> cmtList = new ArrayList<HashMap<String, String>>();//评论List
	private BitmapManager bm = new BitmapManager();
	private Handler mHandler;
	private int mid;
	private ListViewForScrollView cmtLv;
	private PreloadFragment preLoadingFg;
	/**
	 * True while the synopsis is expanded; only the more button's listener flips it.
	 */
	private boolean lineFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_movie_news_detail);
		appContext=(AppContext)getApplication();
		// Defaults to -1 when the intent has no mid extra, and that value is passed to the loaders
		// unchanged.
		mid=getIntent().getIntExtra("mid", -1);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		preLoadingFg=new PreloadFragment();
		ft.add(R.id.ac_container,preLoadingFg).commit();

		initView();
		// Must be assigned before the loaders start, because each thread captures the handler it
		// is given to post its result.
		mHandler = getLvHandler();
		
		//加载电影详情和评论
		loadMovie(mHandler, mid);
		// The adapter is created before loadCmt starts, so the comment result always finds an
		// adapter to notify.
		initCmtView();
		loadCmt(mHandler, mid); 
	}

	private void initView(){
		TextView titleTv=(TextView) findViewById(R.id.tvTitle);
		titleTv.setText("详细信息");
	}
	
	private void initCmtView(){
		cmtLv = (ListViewForScrollView) findViewById(R.id.repeat_parent_layoutoo);
		adapter = new ListViewMovieCmtAdapter(MovieDetailActivity.this, cmtList,
				R.layout.layout_movie_cmt_item);
		cmtLv.setAdapter(adapter);
	} 

	/**
	 * Copies movie fields into views in order; each toString on an absent key throws, and the
	 * handler's catch around this call then stops filling at that point.
	 */
	@SuppressWarnings("deprecation")
	private void FillView() {
		////设置各项数据值
		((TextView) findViewById(R.id.txt_moviedetails_movieName))
		.setText(movie.get("name").toString());

		((TextView) findViewById(R.id.txt_moviedetails_movieType)).setText("类型："
				+ " \t" + movie.get("type").toString());
		((TextView) findViewById(R.id.txt_moviedetails_movieLocation))
		.setText("地区："
				+ " \t" + movie.get("region").toString());
		((TextView) findViewById(R.id.txt_moviedetails_movieTimeLength))
		.setText("时长："
				+ " \t" + movie.get("duration").toString() + "分钟");
		//----------解析时间字符---------
		try {
			((TextView) findViewById(R.id.txt_moviedetails_movieReleaseTimes))
			.setText("日期："
					+ " \t"
					+ new SimpleDateFormat("yyyy年MM月dd日").format(new SimpleDateFormat(
							"yyyy-MM-dd").parse(movie.get("showtime").toString())));
		} catch (Exception e) { 
		}
		// The rating bar gets half the score, so a score of 8.6 shows 4.3 stars while the text
		// beside it shows 8.6.
		bm.loadBitmap(movie.get("pic_url").toString(),
				(ImageView) findViewById(R.id.img_moviedetails_pic));
		((RatingBar) findViewById(R.id.movie_level)).setRating(Float.valueOf(movie.get("score").toString())/2);
		((TextView) findViewById(R.id.txt_moviedetails_movieScroce)).setText(movie.get("score").toString());

		//---------加载电影图片  开始---------	 
		try {
			// If pic_list is absent, the null list throws on size() and the catch below skips the
			// whole picture block.
			List<HashMap<String,String>> movie_pics=(List<HashMap<String,String>>) movie.get("pic_list");
			if(movie_pics.size()>0){
				// Joins the non-empty URLs with '|' for the gallery; for entries a, empty, b the
				// loop builds "a|" and then "a|b".
				String urls="";
				for (int i = 0; i < movie_pics.size(); i++) {
					String url=movie_pics.get(i).get("url").toString();
					if(!StringUtils.isEmpty(url)){
						urls+=url;
						if(i<movie_pics.size()-1)urls+="|";//拼成String
					}
				}
				LinearLayout mContainer=(LinearLayout) findViewById(R.id.movie_poster_image_layout);
				// A second pass adds one poster view per non-empty URL, and each click opens the
				// gallery with the joined string and this entry's index i.
				for (int i = 0; i < movie_pics.size(); i++) {
					View posterView=View.inflate(this, R.layout.layout_movie_image, null); 
					ImageView posterImage = (ImageView)posterView.findViewById(R.id.image_movie_poster_one);
					String url=movie_pics.get(i).get("url").toString();
					if(!StringUtils.isEmpty(url)){
						bm.loadBitmap(url, posterImage);
						posterImage.setOnClickListener(getImageClickListener(urls, i));
						mContainer.addView(posterView);
					}
				}
			}else{
				// An empty picture list hides the picture section.
				findViewById(R.id.nm_pics).setVisibility(View.GONE);
			} 

		}catch(Exception e){
			//此处可能没有图片，如果异常不设显示
		}
		//---------加载电影图片  结束---------	 

		
		
		//--------影片描述-导演演员  开始---------
		((TextView) findViewById(R.id.nm_director_txt)).setText("导演："+" \t" + movie.get("director").toString());
		((TextView) findViewById(R.id.nm_actor_txt)).setText("演员："+" \t" + movie.get("actor").toString());
		//--------影片描述-导演演员  结束---------

		
		
		//--------影片描述-简介  开始---------
		((TextView) findViewById(R.id.nm_desc)).setText("简介："+" \t" + movie.get("brief").toString());
		findViewById(R.id.nm_desc_more).setOnClickListener(
				new OnClickListener() {

					
					//点击展开全部简介，再次点击收起为两行
					@Override
					public void onClick(View view) {  
						TextView tv = ((TextView) findViewById(R.id.nm_desc));
						TextView btnV=(TextView) view;
						// Expanding raises max lines to the current line count, and collapsing
						// sets it back to two lines.
						if (!lineFlag) {
							tv.setMaxLines(tv.getLineCount());
							Drawable drawable= getResources().getDrawable(R.drawable.ic_desc_short);
							// setCompoundDrawables draws nothing for a drawable without bounds, so
							// the bounds are set to its intrinsic size first.
							drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
							btnV.setCompoundDrawables(drawable, null, null, null);
							btnV.setText("点击收起");
							lineFlag = true;
						} else {
							tv.setMaxLines(2);
							Drawable drawable= getResources().getDrawable(R.drawable.ic_desc_display);
							drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
							btnV.setCompoundDrawables(drawable, null, null, null);
							btnV.setText("显示更多");
							lineFlag = false;
						}
					}

				});
		//--------影片描述-简介  结束---------

		
		
		//--------影院list 开始---------
		try{
			List<HashMap<String,String>> nmlist=(List<HashMap<String,String>>) movie.get("nm_list");
			// A null or empty cinema list leaves the cinema section untouched.
			if(nmlist!=null&&nmlist.size()>0){
				findViewById(R.id.nm_cinema).setVisibility(View.VISIBLE);

				LinearLayout container=(LinearLayout) findViewById(R.id.nm_cinema_count);
				int i=0;
				for (HashMap<String, String> hashMap : nmlist) {
					View cinemaView=View.inflate(this, R.layout.layout_movie_cnm, null);
					TextView nameTv = (TextView)cinemaView.findViewById(R.id.movie_detail_cinema_name);
					TextView countTv = (TextView)cinemaView.findViewById(R.id.movie_detail_cinema_play_count);
					TextView addressTv = (TextView)cinemaView.findViewById(R.id.movie_detail_cinema_address);

					// Declared final so the header listener can fill this row's showtime container
					// later.
					final LinearLayout cc_container=(LinearLayout) cinemaView.findViewById(R.id.cc_container); 
					nameTv.setText(hashMap.get("name"));
					countTv.setText(Html.fromHtml("共<font color=\"#f47920\">"+hashMap.get("count")+"</font>场"));
					addressTv.setText(hashMap.get("address")); 
					// Each row captures its own cinema id, for the detail link and as the key into
					// cnm_list.
					final int id=StringUtils.toInt(hashMap.get("id"));
					// Only the last cinema row hides its divider; i counts rows so that row can be
					// found.
					if(i==nmlist.size()-1)cinemaView.findViewById(R.id.line).setVisibility(View.GONE);

					cinemaView.findViewById(R.id.linearLayout1).setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									UIHelper.showYuleWebDetail(MovieDetailActivity.this,
											id, 4, false);
								}
							});

					cinemaView.findViewById(R.id.relativeLayout1).setOnClickListener(
							new OnClickListener() {
								@SuppressWarnings("unchecked")
								@Override
								public void onClick(View parent) {
									// The header's tag holds the open state: a value of 0 opens
									// the row, any other value closes it, and each branch writes
									// the opposite value back.
									int flag=StringUtils.toInt(parent.getTag());
									if(flag==0){
										//打开
										parent.findViewById(R.id.imageView1).setBackgroundResource(R.drawable.pic_ico_up_1);
										// Showtime rows are built only on the first open, from
										// cnm_list keyed by the cinema id as a string, for example
										// "12". Later opens just show the rows already there.
										if(cc_container.getChildCount()==0){
											try{
												HashMap<String,List<Object>> mhm=(HashMap<String, List<Object>>) movie.get("cnm_list");
												List<Object> cclist=mhm.get(Integer.toString(id));
												for (int i = 0; i < cclist.size(); i++) {
													HashMap<String,String> _movie=(HashMap<String,String>) cclist.get(i);
													View mv_item=View.inflate(MovieDetailActivity.this, R.layout.movie_list_item, null); 

													// The last showtime row gets a transparent
													// background.
													if(i==cclist.size()-1)mv_item.setBackgroundResource(R.color.full_transparent);
													TextView starttimeTv = (TextView)mv_item.findViewById(R.id.starttime);
													TextView type_lanTv = (TextView)mv_item.findViewById(R.id.type_lan);
													TextView priceTv = (TextView)mv_item.findViewById(R.id.price);

													starttimeTv.setText(_movie.get("starttime")+"\n开始");
													type_lanTv.setText(_movie.get("type")+"\n"+_movie.get("language"));
													priceTv.setText(Html.fromHtml("<font color=\"#f47920\">￥"+_movie.get("price")+"</font><br>参考价")); 
													cc_container.addView(mv_item, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
												}
											} catch (Exception e) { 
												e.printStackTrace();
											}
										}
										// Marks the row as open so the next click takes the
										// closing branch.
										parent.setTag(1);
										cc_container.setVisibility(View.VISIBLE); 
									}else{
										//关闭 
										parent.findViewById(R.id.imageView1).setBackgroundResource(R.drawable.pic_ico_dn_1);
										cc_container.setVisibility(View.GONE);
										parent.setTag(0);
									}


								}
							});


					container.addView(cinemaView);
					i++;
				} 
			} 
		}catch (Exception e) { 
			//如果有异常不显示
		}
		//--------影院list 结束---------

		
		//--------影院 电话-订票 开始---------
		((TextView) findViewById(R.id.book_tel)).setText("联系电话:"+movie.get("tel").toString());
		findViewById(R.id.book_tel).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {					
						// Reads tel from movie at click time rather than when the listener is
						// created.
						UIHelper.callOnePhone(MovieDetailActivity.this, movie.get("tel").toString());
					}
				});

		findViewById(R.id.book_btn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {	
						// Sends the movie's name, id and price, with type 2, to the payment
						// screen.
						Intent myIntent = new Intent(MovieDetailActivity.this, PayOrderHtemlClientActivity.class);
						myIntent.putExtra("goodsname",movie.get("name").toString());
						myIntent.putExtra("goodsid",movie.get("id").toString());
						myIntent.putExtra("type",2);
						myIntent.putExtra("price", movie.get("price").toString());
						startActivity(myIntent); 


					}
				});
		//--------影院 电话-订票 结束---------
	}

	/**
	 * Captures the joined URL string and the index so each poster opens the gallery at its own
	 * position.
	 */
	private View.OnClickListener getImageClickListener(final String urls,final int position){
		return new OnClickListener() {

			public void onClick(View arg0) {
				 UIHelper.showGalleryDetail(MovieDetailActivity.this,urls, Constant.GALLERY_TYPE_MOVIE, position); //跳转图片预览页面
			}
		};
	}

	/*
	 * 处理电影详情和评论加载结果的Handler
	 */
	private Handler getLvHandler() {
		// A Handler built without a Looper uses the creating thread's Looper; created in onCreate,
		// it runs on the main thread, so views can be touched here.
		return new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// A failed detail load sets the preload fragment's error state; onReload starts
				// the load again.
				case -1:
					preLoadingFg.setState(
							getSupportFragmentManager().beginTransaction(), -1);
					break;
				case 1://加载成功
					preLoadingFg.setState(
							getSupportFragmentManager().beginTransaction(), 1);
					try {
						movie
						.putAll((HashMap<String, Object>) msg.obj);
						// Runs FillView only after the merge, since FillView reads every field
						// from movie.
						FillView(); 
					} catch (Exception e) {

					}
					break;
				case 2://加载最新评论- 成功
					try{
						// Replaces the old comments rather than appending, so a reload after
						// posting does not duplicate them.
						cmtList.clear();//先清除原有数据
						cmtList.addAll((List<HashMap<String, String>>) msg.obj);
						// The page scrolls back to the top after the list grows.
						adapter.notifyDataSetChanged();
						((ScrollView) findViewById(R.id.parent_scroll)).smoothScrollTo(0, 0);
					}catch(Exception e){}
					break;
				case 3:
					break;
				case 4: 
					break; 
				}
			}
		};
	}

	/**
	 * 加载电影详情
	 * @param handler
	 * @param mid    电影id
	 */
	private void loadMovie(final Handler handler,final int mid) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// Runs on the worker thread; any exception turns into a what -1 message that
					// carries the exception.
					HashMap<String,Object> map = appContext.getMovieDetail(mid);//获得详情
					msg.what = 1;
					msg.obj = map;
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
				} 
				// sendMessage hands the message to the handler's thread, so the views are updated
				// on the main thread.
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 提交评论操作
	 * @param handler
	 * @param mid
	 * @param cmtc
	 */
	private void postCmtOpt(final Handler handler,final int mid,final int cmtc) {
		// Posts cmtc for this movie and reports what 3 with the result, or what -3 with the
		// exception.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext.Result res = appContext.postCmtc(mid, cmtc);
					msg.what = 3;
					msg.obj = res;
				} catch (Exception e) {
					msg.what = -3;
					msg.obj = e;
				} 
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 加载 电影评论列表 - 评论列表
	 * @param handler
	 * @param mid
	 */
	private void loadCmt(final Handler handler,final int mid) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// Always asks for the first page, with up to 20 comments.
					List<HashMap<String,String>> list = appContext.getMovieCmt(mid,1, 20);//获得列表
					msg.what = 2;
					msg.obj = list;
				} catch (Exception e) {
					// The handler has no case for -2, so a failed comment load leaves the list as
					// it was.
					msg.what = -2;
					msg.obj = e;
				} 
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 发送评论-跳转
	 * @param view
	 */
	public void onShowCmtForm(View view) {
		Intent intent = new Intent();  
		intent.putExtra("uri", Constant.LOGIN_URI_MOVIE_POSTFORM);  

		Bundle b = new Bundle();
		//当前评论的电影id
		b.putInt("mid", mid);
		intent.putExtras(b);

		// A logged-in user opens the comment form with request code 350; anyone else goes to the
		// login screen with the same extras, including the uri.
		if (appContext.isLogin(new DBManager(this).openInnerDatabase())) { // 验证是否登陆，
			intent.setClass(this, CommentScoreFormActivity.class); 
			startActivityForResult(intent,350); 
		} else { 
			intent.setClass(this, UserLoginActivity.class);   
			startActivity(intent); 
		}
	}
	
	/**
	 * 重新加载
	 * @param view
	 */
	public void onReload(View view){ 
		loadMovie(mHandler, mid); 
	}
	
	//发送评论-返回-刷新评论
	@Override  
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {  
	    // Comments reload only when both the request code and the result code are 350.
	    if (requestCode == 350 && resultCode == 350) {  
	        //刷新评论
	    	loadCmt(mHandler, mid);
 	    }  
	}   

	//页面统计数据上报
	public void onResume() {
		super.onResume();
		// Paired with onPause so the analytics agent can record this page's session.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	} 

}
