/*
 * Tests ConfigureClientActivity as LoginActivity opens it for a new user. The setup logs in,
 * answers the login's server requests and then builds the configuration activity from the intent
 * that login asked to start. Each test works the configuration's buttons and dialogs. It then
 * checks the local database, the server's accounts, the toasts and the result handed back to login
 * by returnToLogin.
 */
package com.ralrolor.notfall_allesok_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralrolor.notfall_allesok_app.userdatabase.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ConfigureClientActivityTest extends AppTest {

    LoginActivity login;
    Intent request;
    ActivityController<ConfigureClientActivity> controller;
    ConfigureClientActivity configure;

    // a new user logs in with XYZ789, whose helpers Carla and Dieter are in slots 1 and 2
    @Before
    public void openConfiguration() throws Exception {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editTextName, "Maria");
        type(login, R.id.editTextIdcode, "XYZ789");
        login.findViewById(R.id.buttonStart).performClick();
        // Login sends three server requests before it starts the configuration, and each must be
        // answered in turn.
        answer(login);
        answer(login);
        answer(login);
        request = shadowOf(login).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(ConfigureClientActivity.class, request).setup();
        configure = controller.get();
    }

    View openDialog(int button) {
        configure.findViewById(button).performClick();
        idle();
        // The looper is idled first so that the dialog fragment, found by its tag "dialog", has
        // been committed.
        return configure.getFragmentManager().findFragmentByTag("dialog").getView();
    }

    void returnToLogin() {
        assertTrue(configure.isFinishing());
        // Delivers the configuration's result to login as the system would after finish.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, shadowOf(configure).getResultIntent());
    }

    @Test
    public void savedConfigurationReachesTheServerByHelperSlot() throws Exception {
        // Only the helper at index 1 is active, and its server slot is 2, so the server must store
        // {0, 0, 1}: flags are indexed by slot, not by list order.
        configure.user.updateAllContacts(new int[] { 0, 1, 0 });
        // The save button refuses to send until the ID code is confirmed with this toggle.
        configure.findViewById(R.id.toggleIdCorrect).performClick();
        type(configure, R.id.editTextEmail, "maria@example.org");
        configure.findViewById(R.id.Savebutton).performClick();
        assertEquals(202, answer(configure).getIntExtra("status", 0));

        assertEquals("maria@example.org", server.accounts.get("XYZ789").email);
        assertArrayEquals(new int[] { 0, 0, 1 }, server.accounts.get("XYZ789").active);
        returnToLogin();
        // The toast appears only once login receives the result, so it is checked after
        // returnToLogin.
        assertEquals(string(R.string.Configuration) + "  Maria  " + string(R.string.saved), toast());
        assertEquals(1, localDB.getUser("Maria").getSaved());
        assertEquals("maria@example.org", localDB.getUser("Maria").getEmail());
    }

    @Test
    public void saveNeedsConfirmedCodeAndValidEmailAndBackDoesNotLeave() {
        // The checks run in order: an unconfirmed code is reported before the email is looked at.
        configure.findViewById(R.id.Savebutton).performClick();
        assertEquals(string(R.string.confirmIdCode), toast());

        configure.findViewById(R.id.toggleIdCorrect).performClick();
        type(configure, R.id.editTextEmail, "maria at home");
        configure.findViewById(R.id.Savebutton).performClick();
        assertEquals(string(R.string.wrongEmail), toast());
        assertEquals(string(R.string.EmailPattern), text(configure, R.id.editTextEmail));
        assertNull(shadowOf(configure).getNextStartedActivityForResult());

        configure.onBackPressed();
        assertEquals(string(R.string.noSave), toast());
        assertFalse(configure.isFinishing());
    }

    @Test
    public void contactDialogListsHelpersAndStoresTheirFlags() {
        View dialog = openDialog(R.id.ContactButton);
        // The count 2 comes from the server, and the second helper's nickname fills the second
        // row.
        assertEquals("2", ((TextView) dialog.findViewById(R.id.textNumberContacts)).getText().toString());
        assertEquals("Dieter", ((TextView) dialog.findViewById(R.id.textValueNickname2)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.checkBoxNickname2)).setChecked(true);
        dialog.findViewById(R.id.okContact).performClick();
        // With at least one helper checked, no atLeastOne warning is shown and the flags are
        // stored in the local user at once.
        assertNotEquals(string(R.string.atLeastOne), toast());
        assertArrayEquals(new int[] { 0, 1, 0 }, localDB.getUser("Maria").getcheckedNicknames());

        dialog = openDialog(R.id.ContactButton);
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkBoxNickname2)).isChecked());
        ((CheckBox) dialog.findViewById(R.id.checkBoxNickname2)).setChecked(false);
        dialog.findViewById(R.id.okContact).performClick();
        // Unchecking the last helper still stores all zeros: the warning is shown but does not
        // stop the save.
        assertEquals(string(R.string.atLeastOne), toast());
        assertArrayEquals(new int[] { 0, 0, 0 }, localDB.getUser("Maria").getcheckedNicknames());
    }

    // the system recreates the open dialog in a new process, where its static fields start empty
    @Test
    public void contactDialogRecreatedByTheSystemStillStoresTheFlags() {
        openDialog(R.id.ContactButton);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // Clearing the statics that the dialog fills makes the test show that the recreated dialog
        // does not depend on values the first dialog left in them.
        ContactInputDialog.number = 0;
        ContactInputDialog.textNicknames = new String[3];
        ContactInputDialog.isCheckedNicknames = new int[3];
        configure = Robolectric.buildActivity(ConfigureClientActivity.class, request).setup(state).get();

        View dialog = configure.getFragmentManager().findFragmentByTag("dialog").getView();
        assertEquals("Dieter", ((TextView) dialog.findViewById(R.id.textValueNickname2)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.checkBoxNickname2)).setChecked(true);
        dialog.findViewById(R.id.okContact).performClick();
        assertArrayEquals(new int[] { 0, 1, 0 }, localDB.getUser("Maria").getcheckedNicknames());
    }

    @Test
    public void timeDialogStoresTheCheckTimes() {
        View dialog = openDialog(R.id.TimeButton);
        assertEquals("8", ((TextView) dialog.findViewById(R.id.editTextFrom)).getText().toString());
        ((TextView) dialog.findViewById(R.id.editTextFrom)).setText("9");
        ((TextView) dialog.findViewById(R.id.editTextTo)).setText("17");
        ((TextView) dialog.findViewById(R.id.editTextNumberCalls)).setText("3");
        ((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
        dialog.findViewById(R.id.okTime).performClick();

        User user = localDB.getUser("Maria");
        assertEquals(9, user.getFromTime());
        assertEquals(17, user.getToTime());
        assertEquals(3, user.getNumberCalls());
        assertEquals(1, user.getRandom());
    }

    @Test
    public void timeDialogRejectsAnEmptyWindowAndNonNumbers() {
        int red = configure.getResources().getColor(R.color.red);
        // A "to" value of 8 equals the default start of 8 and leaves an empty window, and "x" is
        // not a number. Both must turn the error label red and leave the stored end time at its
        // default.
        for (String to : new String[] { "8", "x" }) {
            View dialog = openDialog(R.id.TimeButton);
            ((TextView) dialog.findViewById(R.id.editTextTo)).setText(to);
            dialog.findViewById(R.id.okTime).performClick();
            assertEquals(red, ((TextView) dialog.findViewById(R.id.wrongTimeValues)).getCurrentTextColor());
            assertEquals(Config.DEFAULTTO, localDB.getUser("Maria").getToTime());
        }
    }

    @Test
    public void deleteUserDeletesItLocallyAndOnTheServer() throws Exception {
        configure.findViewById(R.id.UserDeleteButton).performClick();
        // The delete first asks through UserAlertDialogFragment, and YES is its positive button,
        // which calls deleteUser(true).
        clickDialog(YES);
        // The delete sends one server request, which is answered here before the results are
        // checked.
        answer(configure);
        assertNull(localDB.getUser("Maria"));
        assertEquals("Konfiguration Maria wurde gelöscht!", toast());
        // The server keeps the account for this ID code but clears its name.
        assertNull(server.accounts.get("XYZ789").name);

        returnToLogin();
        assertEquals("", text(login, R.id.editTextName));
        assertTrue(localDB.getAllUsers().isEmpty());
    }
}
