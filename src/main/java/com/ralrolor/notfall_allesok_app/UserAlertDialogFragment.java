/*
 * Shows a yes/no question before this user is deleted and passes the answer back to the host
 * activity. newInstance turns cancelation off. onCreateDialog builds an AlertDialog whose negative
 * and positive buttons call the host's deleteUser with false and true. The dialog only reports the
 * choice, and the host decides what each answer does.
 */
package com.ralrolor.notfall_allesok_app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks before deleting this user. It must be shown from a ConfigureClientActivity, since both
 * buttons cast the host to that type. It is not cancelable.
 */
public class UserAlertDialogFragment extends DialogFragment {

	/**
	 * With cancelation off, back or a touch outside the dialog cannot close it without one of the
	 * two deleteUser calls.
	 */
	public static UserAlertDialogFragment newInstance() {
	    UserAlertDialogFragment f = new UserAlertDialogFragment();
	    f.setCancelable(false);
	    return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

	    return new AlertDialog.Builder(getActivity())
	    	.setMessage("Soll dieser Benutzer gelöscht werden?")
	        .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
	            // The dialog and id arguments are not needed, because each listener belongs to one
	            // button and passes that button's fixed answer.
	            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
	            	((ConfigureClientActivity) getActivity()).deleteUser(false);
			    }
	        })
	        .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
	            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
	            	((ConfigureClientActivity) getActivity()).deleteUser(true);
	            }
	        })
	        .create();
	  }

}
