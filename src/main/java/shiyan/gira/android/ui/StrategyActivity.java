/*
 * Shows the strategy article list with an image carousel header, loaded page by page in the
 * background. loadData runs the AppContext query on a new thread and posts the result to the
 * handler from getLvHandler, with what set to 1 on success or -1 on failure and arg1 set to the
 * list action. The handler fills galleryData and listData on the UI thread and notifies the
 * adapters. Pull-to-refresh, load-more, reload and a search result from SearchActivity all go
 * through loadData. The keywords field decides whether the plain list or a search is queried; it
 * survives load-more but is cleared on refresh.
 */
package shiyan.gira.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.adapter.ListViewNewsAdapter;
import shiyan.gira.android.utils.BitmapManager;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.XListView;
import shiyan.gira.android.widget.XListViewFooter;

public class StrategyActivity extends BaseFragmentActivity implements
		XListView.IXListViewListener {
	private AppContext appContext;
	private TextView mTitle;
	private ViewPager vp;
	private LinearLayout dots;
	private XListView listView;

	private Handler mHandler;
	/**
	 * The pager and list adapters are built on these same lists, which are cleared and refilled in
	 * place rather than replaced.
	 */
	private List<JSONObject> galleryData = new ArrayList<JSONObject>();
	private List<JSONObject> listData = new ArrayList<JSONObject>();

	private PreloadFragment preLoadingFg;
	private ListViewNewsAdapter newsAdapter;
	private ListViewPagerAdapter galleryAdapter;

	/**
	 * Previous and current carousel pages, used to move the focused dot image when the page
	 * changes.
	 */
	private int prePosition = 0;
	private int curPosition = 0;
	private String keywords = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_strategy);
		// initView runs before getLvHandler so that the handler captures an existing listView.
		initView();

		appContext = (AppContext) getApplication();
		mHandler = getLvHandler(listView);
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		preLoadingFg = new PreloadFragment();
		// The preload fragment occupies the list container, and the handler and onReload change
		// its state through setState.
		ft.add(R.id.list_container, preLoadingFg).commit();
		loadData(mHandler, 1, Constant.LIST_ACTION_INIT, keywords);
	}

	/** 初始化视图控件 */
	private void initView() {
		((TextView) findViewById(R.id.tvTitle)).setText("攻略");
		listView = (XListView) findViewById(R.id.xListView);
		listView.setDivider(null);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.addHeaderView(initHeadView());
		newsAdapter = new ListViewNewsAdapter(this, listData,
				R.layout.layout_item_news);
		listView.setAdapter(newsAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView,
					int position, long id) {
				try {
					if (itemView instanceof ViewGroup) {
						View textView = itemView
								.findViewById(R.id.listitem_title);
						if (textView != null) {
							// The row's JSON object is read from the tag on its title view. Type 2
							// opens a gallery, type 4 opens an HTML page built from the id, and
							// any other type opens the news detail. Exceptions such as a missing
							// field are swallowed.
							JSONObject item = (JSONObject) textView.getTag();
							if (item != null) {
								if (item.getInt("type") == 2)
									UIHelper.showGalleryDetail(
											StrategyActivity.this,
											item.getInt("id"), Constant.GALLERY_TYPE_STRATEGY);
								else if(item.getInt("type") == 4)
									UIHelper.showCommonHtml(
											StrategyActivity.this,
											"http://zt.portal.example/wap/zhuanti.php?id="+ item.getInt("id"), Constant.COMMON_HTML_TYPE_ZT);
								else
									UIHelper.showNewsDetail(
											StrategyActivity.this,
											item.getInt("id"),
											item.getString("title"),
											item.getString("litpic"), false);
							}
						}
					}
				} catch (Exception ex) {
				}
			}
		});
	}

	private View container;

	private View initHeadView() {
		// The header is inflated once; container is kept so that the handler can remove it when a
		// load brings no thumbnails.
		container = LayoutInflater.from(this).inflate(
				R.layout.layout_image_swiper, null);
		vp = (ViewPager) container.findViewById(R.id.image_swiper);
		dots = (LinearLayout) container.findViewById(R.id.dot_container);
		mTitle = (TextView) container.findViewById(R.id.gallery_title);
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				// Moves the focus image from the previous dot to the new one and shows that page's
				// title; for example, going from page 0 to page 2 unfocuses dot 0 and focuses dot
				// 2.
				prePosition = curPosition;
				curPosition = pos;
				mTitle.setText(vp.getAdapter().getPageTitle(pos));
				((ImageView) dots.getChildAt(prePosition))
						.setImageResource(R.drawable.small_unfocus);
				((ImageView) dots.getChildAt(curPosition))
						.setImageResource(R.drawable.small_focus);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		galleryAdapter = new ListViewPagerAdapter(this, galleryData);
		vp.setAdapter(galleryAdapter);
		return container;
	}

	/** 处理列表数据加载结果 */
	private Handler getLvHandler(final XListView lvNews) {
		// Created in onCreate, so it handles messages on the UI thread and applies each result
		// from loadData according to its what and arg1.
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// The preload fragment is set to state 1 before parsing, so its state changes
					// even if the JSON below fails.
					preLoadingFg.setState(getSupportFragmentManager()
							.beginTransaction(), 1);
					try {
						JSONObject list = (JSONObject) msg.obj;
						JSONArray news = list.getJSONArray("list");
						switch (msg.arg1) {
						case Constant.LIST_ACTION_INIT:
						case Constant.LIST_ACTION_REFRESH:
							JSONArray thumbs = list.optJSONArray("thumbs");
							// A missing or empty thumbs array removes the header, and the list
							// below is still replaced.
							if (thumbs != null && thumbs.length() > 0) {
								// The header title starts with the first thumbnail, matching the
								// focused first dot built below.
								mTitle.setText(thumbs.getJSONObject(0)
										.getString("title"));
								// Dots and gallery items are rebuilt together, so dot i stays
								// paired with page i.
								dots.removeAllViews();
								galleryData.clear();
								for (int i = 0; i < thumbs.length(); i++) {
									ImageView dot = new ImageView(
											StrategyActivity.this);
									dot.setLayoutParams(new ViewGroup.LayoutParams(
											ViewGroup.LayoutParams.WRAP_CONTENT,
											ViewGroup.LayoutParams.WRAP_CONTENT));
									dot.setPadding(5, 0, 5, 0);
									if (i == 0) {
										dot.setImageResource(R.drawable.small_focus);
									} else {
										dot.setImageResource(R.drawable.small_unfocus);
									}
									dots.addView(dot);
									galleryData.add(thumbs.getJSONObject(i));
								}
								// A new adapter, so no image view cached for the old thumbs is reused.
								vp.setAdapter(galleryAdapter = new ListViewPagerAdapter(StrategyActivity.this, galleryData));
								// Positions are reset along with the pager, so the next page
								// change unfocuses dot 0.
								prePosition = 0;
								curPosition = 0;
								vp.setCurrentItem(0, false);
							} else {
								lvNews.removeHeaderView(container);
								lvNews.postInvalidate();
							}
							if (news != null) {
								listData.clear();
								for (int i = 0; i < news.length(); i++) {
									listData.add(news.getJSONObject(i));
								}
							}
							lvNews.stopRefresh();
							newsAdapter.notifyDataSetChanged();
							break;
						case Constant.LIST_ACTION_LOADMORE:
							// Load-more appends the page to the rows already shown instead of
							// clearing them.
							for (int i = 0; i < news.length(); i++) {
								listData.add(news.getJSONObject(i));
							}
							lvNews.stopLoadMore();
							newsAdapter.notifyDataSetChanged();
							break;
						}
						// A page shorter than 20 items is the last one.
						if (news.length() < 20) {
							lvNews.mFooterView.setState(XListViewFooter.STATE_NOMORE);
						}
					} catch (Exception ex) {
					}
					break;
				case -1:
					// On failure, both the refresh and the load-more indicators are stopped,
					// whichever action was running.
					preLoadingFg.setState(getSupportFragmentManager()
							.beginTransaction(), -1);
					lvNews.stopRefresh();
					lvNews.stopLoadMore();
					UIHelper.ToastMessage(StrategyActivity.this, "加载失败");
					break;
				}
			}
		};
	}

	private void loadData(final Handler mHandler, final int page,
			final int action, final String keywords) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// Without keywords, the plain list is fetched, and its second argument is true
					// only for init and refresh. With keywords, a search of 20 items per page
					// runs. Any exception becomes a what = -1 message that carries the exception
					// as obj.
					if (StringUtils.isEmpty(keywords)) {
						msg.obj = appContext.getStrategyList(page,
								action == Constant.LIST_ACTION_INIT || action == Constant.LIST_ACTION_REFRESH);
					} else {
						msg.obj = appContext.searchStrategyList(page, 20,
								keywords);
					}

					msg.what = 1;
					msg.arg1 = action;
				} catch (Exception e) {
					msg.obj = e;
					msg.what = -1;
					msg.arg1 = action;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public void onRefresh() {
		// Refresh drops any search, so the plain list reloads from page 1.
		keywords = "";
		loadData(mHandler, 1, Constant.LIST_ACTION_REFRESH, keywords);
	}

	@Override
	public void onLoadMore() {
		// The next page number comes from the rows held at 20 per page; for example, 40 rows
		// request page 3, and 45 rows also request page 3.
		loadData(mHandler, listData.size() / 20 + 1, Constant.LIST_ACTION_LOADMORE, keywords);
	}

	public void onReload(View view) {
		// Puts the preload fragment into state 0 and reloads the first page, but only once
		// mHandler exists.
		preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), 0);
		if (mHandler != null)
			loadData(mHandler, 1, Constant.LIST_ACTION_INIT, keywords);
	}

	public void onSearch(View view) {
		try {
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("search_type", Constant.SEARCH_TYPE_STRATEGY);
			startActivityForResult(intent, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 100 with non-empty keywords starts a search load from page 1; any other
		// result keeps the current list and keywords value.
		if (requestCode == 100 && resultCode == 100 && data != null) {
			keywords = data.getStringExtra("keywords");
			if (!StringUtils.isEmpty(keywords)) {
				loadData(mHandler, 1, Constant.LIST_ACTION_INIT, keywords);
			}
		}
	}

	/**
	 * Pager adapter over the carousel items. Each position's image view is created on first use
	 * and kept in imageViews, so pages that scroll away and back reuse the same view.
	 */
	class ListViewPagerAdapter extends PagerAdapter {
		private Context mContext;
		private List<JSONObject> mList;
		private List<ImageView> imageViews = new ArrayList<ImageView>();
		private BitmapManager bitmapManager;

		public ListViewPagerAdapter(Context context, List<JSONObject> list) {
			this.mContext = context;
			this.mList = list;
			bitmapManager = new BitmapManager();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = "";
			try {
				title = mList.get(position).getString("title");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return title;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public Object instantiateItem(View view, int position) {
			try {
				ViewPager pViewPager = ((ViewPager) view);

				// A view is built only when none is cached for this position; its tag holds the
				// item id that the click handler reads.
				if (imageViews.size() == 0 || imageViews.size() <= position) {
					ImageView imageView = new ImageView(mContext);
					imageView.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					bitmapManager.loadBitmap(mList.get(position).getString(
							"url"), imageView);
					imageView.setTag(mList.get(position).getInt("id"));
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							int id = StringUtils.toInt(view.getTag());
							UIHelper.showGalleryDetail(StrategyActivity.this,
									id, Constant.GALLERY_TYPE_STRATEGY);
						}
					});
					imageViews.add(position, imageView);
				}
				pViewPager.addView(imageViews.get(position));
				return imageViews.get(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If building the view fails, an empty ImageView is returned without being added to
			// the pager.
			return new ImageView(mContext);
		}

		@Override
		public void destroyItem(ViewGroup view, int position, Object object) {
			try {
				ViewPager pViewPager = ((ViewPager) view);
				// The view is only detached from the pager; it stays cached in imageViews for the
				// next instantiateItem.
				pViewPager.removeView(imageViews.get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
