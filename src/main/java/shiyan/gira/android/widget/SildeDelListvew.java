package shiyan.gira.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * ListView that reports a horizontal swipe over a row as filpperDelete and a tap as
 * filpperOnclick, both with the point where the touch began. A swipe does not click the row.
 */
public class SildeDelListvew extends ListView {

	public interface SildeDeleteListener {
		public void filpperDelete(float xPosition, float yPosition);

		public void filpperOnclick(float xPosition, float yPosition);
	}

	private SildeDeleteListener mListener;
	private float downX;
	private float downY;
	private int touchSlop;

	public SildeDelListvew(Context context) {
		super(context);
		init(context);
	}

	public SildeDelListvew(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setFilpperDeleteListener(SildeDeleteListener listener) {
		mListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			float dx = Math.abs(ev.getX() - downX);
			float dy = Math.abs(ev.getY() - downY);
			if (mListener != null) {
				if (dx > touchSlop * 3 && dx > dy * 2) {
					mListener.filpperDelete(downX, downY);
					// the swipe is not a tap on the row
					ev.setAction(MotionEvent.ACTION_CANCEL);
					boolean handled = super.dispatchTouchEvent(ev);
					ev.setAction(MotionEvent.ACTION_UP);
					return handled;
				} else if (dx <= touchSlop && dy <= touchSlop) {
					mListener.filpperOnclick(ev.getX(), ev.getY());
				}
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
