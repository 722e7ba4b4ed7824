/*
 * Builds a scrollable column of month grids for the span given to init, and keeps the selection in
 * rangeStart and rangeEnd. init must be called first: it moves min and max to midnight, builds
 * every day cell, and returns a FluentInitializer whose inMode and withSelectedDates change the
 * mode and selection afterwards. Each day cell holds its Date as a tag, and refreshCells repaints
 * all cells from those tags after every change. A single selection is stored as rangeStart with
 * rangeEnd null.
 */
package shiyan.gira.android.widget.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Month grids from the month of the min date to the month before the max date (max is exclusive).
 * Days before min or from max on can't be picked. In RANGE mode a first tap starts a range and a
 * later tap ends it; getSelectedDates gives every day of the range, first to last.
 */
public class CalendarPickerView extends ScrollView {

	public enum SelectionMode {
		SINGLE, RANGE
	}

	private static final int COLOR_TEXT = Color.parseColor("#ff333333");
	private static final int COLOR_DISABLED = Color.parseColor("#ffcccccc");
	private static final int COLOR_SELECTED_BG = Color.parseColor("#ff099fde");
	private static final int COLOR_RANGE_BG = Color.parseColor("#ffb3e0f5");
	/**
	 * The week starts on Sunday, matching Calendar's DAY_OF_WEEK order (SUNDAY is 1), which the
	 * leading-blank count depends on.
	 */
	private static final String[] WEEK_DAYS = { "日", "一", "二", "三", "四", "五", "六" };

	private LinearLayout container;
	/**
	 * Holds only real day cells, in build order. buildMonths refills the list and refreshCells
	 * repaints from it.
	 */
	private List<TextView> dayCells = new ArrayList<TextView>();
	private Date minDate;
	private Date maxDate;
	private SelectionMode mode = SelectionMode.SINGLE;
	/**
	 * Both ends are at midnight. rangeEnd is set only when rangeStart is set, and it is always
	 * strictly later.
	 */
	private Date rangeStart;
	private Date rangeEnd;
	private float density;

	public CalendarPickerView(Context context) {
		this(context, null);
	}

	public CalendarPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public class FluentInitializer {
		/**
		 * Changing the mode clears the current selection.
		 */
		public FluentInitializer inMode(SelectionMode selectionMode) {
			mode = selectionMode;
			rangeStart = null;
			rangeEnd = null;
			refreshCells();
			return this;
		}

		/**
		 * Replaces the selection. Null or unselectable dates are skipped; in SINGLE mode the last
		 * valid date wins, and in RANGE mode the range runs from the earliest date to the latest.
		 */
		public FluentInitializer withSelectedDates(Collection<Date> dates) {
			rangeStart = null;
			rangeEnd = null;
			if (dates != null) {
				for (Date d : dates) {
					if (d == null)
						continue;
					Date day = dayOf(d);
					if (!isSelectable(day))
						continue;
					if (mode == SelectionMode.SINGLE) {
						rangeStart = day;
						continue;
					}
					// a range runs from the earliest to the latest date given
					if (rangeStart == null || day.before(rangeStart))
						rangeStart = day;
					if (rangeEnd == null || day.after(rangeEnd))
						rangeEnd = day;
				}
				// A range that ends on its start day collapses to a single selection, for example
				// when every date given is the same day.
				if (rangeEnd != null && !rangeEnd.after(rangeStart))
					rangeEnd = null;
			}
			refreshCells();
			return this;
		}
	}

	public FluentInitializer init(Date minDate, Date maxDate) {
		this.minDate = dayOf(minDate);
		this.maxDate = dayOf(maxDate);
		// Every init resets the mode to SINGLE, so RANGE has to be chained after it with inMode.
		mode = SelectionMode.SINGLE;
		rangeStart = null;
		rangeEnd = null;
		buildMonths();
		return new FluentInitializer();
	}

