package com.ralrolor.notfall_allesok_app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolor.notfall_allesok_app.alarm.AlarmReceiver;
import com.ralrolor.notfall_allesok_app.alarm.GPSTracker;
import com.ralrolor.notfall_allesok_app.userdatabase.DBConnect;
import com.ralrolor.notfall_allesok_app.userdatabase.LocalDBHandler;
import com.ralrolor.notfall_allesok_app.userdatabase.User;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

// Steps through the alarm states of the last user (stored in the local database):
// 0: start, calculate the next interval and set an alarm.
// 1: interval elapsed, play audio / vibrate and give the user 60 seconds to confirm.
// 2: not confirmed, set another alarm in 600 seconds.
// 3: play audio / vibrate again and give the user 60 seconds to confirm.
// 4: still not confirmed, the alarm is sent to the server through DBConnect.
// Confirming returns to state 1 with a new interval, cancelling sets the user to idle (-1).
public class ConfirmActivity extends Activity {
    public static final String TAG = "CONFIRMACTIVITY-----";
    /**
     * Static, so the same receiver is used to set and cancel alarms across every instance of this
     * activity.
     */
    static AlarmReceiver alarm = new AlarmReceiver();
    private static int random = 0;
    Button buttonCancel;
    ImageButton buttonConfirm;
    EditText editTime;
    TextView textPrompt;
    static String name;
    static Vibrator vibrator;
    static User user;
    static Calendar calendar = GregorianCalendar.getInstance();
    private static int hour, minutes, intervalSecundes;

    /**
     * Static, so the state survives while the process lives; a new instance started by
     * AlarmReceiver continues from it instead of reading the database.
     */
    private static int type = 0; // -1 idle, 0 start, 1 to 3 waiting for the next alarm, 4 alarm is sent

    private static int fromLogin =1;

    static boolean gps_is_activ = false;
    private static double latitude = 52.500000;
    private static double longitude = 13.300000;
    static boolean stopPlaying = false;
    static GPSTracker gps;
    static MediaPlayer mp;
    private final Random randomEngine = new Random();
    private PowerManager.WakeLock wakeLock;
    private boolean alarmhappens = false;
    static public LocalDBHandler localDB;

