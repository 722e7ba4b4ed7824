/*
 * Custom view that draws ad titles as colored text, packed left to right on one line, with one
 * more title allowed on a second line. Callers must pass the display metrics with setMetrics
 * before the first draw, since onDraw scales sizes by density. The titles and "color" values come
 * from the maps given to setAdsList. Each title's width is estimated as character count times text
 * size rather than measured.
 */
package shiyan.gira.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.utils.StringUtils;

public class ListAdsView extends View {
	
	/**
	 * Static, so these sizes are shared by every instance and only grow: each draw keeps the
	 * larger of the stored and the current value.
	 */
	private static int height = 0;
	private static int width = 0;
	private static float fontSize = 16;	// 默认文字大小16sp
	private static int speratorWidth = 5;	// 默认，两段文字之间间隔5dp
	private static int speratorHeight = 10;	// 默认，两行文字之间间隔10dp
	
	private float lineHeight;
	private Paint paint = new Paint();
	private Paint.FontMetrics fontMetrice;
	private Context mContext;

	private List<HashMap<String, String>> listData = new ArrayList<HashMap<String,String>>();
	private DisplayMetrics metrics;
	
	
	public ListAdsView(Context context) {
		super(context);
		mContext = context;
	}
	
	public ListAdsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public ListAdsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	
	public void setAdsList(List<HashMap<String, String>> list) {
		listData = list;
	}
	
	
	public void setMetrics(DisplayMetrics metric) {
		this.metrics = metric;
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if( listData != null ){
			height = height>getHeight()?height:getHeight();
			width = width>getWidth()?width:getWidth();
			
			float textSize = fontSize * metrics.density;
			float startX = 0;
			float startY = 0;
			
			int availLines = 2;
			// availLines starts at 2 and drops on the first title that does not fit. That title is
			// drawn on the second line and the loop then stops, so no more than two lines are
			// drawn.
			for( int size = 0; size < listData.size() && availLines > 1; size++ ){
				String text = listData.get(size).get("title");

				// Black is the default when an entry has no "color" value or an empty one; the
				// missing value throws, is caught, and leaves this default.
				String color = "#000000";
				try {
					String value = listData.get(size).get("color").toString();
					if( !StringUtils.isEmpty(value) ) {
						// "0xFF0000" becomes "#FF0000" for Color.parseColor, which is outside the
						// try and throws on a value it cannot parse.
						color = value.replaceFirst("0x", "#");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				paint.setColor(Color.parseColor(color));
				paint.setTextSize(textSize);
				if( fontMetrice == null ){
					fontMetrice = paint.getFontMetrics();
					lineHeight = fontMetrice.bottom - fontMetrice.top;
				}
				
				if( text != null && text.length() > 0 ){
					// Example at density 2 in a 720 px wide view: a 5-character title needs 5 × 32
					// = 160 px against 720 − 0 − 10 = 710 px, so it fits at x 0 and startX becomes
					// 160; the next title then starts at 170.
					float leftWidth = width - startX - speratorWidth*metrics.density;
					float needWidth = text.length() * textSize;
					float xPos;
					float yPos;
					
					if( leftWidth < needWidth ){
						availLines--;
						xPos = 0;
						// The wrapped line's baseline sits one line height, 10 dp of spacing and
						// one ascent below the first line's top.
						startY += lineHeight + speratorHeight*metrics.density + Math.abs(fontMetrice.ascent);
						yPos = startY;
					}else{
						xPos = startX + ((startX > 0) ? speratorWidth*metrics.density : 0);
						yPos = startY + Math.abs(fontMetrice.ascent);
						startX += needWidth;
					}
					canvas.drawText(text, xPos, yPos, paint);
					// reset clears the color and size, which the next iteration sets again.
					paint.reset();
				}
			}
		}
	}
	
}
