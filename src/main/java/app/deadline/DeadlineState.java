package app.deadline;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** The timeline state: the deadline, the due id it last raised and the one acknowledged. */
public final class DeadlineState {
    public Map deadline;
    public String dueId;
    public String acknowledgedDueId;

    /**
     * When the deadline is due at nowMillis, records its due id and returns the deadline plus
     * "dueId"; otherwise null.
     */
    public Map buildDeadlineEvent(long nowMillis) {
        Map current = deadline;
        Object nextEvaluationAt = current != null ? current.get("nextEvaluationAt") : null;
        // A missing or non-numeric nextEvaluationAt counts as not due; due includes exactly
        // nowMillis.
        if (!(nextEvaluationAt instanceof Number) || ((Number) nextEvaluationAt).longValue() > nowMillis) {
            return null;
        }
        dueId = DeadlineJson.computeDueId(current);
        // plus returns a new map, so deadline itself never gains a dueId key.
        return MapsKt.plus(current, new Pair("dueId", dueId));
    }
}
