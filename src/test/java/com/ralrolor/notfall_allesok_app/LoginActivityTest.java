/*
 * Runs LoginActivity under Robolectric against the test server and the local user database. Each
 * test types a name and an ID code, presses start, and lets the pending server requests finish one
 * at a time with answer. Results are checked in the toast, the text fields, the stored users, the
 * server's accounts and the activity started for result. A new user needs three answers before
 * configuration opens, and a known user needs two before the confirm screen opens.
 */
package com.ralrolor.notfall_allesok_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ralrolor.notfall_allesok_app.userdatabase.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

public class LoginActivityTest extends AppTest {

    LoginActivity login;

    /**
     * Builds a fresh screen on each call, so one test can log in several times; the requests the
     * click starts wait until answer is called.
     */
    void logIn(String name, String idCode) {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editTextName, name);
        type(login, R.id.editTextIdcode, idCode);
        login.findViewById(R.id.buttonStart).performClick();
    }

    @Test
    public void startPingsTheServerAndStaysOpen() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // serverOK of 1 right after setup means the start-up ping reached the server.
        assertEquals(1, login.serverOK);
        assertFalse(login.isFinishing());
    }

    @Test
    public void startWithoutNetworkOrServerSaysSo() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).clearAllNetworks();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(string(R.string.noProvider), toast());

        int closedPort;
        // Binding port 0 yields a free port, and closing the socket leaves nothing listening
        // there, so every connection to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Points the app at that dead address through the notfall.server property; the screen then
        // reports the missing server and closes.
        System.setProperty("notfall.server", "http://127.0.0.1:" + closedPort + "/NotfallPHP/");
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(string(R.string.noServer), toast());
        assertTrue(login.isFinishing());
    }

    @Test
    public void newUserIsStoredWithItsHelpersAndConfigurationOpens() throws Exception {
        logIn("Maria ", "ABC123"); // a keyboard may leave a space after the name
        assertEquals(202, answer(login).getIntExtra("status", 0));
        // The toast shows the name trimmed, set between two spaces on each side. The configuration
        // screen and the server also get "Maria" without the trailing space.
        assertEquals(string(R.string.User) + "  Maria  " + string(R.string.haveToCreate), toast());
        answer(login); // stored on the server
        answer(login); // its helpers

        Intent configure = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(ConfigureClientActivity.class.getName(), configure.getComponent().getClassName());
        assertEquals("Maria", configure.getStringExtra("name"));
        assertEquals("Maria", server.accounts.get("ABC123").name);
        User user = localDB.getUser("Maria");
        assertEquals(2, user.getNumberContacts());
        assertEquals("Bernd", user.getNicknames()[1]);
        // Positions are the helpers' server slots: Bernd, the second local helper, sits in slot 1.
        assertEquals(1, user.getPositionInDb(1));
    }

    @Test
    public void loginRejectsEmptyNameShortCodeUnknownCodeAndTakenName() throws Exception {
        logIn("   ", "ABC123");
        assertEquals(string(R.string.NoName), toast());

        logIn("Maria", "ABC12");
        // The toast names the required code length, 6.
        assertEquals(string(R.string.NoIdCode) + "  6  " + string(R.string.EndNoIdCode), toast());

        logIn("Maria", "NOPE00");
        assertEquals(404, answer(login).getIntExtra("status", 0));
        assertEquals(string(R.string.WrongIdCode), toast());
        // An unknown code also empties the code field so it can be typed again.
        assertEquals("", text(login, R.id.editTextIdcode));

        storeUser("Maria", "XYZ789");
        logIn("Maria", "ABC123");
        answer(login);
        // A name already stored under another code is refused after one answer, and no screen is
        // started.
        assertEquals(string(R.string.User) + "  Maria  " + string(R.string.sameUserName), toast());
        assertNull(shadowOf(login).getNextStartedActivityForResult());
    }

    @Test
    public void knownUserGetsItsHelpersAndTheConfirmScreenOpens() throws Exception {
        storeUser("Maria", "XYZ789");
        logIn("Maria", "XYZ789");
        answer(login);
        answer(login);

        Intent confirm = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals(1, confirm.getIntExtra("fromlogin", 0));
        assertTrue(login.isFinishing());
        assertEquals("Carla", localDB.getUser("Maria").getNicknames()[0]);
        // XYZ789's first local helper, Carla, keeps server slot 1, so the position is the slot,
        // not the local index.
        assertEquals(1, localDB.getUser("Maria").getPositionInDb(0));
    }

    @Test
    public void newNameForAStoredCodeReplacesTheOldName() throws Exception {
        storeUser("Maria", "ABC123");
        logIn("Mia", "ABC123");
        answer(login);
        assertEquals(string(R.string.User) + "  Maria  " + string(R.string.doubleUser), toast());
        assertNull(localDB.getUser("Maria"));
        // After one answer the code's old local user is replaced: the code now maps to Mia.
        assertEquals("Mia", localDB.getUserWithID("ABC123"));
    }

    @Test
    public void deleteAllUsersDeletesThemLocallyAndOnTheServer() throws Exception {
        logIn("Maria", "ABC123");
        answer(login);
        answer(login);
        answer(login);
        // Takes the configuration intent off the queue, so the null check below sees only what the
        // deletion starts.
        shadowOf(login).getNextStartedActivityForResult();
        User unsaved = storeUser("Otto", "QWE456");
        // Otto is stored locally but marked as not saved on the server.
        unsaved.setSaved(0);
        localDB.updateUser(unsaved);

        login.findViewById(R.id.buttonDeleteDB).performClick();
        clickDialog(YES);
        assertEquals(string(R.string.allUserdeleted), toast());
        // One answer completes the server side: ABC123 loses its name there, while both local
        // users, saved or not, are removed.
        answer(login);
        assertNull(shadowOf(login).getNextStartedActivityForResult());
        assertTrue(localDB.getAllUsers().isEmpty());
        assertNull(server.accounts.get("ABC123").name);
        assertEquals("", text(login, R.id.editTextName));
    }
}
