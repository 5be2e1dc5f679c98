package joining;

import java.util.Map;
import kotlin.jvm.functions.Function1;

/** Maps a key to the deadline's value under that key, as text. */
public final class JoinTransform implements Function1<Object, CharSequence> {
    private final Map deadline;

    /** @param kind the transform's id at its call site; 3 is the only one, key to value */
    public JoinTransform(int kind, Map deadline) {
        this.deadline = deadline;
    }

    @Override
    public CharSequence invoke(Object key) {
        return String.valueOf(deadline.get(key));
    }
}
