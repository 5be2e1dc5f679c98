package app.deadline;

/** The in-process tick: delivers the pending deadline when it is due. */
public final class ScheduledTick implements Runnable {
    @Override
    public void run() {
        // The returned flag is not needed here; a tick that delivers nothing just ends.
        DeadlineScheduler.instance.emitIfDue(false);
    }
}
