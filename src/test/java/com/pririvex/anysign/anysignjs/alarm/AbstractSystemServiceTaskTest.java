package com.pririvex.anysign.anysignjs.alarm;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.pririvex.anysign.anysignjs.alarm.AbstractSystemServiceTask.AlarmType.ONE_TIME;
import static com.pririvex.anysign.anysignjs.alarm.AbstractSystemServiceTask.AlarmType.REPEAT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AbstractSystemServiceTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final List<String> performed = new ArrayList<>();

    /** A caller's task with one listener. */
    private AbstractSystemServiceTask task(String id, long time, AbstractSystemServiceTask.AlarmType type) {
        AbstractSystemServiceTask task = new AbstractSystemServiceTask(app, id, time, type) {
        };
        task.registerTask((context, intent) -> performed.add(intent.getAction()));
        return task;
    }

    @Test
    public void listenersRunWhenTheOneTimeOrRepeatingAlarmFires() {
        long now = System.currentTimeMillis();
        task("task.once", 60000, ONE_TIME);
        task("task.repeat", 60000, REPEAT);
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(2, set.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : set) {
            boolean repeat = alarm.interval > 0;
            assertEquals(repeat ? 60000 : 0, alarm.interval);
            assertTrue(alarm.triggerAtTime >= now + (repeat ? 0 : 60000));
            alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
        performed.sort(null);
        assertEquals(Arrays.asList("task.once", "task.repeat"), performed);
    }

    @Test
    public void stopCancelsTheAlarmAndItsListeners() {
        task("task.stop", 60000, REPEAT).stop();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        app.sendBroadcast(new Intent("task.stop"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(performed.isEmpty());
    }
}
