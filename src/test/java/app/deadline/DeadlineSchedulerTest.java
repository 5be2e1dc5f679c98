/*
 * Tests DeadlineScheduler on a Robolectric host by driving its static state, its preferences
 * store, the alarm manager and the main looper. Each test starts from resetScheduler, hands a
 * deadline in through parseDeadline, persistDeadline and loadDeadline, then idles the main looper
 * so the posted tick or alarm hand-off runs. Checks read the delivered list, the stored keys, the
 * scheduled alarms and the JSON diagnostic lines. Those lines only appear once the diagnostics
 * handler's looper has been idled.
 */
package app.deadline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dewbu.mobile.AiCycleDeadlineReceiver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeadlineSchedulerTest {
    /**
     * The broadcast action that fireAlarm uses to find the registered receiver.
     */
    private static final String ACTION = "com.dewbu.mobile.AI_CYCLE_DEADLINE";
    /**
     * One hour in millis, so a deadline handed in this far ahead is never due while a test runs.
     */
    private static final long HOUR = 3_600_000L;

    private Application app;
    private SharedPreferences prefs;
    private ShadowAlarmManager alarms;
    /**
     * Every event the sink received in this test; resetScheduler points the sink here but never
     * clears it.
     */
    private final List<Map> delivered = new ArrayList<>();

    @Before
    public void resetScheduler() {
        app = RuntimeEnvironment.getApplication();
        // The preferences file the scheduler persists to; mode 0 is private mode.
        prefs = app.getSharedPreferences("dewbu.ai_cycle_deadline", 0);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        DeadlineScheduler.context = app;
        DeadlineScheduler.sink = delivered::add;
        DeadlineScheduler.pendingDeadline = null;
        DeadlineScheduler.scheduledTick = null;
        DeadlineScheduler.emittedDueId = null;
        DeadlineScheduler.acknowledgedDueId = null;
        DeadlineScheduler.emittedEvent = null;
        DeadlineScheduler.retryScheduled = false;
        DeadlineScheduler.initialized = false;
        DeadlineScheduler.engineIdentity = "test-engine";
        DeadlineScheduler.state.deadline = null;
        DeadlineScheduler.state.dueId = null;
        DeadlineScheduler.state.acknowledgedDueId = null;
    }

    private static Map<String, Object> deadline(long nextEvaluationAt) {
        Map<String, Object> deadline = new LinkedHashMap<>();
        deadline.put("cycleId", "cycle-1");
        deadline.put("accountId", "account-1");
        deadline.put("deviceId", "device-1");
        deadline.put("nativeSessionId", "session-1");
        deadline.put("generation", 1L);
        deadline.put("nextEvaluationAt", nextEvaluationAt);
        return deadline;
    }

    /** Hands in a deadline as the engine side does, and runs what is due on the main looper. */
    private static Map handIn(long nextEvaluationAt) {
        // Same order the engine side uses: loadDeadline reads back only what persistDeadline
        // wrote, and idling runs whatever tick it posted.
        DeadlineScheduler.persistDeadline(DeadlineScheduler.parseDeadline(deadline(nextEvaluationAt)));
        DeadlineScheduler.instance.loadDeadline();
        shadowOf(getMainLooper()).idle();
        return (Map) DeadlineScheduler.pendingDeadline;
    }

    private static List<JSONObject> diagnostics(String event) throws Exception {
        // Diagnostics are queued on their own looper, so it is idled before the log is read.
        shadowOf(DeadlineScheduler.diagnosticsHandler.getLooper()).idle();
        List<JSONObject> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AiCycleDeadline")) {
            JSONObject line = new JSONObject(item.msg);
            if (line.getString("event").equals(event)) {
                found.add(line);
            }
        }
        return found;
    }

    /** Fires the scheduled alarm, so Android hands its broadcast to the receiver. */
    private ShadowBroadcastPendingResult fireAlarm() {
        // Firing sends the alarm's broadcast; idling the main looper runs onReceive and the first
        // hand-off attempt.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(getMainLooper()).idle();
        BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(new Intent(ACTION)).get(0);
        assertTrue(receiver instanceof AiCycleDeadlineReceiver);
        // The result the receiver took with goAsync; its future is done only once finish has been
        // called.
        return Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
    }

    @Test
    public void handInKeepsTheSixKeysInOrderAndPersistsThem() {
        long due = System.currentTimeMillis() + HOUR;
        Map<String, Object> raw = deadline(due);
        // A key outside the six is dropped by parseDeadline.
        raw.put("extra", "dropped");
        LinkedHashMap parsed = DeadlineScheduler.parseDeadline(raw);
        assertEquals(List.of("cycleId", "accountId", "deviceId", "nativeSessionId", "generation", "nextEvaluationAt"),
                new ArrayList<>(parsed.keySet()));
        DeadlineScheduler.persistDeadline(parsed);
        // Six values joined by "|" with generation 1 and the due millis as text, the form
        // DeadlineJson.parse reads back.
        assertEquals("cycle-1|account-1|device-1|session-1|1|" + due, prefs.getString("deadline", null));

        // A null value and a missing key both reject the whole deadline.
        raw.put("deviceId", null);
        assertNull(DeadlineScheduler.parseDeadline(raw));
        raw.remove("deviceId");
        assertNull(DeadlineScheduler.parseDeadline(raw));
    }

    @Test
    public void loadRestoresArmsAndKeepsOnlyThisDeadlinesIds() {
        long due = System.currentTimeMillis() + HOUR;
        String dueId = DeadlineJson.computeDueId(deadline(due));
        // Seeds an emitted id that matches this deadline and an acknowledged id that does not, so
        // load must keep the first and drop the second.
        prefs.edit().putString("emitted_due_id", dueId).putString("acknowledged_due_id", "other").commit();
        Map pending = handIn(due);

        assertEquals(deadline(due), pending);
        assertEquals(dueId, DeadlineScheduler.emittedDueId);
        assertNull(DeadlineScheduler.acknowledgedDueId);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The wake-up alarm is set for exactly nextEvaluationAt.
        assertEquals(due, alarm.triggerAtTime);
        assertEquals(DeadlineScheduler.buildPendingIntent(app), alarm.operation);

        DeadlineScheduler.pendingDeadline = null;
        // An emitted id for some other deadline is removed from both memory and storage on reload.
        prefs.edit().putString("emitted_due_id", "stale").commit();
        DeadlineScheduler.instance.loadDeadline();
        assertNull(DeadlineScheduler.emittedDueId);
        assertFalse(prefs.contains("emitted_due_id"));
        // Reloading the same deadline still leaves one alarm, not two.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void tickDeliversDueDeadlineOnceUntilAcknowledged() throws Exception {
        // A deadline one second past is already due, so the tick run by handIn delivers it.
        Map pending = handIn(System.currentTimeMillis() - 1000L);
        assertEquals(1, delivered.size());
        assertEquals(DeadlineJson.computeDueId(pending), delivered.get(0).get("dueId"));

        // A second load finds the event emitted but unacknowledged and logs that reason instead of
        // delivering again.
        DeadlineScheduler.instance.loadDeadline();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, delivered.size());
        assertEquals(1, diagnostics("emitIfDue").stream()
                .filter(line -> line.optString("reason").equals("already_emitted_unacked")).count());
    }

    @Test
    public void tickDeliversNothingWhenNotDueOrWithoutSink() {
        DeadlineScheduler.sink = null;
        handIn(System.currentTimeMillis() - 1000L);
        // With no sink nothing is recorded as emitted, so a later sink can still get the event.
        assertNull(DeadlineScheduler.emittedDueId);

        DeadlineScheduler.sink = delivered::add;
        DeadlineScheduler.pendingDeadline = null;
        handIn(System.currentTimeMillis() + HOUR);
        // Due an hour ahead, the tick returns false and delivers nothing.
        assertFalse(DeadlineScheduler.instance.emitIfDue(false));
        assertTrue(delivered.isEmpty());
    }

    @Test
    public void sinkThatThrowsIsDropped() {
        DeadlineScheduler.sink = event -> {
            throw new IllegalStateException("engine gone");
        };
        handIn(System.currentTimeMillis() - 1000L);
        // A sink that throws is detached, yet the due id still counts as emitted.
        assertNull(DeadlineScheduler.sink);
        assertEquals(DeadlineJson.computeDueId((Map) DeadlineScheduler.pendingDeadline), DeadlineScheduler.emittedDueId);
    }

    @Test
    public void alarmInAFreshProcessReplaysTheUnacknowledgedEventAndFinishes() throws Exception {
        handIn(System.currentTimeMillis() - 1000L);
        // Simulates a fresh process: statics are wiped, but preferences, the alarm and the
        // delivered list survive.
        resetScheduler();
        DeadlineScheduler.context = null;
        ShadowBroadcastPendingResult result = fireAlarm();

        // The first delivery plus the alarm's replay of the same event, because it was never
        // acknowledged.
        assertEquals(2, delivered.size());
        assertEquals(delivered.get(0), delivered.get(1));
        assertEquals(app, DeadlineScheduler.context);
        assertTrue(result.getFuture().isDone());
        assertEquals("delivered", diagnostics("onReceive_finish").get(0).getString("handoffFinishReason"));
    }

    @Test
    public void alarmWithoutSinkRetriesThenTimesOutAndArmsOneRetry() throws Exception {
        DeadlineScheduler.sink = null;
        handIn(System.currentTimeMillis() - 1000L);
        ShadowBroadcastPendingResult result = fireAlarm();
        // With no sink the hand-off keeps retrying every 100 ms; at 1400 ms the broadcast is still
        // held open.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertFalse(result.getFuture().isDone());

        long before = System.currentTimeMillis();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        long after = System.currentTimeMillis();
        assertTrue(result.getFuture().isDone());
        // Attempts at 0, 100, up to 1500 ms make 16, and the last one finishes the broadcast with
        // reason timeout.
        assertEquals(16, diagnostics("onAlarm_attempt").size());
        assertEquals("timeout", diagnostics("onReceive_finish").get(0).getString("handoffFinishReason"));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // One retry alarm is armed about a second after the timeout, bounded by the clock read
        // before and after.
        assertTrue(scheduled.get(0).triggerAtTime >= before + 1000L && scheduled.get(0).triggerAtTime <= after + 1000L);
    }

    @Test
    public void acknowledgeTakesOnlyTheEmittedDueId() {
        handIn(System.currentTimeMillis() - 1000L);
        String dueId = (String) delivered.get(0).get("dueId");
        // Null and a due id that was never emitted are both ignored, so the alarm stays armed.
        DeadlineScheduler.acknowledge(null);
        DeadlineScheduler.acknowledge("other");
        assertNull(DeadlineScheduler.acknowledgedDueId);
        assertEquals(1, alarms.getScheduledAlarms().size());

        // The matching id is stored, the alarm is cancelled and a forced tick delivers nothing
        // more.
        DeadlineScheduler.acknowledge(dueId);
        assertEquals(dueId, prefs.getString("acknowledged_due_id", null));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(DeadlineScheduler.instance.emitIfDue(true));
        assertEquals(1, delivered.size());
    }

    @Test
    public void diagnosticIsOneJsonLineWithTheFixedFields() throws Exception {
        // Each line carries the process name, pid and engine identity as well as the caller's
        // fields.
        DeadlineScheduler.instance.logDiagnostic("probe", Map.of("extra", 7));
        JSONObject line = diagnostics("probe").get(0);
        assertEquals("com.dewbu.mobile", line.getString("processName"));
        assertEquals("test-engine", line.getString("engineIdentity"));
        assertTrue(line.has("processPid"));
        assertEquals(7, line.getInt("extra"));

        // A due id hashes to 16 lowercase hex characters; null or blank input gives null.
        assertEquals("ba7816bf8f01cfea", DeadlineScheduler.shortDueHash("abc"));
        assertNull(DeadlineScheduler.shortDueHash(null));
        assertNull(DeadlineScheduler.shortDueHash(" "));
    }

    @Test
    public void sameDeadlineIgnoresOnlyNextEvaluationAt() {
        Map<String, Object> later = deadline(2L);
        // Deadlines that differ only in nextEvaluationAt count as the same; a generation change or
        // null does not.
        assertTrue(DeadlineScheduler.sameDeadline(deadline(1L), later));
        later.put("generation", 2L);
        assertFalse(DeadlineScheduler.sameDeadline(deadline(1L), later));
        assertFalse(DeadlineScheduler.sameDeadline(deadline(1L), null));
    }

    @Test
    public void deadlineJsonReadsOnlyWhatPersistWrites() {
        assertEquals(deadline(5L), DeadlineJson.parse("cycle-1|account-1|device-1|session-1|1|5"));
        // Five fields or a non-numeric generation make parse return null.
        assertNull(DeadlineJson.parse("cycle-1|account-1|device-1|session-1|1"));
        assertNull(DeadlineJson.parse("cycle-1|account-1|device-1|session-1|first|5"));
        // Moving nextEvaluationAt changes the due id, so a rescheduled deadline raises a new
        // event.
        assertFalse(DeadlineJson.computeDueId(deadline(5L)).equals(DeadlineJson.computeDueId(deadline(6L))));
        Map<String, Object> blank = deadline(5L);
        blank.put("cycleId", " ");
        assertFalse(DeadlineJson.isComplete(blank));

        // Stored text that does not parse restores no deadline and arms no alarm.
        prefs.edit().putString("deadline", "not a deadline").commit();
        DeadlineScheduler.instance.loadDeadline();
        assertNull(DeadlineScheduler.pendingDeadline);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
