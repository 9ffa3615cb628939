/*
 * Schedules an exact RTC wake-up alarm for a given calendar time. On Android 12 and later, if
 * exact alarms are not allowed, it shows a dialog whose positive button opens the system page for
 * granting that permission. inject must run before grantPermission, because the dialog and its
 * settings intent use the shared static context. The failure toast on older versions uses
 * MainActivity.context instead.
 */
package com.gv.igv.util;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.gv.igv.MainActivity;

import java.util.Calendar;
import java.util.Objects;

public class AlarmUtil {
    /**
     * Shared by every static method here; it stays null until inject is called.
     */
    public static Context context;

    public static void inject(Context context) {
        AlarmUtil.context = context;
    }

    public static void setExactAlarm(AlarmManager alarmManager, PendingIntent pendingIntent, Calendar calendarSet) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later the alarm is set only when the permission is already held;
            // otherwise no alarm is scheduled, and the dialog is the only result.
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendarSet.getTimeInMillis(), pendingIntent);
            } else {
                grantPermission();
            }
        } else {
            // Older versions have no permission query, so any exception from setExact is caught
            // and reported with a toast instead.
            try {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendarSet.getTimeInMillis(), pendingIntent);
            } catch (Exception ex) {
                Toast.makeText(MainActivity.context, "Alarm permission is not granted.", Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void grantPermission() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setMessage("Alarm permission is not granted yet.");
            dialog.setNegativeButton("Close", (dialogInterface, which) -> dialogInterface.dismiss());
            dialog.setPositiveButton("Grant permission", (dialogInterface, which) -> {
                try {
                    String packageName = context.getPackageName();
                    // The package URI points the settings screen at this app's own entry rather
                    // than a general list.
                    Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + packageName));
                    intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    // The context may not be an activity, and starting an activity from a
                    // non-activity context needs a new task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    Log.e("AlarmUtil", Objects.requireNonNull(e.getMessage()));
                    Toast.makeText(context, "Alarm permission is not granted.", Toast.LENGTH_LONG).show();
                }
            });

            AlertDialog alert = dialog.create();
            // Building or showing the dialog can throw, for example while the context is still
            // null, and the outer catch turns that into a log entry and a toast.
            alert.show();
        } catch (Exception e) {
            Log.e("AlarmUtil", Objects.requireNonNull(e.getMessage()));
            Toast.makeText(context, "Alarm permission is not granted.", Toast.LENGTH_LONG).show();
        }
    }
}
