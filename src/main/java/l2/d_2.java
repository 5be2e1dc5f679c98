package l2;

/** A pair of values: {@code i} is the first, {@code j} the second. */
public final class d_2 {
    public final Object i;
    public final Object j;

    public d_2(Object i, Object j) {
        this.i = i;
        this.j = j;
    }
}
