/*
 * Shows a platform DatePickerDialog opened on the current day and passes the picked day to an
 * optional listener as a Calendar. The fragment itself is the dialog's callback, so setListener
 * must be called before the user picks a date, or the choice is dropped.
 */
package com.alrerel.android.model.cards.input;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A date picker dialog for card date inputs. simpleDateFormatter is the form in which dates are
 * stored and sent.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Locale.US keeps the digits and layout of the formatted text fixed whatever the device locale
     * is; this one static instance is shared by all users of the class.
     */
    public static final SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public interface OnDateSetListener {
        void onDateSet(Calendar date);
    }

    private OnDateSetListener mListener;

    public void setListener(OnDateSetListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar now = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this, now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (mListener != null) {
            Calendar date = Calendar.getInstance();
            // month is zero-based, as Calendar expects, so it passes through unchanged; the hour,
            // minute and second keep the current time taken by getInstance.
            date.set(year, month, dayOfMonth);
            mListener.onDateSet(date);
        }
    }
}