	public List<Date> getSelectedDates() {
		List<Date> dates = new ArrayList<Date>();
		if (rangeStart == null)
			return dates;
		Calendar cal = Calendar.getInstance();
		cal.setTime(rangeStart);
		// With no end set, the list holds just the start day.
		Date end = rangeEnd == null ? rangeStart : rangeEnd;
		// The end day is included, so a range from the 3rd to the 5th gives the 3rd, 4th and 5th.
		while (!cal.getTime().after(end)) {
			dates.add(cal.getTime());
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return dates;
	}

	/**
	 * Removing the time of day lets day comparisons and equals checks against the cell tags line
	 * up, since every cell's date is also at midnight.
	 */
	private static Date dayOf(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	private boolean isSelectable(Date day) {
		// min is included and max is excluded: with min on the 10th and max on the 20th, days 10
		// to 19 can be picked.
		return !day.before(minDate) && day.before(maxDate);
	}

	private void buildMonths() {
		container.removeAllViews();
		dayCells.clear();
		Context context = getContext();
		int cellHeight = (int) (40 * density);
		Calendar month = Calendar.getInstance();
		month.setTime(minDate);
		// Months are built from the first day of min's month.
		month.set(Calendar.DAY_OF_MONTH, 1);
		Calendar last = Calendar.getInstance();
		last.setTime(maxDate);
		// The last month is the one holding the day before max, so a max of 1 March ends at
		// February.
		last.add(Calendar.DAY_OF_MONTH, -1);
		last.set(Calendar.DAY_OF_MONTH, 1);
		while (!month.after(last)) {
			TextView title = new TextView(context);
			title.setText(month.get(Calendar.YEAR) + "年" + (month.get(Calendar.MONTH) + 1) + "月");
			title.setGravity(Gravity.CENTER);
			title.setTextSize(18);
			title.setTextColor(COLOR_TEXT);
			title.setPadding(0, (int) (10 * density), 0, (int) (6 * density));
			container.addView(title);

			LinearLayout header = newWeekRow(context);
			for (String w : WEEK_DAYS) {
				TextView tv = newCell(context, cellHeight);
				tv.setText(w);
				tv.setTextColor(COLOR_DISABLED);
				// Reuses the weighted layout params that newCell set on the view.
				header.addView(tv, tv.getLayoutParams());
			}
			container.addView(header);

			Calendar day = (Calendar) month.clone();
			int days = day.getActualMaximum(Calendar.DAY_OF_MONTH);
			LinearLayout row = newWeekRow(context);
			// Adds a blank cell for each weekday before the 1st. For example, a 1st on Wednesday
			// (4) gets 3 blanks.
			for (int i = 1; i < day.get(Calendar.DAY_OF_WEEK); i++) {
				View blank = newCell(context, cellHeight);
				row.addView(blank, blank.getLayoutParams());
			}
			for (int d = 1; d <= days; d++) {
				day.set(Calendar.DAY_OF_MONTH, d);
				// This final copy lets each click listener keep its own date.
				final Date date = day.getTime();
				TextView cell = newCell(context, cellHeight);
				cell.setText(String.valueOf(d));
				cell.setTag(date);
				// Unselectable days get no listener, so onDayClick only ever receives selectable
				// dates.
				if (isSelectable(date)) {
					cell.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onDayClick(date);
						}
					});
				}
				dayCells.add(cell);
				row.addView(cell, cell.getLayoutParams());
				// A row ends on Saturday or on the month's last day. Trailing blanks fill it to 7,
				// so the weighted columns stay aligned.
				if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || d == days) {
					while (row.getChildCount() < 7) {
						View blank = newCell(context, cellHeight);
						row.addView(blank, blank.getLayoutParams());
					}
					container.addView(row);
					row = newWeekRow(context);
				}
			}
			// The loop walks a clone of month, so month itself moves on exactly one month per
			// pass.
			month.add(Calendar.MONTH, 1);
		}
		refreshCells();
	}

	private LinearLayout newWeekRow(Context context) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		return row;
	}

	private TextView newCell(Context context, int height) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(16);
		// Width 0 with weight 1 splits each row into seven equal columns.
		tv.setLayoutParams(new LinearLayout.LayoutParams(0, height, 1.0f));
		return tv;
	}

	private void onDayClick(Date date) {
		// A second tap ends the range only in RANGE mode and only on a later day. Any other tap
		// starts over. For example, tapping the 5th then the 8th selects 5 to 8, and tapping the
		// 3rd next starts a new range at the 3rd.
		if (mode == SelectionMode.RANGE && rangeStart != null && rangeEnd == null && date.after(rangeStart)) {
			rangeEnd = date;
		} else {
			rangeStart = date;
			rangeEnd = null;
		}
		refreshCells();
	}

	private void refreshCells() {
		for (TextView cell : dayCells) {
			Date date = (Date) cell.getTag();
			if (!isSelectable(date)) {
				cell.setTextColor(COLOR_DISABLED);
				cell.setBackgroundColor(Color.TRANSPARENT);
			} else if (date.equals(rangeStart) || date.equals(rangeEnd)) {
				cell.setTextColor(Color.WHITE);
				cell.setBackgroundColor(COLOR_SELECTED_BG);
			} else if (rangeStart != null && rangeEnd != null && date.after(rangeStart) && date.before(rangeEnd)) {
				cell.setTextColor(COLOR_TEXT);
				cell.setBackgroundColor(COLOR_RANGE_BG);
			} else {
				cell.setTextColor(COLOR_TEXT);
				cell.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}
}
