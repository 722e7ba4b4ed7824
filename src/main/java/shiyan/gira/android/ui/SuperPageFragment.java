/*
 * Builds one tab of a paged content screen as a fragment whose behaviour is chosen by catalog,
 * which is derived from the tab position. Catalog 1 adds an image swiper header above the list.
 * Catalogs 2 and 3 use a picture adapter, and catalog 4 gets a floating filter button. Every load
 * runs on a background thread that fetches a JSON object through AppContext and sends it to a
 * main-thread Handler. The Handler fills the header gallery and the shared list data and decides
 * when the footer stops offering more. Page number, keywords and sub_catalog are fields read by
 * each new load.
 */
package shiyan.gira.android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.adapter.ListViewNewsAdapter;
import shiyan.gira.android.adapter.ListViewPictureAdapter;
import shiyan.gira.android.utils.BitmapManager;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.FilterSortDialog;
import shiyan.gira.android.widget.XListView;
import shiyan.gira.android.widget.XListViewFooter;

public class SuperPageFragment extends Fragment implements XListView.IXListViewListener {
	private static final String ARG_POSITION = "position";
	private static final String ARG_BLOCK = "block";
	private int position;
	private Context mContext;
	private XListView mLv;
	private BaseAdapter mAdapter;
	private int catalog;

	private Handler mHandler;
	private ArrayList<JSONObject> mListData = new ArrayList<JSONObject>();

	private List<JSONObject> galleryData = new ArrayList<JSONObject>();
	private ListViewPagerAdapter galleryAdapter;
	private ViewPager vp;
	private LinearLayout dots;
	private TextView mTitle;
	private int prePosition = 0;
	private int curPosition = 0;

	private View container;
	private String keywords = "";
	private int page = 1;
	
	private int sub_catalog = 0;
	private FilterSortDialog fillter_dialog = null;

