package m2;

import java.util.Arrays;
import java.util.List;

public final class h_2 {
    private h_2() {
    }

    /** The array as a list. */
    public static <T> List<T> K(T[] array) {
        return Arrays.asList(array);
    }
}
