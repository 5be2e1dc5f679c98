/*
 * Keeps one pending deadline, a map of cycle, account, device, session, generation and
 * next-evaluation-time values, and hands a due event for it to a registered DeliverySink once that
 * time has passed. loadDeadline restores the deadline and its emitted and acknowledged due ids
 * from shared preferences, then calls scheduleAlarm, which posts an in-process tick on the main
 * thread and sets a wake-up alarm for the same time. When an alarm attempt arrives, onAlarm calls
 * emitIfDue, hands unfinished attempts back to the main handler, and may set a one-second retry
 * alarm while the emitted id stays unacknowledged. acknowledge records the id and cancels the
 * alarm. All state is static and shared across calls, and each step is logged through
 * logDiagnostic on a background thread.
 */
package app.deadline;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.dewbu.mobile.AiCycleDeadlineReceiver;

import alarm.AlarmAttempt;
import sink.DeliverySink;
import joining.JoinTransform;
import tasks.MessageTask;
import hashing.ByteTransform;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class DeadlineScheduler {
    /**
     * Null until assigned from outside; every method that needs preferences, the alarm service or
     * a package name checks it and quietly skips that work when it is null.
     */
    public static Context context;
    /**
     * Receiver of due events; emitIfDue sets it to null when a delivery through it throws, so it
     * must be assigned again before anything more is delivered.
     */
    public static DeliverySink sink;
    /**
     * Holds the current deadline as a Map with the six keys from parseDeadline; null means nothing
     * is pending, which onAlarm treats as a terminal case.
     */
    public static Object pendingDeadline;
    /**
     * The tick last posted on mainHandler, kept so scheduleAlarm can remove it before posting a
     * new one.
     */
    public static ScheduledTick scheduledTick;
    /**
     * In-memory copy of the preference key emitted_due_id; a due id counts as acknowledged only
     * while this equals acknowledgedDueId.
     */
    public static String emittedDueId;
    public static String acknowledgedDueId;
    /**
     * The last event handed to the sink, replayed by emitIfDue when the window is reopened and no
     * matching state event is found.
     */
    public static Map emittedEvent;
    /**
     * Set while a one-second retry alarm from onAlarm is outstanding so a second one is not set;
     * cleared by cancelAlarm or when setting the alarm fails.
     */
    public static boolean retryScheduled;
    public static boolean initialized;
    /**
     * Shared instance through which the static methods reach the instance methods emitIfDue and
     * logDiagnostic.
     */
    public static final DeadlineScheduler instance;
    public static final Handler mainHandler;
    /**
     * Runs on its own HandlerThread, started once when the class loads and never quit, so logging
     * work stays off the main thread.
     */
    public static final Handler diagnosticsHandler;
    /**
     * Monitor for reading and writing pendingDeadline, sink, retryScheduled and the due ids in
     * onAlarm, emitIfDue and diagnosticsSnapshot.
     */
    public static final Object lock;
    /**
     * Holds a deadline with its own dueId and acknowledgedDueId, which emitIfDue prefers over
     * emittedEvent when replaying.
     */
    public static final DeadlineState state;
    /**
     * Added to every diagnostic record; stays "unconfigured" until something outside this class
     * assigns it.
     */
    public static String engineIdentity;

    static {
        instance = new DeadlineScheduler();
        mainHandler = new Handler(Looper.getMainLooper());
        HandlerThread handlerThread = new HandlerThread("AiCycleDeadlineDiagnostics");
        handlerThread.start();
        diagnosticsHandler = new Handler(handlerThread.getLooper());
        lock = new Object();
        state = new DeadlineState();
        engineIdentity = "unconfigured";
    }

    /**
     * Handles one alarm attempt: tries delivery with the window reopened, then decides whether the
     * attempt is finished, logs the outcome and either sets a retry alarm or reposts the attempt.
     * If attempt.finished is already true on entry, the finish logic and the callback are skipped
     * and the method goes straight to the retry check.
     */
    public static void onAlarm(AlarmAttempt attempt) {
        // Uptime is used for the 1.5 s budget because it only moves forward, unlike wall-clock
        // time.
        long currentUptimeMillis = SystemClock.uptimeMillis();
        boolean emitted = instance.emitIfDue(true);
        boolean pending;
        synchronized (lock) {
            // Read under the lock because emitIfDue and other callers reach the same field from
            // other threads.
            pending = pendingDeadline != null;
        }
        boolean terminalNoPending = !pending;
        boolean finished = true;
        if (!attempt.finished) {
            if (attempt.firstAttemptAt == null) {
                // The first call records its start time; later calls for the same attempt measure
                // against it, so the budget runs from the first try, not the latest.
                attempt.firstAttemptAt = Long.valueOf(currentUptimeMillis);
            }
            if (emitted || !pending) {
                attempt.finished = true;
                attempt.finishReason = emitted ? "delivered" : "terminal_no_pending";
            } else {
                // Keeps retrying for up to 1.5 s before giving up on delivery.
                if (currentUptimeMillis - attempt.firstAttemptAt >= 1500L) {
                    attempt.finished = true;
                    attempt.finishReason = "timeout";
                } else {
                    finished = false;
                }
            }
            if (attempt.finished) {
                // The callback is finished only once, because attempt.finished is set just before
                // this and stops every later call from reaching this block.
                attempt.callback.finish();
            }
        }

        // A fresh snapshot is copied into a mutable map so the attempt fields can be added after
        // the shared fields.
        Map attemptDiagnostics = new LinkedHashMap<>(diagnosticsSnapshot());
        attemptDiagnostics.putAll(MapsKt.mapOf(
                new Pair("deliverySuccess", Boolean.valueOf(emitted)),
                new Pair("terminal", Boolean.valueOf(terminalNoPending)),
                new Pair("handoffFinished", Boolean.valueOf(finished)),
                new Pair("handoffFinishReason", attempt.finishReason)
        ));
        instance.logDiagnostic("onAlarm_attempt", attemptDiagnostics);
        // A finished attempt leads to the retry check below; an unfinished one is only reposted
        // after 100 ms.
        if (finished) {
            instance.logDiagnostic("onReceive_finish", MapsKt.plus(diagnosticsSnapshot(),
                    new Pair("handoffFinishReason", attempt.finishReason)));
            Context context = DeadlineScheduler.context;
            if (context != null) {
                Object alarmService = context.getSystemService("alarm");
                AlarmManager alarmManager = alarmService instanceof AlarmManager ? (AlarmManager) alarmService : null;
                if (alarmManager != null) {
                    Pair scheduledRetry = null;
                    synchronized (lock) {
                        Object pendingEvent = pendingDeadline;
                        // A retry is set only if a deadline is still pending, no retry is
                        // outstanding, and nothing has been emitted or the emitted id is
                        // unacknowledged. Example: emitted "a" with acknowledged null sets the
                        // retry; emitted "a" with acknowledged "a" does not.
                        if (pendingEvent != null
                                && !retryScheduled
                                && (emittedDueId == null || !emittedDueId.equals(acknowledgedDueId))) {
                            // Wall-clock time, because RTC_WAKEUP alarm times are measured on the
                            // wall clock.
                            long retryAt = System.currentTimeMillis() + 1000L;
                            String dueId = DeadlineJson.computeDueId((Map) pendingEvent);
                            // The flag is set before the alarm call so that another caller
                            // entering under the lock sees the retry as taken.
                            retryScheduled = true;
                            try {
                                alarmManager.setAndAllowWhileIdle(
                                        AlarmManager.RTC_WAKEUP,
                                        retryAt,
                                        buildPendingIntent(context)
                                );
                            } catch (Throwable error) {
                                try {
                                    instance.logDiagnostic("retry_schedule_result",
                                            MapsKt.mapOf(new Pair("result", "alarm_schedule_failed")));
                                    throw error;
                                } finally {
                                    // Runs after the failure is logged, so a failed attempt does
                                    // not block a later retry; the original error is still thrown
                                    // to the caller.
                                    retryScheduled = false;
                                }
                            }
                            // The retry time and due id are captured here so the success log can
                            // be written after the lock is released.
                            scheduledRetry = new Pair(Long.valueOf(retryAt), dueId);
                        }
                    }
                    if (scheduledRetry != null) {
                        instance.logDiagnostic("retry_schedule_result", MapsKt.mapOf(
                                new Pair("result", "scheduled"),
                                new Pair("retryAt", scheduledRetry.getFirst()),
                                new Pair("pendingDueId", shortDueHash(scheduledRetry.getSecond()))
                        ));
                    }
                }
            }
        } else {
            mainHandler.postDelayed(new MessageTask(attempt), 100L);
        }
    }

    /**
     * Accepts the id only when it equals both the emitted id and the id computed for the current
     * pending deadline; any other or null id is ignored with no change. pendingDeadline itself is
     * left in place, and later emitIfDue calls return "already_acknowledged".
     */
    public static void acknowledge(String dueId) {
        if (dueId != null && dueId.equals(emittedDueId) && dueId.equals(dueIdOf((Map) pendingDeadline))) {
            // The state copy is updated only when state tracks this same id, so state never holds
            // an acknowledgement for a different deadline.
            if (dueId.equals(state.dueId)) {
                state.acknowledgedDueId = dueId;
            }
            acknowledgedDueId = dueId;
            Context context = DeadlineScheduler.context;
            if (context != null) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("dewbu.ai_cycle_deadline", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (editor != null) {
                        // Persisted so that loadDeadline can restore the acknowledgement, but only
                        // while it matches the reloaded deadline's id.
                        SharedPreferences.Editor updated = editor.putString("acknowledged_due_id", dueId);
                        if (updated != null) {
                            updated.apply();
                        }
                    }
                }
            }
            // Cancels the wake-up alarm and clears retryScheduled; a tick already posted on
            // mainHandler is not removed here.
            cancelAlarm();
        }
    }

    /**
     * Every call builds the same request code, component and action, so each result matches the
     * same alarm: setting it again replaces the earlier alarm, and cancelAlarm can cancel it.
     * FLAG_IMMUTABLE keeps the intent from being changed by whoever fires it.
     */
    public static PendingIntent buildPendingIntent(Context context) {
        return PendingIntent.getBroadcast(
                context,
                15244,
                new Intent(context, AiCycleDeadlineReceiver.class).setAction("com.dewbu.mobile.AI_CYCLE_DEADLINE"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    public static void cancelAlarm() {
        // Cleared even when there is no context, so a later onAlarm may set a new retry.
        retryScheduled = false;
        Context context = DeadlineScheduler.context;
        if (context != null) {
            PendingIntent pendingIntent = buildPendingIntent(context);
            Object alarmService = context.getSystemService("alarm");
            AlarmManager alarmManager = alarmService instanceof AlarmManager ? (AlarmManager) alarmService : null;
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
        }
    }

    /**
     * Removes only the emitted and acknowledged ids; the persisted "deadline" entry stays, so
     * loadDeadline can still find the deadline.
     */
    public static void clearPersistedDue() {
        Context context = DeadlineScheduler.context;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("dewbu.ai_cycle_deadline", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    SharedPreferences.Editor withoutEmitted = editor.remove("emitted_due_id");
                    if (withoutEmitted != null) {
                        SharedPreferences.Editor withoutAcknowledged = withoutEmitted.remove("acknowledged_due_id");
                        if (withoutAcknowledged != null) {
                            withoutAcknowledged.apply();
                        }
                    }
                }
            }
        }
    }

    /**
     * Null-tolerant wrapper so callers can pass pendingDeadline without checking it first.
     */
    public static String dueIdOf(Map event) {
        if (event != null) {
            return DeadlineJson.computeDueId(event);
        }
        return null;
    }

    /**
     * Returns a new map holding only the six keys, in this order, or null when the input is not a
     * Map, any key is missing or mapped to null, or DeadlineJson.isComplete rejects the result.
     * Any extra keys in the input are dropped.
     */
    public static LinkedHashMap parseDeadline(Object raw) {
        Map<String, Object> parsed = raw instanceof Map ? (Map<String, Object>) raw : null;
        if (parsed == null) {
            return null;
        }
        List<String> requiredKeys = CollectionsKt.listOf(new String[]{
                "cycleId",
                "accountId",
                "deviceId",
                "nativeSessionId",
                "generation",
                "nextEvaluationAt"
        });
        if (!requiredKeys.isEmpty()) {
            for (String key : requiredKeys) {
                if (parsed.get(key) == null) {
                    return null;
                }
            }
        }

        // For six keys the computed capacity is below 16, so the map is created with capacity 16.
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(requiredKeys, 10));
        LinkedHashMap<String, Object> requiredOnly = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        for (String key : requiredKeys) {
            requiredOnly.put(key, parsed.get(key));
        }
        return DeadlineJson.isComplete(requiredOnly) ? requiredOnly : null;
    }

    /**
     * Returns a short hex tag of the SHA-256 of value.toString(), for logging ids without writing
     * them out in full. It returns null for a null input or when the string is blank.
     */
    public static String shortDueHash(Object value) {
        // The checked exception MessageDigest.getInstance can throw is passed through rethrow
        // unwrapped.
        try {
            if (value == null) {
                return null;
            }
            String normalized = value.toString();
            if (normalized == null) {
                return null;
            }
            if (StringsKt.isBlank(normalized)) {
                return null;
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = normalized.getBytes(Charsets.UTF_8);
            byte[] hashBytes = digest.digest(bytes);
            // Only the first eight digest bytes are hex-encoded.
            Collection firstBytes = CollectionsKt.emptyList();
            int length = hashBytes.length;
            // SHA-256 always yields 32 bytes, so this first branch is the one taken and exactly
            // eight bytes are kept.
            if (8 < length) {
                ArrayList list = new ArrayList<>(8);
                for (int index = 0; index < 8; index++) {
                    list.add(Byte.valueOf(hashBytes[index]));
                }
                firstBytes = list;
            } else if (length == 1) {
                firstBytes = CollectionsKt.listOf(hashBytes[0]);
            } else if (length != 0) {
                ArrayList list = new ArrayList<>(length);
                for (int index = 0; index < length; index++) {
                    list.add(Byte.valueOf(hashBytes[index]));
                }
                firstBytes = list;
            }
            // Empty separator, prefix and postfix with limit -1 join every kept byte into one
            // string, with ByteTransform turning each byte into text.
            return CollectionsKt.joinToString(
                    firstBytes,
                    "",
                    "",
                    "",
                    -1,
                    "...",
                    new ByteTransform()
            );
        } catch (Throwable error) {
            // rethrow throws the error itself, so this throw statement only satisfies the
            // compiler.
            throw rethrow(error);
        }
    }

    /**
     * Stores the deadline as one "|"-joined string over the six required keys, in the same order
     * as parseDeadline, with JoinTransform built on the deadline supplying the text for each key;
     * loadDeadline reads it back through DeadlineJson.parse.
     */
    public static void persistDeadline(LinkedHashMap deadline) {
        Context context = DeadlineScheduler.context;
        if (context != null) {
            context.getSharedPreferences("dewbu.ai_cycle_deadline", Context.MODE_PRIVATE)
                    .edit()
                    .putString("deadline", CollectionsKt.joinToString(
                            CollectionsKt.listOf(new String[]{
                                    "cycleId",
                                    "accountId",
                                    "deviceId",
                                    "nativeSessionId",
                                    "generation",
                                    "nextEvaluationAt"
                            }),
                            "|",
                            "",
                            "",
                            -1,
                            "...",
                            new JoinTransform(deadline)
                    ))
                    .apply();
        }
    }

    /**
     * nextEvaluationAt is not compared, so a deadline that only moves its time counts as the same
     * deadline.
     */
    public static boolean sameDeadline(Map deadline, Map previous) {
        if (previous == null) {
            return false;
        }
        List<String> keys = CollectionsKt.listOf(new String[]{"accountId", "deviceId", "nativeSessionId", "cycleId", "generation"});
        for (String key : keys) {
            // Values are compared as strings, so a generation of Integer 3 and Long 3 match as
            // "3", and two missing values match as "null".
            if (!String.valueOf(deadline.get(key)).equals(String.valueOf(previous.get(key)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The whole snapshot is taken under the lock so the pending id, time and emitted and
     * acknowledged ids come from one consistent moment; ids are hashed before they are logged.
     */
    public static Map diagnosticsSnapshot() {
        Map diagnostics;
        synchronized (lock) {
            Object pending = pendingDeadline;
            Object nextEvaluationAt = pending != null ? ((Map) pending).get("nextEvaluationAt") : null;
            Number nextEvaluationAtValue = nextEvaluationAt instanceof Number ? (Number) nextEvaluationAt : null;
            diagnostics = MapsKt.mapOf(
                    new Pair("pendingDueId", shortDueHash(dueIdOf((Map) pendingDeadline))),
                    new Pair(
                            "nextEvaluationAt",
                            nextEvaluationAtValue != null ? Long.valueOf(nextEvaluationAtValue.longValue()) : null
                    ),
                    new Pair("sinkPresent", Boolean.valueOf(sink != null)),
                    new Pair("emittedDueId", shortDueHash(emittedDueId)),
                    new Pair("acknowledgedDueId", shortDueHash(acknowledgedDueId))
            );
        }
        return diagnostics;
    }

    /**
     * Decides under the lock whether an event is due and which event to send, records it as
     * emitted and persists it, then calls the sink after releasing the lock. Returns true only
     * when the sink accepted an event; every other path logs a reason and returns false.
     */
    public final boolean emitIfDue(boolean reopenWindow) {
        Object[] delivery;
        synchronized (lock) {
            Object pending = pendingDeadline;
            if (pending == null) {
                logDiagnostic("emitIfDue", MapsKt.mapOf(
                        new Pair("reason", "tick_null_other"),
                        new Pair("pendingDueId", null)
                ));
                delivery = null;
            } else {
                Object nextEvaluationAt = ((Map) pending).get("nextEvaluationAt");
                Number nextEvaluationAtValue = nextEvaluationAt instanceof Number ? (Number)nextEvaluationAt : null;
                // -1 is only a placeholder; the null check on the next line returns before it is
                // used.
                long nextEvaluationAtMillis = nextEvaluationAtValue == null ? -1L : nextEvaluationAtValue.longValue();
                if (nextEvaluationAtValue == null) {
                    logDiagnostic("emitIfDue", MapsKt.mapOf(
                            new Pair("reason", "tick_null_other"),
                            new Pair("pendingDueId", shortDueHash(DeadlineJson.computeDueId((Map) pending)))
                    ));
                    delivery = null;
                } else if (nextEvaluationAtMillis > System.currentTimeMillis()) {
                    logDiagnostic("emitIfDue", MapsKt.mapOf(
                            new Pair("reason", "not_due"),
                            new Pair("pendingDueId", shortDueHash(DeadlineJson.computeDueId((Map) pending))),
                            new Pair("nextEvaluationAt", Long.valueOf(nextEvaluationAtMillis))
                    ));
                    delivery = null;
                } else {
                    DeliverySink sink = DeadlineScheduler.sink;
                    if (sink == null) {
                        logDiagnostic("emitIfDue", MapsKt.mapOf(
                                new Pair("reason", "sink_missing"),
                                new Pair("pendingDueId", shortDueHash(DeadlineJson.computeDueId((Map) pending))),
                                new Pair("nextEvaluationAt", Long.valueOf(nextEvaluationAtMillis)),
                                new Pair("sinkPresent", Boolean.FALSE)
                        ));
                        delivery = null;
                    } else {
                        // When the window is not being reopened, an emitted but unacknowledged due
                        // id is not delivered again, and an acknowledged one never is.
                        if (!reopenWindow && emittedDueId != null && !emittedDueId.equals(acknowledgedDueId)) {
                            logDiagnostic("emitIfDue", MapsKt.mapOf(
                                    new Pair("reason", "already_emitted_unacked"),
                                    new Pair("pendingDueId", shortDueHash(DeadlineJson.computeDueId((Map) pending))),
                                    new Pair("emittedDueId", shortDueHash(emittedDueId)),
                                    new Pair("acknowledgedDueId", shortDueHash(acknowledgedDueId))
                            ));
                            return false;
                        } else if (emittedDueId != null && emittedDueId.equals(acknowledgedDueId)) {
                            logDiagnostic("emitIfDue", MapsKt.mapOf(
                                    new Pair("reason", "already_acknowledged"),
                                    new Pair("pendingDueId", shortDueHash(DeadlineJson.computeDueId((Map) pending)))
                            ));
                            return false;
                        }

                        Map event;
                        // Replay applies only when reopening and a previous event was emitted but
                        // not acknowledged. A first emission, or a call with reopenWindow false,
                        // builds a fresh event from state instead.
                        if (reopenWindow && emittedEvent != null && emittedDueId != null
                                && !emittedDueId.equals(acknowledgedDueId)) {
                            Map stateEvent = null;
                            Map stateDeadline = state.deadline;
                            if (stateDeadline != null) {
                                String stateDueId = DeadlineJson.computeDueId(stateDeadline);
                                // The state deadline is used only when its computed id equals
                                // state.dueId and that id is not acknowledged; otherwise the
                                // stored emittedEvent is replayed.
                                if (Objects.equals(stateDueId, state.dueId)
                                        && !Objects.equals(state.acknowledgedDueId, stateDueId)) {
                                    stateEvent = MapsKt.plus(stateDeadline, new Pair("dueId", stateDueId));
                                }
                            }
                            event = stateEvent != null ? stateEvent : emittedEvent;
                        } else {
                            event = state.buildDeadlineEvent(System.currentTimeMillis());
                        }

                        if (event == null) {
                            logDiagnostic("emitIfDue", MapsKt.mapOf(
                                    new Pair("reason", "tick_null_other"),
                                    new Pair("pendingDueId", shortDueHash(DeadlineJson.computeDueId((Map) pending))),
                                    new Pair("nextEvaluationAt", Long.valueOf(nextEvaluationAtMillis))
                            ));
                            delivery = null;
                        } else {
                            Object rawDueId = event.get("dueId");
                            String dueId = rawDueId != null ? rawDueId.toString() : null;
                            // An event without a dueId is dropped without being logged.
                            if (dueId == null) {
                                delivery = null;
                            } else {
                                // The emitted id is recorded before delivery, so a delivery that
                                // fails still leaves it marked emitted and unacknowledged, and
                                // onAlarm's retry rules then apply.
                                emittedDueId = dueId;
                                emittedEvent = event;
                                Context context = DeadlineScheduler.context;
                                if (context != null) {
                                    SharedPreferences sharedPreferences = context.getSharedPreferences("dewbu.ai_cycle_deadline", Context.MODE_PRIVATE);
                                    if (sharedPreferences != null) {
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        if (editor != null) {
                                            SharedPreferences.Editor withEmitted = editor.putString("emitted_due_id", dueId);
                                            if (withEmitted != null) {
                                                SharedPreferences.Editor withoutAcknowledged =
                                                        withEmitted.remove("acknowledged_due_id");
                                                if (withoutAcknowledged != null) {
                                                    withoutAcknowledged.apply();
                                                }
                                            }
                                        }
                                    }
                                }

                                logDiagnostic("emitIfDue", MapsKt.mapOf(
                                        new Pair("reason", "emitted"),
                                        new Pair("pendingDueId", shortDueHash(dueId)),
                                        new Pair("nextEvaluationAt", Long.valueOf(nextEvaluationAtMillis)),
                                        new Pair("sinkPresent", Boolean.TRUE),
                                        new Pair("replayUnacknowledged", Boolean.valueOf(reopenWindow))
                                ));
                                // Sink and event are carried out of the synchronized block so the
                                // sink is called without holding the lock.
                                delivery = new Object[]{sink, event};
                            }
                        }
                    }
                }
            }
        }

        if (delivery == null) {
            return false;
        }

        DeliverySink sink = (DeliverySink)delivery[0];
        Map event = (Map) delivery[1];
        try {
            sink.deliver(event);
        } catch (Throwable error) {
            synchronized (lock) {
                // Cleared only if no other sink was registered while the delivery ran, so a newly
                // set sink is not removed.
                if (DeadlineScheduler.sink == sink) {
                    DeadlineScheduler.sink = null;
                }
            }
            logDiagnostic("delivery_result", MapsKt.mapOf(
                    new Pair("deliverySuccess", Boolean.FALSE),
                    new Pair("reason", "delivery_failed"),
                    new Pair("pendingDueId", shortDueHash(dueIdOf(event)))
            ));
            return false;
        }
        logDiagnostic("delivery_result", MapsKt.mapOf(
                new Pair("deliverySuccess", Boolean.TRUE),
                new Pair("reason", "delivered"),
                new Pair("pendingDueId", shortDueHash(dueIdOf(event)))
        ));
        return true;
    }

    /**
     * Builds an ordered record starting with event, process id, package name (or "unknown" with no
     * context) and engineIdentity, then adds the caller's fields, which replace any base key they
     * repeat.
     */
    public final void logDiagnostic(String event, Map extra) {
        Pair eventEntry = new Pair("event", event);
        Pair pidEntry = new Pair("processPid", Integer.valueOf(android.os.Process.myPid()));
        Context context = DeadlineScheduler.context;
        String processName = context != null ? context.getPackageName() : null;
        if (processName == null) {
            processName = "unknown";
        }
        Pair[] items = new Pair[4];
        items[0] = eventEntry;
        items[1] = pidEntry;
        items[2] = new Pair("processName", processName);
        items[3] = new Pair("engineIdentity", engineIdentity);

        LinkedHashMap jsonEvent = new LinkedHashMap<>(MapsKt.mapCapacity(4));
        MapsKt.putAll(jsonEvent, items);
        jsonEvent.putAll(extra);
        // A copy is taken so the posted task does not share the map built here.
        Map sanitized = MapsKt.toMap(jsonEvent);
        try {
            // Logging is posted to the dedicated diagnostics thread, so callers holding the lock
            // do not do the logging work themselves. A failure to post is dropped rather than
            // thrown.
            diagnosticsHandler.post(new MessageTask(this, sanitized));
        } catch (Throwable error) {
            ResultKt.createFailure(error);
        }
    }

    /**
     * Reads the persisted deadline, and when it differs from the pending one makes it pending and
     * rebuilds the emitted and acknowledged ids from preferences, then reschedules. When it equals
     * the pending deadline under sameDeadline, the ids and state are left as they are and only the
     * alarm is scheduled again.
     */
    public final void loadDeadline() {
        SharedPreferences sharedPreferences = context != null
                ? context.getSharedPreferences("dewbu.ai_cycle_deadline", Context.MODE_PRIVATE)
                : null;
        String persistedDeadline = sharedPreferences != null ? sharedPreferences.getString("deadline", null) : null;
        if (persistedDeadline == null) {
            return;
        }

        Map deadline = DeadlineJson.parse(persistedDeadline);
        if (deadline == null) {
            return;
        }
        if (pendingDeadline == null || !sameDeadline(deadline, (Map) pendingDeadline)) {
            // pendingDeadline is set before the checks below, so an early return leaves the new
            // deadline pending without scheduling it.
            pendingDeadline = deadline;
            // Parsed a second time so state.deadline is a separate map from pendingDeadline.
            Map timelineDeadline = DeadlineJson.parse(persistedDeadline);
            if (timelineDeadline == null) {
                return;
            }
            if (!DeadlineJson.isComplete(timelineDeadline)) {
                return;
            }
            state.deadline = timelineDeadline;
            // The state ids are reset first and restored below only when the persisted ids belong
            // to this deadline.
            state.dueId = null;
            state.acknowledgedDueId = null;
            String dueId = DeadlineJson.computeDueId(deadline);
            String emittedDueId = sharedPreferences != null ? sharedPreferences.getString("emitted_due_id", null) : null;
            String acknowledgedDueId = sharedPreferences != null
                    ? sharedPreferences.getString("acknowledged_due_id", null)
                    : null;
            // True only when the persisted emitted id is non-null and equal to this deadline's id.
            // Example: persisted "x" and computed "x" restores; persisted "x" and computed "y", or
            // none persisted, clears both ids.
            if ((emittedDueId == null ? dueId == null : emittedDueId.equals(dueId)) && dueId != null) {
                DeadlineScheduler.emittedDueId = dueId;
                emittedEvent = MapsKt.plus(deadline, new Pair("dueId", dueId));
                DeadlineScheduler.acknowledgedDueId =
                        acknowledgedDueId != null && acknowledgedDueId.equals(dueId) ? acknowledgedDueId : null;

                Map stateDeadline = state.deadline;
                String timelineDueId = stateDeadline != null ? DeadlineJson.computeDueId(stateDeadline) : null;
                boolean hasTimelineForPending = timelineDueId != null && dueId.equals(timelineDueId);
                if (hasTimelineForPending) {
                    state.dueId = timelineDueId;
                    state.acknowledgedDueId = acknowledgedDueId != null && acknowledgedDueId.equals(timelineDueId)
                            ? acknowledgedDueId
                            : null;
                }
            } else {
                DeadlineScheduler.emittedDueId = null;
                DeadlineScheduler.acknowledgedDueId = null;
                emittedEvent = null;
                // The persisted ids are cleared too, so the next load does not restore them for
                // the wrong deadline.
                clearPersistedDue();
            }
        }

        scheduleAlarm((Map) pendingDeadline);
    }

    /**
     * Sets up two triggers for the same time: a tick on mainHandler, which only runs while the
     * process lives, and a wake-up alarm through AlarmManager. Any previous tick is removed first,
     * so at most one tick from this method is waiting, and an invalid time removes the old tick
     * without posting a new one.
     */
    public final void scheduleAlarm(Map deadline) {
        ScheduledTick previousTick = scheduledTick;
        if (previousTick != null) {
            mainHandler.removeCallbacks(previousTick);
        }
        Object nextEvaluationAt = deadline.get("nextEvaluationAt");
        Number nextEvaluationAtValue = nextEvaluationAt instanceof Number ? (Number)nextEvaluationAt : null;
        long nextEvaluationAtMillis = nextEvaluationAtValue == null ? -1L : nextEvaluationAtValue.longValue();
        if (nextEvaluationAtValue == null) {
            logDiagnostic("schedule_result", MapsKt.mapOf(new Pair("result", "invalid_nextEvaluationAt")));
            return;
        }

        ScheduledTick tick = new ScheduledTick();
        scheduledTick = tick;
        // The delay is clamped at zero: with now at 10000 and nextEvaluationAt at 12500 the tick
        // waits 2500 ms, while a time already passed runs it at once.
        mainHandler.postDelayed(tick, Math.max(0L, nextEvaluationAtMillis - System.currentTimeMillis()));
        Context context = DeadlineScheduler.context;
        // The tick is already posted, so even without a context the in-process path still fires;
        // only the alarm is skipped.
        if (context == null) {
            logDiagnostic(
                    "schedule_result",
                    MapsKt.mapOf(
                            new Pair("result", "context_missing"),
                            new Pair("nextEvaluationAt", Long.valueOf(nextEvaluationAtMillis))
                    )
            );
            return;
        }

        Object alarmService = context.getSystemService("alarm");
        AlarmManager alarmManager = alarmService instanceof AlarmManager ? (AlarmManager) alarmService : null;
        if (alarmManager == null) {
            return;
        }
        try {
            // Uses the same PendingIntent as the retry in onAlarm, so this alarm replaces any
            // retry alarm still set.
            alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    nextEvaluationAtMillis,
                    buildPendingIntent(context)
            );
        } catch (Throwable error) {
            instance.logDiagnostic(
                    "schedule_result",
                    MapsKt.mapOf(
                            new Pair("result", "alarm_schedule_failed"),
                            new Pair("nextEvaluationAt", Long.valueOf(nextEvaluationAtMillis))
                    )
            );
            // Rethrown after logging; the tick posted above stays in place.
            throw error;
        }

        logDiagnostic(
                "schedule_result",
                MapsKt.mapOf(
                        new Pair("result", "scheduled"),
                        new Pair("nextEvaluationAt", Long.valueOf(nextEvaluationAtMillis)),
                        new Pair("pendingDueId", shortDueHash(dueIdOf((Map) pendingDeadline)))
                )
        );
    }

    // Rethrows checked exceptions without wrapping them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast makes the compiler treat the error as unchecked; the declared
        // RuntimeException is never returned, which lets callers write "throw rethrow(error)".
        throw (T) thrown;
    }
}
