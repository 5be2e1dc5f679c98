package m2;

import java.util.function.Function;

public final class g_2 {
    private g_2() {
    }

    /**
     * Joins each element's transform with the separator between prefix and postfix. Bit 2 of the
     * mask marks the prefix as not given and bit 4 the postfix: each is then empty.
     */
    public static String U(Iterable elements, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Function<Object, ? extends CharSequence> transform, int mask) {
        StringBuilder text = new StringBuilder((mask & 2) != 0 ? "" : prefix);
        boolean first = true;
        for (Object element : elements) {
            if (!first) {
                text.append(separator);
            }
            first = false;
            text.append(transform.apply(element));
        }
        return text.append((mask & 4) != 0 ? "" : postfix).toString();
    }
}
