/*
 * Receives the date chosen in the died DatePickerDialog and writes it into the AddPersonFragment
 * three ways: separate year, month and day fields, a millis tag, and formatted display text.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import app.familytree.util.Formats;

import java.util.Calendar;
import java.util.Date;

/**
 * Stores a picked date in the died fields and puts its time in millis on the text's tag.
 */
public final class DiedDateSetListener implements DatePickerDialog.OnDateSetListener {
    public final AddPersonFragment editor;

    public DiedDateSetListener(AddPersonFragment editor) {
        this.editor = editor;
    }

    public final void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // The month is zero-based as DatePicker gives it, e.g. 0 for January. The time of day
        // stays the current one.
        c.set(year, month, dayOfMonth);
        // The parts are stored as given, so diedMonth is zero-based as well.
        editor.diedYear = year;
        editor.diedMonth = month;
        editor.diedDay = dayOfMonth;
        long date = c.getTimeInMillis();
        // A non-null Long tag marks a picked date; e.g. picking March 5 gives month 2 and the
        // millis of that day at the current time.
        editor.diedText.setTag(date);
        // The text comes from the same millis, so tag and text agree.
        editor.diedText.setText(Formats.yearMonthDayFormat.format(new Date(date)));
    }
}