    private StopAlertDialogFragment dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);
        initActivityScreenOrientPortrait();
        textPrompt = findViewById(R.id.textPrompt);
        buttonConfirm = findViewById(R.id.confirmButton);
        buttonCancel = findViewById(R.id.cancelButton);
        editTime = findViewById(R.id.textTime);
        localDB = new LocalDBHandler(this);
        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        gps = new GPSTracker(this);

        // Any value other than 1 or 2, including the default 0, skips both branches below and
        // leaves name, random and type as they were.
        fromLogin = getIntent().getIntExtra("fromlogin", 0);



        // START, when activity runs first time (from Login), then get Name.

            if(fromLogin ==1)       // 1 from LoginActivity, 2 from AlarmReceiver
            {

                name = getIntent().getStringExtra("name");
                random =  getIntent().getIntExtra("random", 0);
                type = 0;

                // check if GPS enabled
                // If not show settings alert dialog
                if (!gps.canGetLocation()) {
                    gps_is_activ = false;
                    gps.showSettingsAlert();
                } else {
                    gps_is_activ = true;
                }
                if (gps_is_activ) {
                    latitude = gps.getLatitude();
                    longitude = gps.getLongitude();
                    Toast.makeText(
                            getApplicationContext(),
                            "Your Location is - \nLat: " + latitude + "\nLong: "
                                    + longitude, Toast.LENGTH_LONG).show();
                } else {
                    // Without GPS, the alarm is sent with coordinates 0, 0.
                    latitude = 00.000000;
                    longitude = 00.000000;
                }

            }
            else if(fromLogin==2)       // called by AlarmReceiver, read the last user and its state
            {
                String[] nameString = new String[1];
                // Only when the in-memory state is back at 0 (after cancelConfirm or a new
                // process) is the state read from the database. If the stored state is -1, the
                // activity finishes below.
                if(type==0)
                {
                    type = localDB.getTypeLastUser(nameString);
                    name = nameString[0];
                    user = localDB.getUser(name);

                }
            }


            // One shared player. cancelConfirm releases it and sets it to null, so a new one is
            // created here on the next start.
            if (mp == null) {
                mp = MediaPlayer.create(this, R.raw.notfallmelodie);
                mp.setLooping(true);
            }
            if (type == -1) {       // user is idle, go back to LoginActivity
                Intent zurueck = new Intent(this, LoginActivity.class);
                setResult(RESULT_OK, zurueck);
                finish();
            } else if (type == 0) {

                user = localDB.getUser(name);

                intervalSecundes = calculateInterval();                 // calculate the interval time
                // calculateInterval has just reset calendar to now, so this shows the alarm time.
                // Example: 9:30 plus 5400 s shows 11:00.
                calendar.add(Calendar.SECOND, intervalSecundes);          // add each interval to actual system clock.

                editTime.setText(
                        getResources().getString(R.string.at) + " "
                                + calendar.get(Calendar.HOUR_OF_DAY) + ":"
                                + String.format("%02d", calendar.get(Calendar.MINUTE))
                                + " " + getResources().getString(R.string.Clock)
                );
                buttonConfirm.setEnabled(false);
                buttonConfirm.setBackground(getResources().getDrawable(R.drawable.confirmfalse));
                textPrompt.setTextColor(getResources().getColor(R.color.gray));
                // The state is stored before the alarm is set, so the instance started by the
                // receiver finds it.
                type = 1;
                localDB.updateLastUser(name, type); // update table

                alarm.setAlarm(getApplicationContext(), intervalSecundes); // set Alarm in calculated interval
            } else if (type == 1) {

                if(gps_is_activ)
                {
                    latitude = gps.getLatitude();
                    longitude = gps.getLongitude();
                }

                if(fromLogin==2) {
                    // The alarm that started this instance is cancelled before a new one is set,
                    // so only one alarm is pending.
                    alarm.cancelAlarm(getBaseContext());
                    buttonConfirm.setEnabled(true);
                    buttonConfirm.setBackground(getResources().getDrawable(R.drawable.confirm));
                    textPrompt.setTextColor(getResources().getColor(R.color.green));
                    mp.start();
                    stopPlaying = false;
                    // The vibration lasts as long as the confirmation window set below.
                    vibrator.vibrate(Config.VIBRATETIME);
                    editTime.setText(getResources().getString(R.string.immediately));
                    type = 2;
                    localDB.updateLastUser(name, type);
                    // If the user does not confirm within 60 s, the next start arrives in state 2
                    // and silences the alarm.
                    alarm.setAlarm(getApplicationContext(), Config.CONFIRMTIME);
                }
            } else if (type == 2) {
                if(fromLogin == 2) {
                    alarm.cancelAlarm(getBaseContext());
                    buttonConfirm.setEnabled(false);
                    buttonConfirm.setBackground(getResources().getDrawable(R.drawable.confirmfalse));
                    textPrompt.setTextColor(getResources().getColor(R.color.gray));
                    editTime.setText(getResources().getString(R.string.in) + " " + Config.REPEATTIME + " " + getResources().getString(R.string.seconds));
                    stopPlaying = true;
                    stopAudio();
                    vibrator.cancel();
                    type = 3;
                    localDB.updateLastUser(name, type);
                    alarm.setAlarm(getApplicationContext(), Config.REPEATTIME);
                }
            } else if (type == 3) {
                if(fromLogin == 2) {
                    alarm.cancelAlarm(getBaseContext());
                    buttonConfirm.setEnabled(true);
                    buttonConfirm.setBackground(getResources().getDrawable(R.drawable.confirm));
                    textPrompt.setTextColor(getResources().getColor(R.color.green));
                    mp.start();
                    stopPlaying = false;
                    vibrator.vibrate(Config.VIBRATETIME);
                    editTime.setText(getResources().getString(R.string.immediately));
                    type = 4;
                    localDB.updateLastUser(name, type);
                    alarm.setAlarm(getApplicationContext(), Config.CONFIRMTIME);
                }
            } else if (type == 4) {
                // Unlike states 1 to 3, this state acts whatever fromLogin is, so any start in
                // state 4 sends the alarm again.
                alarm.cancelAlarm(getBaseContext());
                stopPlaying = true;
                stopAudio();

                if(gps_is_activ)
                {
                    latitude = gps.getLatitude();
                    longitude = gps.getLongitude();
                }

                sendAlarm();
            }


            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // alarmhappens is set only after the server answers. Until then, cancelling
                    // asks for confirmation first.
                    if (!alarmhappens) {
                        dialog = StopAlertDialogFragment.newInstance();
                        dialog.show(getFragmentManager(), "Alert");
                    } else {
                        cancelConfirm();
                    }
                }
            });

            buttonConfirm.setOnClickListener(new View.OnClickListener() {
                // confirming stops the running alarm and waits for the next interval (type 1)

                public void onClick(View v) {

                    // cancel the running alarm
                    alarm.cancelAlarm(getBaseContext());
                    vibrator.cancel();
                    stopPlaying = true;
                    stopAudio();
                    buttonConfirm.setEnabled(false);
                    buttonConfirm.setBackground(getResources().getDrawable(R.drawable.confirmfalse));
                    textPrompt.setTextColor(getResources().getColor(R.color.gray));
                    // from user get intervalSecunds and calendar for new alarm
                    intervalSecundes = calculateInterval();
                    // calculateInterval reset calendar to now, so this adds to the current time,
                    // not to the previous alarm time.
                    calendar.add(Calendar.SECOND, intervalSecundes);
                    editTime.setText(
                            getResources().getString(R.string.at) + " "
                                    + calendar.get(Calendar.HOUR_OF_DAY) + ":"
                                    + String.format("%02d", calendar.get(Calendar.MINUTE))
                                    + " " + getResources().getString(R.string.Clock)
                    );
                    // Back to state 1: the next receiver start plays audio again and does not
                    // escalate.
                    type = 1;
                    localDB.updateLastUser(name, type);
                    // set new alarm in second till next alarm
                    alarm.setAlarm(getApplicationContext(), intervalSecundes);
                }
            });
    }

    /* Calculate the seconds until the next alarm depending on the actual time of the system clock:
     *
     * before fromTime: wait until fromTime.
     *
     * between fromTime and toTime, if the next interval ends before toTime:
     * wait until the next multiple of the normal interval counted from fromTime.
     *
     * otherwise: wait until fromTime of the next day.
     *
     * If random is set, the interval is shifted by up to half an hour.
     */
    private int calculateInterval() {

        calendar.setTime(new Date());
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minutes = calendar.get(Calendar.MINUTE);

        // Example: fromTime 8, toTime 20, 3 calls gives 720 / 4 = 180 minutes, which is 10800 s.
        // The value is rounded to whole minutes.
        intervalSecundes =
                Math.round((float) ((user.getToTime() - user.getFromTime()) * 60) / (user.getNumberCalls() + 1)) * 60; // Normal interval in Secunds

        if (hour < user.getFromTime()) {                   // case before fromTime then set alarm to fromTime
            // Example: 6:45 with fromTime 8 gives ((8 - 6) * 60 - 45) * 60 = 4500 s, an alarm at
            // 8:00.
            intervalSecundes = ((user.getFromTime() - hour) * 60 - minutes) * 60;
        }
        else if (hour <= user.getToTime() && hour * 60 + minutes + intervalSecundes / 60 <= user.getToTime() * 60) { // case inner time intervals

            // Minutes to the next multiple of the interval after fromTime. Example: fromTime 8,
            // interval 180, now 9:30: 180 - (90 % 180) = 90 minutes, an alarm at 11:00. At an
            // exact multiple the result is the full interval.
            int currentIntervalMinutes = ((intervalSecundes / 60) -
                    (((hour - user.getFromTime()) * 60 + minutes) % (intervalSecundes / 60)));
            if (currentIntervalMinutes > 0) {
                intervalSecundes = currentIntervalMinutes * 60;
            } // else normal interval

        } else {                // times passed out - set alarm for next day to fromTime
            // Example: 21:10 with fromTime 8 gives ((24 - 21) * 60 - 10 + 480) * 60 = 39000 s, an
            // alarm at 8:00 the next day.
            intervalSecundes = ((24 - hour) * 60 - minutes + user.getFromTime() * 60) * 60;
        }
        // User want / dont Random Time, from Login
        if (random == 1) {
            int randomShift = (randomEngine.nextInt(2 * Config.RANDOMTIMEDIFF) - Config.RANDOMTIMEDIFF);  // random number between -1800 and +1799 Secunds
            // If the shift would make the interval zero or negative, it is dropped, not clamped.
            if (intervalSecundes + randomShift > 0) {
                intervalSecundes += randomShift;                    // Add the random number to Seconds, if the result is greater Zero.
            }
        }
        return intervalSecundes;  // return the interval in secunds to next alarm
    }



     // SendAlarm creates an intent to the Activity DBConnect.
     // "which" selects the case for the Database communication.
     // It sends the idCode of the user who fired the alarm and Latitude and Longitude.

    private void sendAlarm() {
        Intent intentDBConnect = new Intent(this, DBConnect.class);
        // 6 selects the alarm call in DBConnect. Request code 8 must match the check in
        // onActivityResult.
        intentDBConnect.putExtra("which", 6);       // alarmcall
        intentDBConnect.putExtra("idcode", user.getIdCode());
        intentDBConnect.putExtra("latitude", latitude);
        intentDBConnect.putExtra("longitude", longitude);
        startActivityForResult(intentDBConnect, Config.REQUEST_CODE_8);
    }


    // Stops audio and vibration, cancels the last alarm, sets the user to idle and returns to LoginActivity.
    void cancelConfirm() {

        stopAudio();
        if (mp != null) {
            // Released and set to null so onCreate builds a fresh player; pausing alone would keep
            // it.
            mp.release();
            mp = null;
        }
        vibrator.cancel();
        // In memory the state is reset to 0 while the database gets -1. A later receiver start
        // therefore reads -1 from the database and finishes.
        type = 0;           // Set type 0 - is start
        alarm.cancelAlarm(getBaseContext());
        localDB.updateLastUser(name, -1);       // updated den User in sQL auf idle (-1)

        Intent zurueck = new Intent(this, LoginActivity.class);
        setResult(RESULT_OK, zurueck);
        finish();
    }

    /**
     * pause rather than stop, so the same player can be started again with start() without
     * preparing it.
     */
    public void stopAudio() {
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.pause();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The wake lock is held only while the activity is in the foreground and is released in
        // onPause.
        acquireWakeLock(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseWakeLock();

    }

    @Override
    public void onBackPressed() {
        if (!alarmhappens) {
            dialog = StopAlertDialogFragment.newInstance();
            dialog.show(getFragmentManager(), "Alert");
        } else {
            cancelConfirm();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are ignored and alarmhappens stays false.
        if (resultCode == RESULT_OK) {
            if (requestCode == Config.REQUEST_CODE_8) {
                // Only status 202 counts as a fired alarm. Any other status shows the no-listener
                // text.
                if (data.getIntExtra("status", 0) == 202) {
                    Log.w(TAG, "onActivityResult DBConnect - alarm-php was calling");
                    textPrompt.setText(getResources().getString(R.string.alarmFired));
                }
                else
                {
                    textPrompt.setText(getResources().getString(R.string.noAlarmListener));
                }
                buttonConfirm.setEnabled(false);
                buttonConfirm.setBackground(getResources().getDrawable(R.drawable.confirmfalse));
                textPrompt.setTextColor(getResources().getColor(R.color.red));
                editTime.setText(getResources().getString(R.string.onlyByStart));
                // From now on, cancel and back end the session directly, without the dialog.
                alarmhappens = true;
            }
        }

    }


    // Wake up ConfirmActivity/Phone (Awake lock) from asleep mode, when system/phone have Alarm.
    public void acquireWakeLock(Context context) {
        // Releases a lock still held so that at most one lock is held at a time.
        if (wakeLock != null)
            wakeLock.release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken. ON_AFTER_RELEASE keeps
        // it on briefly after release.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE,
                "WakeLock");
        wakeLock.acquire();
    }

    public void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
        }
        wakeLock = null;
    }


    private void initActivityScreenOrientPortrait() {
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A square display counts as portrait and is fixed with NOSENSOR.
        final boolean isVisualPortrait = metrics.heightPixels >= metrics.widthPixels;
        if (!isVisualPortrait) {
            if (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }

}
