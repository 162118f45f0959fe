/*
 * Shows a yes/no question before all users are deleted and passes the answer back to the host
 * activity. newInstance builds the fragment with cancelation turned off. onCreateDialog builds an
 * AlertDialog whose buttons both call the host's deleteDb: the negative button passes false and
 * the positive button passes true.
 */
package com.ralrolor.notfall_allesok_app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks before deleting all users. It must be shown from a LoginActivity, since both buttons cast
 * the host to that type. It is not cancelable.
 */
public class DbAlertDialogFragment extends DialogFragment {

	/**
	 * Cancelation is turned off in the factory, so back or a touch outside the dialog cannot close
	 * it without one of the two deleteDb calls.
	 */
	public static DbAlertDialogFragment newInstance() {
	    DbAlertDialogFragment f = new DbAlertDialogFragment();
	    f.setCancelable(false);
	    return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

	    return new AlertDialog.Builder(getActivity())
	    	.setMessage("Sollen alle gespeicherten Benutzer gelöscht werden?")
	        .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
	            // The dialog and id arguments are not needed, because each listener belongs to one
	            // button and passes that button's fixed answer.
	            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
	            	((LoginActivity) getActivity()).deleteDb(false);
			    }
	        })
	        .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
	            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
	            	((LoginActivity) getActivity()).deleteDb(true);
	            }
	        })
	        .create();
	  }

}
