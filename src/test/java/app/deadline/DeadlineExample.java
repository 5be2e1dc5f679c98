package app.deadline;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the app's engine side, which is not in this project, with Robolectric as the
 * Android host. Run with: mvn -q test -Dtest=DeadlineExample
 */
@RunWith(RobolectricTestRunner.class)
public class DeadlineExample {
    @Test
    public void run() throws Exception {
        // Sends Log output to stdout so the diagnostics show during the run.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        // The engine side hands in a deadline that is already due, and is not listening yet.
        DeadlineScheduler.context = app;
        DeadlineScheduler.engineIdentity = "example-engine";
        Map<String, Object> deadline = new LinkedHashMap<>();
        deadline.put("cycleId", "cycle-1");
        deadline.put("accountId", "account-1");
        deadline.put("deviceId", "device-1");
        deadline.put("nativeSessionId", "session-1");
        deadline.put("generation", 1L);
        // One second in the past, so the deadline is due as soon as it loads.
        deadline.put("nextEvaluationAt", System.currentTimeMillis() - 1000L);
        // Goes through parse and persist as a real hand-in does; loadDeadline then reads it back
        // and arms the alarm.
        DeadlineScheduler.persistDeadline(DeadlineScheduler.parseDeadline(deadline));
        DeadlineScheduler.instance.loadDeadline();

        // The host fires the alarm: the hand-off finds no sink and retries every 100 ms.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Fired before any sink is set, so each attempt finds nothing to deliver to.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // 300 ms covers about three 100 ms retries, well inside the hand-off's 1500 ms limit.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));

        // The engine side attaches its sink while the hand-off retries.
        DeadlineScheduler.sink = event -> {
            System.out.println("engine: delivered " + event);
            DeadlineScheduler.acknowledge((String) event.get("dueId"));
            System.out.println("engine: acknowledged " + event.get("dueId"));
        };
        // Still inside the limit, so a later retry delivers to the new sink and the hand-off
        // finishes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        // Diagnostics run on their own looper, which must be idled for their lines to print.
        shadowOf(DeadlineScheduler.diagnosticsHandler.getLooper()).idle();
    }
}
