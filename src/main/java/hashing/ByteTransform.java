package hashing;

import java.util.function.Function;

/** Maps a byte to its two lowercase hex digits. */
public final class ByteTransform implements Function<Object, CharSequence> {
    /** @param kind the transform's id at its call site; 28 is the only one, byte to hex */
    public ByteTransform(int kind) {
    }

    @Override
    public CharSequence apply(Object value) {
        return String.format("%02x", (Byte) value);
    }
}
