package m2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import l2.d_2;

/** Map helpers over {@link d_2} pairs. */
public final class r_2 {
    private r_2() {
    }

    /** The map capacity that holds the expected number of entries without growing. */
    public static int e0(int expectedSize) {
        return expectedSize < 3 ? expectedSize + 1 : (int) (expectedSize / 0.75F + 1.0F);
    }

    /** A map of the one pair. */
    public static Map f0(d_2 pair) {
        return Collections.singletonMap(pair.i, pair.j);
    }

    /** A map of the pairs, in their order. */
    public static Map g0(d_2... pairs) {
        LinkedHashMap map = new LinkedHashMap<>(e0(pairs.length));
        j0(map, pairs);
        return map;
    }

    /** A new map of the map's entries plus the pair. */
    public static Map i0(Map map, d_2 pair) {
        LinkedHashMap result = new LinkedHashMap<>(map);
        result.put(pair.i, pair.j);
        return result;
    }

    /** Puts each pair into the map. */
    public static void j0(Map map, d_2[] pairs) {
        for (d_2 pair : pairs) {
            map.put(pair.i, pair.j);
        }
    }

    /** A copy of the map. */
    public static Map l0(Map map) {
        return new LinkedHashMap<>(map);
    }
}
