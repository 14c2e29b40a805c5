/*
 * Builds maps that keep insertion order, so a printed map lists its keys in the order the entries
 * were given.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {
    private MapUtils() {
    }

    /** Returns a map of the given entries that keeps their order; a later key replaces an earlier one. */
    public static Map<String, Object> mapOf(KeyValue... entries) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (KeyValue entry : entries) {
            // A repeated key keeps its first position in the order but takes the later value.
            map.put(entry.key, entry.value);
        }
        return map;
    }
}
