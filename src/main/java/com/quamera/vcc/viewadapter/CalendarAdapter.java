/*
 * Backs a month grid of date cells where the user picks one day or a start and end day.
 * refreshDays fills the shared list dayString with one yyyy-MM-dd string per cell, starting on the
 * Sunday on or before the month's first day and padding to whole weeks. getView draws each cell
 * from that list, greying days outside the month and marking startDate, endDate and the days
 * between them. A tap checks the day against the constructor's date, a six-month window and a
 * 60-day span, updates startDate and endDate, then either redraws or broadcasts a request to
 * change month.
 */
package com.quamera.vcc.viewadapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quamera.vcc.R;
import com.quamera.vcc.fragments.SelectDatesFragment;
import com.quamera.vcc.utils.GeneralUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The adapter for setting the date range.
 * 
 */
public class CalendarAdapter extends BaseAdapter {

	/** Calendar */
	private Calendar month;
	/**
	 * refreshDays sets this to a clone of month, then getMaxDayPreviousMonth moves it to day 1 of
	 * the month before; the grid's leading cells are counted from it.
	 */
	private Calendar prevMonth;

	private Context context;
	/** Used to stored the real date to show on GridView */
	private static List<String> dayString;
	/**
	 * Calendar.DAY_OF_WEEK of the month's first day, with Sunday as 1, so firstDay - 1 is both the
	 * number of leading cells and the index of the month's first day.
	 */
	private int firstDay;
	private DateFormat df;

	/** Date format: yyyy-MM-dd */
	private String currentDateString;
	/**
	 * Picked days in yyyy-MM-dd form; the format is zero-padded, so String.compareTo orders them
	 * by date, and getView and the click handler rely on that.
	 */
	private String startDate;
	private String endDate;

	private static final int MAXIMUM_MONTHS = 6;
	/**
	 * The second pick must lie strictly within this many days before or after the first.
	 */
	private static final int MAXIMUM_DAYS = 60;

	public CalendarAdapter(Context context, Calendar month) {
		// dayString is static, so creating any adapter replaces the list that every instance
		// reads.
		CalendarAdapter.dayString = new ArrayList<String>();
		this.month = month;
		this.context = context;
		df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		// Only set here, so later refreshDays calls leave this latest pickable day unchanged.
		currentDateString = df.format(month.getTime());
		refreshDays();
	}

	@Override
	public int getCount() {
		return dayString.size();
	}

	@Override
	public Object getItem(int position) {
		return dayString.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// create a new view for each item referenced by the Adapter
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		CalendarHolder holder = null;
		final View view;
		if (convertView == null) {
			view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.calendar_item,
					parent, false);
			holder = new CalendarHolder();
			holder.imgSelection = (ImageView) view.findViewById(R.id.img_selection);
			holder.txtDateOfMonth = (TextView) view.findViewById(R.id.txt_date_of_month);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (CalendarHolder) view.getTag();
		}

		// The third field of yyyy-MM-dd is the day, and stripping leading zeros turns 05 into 5.
		String date = dayString.get(position).split("-")[2];
		String dateOfMonth = date.replaceFirst("^0*", "");

