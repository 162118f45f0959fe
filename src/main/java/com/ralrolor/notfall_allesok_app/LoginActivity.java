/*
 * Runs the login screen: it checks network and server reachability on start, validates the entered
 * name and ID code, and then drives a chain of DBConnect activity requests whose results come back
 * through onActivityResult. A Start click asks whether the ID code exists. On status 202 the user
 * is matched against the local database, created locally and remotely if absent, and then has
 * contacts fetched before userFound opens either configuration or confirmation. The fields name,
 * idCode and user carry state between these callbacks, so each step relies on the previous one
 * having set them. deleteDb clears all local users and sends a server delete for those flagged as
 * saved.
 */
package com.ralrolor.notfall_allesok_app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.ralrolor.notfall_allesok_app.userdatabase.DBConnect;
import com.ralrolor.notfall_allesok_app.userdatabase.LocalDBHandler;
import com.ralrolor.notfall_allesok_app.userdatabase.User;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class LoginActivity extends Activity {

	/**
	 * Log tag used when the server delete result is reported.
	 */
	public static final String TAG = "LOGINACTIVITY-----";

	EditText editName;
	EditText editIdCode;
	CheckBox checkboxConfiguration;
	Button buttonStart;
	Button buttonDeleteDb;

	private DbAlertDialogFragment dialog;

	String name;
	String idCode;

	/**
	 * Local user store, created in onCreate and used by the sync, delete and result handling.
	 */
	LocalDBHandler localDB = null;

	/**
	 * The user being logged in; set in synchronizedUserWithLocalDB and read again when the
	 * contacts result arrives and in userFound.
	 */
	User user;

	/**
	 * Server check result: -1 while pending, 1 if the ping got a response code from 200 to 499, 0
	 * otherwise. It is volatile so the write from the background thread is seen by the waiting UI
	 * thread.
	 */
	volatile int serverOK = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		localDB = new LocalDBHandler(this);

		// Only a toast; the server check below still runs without a connection.
		if (!isConnectingToInternet()) {
			Toast.makeText(getApplicationContext(), R.string.noProvider,
					Toast.LENGTH_LONG).show();
		}

		// Starts a background POST with a 1000 ms connect and read timeout; it returns at once and
		// sets serverOK later.
		pingURL(Config.serverUrl() + "existidcode.php", 1000);

		// Wait for the server check started by pingURL
		while (serverOK < 0) {
			try {
				// Polls every 100 ms; onCreate does not continue until the ping has set serverOK
				// to 0 or 1.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (serverOK == 0) {
			Toast.makeText(getApplicationContext(), R.string.noServer,
					Toast.LENGTH_LONG).show();
			// finish() only schedules closing; the view setup below still runs in this call.
			finish();
		}

		editName = findViewById(R.id.editTextName);

		editIdCode = findViewById(R.id.editTextIdcode);
		checkboxConfiguration = findViewById(R.id.checkBoxNeuanmeldung);

		buttonStart = findViewById(R.id.buttonStart);
		buttonDeleteDb = findViewById(R.id.buttonDeleteDB);

		// Restores the texts saved by onSaveInstanceState under the same keys.
		if (savedInstanceState != null) {
			editName.setText(savedInstanceState.getString("editTextName"));
			editIdCode
					.setText(savedInstanceState.getString("editTextIdCode"));
		}

		buttonStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				name = editName.getText().toString();
				name = name.trim();

				// A name made only of spaces trims to empty and is rejected here.
				if (name.length() < 1) {
					Toast.makeText(getApplicationContext(), R.string.NoName,
							Toast.LENGTH_LONG).show();
					editName.selectAll();
				} else {

					idCode = editIdCode.getText().toString();
					idCode = idCode.trim();

					// ID codes shorter than Config.LENGTHIDCODE characters after trimming are
					// rejected; the message names that length.
					if (idCode.length() < Config.LENGTHIDCODE) {
						// The message is the two resource strings around the required length,
						// separated by two spaces each.
						String output = getResources().getString(
								R.string.NoIdCode)
								+ "  "
								+ String.valueOf(Config.LENGTHIDCODE)
								+ "  "
								+ getResources().getString(
										R.string.EndNoIdCode);
						Toast.makeText(getApplicationContext(), output,
								Toast.LENGTH_LONG).show();
						editIdCode.selectAll();
					} else {
						// Ist ID Code in DB ?
						Intent intentDBConnect = new Intent(LoginActivity.this,
								DBConnect.class);
						intentDBConnect.putExtra("which", 1); // Existiert
																// IDCode in DB
						intentDBConnect.putExtra("idcode", idCode);
						// The answer arrives in onActivityResult under REQUEST_CODE_2, which calls
						// synchronizedUserWithLocalDB on status 202.
						startActivityForResult(intentDBConnect, Config.REQUEST_CODE_2);
					}
				}
			}
		});

		buttonDeleteDb.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog = DbAlertDialogFragment.newInstance();
				dialog.show(getFragmentManager(), "Alert");
			}
		});

	}

	/**
	 * Matches the entered name with the local database after the server confirmed the ID code. An
	 * unknown name creates the user locally and on the server (REQUEST_CODE_3). A known name with
	 * a different ID code only shows a warning and stops. A known name with the same code requests
	 * the contacts (REQUEST_CODE_4). Relies on name and idCode from the Start click.
	 */
	public void synchronizedUserWithLocalDB() {
		user = localDB.getUser(name);

		if (user == null) {
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(R.string.User) + "  " + name
							+ "  "
							+ getResources().getString(R.string.haveToCreate),
					Toast.LENGTH_LONG).show();

			// Makes userFound open the configuration screen for the new user.
			checkboxConfiguration.setChecked(true);
			// Ist die ID zum letzten Client bekannt
			String oldName = localDB.getUserWithID(idCode);
			if (oldName != null) {
				// Wenn eine neue user eingerichtet wurde, aber mit einem
				// vorhandenen idcode
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.User) + "  " + oldName
								+ "  "
								+ getResources().getString(R.string.doubleUser),
						Toast.LENGTH_LONG).show();
				// An ID code may belong to one local user only; the older name holding it is
				// removed before the new one is added.
				localDB.deleteUser(oldName);
			}

			// Neuen User in LocalDB speichern
			user = new User(name, idCode);
			// Marks the user as saved, which deleteDb later uses to decide whether to send a
			// server delete for it.
			user.setSaved(1);
			localDB.addUser(user);

			// Leeren User auf DB speichern
			Intent intentDBConnect = new Intent(this, DBConnect.class);
			intentDBConnect.putExtra("which", 4); // Add User to DB
			intentDBConnect.putExtra("name", user.getName());
			intentDBConnect.putExtra("idcode", user.getIdCode());
			intentDBConnect.putExtra("email", user.getEmail());
			intentDBConnect.putExtra("withoutHelper", true);
			intentDBConnect.putExtra("helpersactiv", new int[] { 0, 0, 0 });
			// On status 202 the REQUEST_CODE_3 branch goes on to the contacts request, so
			// userFound is reached only after this add returns 202.
			startActivityForResult(intentDBConnect, Config.REQUEST_CODE_3);

		} else {
			// Same name with another ID code: nothing else happens and the user stays on this
			// screen.
			if (!idCode.equals(user.getIdCode())) {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(R.string.User) + "  " + name
								+ "  "
								+ getResources().getString(R.string.sameUserName),
						Toast.LENGTH_LONG).show();

			} else {
				// User.SqliteDb == User.AndroidDb -> Hole Daten vom Server

				// user exist in LocalDB
				Intent intentDBConnect = new Intent(this, DBConnect.class);
				intentDBConnect.putExtra("which", 2);
				intentDBConnect.putExtra("idcode", user.getIdCode());
				startActivityForResult(intentDBConnect, Config.REQUEST_CODE_4);

			}
		}
	}

	/**
	 * Opens the next screen: configuration when the checkbox is set, otherwise the confirmation
	 * screen. Needs user to be set.
	 */
	void userFound() {

		if (checkboxConfiguration.isChecked()) {
			Intent intentConfiguration = new Intent(this,
					ConfigureClientActivity.class);
			intentConfiguration
					.putExtra("name", user.getName());
			// Passes the field text as typed, not the trimmed idCode.
			intentConfiguration.putExtra("idcode", editIdCode.getText()
					.toString());
			startActivityForResult(intentConfiguration, Config.REQUEST_CODE_0);
		} else {
			Intent intentConfirm = new Intent(this, ConfirmActivity.class);
			intentConfirm.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intentConfirm.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentConfirm.putExtra("delete", false);
			intentConfirm.putExtra("fromlogin", 1);
			intentConfirm.putExtra("name", user.getName());
			intentConfirm.putExtra("random", user.getRandom());
			startActivityForResult(intentConfirm, Config.REQUEST_CODE_1);

			// Closes the login screen as soon as the confirmation activity is started.
			finish();

		}
	}

	/**
	 * Does nothing when ok is false. Otherwise every local user is deleted, and those with saved
	 * == 1 also get one server delete request each, whose result is only logged under
	 * REQUEST_CODE_7. Afterwards addLastUserPattern is called and both input fields are cleared.
	 */
	void deleteDb(Boolean ok) {
		if (ok) {
			List<User> users = localDB.getAllUsers();
			for (User u : users) {
				if (u.getSaved() == 1) {
					// Server Sync
					Intent intentDBConnect = new Intent(LoginActivity.this,
							DBConnect.class);
					intentDBConnect.putExtra("which", 3);
					intentDBConnect.putExtra("idcode", u.getIdCode());
					// One request per saved user is started inside the loop; the local delete
					// below does not wait for it.
					startActivityForResult(intentDBConnect, Config.REQUEST_CODE_7);
				}
				localDB.deleteUser(u);
			}
			localDB.addLastUserPattern();

			Toast.makeText(getApplicationContext(),
					getApplication().getString(R.string.allUserdeleted),
					Toast.LENGTH_LONG).show();
			editName.setText("");
			editIdCode.setText("");
		}
	}

	/**
	 * Returns true when any network reports CONNECTED. Below API 21 the check is skipped and the
	 * result is always true.
	 */
	@TargetApi(21)
	public boolean isConnectingToInternet() {
		boolean res = true;
		if (Build.VERSION.SDK_INT >= 21) {
			ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				Network[] network = connectivity.getAllNetworks();
				if (network != null) {
					for (int i = 0; i < network.length; i++) {
						if (connectivity.getNetworkInfo(network[i]).getState() == NetworkInfo.State.CONNECTED) {
							return res;
						}
					}
				}
			}
			// Reached when no network is connected or when the service or network list is missing.
			res = false;
		}
		return res;
	}

	/**
	 * Sends one POST to url on a background AsyncTask and stores the outcome in serverOK; timeout
	 * applies separately to connect and to read.
	 */
	public void pingURL(final String url, final int timeout) {
		AsyncTask<Void, Void, Void> pingTask = new AsyncTask<Void, Void, Void>() {
			int responseCode;

			@Override
			protected Void doInBackground(Void... params) {
				HttpURLConnection c = null;
				try {
					c = (HttpURLConnection) new URL(url).openConnection();
					c.setDoOutput(true);
					c.setDoInput(true);
					c.setUseCaches(false);
					c.setConnectTimeout(timeout);
					c.setReadTimeout(timeout);
					c.setRequestMethod("POST");
					c.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded;charset=UTF-8");
					responseCode = c.getResponseCode();
					// Any answer below 500 counts as reachable, so 404 gives 1 while 500 or 503
					// gives 0.
					if ((responseCode >= 200) && (responseCode < 500)) {
						serverOK = 1;
					} else {
						serverOK = 0;
					}

					return null;
				} catch (IOException e) {
					// Timeouts, refused connections and malformed URLs end here, so the polling
					// loop in onCreate gets a value.
					serverOK = 0;
					return null;
				} finally {
					if (c != null)
						c.disconnect();
				}
			}
		};
		pingTask.execute(null, null, null);
	}

	/**
	 * Results without RESULT_OK match no branch and are ignored. Each branch handles one step of
	 * the login chain, keyed by the request code it was started with.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Configuration
		if (resultCode == Activity.RESULT_OK && requestCode == Config.REQUEST_CODE_0) {
			if (data.getBooleanExtra("delete", false)) {
				// User löschen
				editName.setText("");
				editIdCode.setText("");
				checkboxConfiguration.setChecked(false);
				// Calls onUpgrade directly on the writable database to reset the local store after
				// the configuration screen reported a delete.
				localDB.onUpgrade(localDB.getWritableDatabase(), 0, 1);
			} else if (data.hasExtra("name")) {
				// Bei neuen Nutzer
				Toast.makeText(
						getApplicationContext(),
						getApplication().getString(R.string.Configuration)
								+ "  "
								+ data.getExtras().getString("name")
								+ "  "
								+ getApplication().getString(
										R.string.saved), Toast.LENGTH_LONG)
						.show();
				checkboxConfiguration.setChecked(false);
			}
			// Confirm
		} else if (resultCode == Activity.RESULT_OK && requestCode == Config.REQUEST_CODE_1) {

			// Abfrage
		} else if (resultCode == Activity.RESULT_OK && requestCode == Config.REQUEST_CODE_2) {

			int status = data.getIntExtra("status", 0);

			// User NICHT auf DB
			if (status != 202) {
				editIdCode.setText("");
				Toast.makeText(getApplicationContext(),
						getApplication().getString(R.string.WrongIdCode),
						Toast.LENGTH_LONG).show();
			} else { // User gefunden
				synchronizedUserWithLocalDB();
			}
			// Synchronisierung User : SqliteDB-> AndroidDB
		} else if (resultCode == Activity.RESULT_OK && requestCode == Config.REQUEST_CODE_3) {

			int statusSync = data.getIntExtra("status", 0);

			if (statusSync == 202) {
				// Get Contacts From Help Activity
				Intent intentDBConnect = new Intent(this, DBConnect.class);
				intentDBConnect.putExtra("which", 2);
				intentDBConnect.putExtra("idcode", user.getIdCode());
				// Same contacts request as for an existing user, so both paths meet in the
				// REQUEST_CODE_4 branch.
				startActivityForResult(intentDBConnect, Config.REQUEST_CODE_4);
			}
		} else if (resultCode == Activity.RESULT_OK && requestCode == Config.REQUEST_CODE_4) {
			// Synchronisiere SQLitDB mit AndroidDB

			int statusContacts = data.getIntExtra("status", 0);

			if (statusContacts == 202) {
				// The contact arrays replace the user's contacts only on 202; otherwise the local
				// copy is kept.
				user.setAllContacts(data.getIntExtra("numbercontacts", 0),
						data.getStringArrayExtra("nicknames"),
						data.getIntArrayExtra("checkednicknames"),
						data.getIntArrayExtra("positionnicknames"));
				localDB.updateUser(user);

			}
			// Runs whatever the status, so a failed contacts fetch still continues the login.
			userFound();
		}
		// Delete from DB
		else if (resultCode == Activity.RESULT_OK && requestCode == Config.REQUEST_CODE_7) {
			if (data.getIntExtra("status", 0) == 202) {
				Log.w(TAG, "Delete: user wurde von DB gelöscht");
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved under the keys read back in onCreate.
		outState.putString("editTextName", editName.getText().toString());
		outState.putString("editTextIdCode", editIdCode.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

}
