package m2;

import java.util.Collections;
import java.util.List;

public final class o_2 {
    /** The empty list. */
    public static final List i = Collections.emptyList();

    private o_2() {
    }
}
