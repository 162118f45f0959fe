/*
 * Base for Robolectric tests that run the app's activities against a NotfallServer started for
 * each test. startServer puts the server's address into the notfall.server system property before
 * any activity runs and opens a LocalDBHandler on the test application. stopServer stops the
 * server and clears the property. answer plays the system's part for DBConnect: it builds the
 * started request as an activity, waits until it finishes and passes its result back to the
 * caller.
 */
package com.ralrolor.notfall_allesok_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ralrolor.notfall_allesok_app.userdatabase.DBConnect;
import com.ralrolor.notfall_allesok_app.userdatabase.LocalDBHandler;
import com.ralrolor.notfall_allesok_app.userdatabase.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;

import notfallserver.NotfallServer;

/**
 * Runs the app against the server stand-in from stubs/, and plays Android's part for the
 * activities that the app starts for a result.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    NotfallServer server;
    LocalDBHandler localDB;

    @Before
    public void startServer() throws Exception {
        server = new NotfallServer(Path.of("stubs/notfallserver/idcodes.txt"), 0);
        server.start();
        System.setProperty("notfall.server", server.url());
        localDB = new LocalDBHandler(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("notfall.server");
    }

    /** Runs the DBConnect request that caller started and hands its result back to caller. */
    static Intent answer(Activity caller) throws InterruptedException {
        // Takes the next request not yet handled, so callers must call answer once per request, in
        // the order the app started them.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(DBConnect.class.getName(), request.intent.getComponent().getClassName());
        Activity dbConnect = Robolectric.buildActivity(DBConnect.class, request.intent).setup().get();
        // The request runs on an AsyncTask, so the main looper is idled every 10 ms, at most 500
        // times or about 5 seconds, until onPostExecute has called finish.
        for (int i = 0; i < 500 && !dbConnect.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(dbConnect.isFinishing());
        Intent result = shadowOf(dbConnect).getResultIntent();
        // receiveResult runs the caller's onActivityResult with the request's own intent, as the
        // system would.
        shadowOf(caller).receiveResult(request.intent, shadowOf(dbConnect).getResultCode(), result);
        return result;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Clicks a button of the dialog that is shown now. */
    static void clickDialog(int which) {
        // Idling before the click lets a dialog fragment that was just committed appear, and
        // idling after runs the work the click posts.
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** A user as LoginActivity stores it, with its helpers as the server gives them. */
    User storeUser(String name, String idCode) {
        User user = new User(name, idCode);
        user.setSaved(1);
        // Two helpers with only the first active, in the default slots 0 to 2.
        user.setAllContacts(2, new String[] { "Anna", "Bernd", "" }, new int[] { 1, 0, 0 }, new int[] { 0, 1, 2 });
        localDB.addUser(user);
        return user;
    }

    static final int YES = AlertDialog.BUTTON_POSITIVE;
}
