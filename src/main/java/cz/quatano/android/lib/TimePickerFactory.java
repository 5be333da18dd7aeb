/*
 * Builds a 24-hour time picker dialog that starts at the current time. The picked hour and minute
 * are written into the EditText, each padded by StringTimeUtils and joined by a colon.
 */
package cz.quatano.android.lib;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.widget.EditText;
import android.widget.TimePicker;

import cz.quatano.android.lib.utils.time.StringTimeUtils;

import java.util.Calendar;

public class TimePickerFactory {
	Activity mActivity;

	private int mHour, mMinute;
	EditText mEditText;

	public TimePickerFactory(Activity activity, EditText editText) {
		mActivity = activity;
		mEditText = editText;
		// Runs before any pick, so the EditText is overwritten at once with hour 0 and minute 0.
		updateEditText();
	}

	public Dialog getDialog() {
		final Calendar c = Calendar.getInstance();
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		// true selects the 24-hour view, matching HOUR_OF_DAY's range of 0 to 23.
		return new TimePickerDialog(mActivity, mTimeSetListener, mHour,
				mMinute, true);
	}

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
			updateEditText();
		}
	};

	private void updateEditText() {
		mEditText.setText(new StringBuilder().append(StringTimeUtils.padDigit(mHour))
				.append(":").append(StringTimeUtils.padDigit(mMinute)));
	}
}
