package joining;

import java.util.Map;
import java.util.function.Function;

/** Maps a key to the deadline's value under that key, as text. */
public final class JoinTransform implements Function<Object, CharSequence> {
    private final Map deadline;

    /** @param kind the transform's id at its call site; 3 is the only one, key to value */
    public JoinTransform(int kind, Map deadline) {
        this.deadline = deadline;
    }

    @Override
    public CharSequence apply(Object key) {
        return String.valueOf(deadline.get(key));
    }
}
