/*
 * The home screen loads an ad carousel on a background thread and hands the list to a main-thread
 * Handler. The Handler refills the shared galleryData list, rebuilds the dot indicators and resets
 * the pager to page zero. The pager adapter reads that same list and caches one ImageView per
 * position, each of which opens its ad on click. onCreate also starts background ad prefetching,
 * an update check and a database update. The button handlers open other screens or toggle a
 * toolbar popup, and Back must be pressed twice within two seconds to exit.
 */
package shiyan.gira.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.AppManager;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.utils.BitmapManager;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.utils.UpdateManager;

public class MainActivity extends BaseActivity {

	private AppContext appContext;

	private ViewPager vp;
	/**
	 * The adapter keeps this same list reference, so the handler changes it in place rather than
	 * replacing it.
	 */
	private List<JSONObject> galleryData = new ArrayList<JSONObject>();
	private Handler mHandler;
	private ListViewPagerAdapter galleryAdapter;

	private View container;
	private LinearLayout dots;
	private LinearLayout toolbarContainer;
	private PopupWindow toolbarWindow;

	/**
	 * Index of the dot to unfocus on the next page change; it and curPosition are reset to 0
	 * whenever the data reloads.
	 */
	private int prePosition = 0;
	private int curPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		appContext = (AppContext) getApplication();

		// getScreen fills the inherited screen field, which initView reads for its width, so it
		// must run first.
		getScreen();
		appContext.setmScreen(screen);

		loadAds();

		initView();

		UpdateManager.getUpdateManager().checkAppUpdate(this, false);

