/*
 * Schedules and cancels exact wake-up alarms that broadcast to ReminderReceiver some minutes
 * before a parked session's exit time. Each session's alarm is a broadcast PendingIntent whose
 * request code is the session's entry id, so the cancel methods can rebuild the same PendingIntent
 * to remove an alarm that createReminder set. createReminder and cancelReminder act only while the
 * "APPLICATION_REMINDERS_ENABLED" flag in AppData is true, and cancelAllReminder acts only while
 * it is false. All three work over the list from Session.getParkedSessions().
 */
package com.veldavik.mobile.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.annimon.stream.Stream;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.POperatorSettings;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;

public final class ReminderUtils {

    /**
     * Shared log tag for every message written by these methods.
     */
    private final static String TAG = "Reminder Service";

    //create/schedule a push notification for close to parking session expiry
    public static void createReminder( Activity activity)
    {

        PLog.i(TAG, "in reminder service");

        //Verify app has enabled reminder
        if (!AppData.getBoolean("APPLICATION_REMINDERS_ENABLED"))
        {
            // Reminders switched off: no alarm is set for any session.
            return;
        }

        PLog.i(TAG, "parker has enabled reminder service");
        //get parking sessions
        ArrayList<PSession> arrSessions = Session.getParkedSessions();
        // A null or empty session list leaves nothing to schedule.
        if(arrSessions == null || arrSessions.size() <= 0)
        {
            return;
        }
        PLog.i(TAG, "parker has sessions");

        //loop through all parking sessions, process only which has reminder enabled
        for (PSession s : arrSessions) {

            //check parking session has enabled reminder and is not a fastpass entry
            if (s.getEnableReminders().equals("1") && !s.getEntryExitType().equals("fastpass")) {

                PLog.i(TAG, "enabling reminder for entry id = " + s.getEntryId());

                Intent myIntent = new Intent(activity , ReminderReceiver.class);
                // The receiver reads the session from this "entryid" extra, because extras do not
                // make two PendingIntents distinct.
                myIntent.putExtra("entryid", s.getEntryId());

                Context appContext = activity.getApplicationContext();

                AlarmManager alarmManager = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                // The entry id as request code gives each session its own PendingIntent;
                // FLAG_UPDATE_CURRENT reuses one already made for that entry and replaces its
                // extras, so calling createReminder again reschedules rather than duplicates.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, s.getEntryId(), myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                try {

                    // The exit time is stored as a UTC MySQL datetime string and is turned into a
                    // local Calendar; any exception here or below drops only this session, through
                    // the outer catch.
                    Calendar calendar = ViewUtils.getLocalCalendarFromMysqlDateTime(s.getExittimeInUTC());

                    Calendar calendarCurrentTime = Calendar.getInstance();

                    PLog.i(TAG, "current time = " + calendarCurrentTime.getTime());

                    PLog.i(TAG, "exittime = " + calendar.getTime());

                    //get operator settings for reminder, if unavailable use default reminder (5 minutes)
                    int reminderDiff = 5 * 60 * 1000;
                    // Lead time defaults to 5 * 60 * 1000 = 300000 ms; the inner try keeps that
                    // default if reading the operator settings throws, instead of skipping the
                    // alarm.
                    try
                    {
                        POperatorSettings operatorSettings = s.getOperatorSettings() ;

                        if (operatorSettings != null) {
                            // Minutes to milliseconds, e.g. 10 becomes 600000.
                            reminderDiff =  operatorSettings.getReminderTimeInMinutes() * 60 * 1000;
                        }
                    }
                    catch (Exception ex)
                    {
                        PLog.i(TAG, ex.getMessage());
                    }

                    //subtract operator setting reminder values
                    long diff = calendar.getTimeInMillis() - reminderDiff ;
                    // diff is an absolute epoch time to fire at, not a duration: an exit at 12:30
                    // with a 10-minute lead gives a trigger at 12:20.
                    PLog.i(TAG, "diff = " + diff);

                    // A trigger already in the past sets no alarm, e.g. a session ending in 3
                    // minutes with a 5-minute lead.
                    if (diff > calendarCurrentTime.getTimeInMillis()) {
                        PLog.i(TAG, "creating an alarm for " + diff + " ms");
                        // RTC_WAKEUP fires on wall-clock time and wakes the device.
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, diff, pendingIntent);
                    }


                } catch (Exception e) {
                    // Failure for one session is printed and the loop goes on to the next.
                    e.printStackTrace();
                }
            }


        }

    }

    /**
     * Runs only when reminders are switched off, and then cancels the alarm of every parked
     * session whose reminder flag is "1"; unlike createReminder, it does not leave out fastpass
     * entries.
     */
    public static void cancelAllReminder( Activity activity)
    {
        PLog.i(TAG, "in cancelall reminder service");
        if (!AppData.getBoolean("APPLICATION_REMINDERS_ENABLED")) {

            PLog.i(TAG, "parker has disabled reminder service");

            //get parking sessions
            ArrayList<PSession> arrSessions = Session.getParkedSessions();
            if(arrSessions == null || arrSessions.size() <= 0)
            {
                return;
            }
            PLog.i(TAG, "parker has sessions");

            //loop through all parking sessions
            Stream.of(arrSessions)
                    .filter(s -> s.getEnableReminders().equals("1"))
                    .forEach(s -> {

                        PLog.i(TAG, "canceling reminder for entry id = " + s.getEntryId());

                        Intent myIntent = new Intent(activity , ReminderReceiver.class);
                        myIntent.putExtra("entryid", s.getEntryId());

                        Context appContext = activity.getApplicationContext();

                        AlarmManager alarmManager = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                        // Same component and request code as in createReminder, so
                        // AlarmManager.cancel matches and removes that entry's alarm.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, s.getEntryId(), myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        alarmManager.cancel(pendingIntent);

                        PLog.i(TAG, "reminder cancelled for entry id = " + s.getEntryId());

                    });
        }

    }


    //cancel/unschedule push notification for close to parking session expiry
    public static void cancelReminder( Activity activity, int parkerentryid)
    {
        // Cancels the alarm of the single parked session with this entry id whose reminder flag is
        // "1"; if no such session is in the list, nothing is cancelled.
        PLog.i(TAG, "in reminder service");

        //Verify app has enabled reminder
        if (!AppData.getBoolean("APPLICATION_REMINDERS_ENABLED"))
        {
            return;
        }

        PLog.i(TAG, "parker has enabled reminder service");
        //get parking sessions
        ArrayList<PSession> arrSessions = Session.getParkedSessions();
        if(arrSessions == null || arrSessions.size() <= 0)
        {
            return;
        }
        PLog.i(TAG, "parker has sessions");

        //loop through all parking sessions, process only the matching entry which has reminder enabled
        Stream.of(arrSessions)
                .filter(s -> s.getEnableReminders().equals("1") && s.getEntryId() == parkerentryid)
                .forEach(s -> {

                    PLog.i(TAG, "canceling reminder for entry id = " + s.getEntryId());

                    Intent myIntent = new Intent(activity , ReminderReceiver.class);
                    myIntent.putExtra("entryid", s.getEntryId());

                    Context appContext = activity.getApplicationContext();

                    AlarmManager alarmManager = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, s.getEntryId(), myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    alarmManager.cancel(pendingIntent);

                    PLog.i(TAG, "reminder cancelled for entry id = " + s.getEntryId());

                });
    }
}
