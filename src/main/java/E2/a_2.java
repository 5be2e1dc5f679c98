package E2;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class a_2 {
    /** The UTF-8 charset. */
    public static final Charset a = StandardCharsets.UTF_8;

    private a_2() {
    }
}
