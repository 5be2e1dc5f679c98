package tasks;

import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

import alarm.AlarmAttempt;
import app.deadline.DeadlineScheduler;

/** Either runs an alarm hand-off again, or writes one diagnostic as a JSON line to the log. */
public final class MessageTask implements Runnable {
    private final AlarmAttempt attempt;
    private final Map diagnostic;

    public MessageTask(AlarmAttempt attempt) {
        this.attempt = attempt;
        this.diagnostic = null;
    }

    public MessageTask(DeadlineScheduler scheduler, Map diagnostic) {
        this.attempt = null;
        this.diagnostic = diagnostic;
    }

    @Override
    public void run() {
        if (attempt != null) {
            // Re-entering onAlarm with the same attempt keeps its firstAttemptAt.
            DeadlineScheduler.onAlarm(attempt);
        } else {
            // One JSON line per diagnostic under this tag; the tests parse these lines back.
            Log.i("AiCycleDeadline", new JSONObject(diagnostic).toString());
        }
    }
}
