/*
 * Shows one stored user configuration for editing and sends it to the server. onCreate reads
 * "name" and "idcode" from the launching intent and loads the matching User from LocalDBHandler;
 * later code uses that User without a null check. The contact and time dialogs pass their Bundles
 * back through writeContactData and writeTimeData, which change the User and write it to the local
 * database at once. Saving and deleting each launch DBConnect for a result. A 202 status ends the
 * activity with a result carrying the user name and a "delete" flag.
 */
package com.ralrolor.notfall_allesok_app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ralrolor.notfall_allesok_app.userdatabase.DBConnect;
import com.ralrolor.notfall_allesok_app.userdatabase.LocalDBHandler;
import com.ralrolor.notfall_allesok_app.userdatabase.User;

public class ConfigureClientActivity extends Activity {

    String name;
    int userId;
    String idCode;
    EditText editName;
    EditText editIdCode;
    EditText editEmail;
    ToggleButton toggleIdCorrect;
    Button buttonContact;
    Button buttonTime;
    Button buttonSave;
    Button buttonDelete;
    public User user = null;

    private UserAlertDialogFragment dialog;

    LocalDBHandler localDB = null;

    public static final String TAG = "CONFIGURECLIENT-----";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_client);

        // Get the views
        editName = findViewById(R.id.editTextNameNeu);
        buttonDelete = findViewById(R.id.UserDeleteButton);
        editIdCode = findViewById(R.id.editTextIdcode);
        toggleIdCorrect = findViewById(R.id.toggleIdCorrect);
        buttonContact = findViewById(R.id.ContactButton);
        buttonTime = findViewById(R.id.TimeButton);
        editEmail = findViewById(R.id.editTextEmail);
        buttonSave = findViewById(R.id.Savebutton);


        if (savedInstanceState != null){

            // restore the email and whether the idcode was confirmed
            editEmail.setText(savedInstanceState.getString("editTextEmail"));
            toggleIdCorrect.setChecked(savedInstanceState.getBoolean("toggleIdChecked"));

            if (toggleIdCorrect.isChecked())
                toggleIdCorrect.setTextColor(Color.WHITE);
            else
                toggleIdCorrect.setTextColor(Color.RED);

        }

        // get local SQLite database handler
        localDB = new LocalDBHandler(this);

        // get the extra for this intent
        Bundle inBundle = getIntent().getExtras();
        // A missing extras Bundle throws here, so the launching intent must carry "name" and
        // "idcode".
        name = inBundle.getString("name");

        editName.setText(name);
        idCode = inBundle.getString("idcode");
        editIdCode.setText(idCode);

        // Get the User
        user = localDB.getUser(name);

        // getSaved() == 1 marks a user that has been saved before; only then does the stored email
        // replace what is in the field.
        if (user.getSaved() == 1) {
            editEmail.setText(user.getEmail());
        }

        // The result with delete=true is set as soon as the dialog is shown. The local row is
        // removed only once the server answered deleteUser(true) with 202.
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog = UserAlertDialogFragment.newInstance();
                dialog.show(getFragmentManager(), "Alert");

                Intent returnIntent = new Intent(ConfigureClientActivity.this, LoginActivity.class);
                returnIntent.putExtra("name", name);
                returnIntent.putExtra("delete", true);
                setResult(RESULT_OK, returnIntent);
            }
        });

        toggleIdCorrect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (toggleIdCorrect.isChecked())
                    toggleIdCorrect.setTextColor(Color.WHITE);
                else
                    toggleIdCorrect.setTextColor(Color.RED);

            }
        });

        // OnClick for the contact DialogFragment
        buttonContact.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Display the Fragment
                showContactDialog();
            }
        });
        buttonTime.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Display the Fragment
                showTimeDialog();
            }
        });

        // OnClick for the save-Button
        buttonSave.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Saving needs two checks in order: the ID code must be confirmed first, then the
                // email must match. Failing either shows a toast and nothing is stored or sent.
                if (toggleIdCorrect.isChecked()) {
                    if (isValidEmail(editEmail.getText().toString())) {
                        user.setEmail(editEmail.getText().toString());
                        saveUser();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.wrongEmail, Toast.LENGTH_LONG).show();
                        // The rejected input is replaced with the EmailPattern string, which shows
                        // the user the expected format.
                        editEmail.setText(R.string.EmailPattern);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.confirmIdCode, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * With ok false nothing happens. Otherwise DBConnect is asked with which=3 to delete remotely.
     * Its answer arrives as request code 7, and only status 202 removes the local row.
     */
    void deleteUser(Boolean ok){
        // The "idcode" extra is the only key DBConnect receives for a remote delete. The local row
        // is kept until onActivityResult sees request code 7.
        if (ok){
            Intent intentDBConnect = new Intent(ConfigureClientActivity.this, DBConnect.class);
            intentDBConnect.putExtra("which", 3);
            intentDBConnect.putExtra("idcode", user.getIdCode());
            startActivityForResult(intentDBConnect, Config.REQUEST_CODE_7);
        }
    }

    public static final boolean isValidEmail(CharSequence target) {
        // The empty check runs first, so null or "" returns false without running the pattern
        // matcher.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    // start the contactDialog
    void showContactDialog() {
        FragmentTransaction ftContact = getFragmentManager().beginTransaction();
        // Both dialogs use the tag "dialog", so opening either one removes whichever dialog is
        // still attached.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ftContact.remove(prev);
        }
        ftContact.addToBackStack(null);

        // get the data from the user-object
        Bundle args = new Bundle();
        // The dialog receives the contact count together with the nickname and checked arrays, and
        // it indexes those arrays up to that count.
        args.putInt("numbercontacts", user.getNumberContacts());
        args.putStringArray("nicknames", user.getNicknames());
        args.putIntArray("checkednicknames", user.getcheckedNicknames());

        // Create and show the contactDialog
        ContactInputDialog.newInstance(args).show(ftContact, "dialog");
    }

    // method to input the data from ContactDialog
    void writeContactData(Bundle args) {

        // first check if minimum one is activated
        int numberChecked = 0;
        // The count of checked contacts is used only for the warning. The loop reads the returned
        // array up to getNumberContacts(), so that array must be at least that long.
        for(int i=0; i<user.getNumberContacts(); i++){
            if (args.getIntArray("checkednicknames")[i] ==1)
                numberChecked++;
        }

        // This is a warning only. The checked states are still written below, even when none are
        // checked.
        if (user.getNumberContacts() == 0 || numberChecked == 0)
            Toast.makeText(getApplicationContext(), R.string.atLeastOne, Toast.LENGTH_LONG).show();

        // bring the new checked-data in the user-object
        user.updateAllContacts(args.getIntArray("checkednicknames"));
        localDB.updateUser(user);
    }

    // start the timeDialog
    void showTimeDialog() {
        FragmentTransaction ftTime = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ftTime.remove(prev);
        }
        ftTime.addToBackStack(null);

        // get the data from the user-object
        Bundle args = new Bundle();
        args.putInt("from", user.getFromTime());
        args.putInt("to", user.getToTime());
        args.putInt("numbercalls", user.getNumberCalls());
        args.putInt("random", user.getRandom());

        // Create and show the timeDialog
        TimeInputDialog.newInstance(args).show(ftTime, "dialog");
    }

    // method to input the data from TimeDialog
    void writeTimeData(Bundle args) {

        int random;
        // The dialog returns a boolean, but the User stores random as an int, so true becomes 1
        // and false becomes 0.
        if(args.getBoolean("random"))
            random = 1;
        else
            random = 0;

        // bring the data of all time-settings to the object
        user.setAllTimes(args.getInt("from"), args.getInt("to"), args.getInt("numbercalls"), random);
        localDB.updateUser(user);

    }

    // save the user locally and hand it to DBConnect
    void saveUser() {


        // set the status on saved
        user.setSaved(1);
        // The saved flag is written locally before the server request. It therefore stays at 1
        // even if DBConnect later reports a status other than 202.
        localDB.updateUser(user);


        // write the activated helpers in a array
        int[] helperActivInDb = new int[3];

        for (int i = 0; i < user.getNumberContacts(); i++) {
            helperActivInDb[user.getPositionInDb(i)] = user.getcheckedNickname(i);
        }

        Intent intentDBConnect = new Intent(ConfigureClientActivity.this, DBConnect.class);
        intentDBConnect.putExtra("which", 4);
        intentDBConnect.putExtra("name", user.getName());
        intentDBConnect.putExtra("idcode", user.getIdCode());
        intentDBConnect.putExtra("email", user.getEmail());
        // With which=4, withoutHelper is false here, so the helpersactiv array is sent along with
        // the user data.
        intentDBConnect.putExtra("withoutHelper", false);
        intentDBConnect.putExtra("helpersactiv", helperActivInDb);
        startActivityForResult(intentDBConnect, Config.REQUEST_CODE_5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK && requestCode == Config.REQUEST_CODE_5) {
            // A missing status extra defaults to 0. Any status other than 202 leaves the activity
            // open with no message.
            int status = data.getIntExtra("status", 0);

            if(status == 202){
                Intent returnIntent = new Intent(ConfigureClientActivity.this, LoginActivity.class);
                returnIntent.putExtra("name", user.getName());
                returnIntent.putExtra("delete", false);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }  else if (resultCode == RESULT_OK && requestCode == Config.REQUEST_CODE_7) {
            int status = data.getIntExtra("status", 0);
            if (status == 202) {
                // The local row is removed only after the server confirms with 202. The result
                // then tells the caller that this name was deleted.
                localDB.deleteUser(user);
                // The toast uses the name from the intent, while the result extra uses
                // user.getName().
                Toast.makeText(getApplicationContext(), "Konfiguration "+name+" wurde gelöscht!", Toast.LENGTH_LONG).show();

                Intent returnIntent = new Intent(ConfigureClientActivity.this, LoginActivity.class);
                returnIntent.putExtra("name", user.getName());
                returnIntent.putExtra("delete", true);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
    }

    // This method saves the States when onCreate(Bundle savedInstanceState)
    // is called (for example with the screen rotating)
    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putString("editTextEmail", editEmail.getText().toString());
        outState.putBoolean("toggleIdChecked", toggleIdCorrect.isChecked());
        super.onSaveInstanceState(outState);

    }


    @Override
    public void onBackPressed(){
        // super.onBackPressed() is not called, so the back key only shows this toast and the
        // activity stays open. It ends only through finish() after a successful save or delete.
        Toast.makeText(getApplicationContext(), R.string.noSave, Toast.LENGTH_LONG).show();
    }
}
