/*
 * Draws a toggle switch on top of CompoundButton, which keeps the checked state and flips it when
 * the view is clicked. This class only sets the default size and paints the current state.
 */
package shiyan.gira.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch: a tap toggles it. Drawn as a track (green when on, grey when off) and a round
 * thumb on the right when on, on the left when off.
 */
public class SwitchButton extends CompoundButton {
	private static final int COLOR_ON = Color.parseColor("#ff4cd964");
	private static final int COLOR_OFF = Color.parseColor("#ffcacaca");

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();
	private float density;

	public SwitchButton(Context context) {
		super(context);
		init(context);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		density = context.getResources().getDisplayMetrics().density;
		// The view must be clickable so that CompoundButton's click handling toggles the checked
		// state.
		setClickable(true);
		setFocusable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The default size is 52 by 30 dp, and resolveSize still gives way to an exact or smaller
		// size from the parent.
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		// Half the height is used both as the corner radius, which makes the track's ends
		// semicircles, and as the thumb's centre height.
		float r = h / 2;
		paint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, r, r, paint);
		float gap = 2 * density;
		// The thumb's centre is r from the chosen end. With w 104, h 60 and density 2, cx is 74
		// when checked and 30 when not, and the radius is 30 - 4 = 26.
		float cx = isChecked() ? w - r : r;
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, r, r - gap, paint);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Invalidating makes the next frame show the new colour and thumb position.
		invalidate();
	}
}
