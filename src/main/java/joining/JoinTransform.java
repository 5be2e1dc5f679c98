package joining;

import java.util.Map;
import kotlin.jvm.functions.Function1;

/** Maps a key to the deadline's value under that key, as text. */
public final class JoinTransform implements Function1<Object, CharSequence> {
    private final Map deadline;

    public JoinTransform(Map deadline) {
        this.deadline = deadline;
    }

    @Override
    public CharSequence invoke(Object key) {
        // A missing key gives the text "null", not an empty string.
        return String.valueOf(deadline.get(key));
    }
}
