/*
 * Drives ConfirmActivity through whole check cycles under Robolectric. A stored user logs in, and
 * the screen schedules an alarm that the test fires by hand through the shadow AlarmManager. Each
 * firing rebuilds the screen from the intent it starts. Assertions read the screen's texts and
 * button, the static media player, the vibrator, the state stored in the local database, and what
 * the test server logged.
 */
package com.ralrolor.notfall_allesok_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;

import com.ralrolor.notfall_allesok_app.userdatabase.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Calendar;

public class ConfirmActivityTest extends AppTest {

    ConfirmActivity confirm;
    ShadowAlarmManager alarms;
    Vibrator vibrator;

    @Before
    public void setUpPhone() {
        Context app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Each prepared sound reports a length of 60000 ms and no preparation delay, so the player
        // can start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // mp is static, so it is cleared to keep one test's player from being seen by the next
        // test.
        ConfirmActivity.mp = null;
        // This GPS fix is the position that the unconfirmed-cycle test expects in the server's
        // alarm text.
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(52.52);
        position.setLongitude(13.41);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, position);
    }

    /** A stored user logs in; the confirm screen that LoginActivity opens starts the cycle. */
    void startCycle(String idCode) throws Exception {
        storeUser("Maria", idCode);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editTextName, "Maria");
        type(login, R.id.editTextIdcode, idCode);
        login.findViewById(R.id.buttonStart).performClick();
        // A stored user's login waits on two server answers before it starts the confirm screen.
        answer(login);
        answer(login);
        // The screen is built from the very intent LoginActivity started for result, so it gets
        // the extras the app itself sends.
        confirm = Robolectric.buildActivity(ConfirmActivity.class,
                shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Lets the pending alarm go off, and opens the screen that AlarmReceiver starts; gives the alarm's delay in seconds. */
    long fireAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The delay from now to the trigger time, rounded to whole seconds: an alarm set 60000 ms
        // ahead gives 60, even if a few milliseconds passed meanwhile.
        long seconds = Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0);
        alarms.fireAlarm(alarm);
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(2, started.getIntExtra("fromlogin", 0));
        // Replaces the field, so later checks see the screen the alarm opened rather than the
        // older one.
        confirm = Robolectric.buildActivity(ConfirmActivity.class, started).setup().get();
        return seconds;
    }

    int storedState() {
        // In these tests the value 1 means waiting for the next check, 2 means a check asks for
        // confirmation, and -1 means the cycle is stopped.
        return localDB.getTypeLastUser(new String[1]);
    }

    static String clock(int minutesOfDay) {
        // Hours have no leading zero and minutes have two digits: 75 gives "1:15", and 1440 wraps
        // to "0:00".
        return string(R.string.at) + " " + (minutesOfDay / 60 % 24) + ":" + String.format("%02d", minutesOfDay % 60)
                + " " + string(R.string.Clock);
    }

    @Test
    public void unconfirmedRequestsSendTheAlarmWithThePosition() throws Exception {
        // Activates ABC123's helper in slot 1, so the alarm request finds someone to call and gets
        // 202.
        server.accounts.get("ABC123").active[1] = 1;
        startCycle("ABC123");
        assertTrue(text(confirm, R.id.textTime).startsWith(string(R.string.at)));
        assertFalse(confirm.findViewById(R.id.confirmButton).isEnabled());
        assertEquals(1, storedState());

        // the phone ended the app while it waited: the state comes from the database
        Field type = ConfirmActivity.class.getDeclaredField("type");
        type.setAccessible(true);
        // type is static, so null is the target; setting it to 0 leaves the firing only the stored
        // state to go by.
        type.setInt(null, 0);
        fireAlarm();
        assertTrue(confirm.findViewById(R.id.confirmButton).isEnabled());
        assertTrue(ConfirmActivity.mp.isPlaying());
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(2, storedState());

        // Left unanswered, the cycle goes: ring, stop after 60 s and wait 600 s, ring again for 60
        // s, then the fourth firing sends the alarm. Each fireAlarm returns the gap before the
        // next step.
        assertEquals(60, fireAlarm());
        assertEquals(string(R.string.in) + " 600 " + string(R.string.seconds), text(confirm, R.id.textTime));
        assertFalse(ConfirmActivity.mp.isPlaying());
        assertEquals(600, fireAlarm());
        assertTrue(ConfirmActivity.mp.isPlaying());
        assertEquals(60, fireAlarm());
        assertFalse(ConfirmActivity.mp.isPlaying());

        // The test server answers 202 only when at least one active helper was called.
        assertEquals(202, answer(confirm).getIntExtra("status", 0));
        assertEquals(string(R.string.alarmFired), text(confirm, R.id.textPrompt));
        assertTrue(server.alarms.get(0).endsWith("at 52.52, 13.41 to [Bernd]"));
    }

    @Test
    public void confirmingWaitsForTheNextIntervalAndAnAlarmWithoutHelperSaysSo() throws Exception {
        startCycle("QWE456");
        fireAlarm();
        // Confirming silences the sound, locks the button and goes back to state 1 with a clock
        // time for the next check.
        confirm.findViewById(R.id.confirmButton).performClick();
        assertFalse(confirm.findViewById(R.id.confirmButton).isEnabled());
        assertFalse(ConfirmActivity.mp.isPlaying());
        assertTrue(text(confirm, R.id.textTime).startsWith(string(R.string.at)));
        assertEquals(1, storedState());

        // The next interval rings again; the three firings after it lead to the alarm request, as
        // in the test above.
        fireAlarm();
        assertEquals(2, storedState());
        fireAlarm();
        fireAlarm();
        fireAlarm();
        // QWE456 has no active helper, so the server answers 404 and the prompt says nobody
        // received the alarm.
        assertEquals(404, answer(confirm).getIntExtra("status", 0));
        assertEquals(string(R.string.noAlarmListener), text(confirm, R.id.textPrompt));

        // after the alarm, cancel stops at once
        confirm.findViewById(R.id.cancelButton).performClick();
        assertTrue(confirm.isFinishing());
        assertEquals(-1, storedState());
    }

    @Test
    public void nextCheckIsAtTheWindowStartOrTheNextIntervalOrTomorrow() throws Exception {
        User user = storeUser("Maria", "ABC123");
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minutes = hour * 60 + now.get(Calendar.MINUTE);
        // Each row is start hour, end hour and a third value. The rows are a window starting next
        // hour, one spanning the whole day, and one that ended at the current hour.
        int[][] windows = { { hour + 1, 24, 1 }, { 0, 24, 47 }, { Math.max(0, hour - 2), hour, 1 } };
        // At 14:10 the expected checks are 15:00, 14:30 (the next half-hour mark strictly after
        // now) and 12:00, the start of the window that is over. At 23:xx the first value is 1440,
        // shown as 0:00.
        int[] expected = { (hour + 1) * 60, (minutes / 30 + 1) * 30, Math.max(0, hour - 2) * 60 };
        for (int i = 0; i < 3; i++) {
            user.setAllTimes(windows[i][0], windows[i][1], windows[i][2], 0);
            localDB.updateUser(user);
            // Builds a fresh screen the way LoginActivity opens it (fromlogin 1 plus the name), so
            // it reads the window just saved.
            confirm = Robolectric.buildActivity(ConfirmActivity.class,
                    new Intent().putExtra("fromlogin", 1).putExtra("name", "Maria")).setup().get();
            assertEquals(clock(expected[i]), text(confirm, R.id.textTime));
        }
    }

    @Test
    public void stoppingTheCycleSetsTheUserIdleAndCancelsTheAlarm() throws Exception {
        startCycle("ABC123");
        confirm.findViewById(R.id.cancelButton).performClick();
        // Stopping mid-cycle needs the dialog's yes. Afterwards the state is -1 and no alarm
        // remains scheduled.
        clickDialog(YES);
        assertTrue(confirm.isFinishing());
        assertEquals(-1, storedState());
        assertNull(alarms.getNextScheduledAlarm());

        // An alarm's intent (fromlogin 2) that arrives after the stop closes the screen at once
        // instead of starting a check.
        confirm = Robolectric.buildActivity(ConfirmActivity.class, new Intent().putExtra("fromlogin", 2)).setup().get();
        assertTrue(confirm.isFinishing());
    }
}
