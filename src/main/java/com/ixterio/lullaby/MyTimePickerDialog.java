/*
 * Shows a dialog with two zero-padded number wheels side by side, hours 0 to 23 and minutes 0 to
 * 59, starting at the given values; OK passes the wheels' current values to the listener, and
 * Cancel only closes the dialog.
 */
package com.ixterio.lullaby;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

/**
 * Sleep-timer picker of hours and minutes; OK hands both to the listener.
 */
public class MyTimePickerDialog extends AlertDialog {

    public interface OnTimeSetListener {
        void onTimeSet(int hours, int minutes);
    }

    public MyTimePickerDialog(Context context, final OnTimeSetListener listener, int hours, int minutes) {
        super(context);
        final NumberPicker hourPicker = createPicker(context, 23, hours);
        final NumberPicker minutePicker = createPicker(context, 59, minutes);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.addView(hourPicker);
        layout.addView(minutePicker);
        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Values are read when OK is clicked, so the listener gets what the wheels show
                // then, not the starting hours and minutes.
                listener.onTimeSet(hourPicker.getValue(), minutePicker.getValue());
            }
        });
        // The cast selects the listener overload of setButton; with no listener Cancel only
        // dismisses.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    private static NumberPicker createPicker(Context context, int max, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        // The range is set before setValue, so the starting value is judged against the full
        // range.
        picker.setMaxValue(max);
        picker.setValue(value);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int v) {
                // Pads single digits, e.g. 5 shows as 05.
                return String.format("%02d", v);
            }
        });
        return picker;
    }
}
