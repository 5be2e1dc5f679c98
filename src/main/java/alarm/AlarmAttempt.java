package alarm;

import receiver.AlarmCallback;

/** One alarm hand-off, retried by DeadlineScheduler.onAlarm until it is finished. */
public final class AlarmAttempt {
    /**
     * Set once the hand-off has ended; onAlarm stops retrying it from then on.
     */
    public boolean finished;
    /** Uptime millis of the first try; null until then. */
    public Long firstAttemptAt;
    public String finishReason;
    public final AlarmCallback callback;

    public AlarmAttempt(AlarmCallback callback) {
        this.callback = callback;
    }
}