		updateDb();
	}

	private void initView() {

		container = LayoutInflater.from(this).inflate(
				R.layout.layout_image_swiper_simple, null);

		LinearLayout adsContainer = (LinearLayout) findViewById(R.id.ads_container);
		// The banner height keeps a 632:240 ratio to the screen width; for example, width 1080
		// gives 1080*240/632 = 410 after integer division.
		adsContainer.setLayoutParams(new LinearLayout.LayoutParams(screen._W, screen._W * 240 / 632));
		adsContainer.addView(container);

		vp = (ViewPager) container.findViewById(R.id.image_swiper);

		dots = (LinearLayout) container.findViewById(R.id.dot_container);

		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				// This relies on dots having one child per page, which the handler guarantees when
				// it rebuilds them.
				prePosition = curPosition;

				curPosition = position;

				((ImageView) dots.getChildAt(prePosition))
						.setImageResource(R.drawable.dot_small_unfocus);

				((ImageView) dots.getChildAt(curPosition))
						.setImageResource(R.drawable.dot_small_focus);

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int position) {

			}
		});

		// The adapter starts on the empty list, so the pager shows no pages until the handler
		// delivers data.
		galleryAdapter = new ListViewPagerAdapter(this, galleryData);
		vp.setAdapter(galleryAdapter);

		mHandler = getGalleryHandler(galleryAdapter, vp);
		loadGalleryData(mHandler);

	}

	private Handler getGalleryHandler(final PagerAdapter adapter,
			final ViewPager viewPager) {

		return new Handler() {

			public void handleMessage(Message msg) {

				switch (msg.what) {

				// Only a successful load is handled; the -1 error message is ignored, and the
				// pager keeps its current content.
				case 1:
					galleryData.clear();

					@SuppressWarnings("unchecked")
					List<JSONObject> tmpList = (List<JSONObject>) msg.obj;

					galleryData.addAll(tmpList);

					// The dots are rebuilt to match the page count, and the first one is focused
					// to agree with the jump to page 0 below.
					dots.removeAllViews();
					for (int i = 0; i < galleryData.size(); i++) {
						ImageView dot = new ImageView(MainActivity.this);
						dot.setLayoutParams(new ViewGroup.LayoutParams(
								android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
								android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
						dot.setPadding(5, 0, 5, 0);

						if (i == 0) {
							dot.setImageResource(R.drawable.dot_small_focus);
						} else {
							dot.setImageResource(R.drawable.dot_small_unfocus);
						}
						dots.addView(dot);
					}

					adapter.notifyDataSetChanged();

					// Resetting both positions means the next onPageSelected unfocuses dot 0, the
					// one focused above.
					prePosition = 0;
					curPosition = 0;
					// Passing false jumps to the first page without a scroll animation.
					viewPager.setCurrentItem(0, false);

					container.postInvalidate();

					break;
				}
			}
		};

	}

	/**
	 * The list is fetched off the main thread and posted to the handler, which was created on the
	 * main thread in initView, so the views are updated there.
	 */
	private void loadGalleryData(final Handler handler) {

		new Thread() {

			@Override
			public void run() {

				Message msg = new Message();

				try {
					List<JSONObject> obj = ((AppContext) getApplication()).getGridAdsList();

					msg.what = 1;
					msg.obj = obj;
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
				}

				handler.sendMessage(msg);
			}

		}.start();

	}

	/**
	 * Views are cached in lv by index, so each position's ImageView and click listener are built
	 * once and reused afterwards.
	 */
	class ListViewPagerAdapter extends PagerAdapter {

		private Context mContext;
		private List<ImageView> lv = new ArrayList<ImageView>();
		private List<JSONObject> mList;
		private BitmapManager bm;

		public ListViewPagerAdapter(Context context, List<JSONObject> mList) {
			super();
			this.mContext = context;
			this.mList = mList;

			bm = new BitmapManager();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The key object returned by instantiateItem is the view itself, so identity
			// comparison is enough.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			Object tmpObj = null;

			try {
				ViewPager pViewPager = ((ViewPager) container);

				// A view is only built when none is cached at this index; any exception, such as a
				// missing JSON key, falls through to the catch, which returns a bare ImageView.
				if (lv.size() == 0 || lv.size() <= position) {
					ImageView image = new ImageView(mContext);
					image.setLayoutParams(new ViewGroup.LayoutParams(
							android.view.ViewGroup.LayoutParams.FILL_PARENT,
							android.view.ViewGroup.LayoutParams.FILL_PARENT));
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);

					String image_url = mList.get(position).getString("image");

					if (!StringUtils.isEmpty(image_url)) {
						if (image_url.startsWith("http://")) {
							bm.loadBitmap(image_url, image);
						}
					}

					// These are copied into final locals so the click listener can capture them.
					final String title = mList.get(position).getString("title");
					final String url = mList.get(position).getString("url");

					image.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							UIHelper.showAds(mContext, url, title, Constant.AD_TYPE_COMMON);
						}
					});

					lv.add(position, image);
				}

				pViewPager.addView(lv.get(position));

				tmpObj = lv.get(position);
			} catch (Exception e) {
				e.printStackTrace();

				tmpObj = new ImageView(mContext);
			}

			return tmpObj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			try {
				ViewPager pViewPager = ((ViewPager) container);
				// The view leaves the pager but stays in lv, so instantiateItem can re-add it
				// later.
				pViewPager.removeView(lv.get(position));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each of the screen handlers down to onSupperTelBook takes a View so it can act as a click
	 * handler, and each only starts one activity.
	 */
	public void onTicket(View v) {

		Intent intent = new Intent(MainActivity.this, TicketActivity.class);
		startActivity(intent);
	}

	public void onLine(View v) {

		Intent intent = new Intent(MainActivity.this, LineListPicActivity.class);
		startActivity(intent);
	}

	public void onHotel(View v) {

		Intent intent = new Intent(MainActivity.this, HotelActivity.class);
		startActivity(intent);
	}

	public void onStrategy(View v) {

		Intent intent = new Intent(MainActivity.this, NewsMainActivity.class);
		startActivity(intent);
	}

	public void onFood(View v) {

		Intent intent = new Intent(MainActivity.this, FoodActivity.class);
		startActivity(intent);
	}

	public void onIntro(View v){
		Intent intent = new Intent(MainActivity.this,AboutSyActivity.class);
		startActivity(intent);
	}
	public void onRentcar(View v) {

		Intent intent = new Intent(MainActivity.this, RentCarActivity.class);
		startActivity(intent);
	}

	public void onYule(View v) {

		Intent intent = new Intent(MainActivity.this, YuleActivity.class);
		startActivity(intent);
	}

	public void onTc(View v) {

		Intent intent = new Intent(MainActivity.this, TcActivity.class);
		startActivity(intent);
	}

	public void onTrain(View v) {
		Intent intent = new Intent(MainActivity.this, TrainWebActivity.class);
		startActivity(intent);
	}

	public void onFly(View v) {
		Intent intent = new Intent(MainActivity.this, FlyWebActivity.class);
		startActivity(intent);
	}

	public void onSupperTelBook(View v) {

		Intent intent = new Intent(MainActivity.this,
				SupperTelBookActivity.class);
		startActivity(intent);
	}

	public void onToolbar(View v) {

		// The popup is built once and reused; making it focusable lets it take touches and key
		// presses while it is shown.
		if (toolbarWindow == null) {
			toolbarContainer = (LinearLayout) LayoutInflater.from(this)
					.inflate(R.layout.layout_main_toolbar, null);

			toolbarWindow = new PopupWindow(toolbarContainer,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			toolbarWindow.setFocusable(true);
			toolbarWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.base_dropdown));
			toolbarWindow.setOutsideTouchable(false);
		}

		// The popup is rebound on every opening so the user button reflects the current login
		// state.
		bindClick();

		if (toolbarWindow.isShowing()) {
			toolbarWindow.dismiss();
		} else {
			toolbarWindow.showAsDropDown(v);
		}
	}

	/**
	 * toolbarWindow must already exist, which means onToolbar has to have run first.
	 */
	public void onScan(View v) {

		toolbarWindow.dismiss();

		UIHelper.showScan(MainActivity.this);
	}

	public void onSetting(View v) {
		toolbarWindow.dismiss();
		UIHelper.showSetting(MainActivity.this);
	}

	/**
	 * This is fire-and-forget: the result stays inside AppContext, and failures are silently
	 * dropped.
	 */
	private void loadAds() {

		new Thread() {

			@Override
			public void run() {
				try {

					((AppContext) getApplication()).getAllAds();

				} catch (Exception e) {
				}
			}

		}.start();

	}

	/**
	 * The database is opened and updated on a worker thread, and any exception is swallowed.
	 */
	private void updateDb() {

		new Thread() {

			public void run() {

				try {
					DBManager dbm = new DBManager(MainActivity.this);

					((AppContext) getApplication()).updateDb(dbm
							.openDatabase());
				} catch (Exception e) {
				}
			}
		}.start();
	}

	private void bindClick() {
		TextView ubtn = (TextView) toolbarContainer.findViewById(R.id.user);

		// The login check reads the inner database and picks both the label and the click action,
		// sending the user to the user center or to the login form.
		if (appContext.isLogin(new DBManager(this).openInnerDatabase())) {

			ubtn.setText("用户中心");
			ubtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toolbarWindow.dismiss();
					UIHelper.showUCenter(MainActivity.this);
				}
			});
		} else {

			ubtn.setText("用户登录");
			ubtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toolbarWindow.dismiss();
					UIHelper.showLoginForm(MainActivity.this, Constant.LOGIN_URI_MAIN_POSTFORM);
				}
			});
		}
	}

	/**
	 * Holds the time of the last Back press that showed the toast; it starts at 0, so the first
	 * press always shows the toast.
	 */
	private long mExitTime;

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// For example, a first press at t followed by a second at t+1500 ms exits, while a
			// second press at t+2500 ms shows the toast again and restarts the window.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, R.string.msg_app_exit, Toast.LENGTH_SHORT)
						.show();
				mExitTime = System.currentTimeMillis();

			} else {
				finish();
				// The location client is stopped before AppExit tears the app down.
				appContext.mLocationClient.stop();
				AppManager.getAppManager().AppExit(this.getApplication());
			}

			// The Back key is consumed in both branches, so the default finish only happens in the
			// exit branch.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {

		super.onResume();
		// The Umeng analytics calls in onResume and onPause pair up to record this screen's
		// session time.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {

		super.onPause();
		MobclickAgent.onPause(this);
	}

}