	/**
	 * Both values go into the arguments Bundle, so they are restored when the system recreates the
	 * fragment. Only position is read back in the code here.
	 */
	public static SuperPageFragment newInstance(int position,int block) {
		SuperPageFragment f = new SuperPageFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		b.putInt(ARG_BLOCK, block);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Positions 0 to 3 map to catalogs 1 to 4; any other position leaves catalog at 0, which
		// gets the news adapter and no header or filter.
		position = getArguments().getInt(ARG_POSITION);
		mContext = getActivity();

		switch (position) {
		case 0:
			catalog = 1;
			break;
		case 1:
			catalog = 2;
			break;
		case 2:
			catalog = 3;
			break;
		case 3:
			catalog = 4;
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		FrameLayout mLayout = new FrameLayout(mContext);
		mLayout.addView(getListView());
		// The button is added after the list, so the FrameLayout draws it on top of the list.
		if(catalog == 4)addFillter(mLayout);
		return mLayout;
	}

	/**
	 * setBottom and setRight were added in API 11 (Honeycomb), which is why the method carries
	 * this annotation; the on-screen placement comes from the BOTTOM | RIGHT gravity in the layout
	 * params.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void addFillter(FrameLayout mLayout) {
		ImageButton fillter = new ImageButton(mContext);
		fillter.setImageResource(R.drawable.list_select_icon);
		fillter.setBackgroundResource(R.color.full_transparent);
		fillter.setBottom(80);
		fillter.setRight(50);
		fillter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is built once and reused, so its choices list and its last selection
				// persist between openings.
				if(fillter_dialog == null) {
					fillter_dialog = new FilterSortDialog(mContext);
					fillter_dialog.setHeaderTitle("分类筛选");
					List<String> data = Arrays.asList(getResources().getStringArray(R.array.zs_filter));
					fillter_dialog.setListData(data);
					fillter_dialog.setOnOkBtnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							fillter_dialog.cancel();
							// The chosen row index becomes sub_catalog, which the next getNewsList
							// call sends. Reloading from page 1 as an initial load replaces the
							// current list.
							sub_catalog = fillter_dialog.current_position;
							loadData(mHandler,1,Constant.LIST_ACTION_INIT,keywords);
						}
					});
				}
				fillter_dialog.show();
			}
		});
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
						| Gravity.RIGHT);
		mLayout.addView(fillter, params);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	private View getListView() {
		mLv = new XListView(mContext);
		mLv.setDivider(null);
		mLv.setPullRefreshEnable(true);
		mLv.setPullLoadEnable(true);
		mLv.setXListViewListener(this);
		mLv.setSelector(R.drawable.lv_selector);
		mLv.setVerticalScrollBarEnabled(false);
		mLv.setVisibility(View.VISIBLE);
		// The header is added before setAdapter, which older ListView versions require.
		if (catalog == 1)
			mLv.addHeaderView(initHeadView());

		if (catalog == 2 || catalog == 3) {
			mAdapter = new ListViewPictureAdapter(mContext, mListData,
					R.layout.listview_pics_item);
		} else {
			mAdapter = new ListViewNewsAdapter(mContext, mListData,
					R.layout.layout_item_news);
		}

		mLv.setAdapter(mAdapter);
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row's data is read from the tag on its listitem_title view. A row without
				// that view or tag is ignored, and any JSON or navigation error is swallowed.
				try {
					if (view instanceof ViewGroup) {
						View v = view.findViewById(R.id.listitem_title);
						if (v != null) {
							JSONObject object = (JSONObject) v.getTag();
							if (object != null) {
								// Catalog 2 items open the gallery detail; every other catalog
								// opens the news detail with its catalog.
								if (catalog == 2) {
									UIHelper.showGalleryDetail(mContext,
											object.getInt("id"),
											Constant.GALLERY_TYPE_STRATEGY);
								} else {
									UIHelper.showNewsDetail(mContext,
											object.getInt("id"),
											object.getString("title"),
											object.getString("url"), false,
											catalog);
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
		});
		// The Handler must exist before loadData starts, because the worker thread sends its
		// result to it. A new view creation builds a new list and reloads.
		mHandler = getLvHandler(mLv);
		loadData(mHandler, page, Constant.LIST_ACTION_INIT, keywords);
		return mLv;
	}

	private View initHeadView() {
		container = LayoutInflater.from(mContext).inflate(
				R.layout.layout_image_swiper, null);
		vp = (ViewPager) container.findViewById(R.id.image_swiper);
		dots = (LinearLayout) container.findViewById(R.id.dot_container);
		mTitle = (TextView) container.findViewById(R.id.gallery_title);
		// prePosition and curPosition track the dot to unfocus and the dot to focus. They index
		// dots by page position, so dots must hold one child per gallery item.
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				prePosition = curPosition;
				curPosition = position;
				mTitle.setText(vp.getAdapter().getPageTitle(position));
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
		// The adapter is built on the empty galleryData; the images appear once the Handler fills
		// that list and sets a new adapter.
		galleryAdapter = new ListViewPagerAdapter(mContext, galleryData);
		vp.setAdapter(galleryAdapter);
		return container;
	}

	/**
	 * Image views are cached in lv, indexed by page position, and reused after they are first
	 * created. New header images get a new adapter.
	 */
	class ListViewPagerAdapter extends PagerAdapter {
		/**
		 * The cache only grows by appending, so a page's view is created and cached when its
		 * position equals the current cache size.
		 */
		private List<ImageView> lv = new ArrayList<ImageView>();
		private Context mContext;
		private List<JSONObject> mList;
		private BitmapManager bm;

		public ListViewPagerAdapter(Context context, List<JSONObject> list) {
			super();
			this.mContext = context;
			this.mList = list;
			bm = new BitmapManager();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// A missing "title" is logged and an empty title is returned instead of throwing.
			String string = "";
			try {
				string = mList.get(position).getString("title");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return string;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the view itself as the page key, so a reference comparison
			// is enough.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			try {
				ViewPager pViewPager = ((ViewPager) container);
				if (lv.size() == 0 || lv.size() <= position) {
					ImageView image = new ImageView(mContext);
					image.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					bm.loadBitmap(
							mList.get(position).getString("url"),
							image);
					// The tag holds the item's numeric id, while the click listener uses the
					// captured JSON object.
					image.setTag(mList.get(position).getInt("id"));
					final JSONObject tagObj = mList.get(position);
					image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// 0是新闻，1是图集
								if (tagObj.optInt("type", 0) == 0) {
									UIHelper.showNewsDetail(
											mContext,
											tagObj.optInt("id"),
											tagObj.optString("title"),
											tagObj.optString("url"),
											false);
								} else {
									UIHelper.showGalleryDetail(
											mContext,
											tagObj.optInt("id"),
											Constant.GALLERY_TYPE_STRATEGY);
								}
							} catch (Exception e) {
							}
						}
					});
					lv.add(position, image);
				}
				// A cached view is added back to the pager here, so a page scrolled away and back
				// reuses its image instead of loading it again.
				pViewPager.addView(lv.get(position));
				return lv.get(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any exception above gives an empty ImageView that is not added to the pager.
			return new ImageView(mContext);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			try {
				ViewPager pViewPager = ((ViewPager) container);
				// The view is only detached; it stays in the cache for the next instantiateItem at
				// this position.
				pViewPager.removeView(lv.get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private Handler getLvHandler(final XListView lv) {
		return new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					try {
						JSONObject object = (JSONObject) msg.obj;
						// A missing "list" array throws into the outer catch, which ends the
						// handling silently: the list, footer and refresh indicator stay as they
						// were.
						JSONArray list = object.getJSONArray("list");

						int pagenums = 20;
						try {
							// Index 2 of the "page" array is the count compared with the loaded
							// total below, defaulting to 20 when the array or entry is absent. For
							// example, a value of 45 switches the footer once 45 or more items are
							// loaded.
							pagenums = object.getJSONArray("page").optInt(2,
									20);
						} catch (Exception e) {
						}
						switch (msg.arg1) {
						case Constant.LIST_ACTION_INIT:
						case Constant.LIST_ACTION_REFRESH:
							if (catalog == 1) {
								JSONArray image_list = object
										.optJSONArray("thumbs");
								// A missing or empty "thumbs" array removes the header, and the
								// list below is still shown.
								if (image_list != null && image_list.length() > 0) {
									// The title of the first image is shown at once, because
									// onPageSelected only fires on a page change and the pager is
									// reset to page 0 below.
									mTitle.setText(image_list.getJSONObject(0)
											.getString("title"));
									dots.removeAllViews();
									// galleryData is the same list the previous adapter holds, so
									// it is refilled only just before that adapter is replaced.
									galleryData.clear();
									for (int i = 0; i < image_list.length(); i++) {
										ImageView dot = new ImageView(mContext);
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
										galleryData.add(image_list
												.getJSONObject(i));
									}
									// A new adapter, so no image view cached for the old images is reused.
									vp.setAdapter(galleryAdapter = new ListViewPagerAdapter(mContext, galleryData));
									// Both positions are reset with the new dots, so the next page
									// change unfocuses dot 0.
									prePosition = 0;
									curPosition = 0;
									vp.setCurrentItem(0, false);
								} else {
									lv.removeHeaderView(container);
									lv.postInvalidate();
								}
							}
							if (list != null) {
								// Refresh and initial loads replace the whole list, which also
								// drops items gathered by earlier load-more calls.
								mListData.clear();
								for (int i = 0; i < list.length(); i++) {
									mListData.add(list.getJSONObject(i));
								}
							}

							lv.stopRefresh();
							mAdapter.notifyDataSetChanged();

							break;
						case Constant.LIST_ACTION_LOADMORE:
							for (int i = 0; i < list.length(); i++) {
								mListData.add(list.getJSONObject(i));
							}

							// Only load-more stops the footer's loading state; refresh and initial
							// loads stop the header refresh instead.
							lv.stopLoadMore();
							mAdapter.notifyDataSetChanged();
							break;
						}
						// The check uses the running total of loaded items, not the size of this
						// page.
						if (mListData.size() >= pagenums) {
							lv.mFooterView.setState(XListViewFooter.STATE_NOMORE);
						}
					} catch (Exception e) {
					}
					break;
				case -1:
					// Both are stopped because the failed message may belong to a refresh or to a
					// load-more.
					lv.stopRefresh();
					lv.stopLoadMore();
					UIHelper.ToastMessage(mContext, "加载失败");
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
					// With no keywords the catalog's list is fetched, passing the refresh flag and
					// the current sub_catalog filter. With keywords a search is made with a page
					// size of 20, and sub_catalog is not sent.
					if (StringUtils.isEmpty(keywords))
						msg.obj = ((AppContext) mContext
								.getApplicationContext())
								.getNewsList(
										catalog,
										page,
										(action == Constant.LIST_ACTION_REFRESH || action == Constant.LIST_ACTION_INIT) ? true
												: false,sub_catalog);
					else
						msg.obj = ((AppContext) mContext
								.getApplicationContext()).searchNewsList(
								catalog, page, 20, keywords);
					msg.what = 1;
					msg.arg1 = action;
				} catch (Exception e) {
					// The handler stops the refresh or load more and shows the failure.
					msg.obj = e;
					msg.what = -1;
					msg.arg1 = action;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	// 刷新重新加载
	@Override
	public void onRefresh() {
		// Clearing keywords makes a refresh always return to the unfiltered catalog list, while
		// sub_catalog is kept.
		keywords = "";
		loadData(mHandler, 1, Constant.LIST_ACTION_REFRESH, keywords);
	}

	// 获取下一页数据
	@Override
	public void onLoadMore() {
		// The next page follows the pages already loaded. For example, 40 items gives
		// (40 + 19) / 20 + 1 = 3, and 25 items (a short last page) also gives 3.
		loadData(mHandler, (mListData.size() + 19) / 20 + 1,
				Constant.LIST_ACTION_LOADMORE, keywords);
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
