package m2;

public final class s_2 {
    private s_2() {
    }

    /** Reports an error that the caller swallows; it never throws. */
    public static void c(Throwable error) {
        error.printStackTrace();
    }
}
