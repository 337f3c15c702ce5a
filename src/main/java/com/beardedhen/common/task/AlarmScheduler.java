/*
 * Schedules broadcasts to one fixed receiver class through AlarmManager, using RTC_WAKEUP so the
 * device wakes at the wall-clock time. Each alarm is identified only by its action string, because
 * createPendingIntent builds an equal intent for the same action every time. cancelTask with an
 * action removes whatever scheduleTask, scheduleAt or scheduleRepeatingAt set for it, and
 * scheduling the same action again replaces the earlier alarm.
 */
package com.beardedhen.common.task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

public class AlarmScheduler {

    private Context context;
    private Class<?> receiverClass;

    public AlarmScheduler(Context context, Class<?> receiverClass) {
        this.context = context;
        this.receiverClass = receiverClass;
    }

    public synchronized void scheduleTask(String action, int intervalMs, boolean repeat, boolean now) {
        scheduleInternal(action, null, intervalMs, repeat, now);
    }

    public void scheduleAt(String action, Date date) {
        getAlarmManager().set(AlarmManager.RTC_WAKEUP, date.getTime(), createPendingIntent(action));
    }

    public void scheduleRepeatingAt(String action, Date date, int intervalMs) {
        scheduleInternal(action, date, intervalMs, true, false);
    }

    public synchronized void cancelTask(String action) {
        getAlarmManager().cancel(createPendingIntent(action));
    }

    private void scheduleInternal(String action, Date date, int intervalMs, boolean repeat, boolean now) {
        long timeMs;

        // The first run time is chosen in order: now wins over a date. With no date, the first run
        // is one interval ahead, so intervalMs 60000 first fires a minute from now. Otherwise the
        // given date is used.
        if (now) {
            timeMs = System.currentTimeMillis();
        } else if (date == null) {
            timeMs = System.currentTimeMillis() + intervalMs;
        } else {
            timeMs = date.getTime();
        }

        if (repeat) {
            // After the first time, the alarm repeats every intervalMs until cancelTask is called
            // with the same action.
            getAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP, timeMs, intervalMs, createPendingIntent(action));
        } else {
            getAlarmManager().set(AlarmManager.RTC_WAKEUP, timeMs, createPendingIntent(action));
        }
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent createPendingIntent(String action) {
        Intent i = new Intent(context, receiverClass);
        i.setAction(action);
        // Request code 0 and flags 0 are the same for every action, so only the action separates
        // one alarm from another.
        return PendingIntent.getBroadcast(context, 0, i, 0);
    }
}
