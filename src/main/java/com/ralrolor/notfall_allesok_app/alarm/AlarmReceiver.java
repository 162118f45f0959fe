package com.ralrolor.notfall_allesok_app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrolor.notfall_allesok_app.ConfirmActivity;

/**
 * Sets and cancels the alarm of the check cycle. When it goes off, ConfirmActivity is started with
 * "fromlogin" 2, and goes on from the state stored for the last user.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent confirm = new Intent(context, ConfirmActivity.class);
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        confirm.putExtra("fromlogin", 2);
        context.startActivity(confirm);
    }

    public void setAlarm(Context context, int seconds) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L,
                pendingIntent(context));
    }

    public void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent(context));
    }

    private static PendingIntent pendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
