/*
 * A TextView that draws its own text one character at a time, wrapping by measured character width
 * and honoring newlines, and then sets its height to fit the lines drawn. The line width is the
 * parent's measured width minus this view's horizontal padding. The paint is set up once in the
 * constructor from the view's text size and color. The line cap comes from the android:maxLines
 * XML attribute.
 */
package shiyan.gira.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import shiyan.gira.android.utils.StringUtils;

public class XRTextView extends TextView {
	private float textShowWidth; // 文字排版的宽度
	private float Spacing = 0; // 字间距
	private float LineSpacing = 1.3f; // 默认行间距
	
	private float textSize; // 字体大小
	private int textColor; // 字体颜色
	private String text;
	
	private float paddingLeft;
	private float paddingRight;
	
	private int maxLines;
	
	private Paint paint1 = new Paint();
	
	public XRTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.textSize = getTextSize();
		
		this.paddingLeft = getPaddingLeft();
		this.paddingRight = getPaddingRight();
		
		// Only the XML attribute is read, so calling setMaxLines in code does not change the cap
		// used in onDraw.
		this.maxLines = StringUtils.toInt(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "maxLines"));
		
		textColor = getCurrentTextColor(); // 获取当前颜色
        paint1.setTextSize(textSize); // 设置大小
        paint1.setColor(textColor); // 设置颜色
        paint1.setAntiAlias(true); // 消除锯齿
	}

	@Override
	protected void onDraw(Canvas canvas) {
		View view = (View)this.getParent();; // 在item中能正常获取宽度
		// Example: a parent 720 px wide, with 20 px padding on each side, leaves 680 px for each
		// line.
		textShowWidth = view.getMeasuredWidth()-paddingLeft-paddingRight;
		
		text = getText().toString();
		if (text != null) {
			int j = 0;

			float draw_width_offset = 0; // X轴的偏移量
			char[] textCharArray = text.toCharArray(); // 把文字变成字符数组
			float every_text_width = 0; // 每个文字的宽度
			
			for (int i = 0; i < textCharArray.length; i++) {
				every_text_width = paint1.measureText(textCharArray, i, 1);

				if(textCharArray[i] == '\n'){
					// On the last allowed line, a newline or an overflow stops drawing instead of
					// opening a new line. With maxLines 3, j runs from 0 to 2.
					if(j==maxLines-1) break;
					j++;
					draw_width_offset = 0;
					continue;
				}
				// 判断绘图宽度是否超出了可用宽度，超出自动换行
				if ((textShowWidth - draw_width_offset) < every_text_width) {
					if(j==maxLines-1) break;
					
					j++;
					draw_width_offset = 0; // 偏移量在新的一行重置
				}
				// 添加间距绘制文字，char[] textCharArray，int index：位置，int count：几个数据，x，y
				float line_y = (j + 1) * textSize; // 每行文字的高度
				canvas.drawText(textCharArray, i, 1, paddingLeft + draw_width_offset, line_y * LineSpacing, paint1);
				
				// 大于Ascii码且不是中文标点时添加字间距，累加绘制偏移量
				if (textCharArray[i] > 127&&textCharArray[i]!='、'&&textCharArray[i]!='，'&&textCharArray[i]!='。'&&textCharArray[i]!='：'&&textCharArray[i]!='！') {
					draw_width_offset += every_text_width + Spacing;
				} else {
					draw_width_offset += every_text_width; // 不添加间距
				}
			}
			// Example: 3 lines at textSize 30 give a height of 3*30*1.3+10 = 127 px.
			setHeight((int)((j+1)*(int)textSize*LineSpacing+10));
		}
	}
}