		// In-month cells run from index firstDay - 1 to firstDay - 2 + days in month; for a 31-day
		// month starting on a Wednesday (firstDay 4) that is 3 to 33, and all other cells are
		// greyed.
		if (position < firstDay - 1 || position > firstDay - 1 + month.getActualMaximum(Calendar.DAY_OF_MONTH) - 1) {
			// the days in (month -1) or (month +1)
			holder.txtDateOfMonth.setTextColor(Color.DKGRAY);
			view.setBackgroundColor(context.getResources().getColor(R.color.color_disabled_date));
		} else {
			// the days in current month
			holder.txtDateOfMonth.setTextColor(Color.BLACK);
			view.setBackgroundColor(Color.WHITE);
		}
		// With both ends set, each end gets its own image and cells strictly between them get the
		// range image; with only one end set, just that cell shows bg_selected_date.
		if (!TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate)) {
			if (dayString.get(position).equals(startDate)) {
				holder.imgSelection.setVisibility(View.VISIBLE);
				holder.imgSelection.setImageResource(R.drawable.bg_start_date);
			} else if (dayString.get(position).equals(endDate)) {
				holder.imgSelection.setVisibility(View.VISIBLE);
				holder.imgSelection.setImageResource(R.drawable.bg_end_date);
			} else if (dayString.get(position).compareTo(startDate) > 0 && dayString.get(position).compareTo(endDate) < 0) {
				holder.imgSelection.setVisibility(View.VISIBLE);
				holder.imgSelection.setImageResource(R.drawable.bg_in_date);
			} else {
				holder.imgSelection.setVisibility(View.GONE);
			}
		} else if (dayString.get(position).equals(startDate) || dayString.get(position).equals(endDate)) {
			holder.imgSelection.setVisibility(View.VISIBLE);
			holder.imgSelection.setImageResource(R.drawable.bg_selected_date);
		} else {
			holder.imgSelection.setVisibility(View.GONE);
		}
		holder.txtDateOfMonth.setText(dateOfMonth);

		holder.txtDateOfMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String date = dayString.get(position);
				// A date after currentDateString is refused and the selection is left as it was.
				if (date.compareTo(currentDateString) > 0) {
					Toast.makeText(context, "Selected end date should be today or earlier.", Toast.LENGTH_SHORT).show();
					return;
				}

				// This bound is counted from the clock's current time, not from month.
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MONTH, -MAXIMUM_MONTHS);
				String sixMonthsAgo = df.format(cal.getTime());
				if (date.compareTo(sixMonthsAgo) < 0) {
					Toast.makeText(context, "Search limited within last " + MAXIMUM_MONTHS + " month(s)", Toast.LENGTH_SHORT).show();
					return;
				}

				// A tap after a full range clears it, so the third tap starts a new selection with
				// this day as its start.
				if (!TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate)) {
					startDate = null;
					endDate = null;
				}
				if (TextUtils.isEmpty(startDate)) {
					startDate = date;
				} else {
					// Tapping the start again does nothing, not even a redraw.
					if (date.equals(startDate)) {
						return;
					} else {
						try {
							// The window runs from start - 60 to start + 60 days with both ends
							// excluded: counting start as day 0, a tap on day -60 or +60 is
							// refused and day -59 or +59 is taken.
							Calendar calMin = Calendar.getInstance();
							calMin.setTime(df.parse(startDate));
							calMin.add(Calendar.DAY_OF_MONTH, -MAXIMUM_DAYS);
							String minDate = df.format(calMin.getTime());

							// max = min + 2 * maxDays
							calMin.add(Calendar.DAY_OF_MONTH, 2 * MAXIMUM_DAYS);
							String maxDate = df.format(calMin.getTime());
							if (date.compareTo(minDate) <= 0 || date.compareTo(maxDate) >= 0) {
								Toast.makeText(context, "Search limited to maximum of " + MAXIMUM_DAYS + " days", Toast.LENGTH_SHORT)
										.show();
								return;
							} else if (date.compareTo(startDate) < 0) {
								// A second pick earlier than the first swaps them, so startDate
								// stays the earlier date.
								endDate = startDate;
								startDate = dayString.get(position);
							} else {
								endDate = dayString.get(position);
							}
						} catch (ParseException e) {
							e.printStackTrace();
							return;
						}
					}
				}
				// Cells outside the shown month ask SelectDatesFragment, by local broadcast, to
				// change month instead of redrawing here; the new selection stays in startDate and
				// endDate.
				if (position < firstDay - 1) {
					// the days in (month -1)
					Intent intent = new Intent(SelectDatesFragment.ACTION_PREV_MONTH);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				} else if (position > firstDay - 1 + month.getActualMaximum(Calendar.DAY_OF_MONTH) - 1) {
					// the days in (month +1)
					Intent intent = new Intent(SelectDatesFragment.ACTION_NEXT_MONTH);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				} else {
					// the day in current month
					notifyDataSetChanged();
				}
			}
		});
		return view;
	}

	public void refreshDays() {
		dayString.clear();
		// Works on a clone set to day 1, so month itself is not changed while finding the weekday
		// of the first.
		Calendar calendarCopy = (Calendar) month.clone();
		calendarCopy.set(Calendar.DAY_OF_MONTH, 1);
		// prevMonth must be assigned before getMaxDayPreviousMonth runs, because that method moves
		// it to the previous month.
		prevMonth = (Calendar) month.clone();
		firstDay = calendarCopy.get(Calendar.DAY_OF_WEEK);

		// Rounds the leading cells plus the month's days up to whole weeks: 3 + 31 = 34 becomes
		// 35, five rows, while an exact multiple such as 28 is kept.
		int cellSize = firstDay - 1 + calendarCopy.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (cellSize % 7 != 0) {
			int to2 = (cellSize / 7 + 1) * 7;
			cellSize = to2;
		}
		int arraySize = cellSize;
		// The day just before the first leading cell: with a 30-day previous month and firstDay 4,
		// 30 - 3 = 27, so the grid starts on day 28.
		int maxPrevDay = getMaxDayPreviousMonth() - (firstDay - 1);

		Calendar calCopy = (Calendar) prevMonth.clone();
		// For a month starting on Sunday this is one past the previous month's last day, and the
		// lenient Calendar rolls it to day 1 of month, leaving no leading cells.
		calCopy.set(Calendar.DAY_OF_MONTH, maxPrevDay + 1);

		// Each step adds one day, so the trailing cells roll on into the next month.
		for (int i = 0; i < arraySize; i++) {
			String itemDate = df.format(calCopy.getTime());
			calCopy.add(Calendar.DATE, 1);
			dayString.add(itemDate);
		}
	}

	private int getMaxDayPreviousMonth() {
		// January wraps to the last month of the year before; any other month steps back by one.
		if (month.get(Calendar.MONTH) == month.getActualMinimum(Calendar.MONTH)) {
			prevMonth.set((month.get(Calendar.YEAR) - 1), month.getActualMaximum(Calendar.MONTH), 1);
		} else {
			prevMonth.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH) - 1, 1);
		}
		return prevMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Get start date
	 */
	public String getStartDate() {
		// Passes the picked yyyy-MM-dd value through GeneralUtils.convertDate to get a yyyy-MM-dd
		// HH:mm:ss string.
		return GeneralUtils.convertDate(startDate, "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Set start date
	 * 
	 * @param startDate
	 */
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	/**
	 * Get end date
	 */
	public String getEndDate() {
		// Uses the start date as the end date when only one day was picked. The end-of-day suffix
		// is only added to the value returned, so endDate still matches its cell.
		if (TextUtils.isEmpty(endDate)) {
			endDate = startDate;
		}
		return endDate + " 23:59:59";
	}

	/**
	 * Set end date
	 * 
	 * @param endDate
	 */
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	/**
	 * Keeps a cell's two views in its tag, so a recycled cell skips findViewById.
	 */
	private static class CalendarHolder {
		ImageView imgSelection;
		TextView txtDateOfMonth;
	}
}
