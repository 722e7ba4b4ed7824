/*
 * Keeps a horizontal row of tab titles in step with a ViewPager and draws a sliding bar under the
 * current tab. setViewPager has to be called before anything else: it attaches the page-change
 * listener and builds the tabs through notifyDataSetChanged, which must be called again whenever
 * the adapter's pages change. While the pager scrolls, the listener stores the position and offset
 * that onDraw uses to move the bar. When a page is selected, the listener recolours the titles,
 * and when scrolling goes idle it centres the current tab. A tap on a tab sets the pager's current
 * item.
 */
package shiyan.gira.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab titles of a ViewPager (from its adapter's page titles) with an indicator line under the
 * current tab. A tap on a tab shows its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
	private static final int COLOR_SELECTED = Color.parseColor("#ff099fde");
	private static final int COLOR_NORMAL = Color.parseColor("#ff666666");

	private LinearLayout tabsContainer;
	private ViewPager pager;
	private int currentPosition = 0;
	private float currentPositionOffset = 0f;
	private Paint rectPaint;
	private int indicatorHeight;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Lets the tab container stretch to the strip's width when the tabs are narrower, so the
		// weighted tabs share the width.
		setFillViewport(true);
		// A ViewGroup skips onDraw by default, so without this the indicator bar would never be
		// painted.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The bar is 3dp tall, which is 6px at density 2.
		indicatorHeight = (int) (3 * context.getResources().getDisplayMetrics().density);
		rectPaint = new Paint();
		rectPaint.setAntiAlias(true);
		rectPaint.setColor(COLOR_SELECTED);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// An adapter is required because notifyDataSetChanged reads its page count and titles
		// right away.
		if (pager.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// position is the page on the left of the pair on screen, and positionOffset (0 to
				// under 1) is how far the pager has moved toward position + 1.
				currentPosition = position;
				currentPositionOffset = positionOffset;
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				updateTabStyles(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Centring waits until the pager is idle, so the strip does not scroll on every
				// frame of a swipe.
				if (state == ViewPager.SCROLL_STATE_IDLE)
					scrollToTab(PagerSlidingTabStrip.this.pager.getCurrentItem());
			}
		});
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		// The tabs are rebuilt from scratch, so calling this again replaces them rather than
		// adding duplicates.
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			// This final copy lets each click listener keep its own page index.
			final int position = i;
			TextView tab = new TextView(getContext());
			CharSequence title = adapter.getPageTitle(i);
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setTextSize(16);
			tab.setPadding(pad, 0, pad, 0);
			tab.setFocusable(true);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			// A width of 0 with weight 1 makes all tabs share the container's width equally, for
			// example four tabs in 1080px get 270px each.
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
		}
		// Moves the bar to the pager's current page with no offset, since the tabs have just been
		// rebuilt.
		currentPosition = pager.getCurrentItem();
		currentPositionOffset = 0f;
		updateTabStyles(currentPosition);
	}

	private void updateTabStyles(int selected) {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			((TextView) tabsContainer.getChildAt(i)).setTextColor(i == selected ? COLOR_SELECTED : COLOR_NORMAL);
		}
	}

	private void scrollToTab(int position) {
		View tab = tabsContainer.getChildAt(position);
		// Scrolls so that the tab's centre lines up with the strip's centre. For example, a tab at
		// left 600 and width 200 in an 800px strip gives a scroll of 600 - 300 = 300, so the tab
		// spans 300 to 500 on screen.
		if (tab != null)
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// This is null when there are no tabs yet or the stored position has no tab.
		View currentTab = tabsContainer.getChildAt(currentPosition);
		if (currentTab == null)
			return;
		float left = currentTab.getLeft();
		float right = currentTab.getRight();
		View nextTab = tabsContainer.getChildAt(currentPosition + 1);
		if (currentPositionOffset > 0f && nextTab != null) {
			// Blends linearly from the current tab toward the next one. With current 0 to 200,
			// next 200 to 400 and offset 0.25, the bar runs from 50 to 250.
			left = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * left;
			right = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * right;
		}
		int height = getHeight();
		// The bar is drawn along the bottom edge of the strip, indicatorHeight pixels tall.
		canvas.drawRect(left, height - indicatorHeight, right, height, rectPaint);
	}
}
