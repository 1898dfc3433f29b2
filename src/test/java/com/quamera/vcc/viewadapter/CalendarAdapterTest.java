/*
 * Checks CalendarAdapter, a month grid of yyyy-MM-dd strings in which taps on cells pick a date
 * range. The grid must start on the weekday of the 1st even when the Calendar it is given sits
 * late in the month. Taps that break a range rule show a toast instead of being kept. tap finds a
 * date's cell and clicks the date view of a freshly made item view. The last test moves the
 * Calendar it gave the adapter and calls refreshDays to show other months, so it relies on the
 * adapter reading that same object.
 */
package com.quamera.vcc.viewadapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.GridView;

import com.quamera.vcc.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalendarAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * getItem strings are compared to this format's output, so both must use the same pattern.
     */
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /**
     * Calendar.set keeps the current time of day; only the date matters to the grid.
     */
    private static Calendar date(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        return calendar;
    }

    /**
     * Fails when the date's cell is not in the grid, for example when the adapter shows another
     * month.
     */
    private void tap(CalendarAdapter adapter, Calendar date) {
        String wanted = day.format(date.getTime());
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).equals(wanted)) {
                adapter.getView(i, null, new GridView(context)).findViewById(R.id.txt_date_of_month).performClick();
                return;
            }
        }
        throw new AssertionError(wanted + " not in the grid");
    }

    @Test
    public void theMonthGridStartsOnTheWeekdayOfTheFirstEvenWhenTheCalendarIsOnALateDay() {
        // 1 May 2025 is a Thursday, 1 March 2024 a Friday.
        assertEquals("2025-05-01", new CalendarAdapter(context, date(2025, Calendar.MAY, 31)).getItem(4));
        assertEquals("2024-03-01", new CalendarAdapter(context, date(2024, Calendar.MARCH, 31)).getItem(5));
        // Index 0 is five days before Friday 1 March 2024, that is Sunday 25 February, so rows
        // start on Sunday, which also puts Thursday at index 4 and Friday at index 5.
        assertEquals("2024-02-25", new CalendarAdapter(context, date(2024, Calendar.MARCH, 31)).getItem(0));
    }

    @Test
    public void theRangeMustEndByTodayLieWithinSixMonthsAndSpanAtMostSixtyDays() {
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 10);
        CalendarAdapter adapter = new CalendarAdapter(context, (Calendar) lastMonth.clone());
        Calendar after = (Calendar) lastMonth.clone();
        after.set(Calendar.DAY_OF_MONTH, 20);
        tap(adapter, after);
        assertEquals("Selected end date should be today or earlier.", ShadowToast.getTextOfLatestToast());

        // Seven months back lies outside the six-month window; building the adapter on that month
        // puts its 1st in the grid.
        Calendar old = Calendar.getInstance();
        old.add(Calendar.MONTH, -7);
        adapter = new CalendarAdapter(context, (Calendar) old.clone());
        // The adapter got a clone, so setting the day here leaves its month unchanged.
        old.set(Calendar.DAY_OF_MONTH, 1);
        tap(adapter, old);
        assertEquals("Search limited within last 6 month(s)", ShadowToast.getTextOfLatestToast());

        // This adapter gets month itself, not a clone, so later changes to month followed by
        // refreshDays change the month shown.
        Calendar month = Calendar.getInstance();
        adapter = new CalendarAdapter(context, month);
        // Four months back; its 1st becomes the start of the range.
        month.add(Calendar.MONTH, -4);
        adapter.refreshDays();
        Calendar start = (Calendar) month.clone();
        start.set(Calendar.DAY_OF_MONTH, 1);
        tap(adapter, start);
        // Two months after the start's month shows the cell 62 days after the start, which is over
        // the 60-day limit, so only the toast follows.
        month.add(Calendar.MONTH, 2);
        adapter.refreshDays();
        Calendar tooFar = (Calendar) start.clone();
        tooFar.add(Calendar.DATE, 62);
        tap(adapter, tooFar);
        assertEquals("Search limited to maximum of 60 days", ShadowToast.getTextOfLatestToast());

        // One month after the start's month: its 5th is 32 to 35 days after the 1st the range
        // started on, depending on that month's length, so it is kept as the end.
        month.add(Calendar.MONTH, -1);
        adapter.refreshDays();
        Calendar end = (Calendar) month.clone();
        end.set(Calendar.DAY_OF_MONTH, 5);
        tap(adapter, end);
        // The start gets 00:00:00 and the end 23:59:59, so the range covers both whole days.
        assertEquals(day.format(start.getTime()) + " 00:00:00", adapter.getStartDate());
        assertEquals(day.format(end.getTime()) + " 23:59:59", adapter.getEndDate());
        // Read again, as the grid's redraw and the caller may: the stored end stays a cell date.
        assertEquals(day.format(end.getTime()) + " 23:59:59", adapter.getEndDate());
    }
}
