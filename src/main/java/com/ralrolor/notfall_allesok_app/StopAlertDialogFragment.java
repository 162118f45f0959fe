/*
 * Shows a yes/no dialog asking whether to stop the whole request cycle. Only Yes acts, by calling
 * cancelConfirm on the hosting ConfirmActivity.
 */
package com.ralrolor.notfall_allesok_app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class StopAlertDialogFragment extends DialogFragment {
	
	/**
	 * Back presses and touches outside cannot close this dialog; only its two buttons do.
	 */
	public static StopAlertDialogFragment newInstance() {
	    StopAlertDialogFragment f = new StopAlertDialogFragment();
	    // the builder's flag alone is replaced by the fragment's own, which starts as true
	    f.setCancelable(false);
	    return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

	    return new AlertDialog.Builder(getActivity())
	    	.setMessage("Mit diesem Button wird der gesamte Anfragezyklus gestoppt, soll er?")
	        .setCancelable(false)
	        .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
	            // No action needed; the button closes the dialog on its own.
	            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
			    }
	        })
	        .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
	            // Casts the host to ConfirmActivity, so this dialog must only be shown from that
	            // activity.
	            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
	            	((ConfirmActivity) getActivity()).cancelConfirm();
	            }
	        })
	        .create();
	  }

}
