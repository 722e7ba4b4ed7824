/*
 * A horizontal stepper control built in code from a minus image button, a number label and a plus
 * image button. It holds an integer that starts at 5 and is moved only within 1 to 20. Each click
 * listener changes val by one when the limit allows, writes it to the label, and then recolors the
 * buttons: blue when usable, grey with a disabled icon at a limit. getVal reads the number back by
 * parsing the label text.
 */
package shiyan.gira.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import shiyan.gira.android.R;
import shiyan.gira.android.utils.StringUtils;

public class NumericalButton extends LinearLayout {
	private Context mContext;
	
	/**
	 * The initial value. initView uses it to set the starting label and button states, and the
	 * listeners only change it while it stays between minVal and maxVal inclusive.
	 */
	private int val = 5;
	private int minVal = 1;
	private int maxVal = 20;
	
	private TextView valTxt;
	private ImageView addBtn;
	private ImageView delBtn;
	
	/**
	 * These defaults are overwritten in initView with sizes scaled by screen density.
	 */
	private int btn_size = 40;
	private int btn_padding = 10;
	private float density;
	
	/**
	 * HORIZONTAL is 0, which matches LinearLayout's horizontal orientation value, so
	 * setOrientation(HORIZONTAL) lays the children out in a row.
	 */
	private static final int HORIZONTAL = 0;
	private static final int VERTICAL = 1;
	private static final int BTN_ENABLE_BG = Color.parseColor("#ff099fde");
	private static final int BTN_DISABLE_BG = Color.parseColor("#ffcacaca");

	public NumericalButton(Context context){
		super(context);
		this.mContext = context;
		
		initView();
	}
	
	public NumericalButton(Context context, AttributeSet attrs){
		super(context, attrs);
		this.mContext = context;
		
		initView();
	}
	
	private OnClickListener addBtnClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(val<maxVal){
				val++;
				valTxt.setText(Integer.toString(val));
				
                // Example: at 19 a click makes 20, which takes the first branch and greys the plus
                // button. From 1 a click makes 2, and the last branch turns both buttons blue,
                // which re-enables minus after it was greyed at the minimum.
                if(val >= maxVal) {
                    addBtn.setBackgroundColor(BTN_DISABLE_BG);
                    addBtn.setImageResource(R.drawable.add_disable);
                } else if(val <= minVal) {
                    delBtn.setBackgroundColor(BTN_DISABLE_BG);
                    delBtn.setImageResource(R.drawable.del_disable);
                } else {
                	addBtn.setBackgroundColor(BTN_ENABLE_BG);
                	addBtn.setImageResource(R.drawable.add_enable);
                	delBtn.setBackgroundColor(BTN_ENABLE_BG);
                	delBtn.setImageResource(R.drawable.del_enable);
                }
			}
		}
	};
	
	private OnClickListener delBtnClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(val>minVal){
				val--;
				valTxt.setText(Integer.toString(val));
				
				// Example: from 20 a click makes 19, and the last branch re-enables plus. From 2 a
				// click makes 1, which greys minus.
				if(val>=maxVal) {
                    addBtn.setBackgroundColor(BTN_DISABLE_BG);
                    addBtn.setImageResource(R.drawable.add_disable);
                }else if(val<=minVal) {
                    delBtn.setBackgroundColor(BTN_DISABLE_BG);
                    delBtn.setImageResource(R.drawable.del_disable);
                }else {
                	addBtn.setBackgroundColor(BTN_ENABLE_BG);
                	addBtn.setImageResource(R.drawable.add_enable);
                	delBtn.setBackgroundColor(BTN_ENABLE_BG);
                	delBtn.setImageResource(R.drawable.del_enable);
                }
			}
		}
	};
	
	private void initView() {
		density = mContext.getResources().getDisplayMetrics().density;
		// Sizes are given in dp and converted to pixels. At a density of 2.0 each button is 50 px
		// square with 16 px padding.
		btn_size = (int)(25*density);
		btn_padding = (int)(8*density);
		
		delBtn = new ImageView(mContext);
		delBtn.setLayoutParams(new LayoutParams(btn_size, btn_size));
		delBtn.setPadding(btn_padding, btn_padding, btn_padding, btn_padding);
		// The starting button states follow the same rules as the listeners, so with val at 5 both
		// buttons start blue.
		if (val<=minVal) {
			delBtn.setBackgroundColor(BTN_DISABLE_BG);
			delBtn.setImageResource(R.drawable.del_disable);
		}else {
			delBtn.setBackgroundColor(BTN_ENABLE_BG);
			delBtn.setImageResource(R.drawable.del_enable);
		}
		delBtn.setOnClickListener(delBtnClickListener);
		
		valTxt = new TextView(mContext);
		valTxt.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, btn_size));
		valTxt.setGravity(Gravity.CENTER);
		// Sizes the label to about two characters wide, enough for values up to 20.
		valTxt.setEms(2);
		valTxt.setText(Integer.toString(val));
		
		addBtn = new ImageView(mContext);
		addBtn.setLayoutParams(new LayoutParams(btn_size, btn_size));
		addBtn.setPadding(btn_padding, btn_padding, btn_padding, btn_padding);
		if (val>=maxVal) {
			addBtn.setBackgroundColor(BTN_DISABLE_BG);
			addBtn.setImageResource(R.drawable.add_disable);
		} else {
			addBtn.setBackgroundColor(BTN_ENABLE_BG);
			addBtn.setImageResource(R.drawable.add_enable);
		}
		addBtn.setOnClickListener(addBtnClickListener);
		
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.border));
		// The order of addView gives minus, value, plus from left to right.
		addView(delBtn);
		addView(valTxt);
		addView(addBtn);
	}
	
	/**
	 * Parses the label rather than returning val. The listeners update both together, so the
	 * result matches the last value shown.
	 */
	public int getVal() {
		return StringUtils.toInt(valTxt.getText().toString());
	}
}
