package sink;

import java.util.Map;

/** Takes each due deadline event. The app's engine side implements it and sets DeadlineScheduler.sink. */
public interface DeliverySink {
    /**
     * The event is the deadline plus "dueId". If deliver throws, the scheduler clears sink.
     */
    void deliver(Map event);
}
