/*
 * Holds the load-more state as an int and shows the hint text that matches it. XListView reads and
 * sets the state and attaches the tap handling. Unknown state values fall back to STATE_NORMAL.
 */
package shiyan.gira.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Load-more footer of XListView. States: 0 normal, 1 ready (pulled up far enough),
 * 2 loading, 3 no more data (load more is off until the list is refreshed).
 */
public class XListViewFooter extends LinearLayout {
	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_LOADING = 2;
	public final static int STATE_NOMORE = 3;

	private int mState = STATE_NORMAL;
	private TextView mHintView;

	public XListViewFooter(Context context) {
		super(context);
		initView(context);
	}

	public XListViewFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		mHintView = new TextView(context);
		mHintView.setGravity(Gravity.CENTER);
		mHintView.setTextColor(Color.GRAY);
		mHintView.setPadding(0, pad, 0, pad);
		addView(mHintView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Sets the initial hint text, which the field's default alone would not show.
		setState(STATE_NORMAL);
	}

	public void setState(int state) {
		// The value is stored before the switch so that the default branch can overwrite an
		// unknown value.
		mState = state;
		switch (state) {
		case STATE_READY:
			mHintView.setText("松开载入更多");
			break;
		case STATE_LOADING:
			mHintView.setText("正在加载...");
			break;
		case STATE_NOMORE:
			mHintView.setText("已经全部加载完毕");
			break;
		default:
			// Any value that is not one of the other three states is stored as NORMAL, with
			// NORMAL's text.
			mState = STATE_NORMAL;
			mHintView.setText("查看更多");
			break;
		}
	}

	public int getState() {
		return mState;
	}

	/** Hides the footer's content, so the row takes no room. */
	public void hide() {
		mHintView.setVisibility(View.GONE);
	}

	public void show() {
		mHintView.setVisibility(View.VISIBLE);
	}
}
