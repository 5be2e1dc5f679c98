package hashing;

import kotlin.jvm.functions.Function1;

/** Maps a byte to its two lowercase hex digits. */
public final class ByteTransform implements Function1<Object, CharSequence> {
    @Override
    public CharSequence invoke(Object value) {
        // Byte is signed, but %02x prints it unsigned: (byte) -1 gives "ff".
        return String.format("%02x", (Byte) value);
    }
}
