/*
 * Shows a date dialog opened at the "date" extra or at today, and returns the chosen year, month
 * and day as strings in a "data" bundle with the caller's "tag", or RESULT_CANCELED when the
 * dialog is cancelled.
 */
package com.evmelin.android.edu.tj25ms;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A date picker (pickDate) that starts at the given "yyyy/MM/dd" or today.
 */
public class DatePickerActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle xBundle = getIntent().getExtras();
		Calendar today = Calendar.getInstance();
		int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH), day = today.get(Calendar.DAY_OF_MONTH);
		try {
			// A missing bundle or date, or a malformed value, throws and is ignored; fields parsed
			// before the failure are kept and the rest stay at today. "…/3/5" gives month index 2,
			// since Calendar months start at 0.
			String[] parts = xBundle.getString("date").split("/");
			year = Integer.parseInt(parts[0], 10);
			month = Integer.parseInt(parts[1], 10) - 1;
			day = Integer.parseInt(parts[2], 10);
		} catch (Exception e) {
		}

		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int y, int m, int d) {
				Bundle data = new Bundle();
				data.putString("tag", xBundle.getString("tag"));
				data.putString("year", "" + y);
				// Back to a 1-based month for the caller, so index 2 is returned as "3".
				data.putString("month", "" + (m + 1));
				data.putString("day", "" + d);
				setResult(RESULT_OK, new Intent().putExtra("data", data));
				finish();
			}
		}, year, month, day);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		dialog.show();
	}
}
