/*
 * Shows a 24-hour time dialog opened at the current time and returns the chosen hour (0–23) and
 * minute as strings in a "data" bundle with the caller's "tag", or RESULT_CANCELED when cancelled.
 */
package com.evmelin.android.edu.tj25ms;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A time picker (pickTime) that starts at the current time.
 */
public class TimePickerActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle xBundle = getIntent().getExtras();
		Calendar now = Calendar.getInstance();

		TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				Bundle data = new Bundle();
				// The caller's tag is echoed so it can match the answer to its request; minutes
				// are not zero-padded, so 7 comes back as "7".
				data.putString("tag", xBundle.getString("tag"));
				data.putString("hour", "" + hour);
				data.putString("minute", "" + minute);
				setResult(RESULT_OK, new Intent().putExtra("data", data));
				finish();
			}
		}, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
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
