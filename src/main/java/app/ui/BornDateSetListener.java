package app.ui;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

import app.familytree.util.Formats;

/**
 * Callback from the "born" {@link android.app.DatePickerDialog}: stores the
 * picked year/month/day on the owning {@link AddPersonFragment}, shows the
 * formatted date in {@code bornText} and keeps the timestamp as that view's
 * tag so {@link AddPersonFragment#savePerson} can read it back.
 */
public final class BornDateSetListener implements DatePickerDialog.OnDateSetListener {

    public final AddPersonFragment fragment;

    public BornDateSetListener(AddPersonFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // Month is zero-based, as the picker passes it; hour, minute and second keep the current
        // time of day, so the stored millis are not midnight.
        c.set(year, month, dayOfMonth);
        fragment.bornYear = year;
        fragment.bornMonth = month;
        fragment.bornDay = dayOfMonth;
        long date = c.getTimeInMillis();
        // Stored as a boxed Long, because savePerson casts the tag back to Long.
        fragment.bornText.setTag(date);
        fragment.bornText.setText(Formats.yearMonthDayFormat.format(new Date(date)));
    }
}
