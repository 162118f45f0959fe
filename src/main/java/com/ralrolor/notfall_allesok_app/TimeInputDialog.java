/*
 * Edits a time window and a number of calls in a dialog and hands valid values back to
 * ConfigureClientActivity through writeTimeData. newInstance copies its bundle into static fields,
 * which the view fills from, so all instances share one set of values. Save parses the three
 * fields, checks that 0 <= from < to <= 24 and calls >= 1, then removes the dialog and passes a
 * bundle with the values. A failed check or parse turns the error text red and moves focus to the
 * From field.
 */
package com.ralrolor.notfall_allesok_app;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class TimeInputDialog extends DialogFragment {

	public static final String TAG = "TIMEINPUT-----";

	/**
	 * Shared by all instances and kept after the dialog closes; Save overwrites them from the
	 * fields even when the check then fails.
	 */
	static int from;
	static int to;
	static int numberCalls;
	static boolean random;

	/**
	 * Set by a failed save so the next focus change on the From field keeps the error red instead
	 * of resetting it to gray.
	 */
	static boolean setFromError = false;

	static TimeInputDialog newInstance(Bundle args) {

		TimeInputDialog f = new TimeInputDialog();

		from = args.getInt("from");
		to = args.getInt("to");
		numberCalls = args.getInt("numbercalls");

		// The incoming bundle carries random as an int, 1 for true; the outgoing bundle in Save
		// uses a boolean.
		random = args.getInt("random") == 1;

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the full Holo theme instead of the default dialog style.
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.time_dialog, container, false);

		final TextView textFrom = v.findViewById(R.id.editTextFrom);
		final TextView textTo = v.findViewById(R.id.editTextTo);
		final TextView textNumber = v.findViewById(R.id.editTextNumberCalls);
		final CheckBox checkIsRandom = v.findViewById(R.id.checkBox);
		Button buttonSave = v.findViewById(R.id.okTime);
		final TextView textError = v.findViewById(R.id.wrongTimeValues);

		textError.setTextColor(getResources().getColor(R.color.gray));

		textFrom.setText(String.valueOf(from));
		textTo.setText(String.valueOf(to));
		textNumber.setText(String.valueOf(numberCalls));

		checkIsRandom.setChecked(random);

		// Keep the error text red once after a failed save
		textFrom.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (setFromError){
					setFromError = false;
					textError.setTextColor(getResources().getColor(
							R.color.red));
				}
				else{
					textError.setTextColor(getResources().getColor(
							R.color.gray));
				}
			}
		});

		// Focus changes on To or Number always reset the error color, even right after a failed
		// save.
		textTo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				textError.setTextColor(getResources().getColor(R.color.gray));
			}
		});

		textNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				textError
						.setTextColor(getResources().getColor(R.color.gray));
			}
		});

		// Check values, save and write them
		buttonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					from = Integer.parseInt(textFrom.getText().toString());
					to = Integer.parseInt(textTo.getText().toString());
					numberCalls = Integer.parseInt(textNumber
							.getText().toString());

					// Example: from 8, to 20, calls 3 passes; from 20, to 8 fails because to must
					// be greater; to 25 fails the upper bound.
					if (from >= 0 && from <= 24 && to >= 0 && to <= 24
							&& to > from && numberCalls >= 1) {
							
						// Ok, write values
						textError.setTextColor(getResources().getColor(
								R.color.gray));
						TimeInputDialog.random = checkIsRandom.isChecked();

						Bundle dest = new Bundle();

						dest.putInt("from", from);
						dest.putInt("to", to);
						dest.putInt("numbercalls", numberCalls);
						dest.putBoolean("random", random);

						// The host must be a ConfigureClientActivity, since the values go to its
						// writeTimeData after the removal is committed.
						FragmentTransaction ftTime = getFragmentManager()
								.beginTransaction();

						ftTime.remove(TimeInputDialog.this);
						// Because the removal is on the back stack, pressing back re-adds the
						// dialog.
						ftTime.addToBackStack(null);
						ftTime.commit();

						((ConfigureClientActivity) getActivity()).writeTimeData(dest);

					} else {

						textError.setTextColor(getResources().getColor(
								R.color.red));
						setFromError = true;
						// requestFocus triggers the From listener, which sees setFromError, clears
						// it and keeps the text red.
						textFrom.requestFocus();
					}

				} catch (Exception e) {
					// Non-numeric or empty input throws NumberFormatException and is handled like
					// a failed range check.
					textError.setTextColor(getResources().getColor(R.color.red));
					setFromError = true;
					textFrom.requestFocus();
				}
			}
		});
		return v;
	}
}
