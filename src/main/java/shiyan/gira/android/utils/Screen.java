/*
 * Public screen-size fields for callers to fill, plus a dp-to-px conversion.
 */
package shiyan.gira.android.utils;

import android.content.Context;

/**
 * 屏幕尺寸信息
 */
public class Screen {

	public int _W;
	public int _H;
	public float density;
	public int densityDpi;

	public Screen() {
	}

	/**
	 * dp 转 px
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds positive results to the nearest pixel. For example, 3 dp at density
		// 1.5 is 4.5 + 0.5, which gives 5.
		return (int) (dpValue * scale + 0.5f);
	}
}
