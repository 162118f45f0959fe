/*
 * Shows up to three contact nicknames with checkboxes and returns the edited values to the hosting
 * ConfigureClientActivity. onCreate copies the count, names and checked flags from the arguments
 * into static fields, and onCreateView fills the views from them. If the dialog is being
 * recreated, the checked flags stored by onSaveInstanceState then replace the ones from the
 * arguments. Pressing OK reads the views back into the static arrays, clears the unused slots,
 * removes the dialog and passes a bundle with the original keys to writeContactData.
 */
package com.ralrolor.notfall_allesok_app;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class ContactInputDialog extends DialogFragment {

    /**
     * These fields are static and shared by all instances. onCreate fills them from the fragment
     * arguments, which the system keeps when it recreates the dialog.
     */
    static int number;
    static String[] textNicknames = new String[3];
    static int[] isCheckedNicknames = new int[3];
    public static final String TAG = "CONTACTINPUTDIALOG-----";

    /**
     * The args bundle must hold "numbercontacts", "nicknames" and "checkednicknames", because
     * onCreate reads all three.
     */
    static ContactInputDialog newInstance(Bundle args) {
        ContactInputDialog f = new ContactInputDialog();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        number = args.getInt("numbercontacts");
        textNicknames = args.getStringArray("nicknames");
        isCheckedNicknames = args.getIntArray("checkednicknames");
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contact_dialog, container, false);

        Button buttonOk = v.findViewById(R.id.okContact);
        TextView numberText = v.findViewById(R.id.textNumberContacts);
        numberText.setText(String.valueOf(number));
        numberText.setSelected(false);
        numberText.setTextIsSelectable(false);
        final TextView[] nicknames = new TextView[3];
        nicknames[0] = v.findViewById(R.id.textValueNickname1);
        nicknames[1] = v.findViewById(R.id.textValueNickname2);
        nicknames[2] = v.findViewById(R.id.textValueNickname3);
        final CheckBox[] checkedNames = new CheckBox[3];
        checkedNames[0] = v.findViewById(R.id.checkBoxNickname1);
        checkedNames[1] = v.findViewById(R.id.checkBoxNickname2);
        checkedNames[2] = v.findViewById(R.id.checkBoxNickname3);

        // The view arrays have fixed length 3, so number must be between 0 and 3, and both
        // argument arrays must have at least number entries.
        for (int i = 0; i < number; i++) {
            nicknames[i].setSelected(false);
            nicknames[i].setTextIsSelectable(false);
            nicknames[i].setText(textNicknames[i]);
            if (isCheckedNicknames[i] == 1) {
                checkedNames[i].setChecked(true);
            } else {
                checkedNames[i].setChecked(false);
            }
        }

        // Only the checked flags are taken from saved state. The nickname text shown is the text
        // set from the arguments in the loop above.
        if (savedInstanceState != null) {
            isCheckedNicknames = savedInstanceState.getIntArray("checkedNames");
            for (int i = 0; i < number; i++) {
                if (isCheckedNicknames[i] == 1) {
                    checkedNames[i].setChecked(true);
                } else {
                    checkedNames[i].setChecked(false);
                }
            }
        }

        for (int i = 0; i < number; i++) {
            checkedNames[i].addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {

                }

                @Override
                public void onViewDetachedFromWindow(View v) {

                }
            });
        }



        buttonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle returnArgs = new Bundle();
                returnArgs.putInt("numbercontacts", number);
                // For example, with number 2, slots 0 and 1 take the current text and checkbox
                // state, and the loop below sets slot 2 to an empty name with flag 0.
                for (int i = 0; i < number; i++) {
                    textNicknames[i] = nicknames[i].getText().toString();
                    if (checkedNames[i].isChecked()) {
                        isCheckedNicknames[i] = 1;
                    } else {
                        isCheckedNicknames[i] = 0;
                    }
                }
                for (int i = number; i < 3; i++) {
                    textNicknames[i] = "";
                    isCheckedNicknames[i] = 0;
                }
                returnArgs.putStringArray("nicknames", textNicknames);
                returnArgs.putIntArray("checkednicknames", isCheckedNicknames);
                // commit is asynchronous, so the fragment is still attached and getActivity still
                // returns the host in the next line. The host must be a ConfigureClientActivity,
                // or the cast throws.
                getFragmentManager().beginTransaction().remove(ContactInputDialog.this).addToBackStack(null).commit();
                ((ConfigureClientActivity) getActivity()).writeContactData(returnArgs);
            }
        });

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This uses a key that differs from the argument key. onCreateView reads this same key
        // back when a saved state is present.
        outState.putIntArray("checkedNames", isCheckedNicknames);
        super.onSaveInstanceState(outState);
    }

}
