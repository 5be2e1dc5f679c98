package m2;

import java.util.Collection;

public final class i_2 {
    private i_2() {
    }

    /** The collection's size, or 10 when the size is not known. */
    public static int N(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
