/*
 * Builds date picker dialogs that start at today or at a given Calendar. A picked date is written
 * into the EditText as text formatted by StringTimeUtils. Each getDialog call resets the stored
 * fields, and the shared listener overwrites them with the picked values.
 */
package cz.quatano.android.lib;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.widget.DatePicker;
import android.widget.EditText;

import cz.quatano.android.lib.utils.time.StringTimeUtils;

import java.util.Calendar;

/**
 * Factory for a dialog of date picker
 */
public class DatePickerFactory {
	Activity mActivity;

	private int mYear, mMonth, mDay;
	EditText mEditText;

	/**
	 * Leaves the EditText as it is until a date is picked.
	 */
	public DatePickerFactory(Activity activity, EditText editText) {
		mActivity = activity;
		mEditText = editText;
	}

	public Dialog getDialog() {
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		// Calendar months are zero-based, so January is 0; DatePickerDialog takes them in the same
		// form.
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		
		return new DatePickerDialog(mActivity, mDateSetListener, mYear, mMonth,
				mDay);
	}

	public Dialog getDialog(Calendar calendar) {
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);

		return new DatePickerDialog(mActivity, mDateSetListener, mYear, mMonth,
				mDay);
	}
	
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// monthOfYear is zero-based too, so the stored fields keep one convention for
			// getFormattedDate.
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateEditText();
		}
	};

	private void updateEditText() {
		mEditText.setText(StringTimeUtils.getFormattedDate(mYear, mMonth, mDay));
	}
}
