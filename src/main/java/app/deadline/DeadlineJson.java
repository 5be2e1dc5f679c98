package app.deadline;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import joining.JoinTransform;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/** Reads back the persisted deadline, checks a deadline and gives its due id. */
public final class DeadlineJson {
    /**
     * Order matters: parse maps fields to keys by position, and computeDueId joins the values in
     * this order.
     */
    private static final List<String> KEYS = CollectionsKt.listOf(new String[]{
            "cycleId",
            "accountId",
            "deviceId",
            "nativeSessionId",
            "generation",
            "nextEvaluationAt"
    });

    private DeadlineJson() {
    }

    /**
     * Parses the six "|"-separated fields that persistDeadline writes, generation and
     * nextEvaluationAt as Long numbers. Any other text gives null.
     */
    public static Map parse(String text) {
        // Limit -1 keeps trailing empty fields, so text with an empty last field still splits into
        // six and is rejected by the number check instead.
        String[] fields = text.split("\\|", -1);
        if (fields.length != KEYS.size()) {
            return null;
        }
        LinkedHashMap<String, Object> deadline = new LinkedHashMap<>();
        try {
            for (int index = 0; index < fields.length; index++) {
                String key = KEYS.get(index);
                boolean numeric = key.equals("generation") || key.equals("nextEvaluationAt");
                // Example: "c|a|d|s|1|5" gives cycleId "c" through nativeSessionId "s", generation
                // 1L and nextEvaluationAt 5L; "first" as generation throws and the whole text
                // gives null.
                deadline.put(key, numeric ? Long.valueOf(fields[index]) : fields[index]);
            }
        } catch (NumberFormatException error) {
            return null;
        }
        return deadline;
    }

    /** True when all six keys hold a value that is not blank, and nextEvaluationAt is a number. */
    public static boolean isComplete(Map deadline) {
        for (String key : KEYS) {
            Object value = deadline.get(key);
            if (value == null || StringsKt.isBlank(value.toString())) {
                return false;
            }
        }
        // parse always yields a Long here; the check matters for maps built elsewhere.
        return deadline.get("nextEvaluationAt") instanceof Number;
    }

    /** The deadline's due id: its six values joined as persistDeadline joins them. */
    public static String computeDueId(Map deadline) {
        // Limit -1 means no truncation. A missing key joins as "null", so the id is still
        // produced.
        return CollectionsKt.joinToString(KEYS, "|", "", "", -1, "...", new JoinTransform(deadline));
    }
}
