package app.deadline;

import java.util.Map;

import l2.d_2;
import m2.r_2;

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
        if (!(nextEvaluationAt instanceof Number) || ((Number) nextEvaluationAt).longValue() > nowMillis) {
            return null;
        }
        dueId = DeadlineJson.computeDueId(current);
        return r_2.i0(current, new d_2("dueId", dueId));
    }
}
