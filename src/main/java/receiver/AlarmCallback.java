package receiver;

/** Ends the broadcast that the receiver holds open for one alarm hand-off. */
public interface AlarmCallback {
    /**
     * The receiver passes PendingResult.finish, which must run exactly once.
     */
    void finish();
}
