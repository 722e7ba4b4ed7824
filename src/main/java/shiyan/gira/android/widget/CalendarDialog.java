/*
 * Full-screen, bottom-anchored dialog holding a range-selection calendar with a title, an OK
 * control and a cancel control. The constructor inflates the layout and wires cancel. Callers then
 * set the title and OK listener and call show(min, max), which bounds the picker from now to the
 * first day of the month after next and preselects min and max before showing. The OK button has
 * no action until a listener is set, and nothing here dismisses the dialog on OK.
 */
package shiyan.gira.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import shiyan.gira.android.R;
import shiyan.gira.android.widget.calendar.CalendarPickerView;

/**
 * 自定义日历dialog
 */
public class CalendarDialog extends Dialog {

	private Context mContext;
	public ArrayList<Date> dates = new ArrayList<Date>();
	
	private TextView titleView;
	public CalendarPickerView calendar;
	private TextView okBtn;
	
	
    public CalendarDialog(final Context context) {
        super(context, R.style.Dialog);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's layout attributes are dropped and the window
        // params below decide the size.
        View v = inflater.inflate(R.layout.layout_calendar, null);
        
        titleView = (TextView) v.findViewById(R.id.tvTitle);
        calendar = (CalendarPickerView) v.findViewById(R.id.calendar_view);
        okBtn = (TextView) v.findViewById(R.id.okBtn);
        TextView cancelBtn = (TextView) v.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// cancel() runs any cancel listener and then dismisses the dialog.
				cancel();
			}
        });
        
        setContentView(v);
        
        // The changed params only reach the window through the setAttributes call that follows.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.alpha = 1.0f;
        params.width = ViewGroup.LayoutParams.FILL_PARENT;
        params.height = ViewGroup.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(params);
        getWindow().setWindowAnimations(R.style.dialogBT);
    }

    
    public void setHeaderTitle(String title) {
        titleView.setText(title);
    }
    
    @Override
    public void show() {
    	super.show();
    }


	public void show(Date selectedDate) {
		
	}

	public void show(Date min, Date max) {
		// This ends up at the first day of the month after next. Example: on 15
		// March, adding a month gives 15 April, setting the day gives 1 April, rolling gives 30
		// April, and adding a day gives 1 May.
		Calendar endDate = Calendar.getInstance();
		endDate.add(Calendar.MONTH, 1);
		endDate.set(Calendar.DAY_OF_MONTH, 1);
	    endDate.roll(Calendar.DATE, -1);
	    endDate.add(Calendar.DAY_OF_MONTH, 1);
	    
	    // Built as [min, max] in that order; RANGE mode takes them as the two preselected ends.
	    ArrayList<Date> dates = new ArrayList<Date>();
	    dates.add(min);
	    dates.add(max);
	    
		// new Date() is the earliest selectable moment, so the range starts today.
		calendar.init(new Date(), endDate.getTime() )
	     .inMode(CalendarPickerView.SelectionMode.RANGE)
	     .withSelectedDates(dates);
		 show();
	}

	/**
	 * Replaces any earlier listener; it must dismiss the dialog itself if that is wanted.
	 */
	public void setOnOkBtnClickListener(android.view.View.OnClickListener listener) {
		okBtn.setOnClickListener(listener);
	}
}
