package com.pririvex.anysign.anysignjs.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pririvex.anysign.anysignjs.helpers.Misc;

import java.util.HashSet;
import java.util.Set;

import junit.framework.Assert;

/**
 * An abstract system service task.
 *
 * Registered {@link BackgroundTaskListener}s will be executed asynchronously
 * by respecting the given {@link AlarmType} and delay. Alarms wake the device
 * up when triggered. Alarms are cancelled by {@link #stop()}.
 */
public abstract class AbstractSystemServiceTask {

    /**
     * Indicates how frequently an alarm should repeat or whether
     * it is just executed for one time.
     */
    public enum AlarmType {

        /**
         * Repetend frequency.
         */
        REPEAT,

        /**
         * One time execution.
         */
        ONE_TIME

    }

    public interface BackgroundTaskListener {
        /**
         * Performs with context and triggered intent on schedule.
         * @param context application context provided by {@link BroadcastReceiver}.
         * @param triggeredIntent the intent which triggered the scheduled task.
         */
        void perform(Context context, Intent triggeredIntent);
    }

    private final PendingIntent pendingIntent;
    private final Set<BackgroundTaskListener> backgroundTaskListenerSet;
    private final AlarmManager alarmManager;
    private final Context context;
    private final BroadcastReceiver broadcastReceiver;

    /**
     * Creates a new {@link AbstractSystemServiceTask}.
     * @param applicationContext context for asynchronous BroadcastReceiver.
     * @param id unique id for this task
     * @param time delay before execution starts, or the repeat interval for {@link AlarmType#REPEAT}.
     * @param alarmType {@link AlarmType} repeat or once
     */
    public AbstractSystemServiceTask(final Context applicationContext, final String id,
                                     long time, final AlarmType alarmType) {
        // JUnit asserts throw AssertionFailedError at runtime, so null arguments fail here before
        // any receiver or alarm is set up.
        Assert.assertNotNull("ApplicationContext can't be null", applicationContext);
        Assert.assertNotNull("ID can't be null", id);
        this.backgroundTaskListenerSet = new HashSet<>();
        this.context = applicationContext;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.broadcastReceiver = getBroadcastReceiver();
        // The receiver is registered before the alarm is set. A REPEAT alarm first fires
        // immediately, so this order keeps that first broadcast from being missed.
        context.registerReceiver(this.broadcastReceiver, new IntentFilter(id));
        // The PendingIntent is keyed only by id, with request code 0. Two tasks sharing an id
        // share one PendingIntent, and cancelling either one cancels both.
        this.pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(id), 0);
        configAlarmManager(pendingIntent, time, alarmType);
    }

    /**
     * Registers a new {@link BackgroundTaskListener}.
     * @param backgroundTaskListener Listener to be registered
     */
    public synchronized void registerTask(final BackgroundTaskListener backgroundTaskListener) {
        Assert.assertNotNull("BackgroundTaskListener can't be null", backgroundTaskListener);
        backgroundTaskListenerSet.add(backgroundTaskListener);
    }

    /**
     * Removes a {@link BackgroundTaskListener}.
     * @param backgroundTaskListener the listener to be removed
     */
    public synchronized void removeTask(final BackgroundTaskListener backgroundTaskListener){
        Assert.assertNotNull("BackgroundTaskListener can't be null", backgroundTaskListener);
        backgroundTaskListenerSet.remove(backgroundTaskListener);
    }

    /**
     * Stops all alarms and removes all listeners.
     */
    public void stop() {
        // Unregisters the receiver, so a stopped task cannot be restarted. A second call makes
        // unregisterReceiver throw IllegalArgumentException.
        backgroundTaskListenerSet.clear();
        alarmManager.cancel(pendingIntent);
        context.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Generator method for the {@link BroadcastReceiver} that's rendered one time on
     * the creation of a new {@link AbstractSystemServiceTask}.
     * @return a {@link BroadcastReceiver} for listening the triggered intent.
     */
    private BroadcastReceiver getBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Runs each listener in turn inside onReceive. HashSet iteration gives them no
                // defined order.
                for (final BackgroundTaskListener backgroundTaskListener:
                        backgroundTaskListenerSet) {
                    backgroundTaskListener.perform(context, intent);
                }
            }
        };
    }

    /**
     * Configures the {@link AlarmManager} with given properties (time, delay, alarm type).
     * @param pendingIntent Pending intent defining the task which will be performed.
     * @param time delay till next execution
     * @param alarmType {@link AlarmType} defining the frequency of execution
     */
    private void configAlarmManager(final PendingIntent pendingIntent,
                                    final long time, final AlarmType alarmType) {
        // Negative times are clamped to 0. For REPEAT the first trigger is now and time is the
        // interval, so 60000 fires now and then every minute. For ONE_TIME the alarm fires once,
        // time ms from now.
        final long delay = Math.max(time, 0);
        switch (alarmType) {
            case REPEAT:
                // RTC_WAKEUP uses wall-clock milliseconds and wakes the device.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Misc.currentTimeMillis(),
                        delay, pendingIntent);
                break;
            case ONE_TIME:
            // Any other type falls back to a one-time alarm.
            default:
                alarmManager.set(AlarmManager.RTC_WAKEUP, Misc.currentTimeMillis() + delay, pendingIntent);
        }
    }
}
