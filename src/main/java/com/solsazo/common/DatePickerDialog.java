/*
 * Extends the platform date dialog so that, on Jelly Bean and above, the callback is passed to
 * super as null. Instead, the callback runs from a custom "Set" button that reads the picker's
 * current date. The title always shows the selected date as a long date and is refreshed on every
 * change.
 */
package com.solsazo.common;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

public class DatePickerDialog extends android.app.DatePickerDialog {
    public DatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, ApplicationUtility.isAndroidJellyBeanAndAbove() ? null : callBack, year, monthOfYear, dayOfMonth);
        ApplicationUtility applicationUtility = new ApplicationUtility(context);

        if (ApplicationUtility.isAndroidJellyBeanAndAbove()) {
            final DatePicker picker = getDatePicker();

            // The calendar view appears only when the SHOW_CALENDAR_IN_DATEPICKER preference is
            // true; otherwise the picker's default is kept.
            if (applicationUtility.getPreferences().getBoolean(Preferences.SHOW_CALENDAR_IN_DATEPICKER, false))
                picker.setCalendarViewShown(true);

            setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.labelSet), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (callBack != null)
                        callBack.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                }
            });
        }

        updateTitle(year, monthOfYear, dayOfMonth);
    }

    private void updateTitle(int year, int monthOfYear, int dayOfMonth) {
        setTitle(DateTime.format(DateTime.DateTimeFormatType.LongDate, new DateTime(year, monthOfYear, dayOfMonth)));
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        super.onDateChanged(view, year, month, day);
        // init sets the date again and registers this dialog as the change listener once more.
        view.init(year, month, day, this);
        updateTitle(year, month, day);
    }
}
