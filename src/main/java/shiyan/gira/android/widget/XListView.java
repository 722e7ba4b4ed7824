/*
 * Adds a pull-to-refresh header and a load-more footer to a ListView, and drives both from
 * onTouchEvent. When the list is at the top, finger movement grows the header by a damped amount.
 * Releasing past mRefreshHeight starts a refresh; releasing short of it collapses the header. When
 * the footer is visible, upward movement builds up in mPullUp and switches the footer to READY,
 * and releasing then calls startLoadMore. The listener's onRefresh and onLoadMore are answered by
 * stopRefresh and stopLoadMore, or by a change in the adapter's data, which the registered
 * observer treats as the end of loading.
 */
package shiyan.gira.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with a pull-down refresh header and a load-more footer (tap it, or pull up at the end
 * of the list). The footer's states are those of XListViewFooter; state 3 means no more data.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/**
	 * Finger travel is divided by this value, so a 90px drag grows the header by 50px.
	 */
	private final static float OFFSET_RADIO = 1.8f;

	/**
	 * This field is public, so callers can set footer states such as STATE_NOMORE directly.
	 */
	public XListViewFooter mFooterView;
	private boolean mFooterAdded = false;

	private LinearLayout mHeaderView;
	private LinearLayout mHeaderContent;
	private TextView mHeaderHint;
	private int mHeaderHeight = 0;
	/**
	 * The 60dp threshold is used for several things: the header must reach it to trigger a
	 * refresh, the header is held at it while refreshing, it is the hint's minimum height, and
	 * half of it is the footer's pull-up threshold.
	 */
	private int mRefreshHeight;

	private IXListViewListener mListener;
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad = true;
	private boolean mPullRefreshing = false;

	/**
	 * -1 means no gesture is being tracked. The default branch of onTouchEvent sets it, and
	 * ACTION_MOVE restarts from the current Y when it sees it.
	 */
	private float mLastY = -1;
	private float mPullUp = 0;

	private ListAdapter mAdapter;
	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// new rows arrived: the footer stops showing "loading"
			if (mFooterView.getState() == XListViewFooter.STATE_LOADING)
				mFooterView.setState(XListViewFooter.STATE_NORMAL);
		}
	};

	public XListView(Context context) {
		super(context);
		initView(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		mRefreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);

		mHeaderView = new LinearLayout(context);
		mHeaderView.setOrientation(LinearLayout.VERTICAL);
		mHeaderContent = new LinearLayout(context);
		mHeaderContent.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		mHeaderHint = new TextView(context);
		mHeaderHint.setGravity(Gravity.CENTER);
		mHeaderHint.setTextColor(Color.GRAY);
		// The minimum height keeps the hint's full height fixed, so the growing header reveals it
		// from the bottom up.
		mHeaderHint.setMinHeight(mRefreshHeight);
		mHeaderHint.setText("下拉刷新");
		mHeaderContent.addView(mHeaderHint, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The content starts at height 0, which keeps the header collapsed. setHeaderHeight later
		// changes this layout height.
		mHeaderView.addView(mHeaderContent, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		// Passing false as the last argument makes the header row not selectable.
		addHeaderView(mHeaderView, null, false);

		// The footer is only added to the list later, on the first call to setAdapter.
		mFooterView = new XListViewFooter(context);
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The flag stops the footer from being added a second time when the adapter is replaced.
		if (!mFooterAdded) {
			addFooterView(mFooterView, null, false);
			mFooterAdded = true;
		}
		// Detaches from the old adapter so its data changes no longer reset the footer.
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(mObserver);
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// Collapses any header that is open right now.
		if (!enable)
			setHeaderHeight(0);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Only the footer's hint is shown or hidden. The footer row stays in the list, and the
			// state logic still runs when loading is enabled.
			mFooterView.show();
		} else {
			mFooterView.hide();
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	/** Ends a refresh; the reloaded list may load more again. */
	public void stopRefresh() {
		mPullRefreshing = false;
		setHeaderHeight(0);
		// The footer goes back to NORMAL even from STATE_NOMORE, so loading more works again after
		// a refresh.
		mFooterView.setState(XListViewFooter.STATE_NORMAL);
	}

	public void stopLoadMore() {
		// Only LOADING is cleared here, so a NOMORE footer stays as it is.
		if (mFooterView.getState() == XListViewFooter.STATE_LOADING)
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
	}

	private void setHeaderHeight(int height) {
		// Clamping here means an upward drag can close the header but never give it a negative
		// height.
		if (height < 0)
			height = 0;
		mHeaderHeight = height;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		lp.height = height;
		mHeaderContent.setLayoutParams(lp);
		if (mPullRefreshing) {
			mHeaderHint.setText("正在刷新...");
		} else if (height >= mRefreshHeight) {
			mHeaderHint.setText("松开刷新数据");
		} else {
			mHeaderHint.setText("下拉刷新");
		}
	}

	private void startRefresh() {
		mPullRefreshing = true;
		// The header is held at the threshold height while the refresh runs, until stopRefresh
		// collapses it.
		setHeaderHeight(mRefreshHeight);
		if (mListener != null)
			mListener.onRefresh();
	}

	private void startLoadMore() {
		int state = mFooterView.getState();
		// This guard stops onLoadMore from firing again while a load is running, after no-more, or
		// when loading is disabled.
		if (!mEnablePullLoad || state == XListViewFooter.STATE_LOADING
				|| state == XListViewFooter.STATE_NOMORE)
			return;
		// The state is set before the callback, so a stopLoadMore call made inside onLoadMore
		// resets it correctly.
		mFooterView.setState(XListViewFooter.STATE_LOADING);
		if (mListener != null)
			mListener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Raw screen Y is used so the delta does not shift when the header resizes the list's
			// content.
			mLastY = ev.getRawY();
			mPullUp = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// If ACTION_DOWN was not seen, the first move counts as a zero delta.
			if (mLastY == -1)
				mLastY = ev.getRawY();
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header follows the finger only while the list's first visible row is at the top
			// and the header is either already open or the drag is downward, so an upward drag
			// shrinks an open header. For example, height 40 with a delta of -18 gives 40 +
			// (int)(-10) = 30.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (mHeaderHeight > 0 || deltaY > 0)) {
				setHeaderHeight(mHeaderHeight + (int) (deltaY / OFFSET_RADIO));
			} else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
				int state = mFooterView.getState();
				if (state == XListViewFooter.STATE_NORMAL || state == XListViewFooter.STATE_READY) {
					// mPullUp adds up upward travel. At density 2 the threshold is 120 / 2 = 60,
					// so READY needs mPullUp of at least 108px.
					mPullUp -= deltaY;
					mFooterView.setState(mPullUp / OFFSET_RADIO >= mRefreshHeight / 2
							? XListViewFooter.STATE_READY : XListViewFooter.STATE_NORMAL);
				}
			}
			break;
		// Any other action, including UP and CANCEL, ends the gesture.
		default:
			mLastY = -1;
			if (!mPullRefreshing && mHeaderHeight > 0) {
				// A refresh starts only when the header has reached the threshold; otherwise the
				// header snaps shut.
				if (mEnablePullRefresh && mHeaderHeight >= mRefreshHeight) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			if (mFooterView.getState() == XListViewFooter.STATE_READY) {
				// The footer is reset first, so if loading is disabled and startLoadMore returns
				// early, the footer is not left in READY.
				mFooterView.setState(XListViewFooter.STATE_NORMAL);
				startLoadMore();
			}
			break;
		}
		// The list still gets every event, so normal scrolling and row clicks keep working.
		return super.onTouchEvent(ev);
	}
}
