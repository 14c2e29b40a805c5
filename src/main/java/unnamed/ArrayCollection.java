/*
 * Presents a String array as a read-only collection: iteration goes through a fixed-size list view
 * of the array, and the size is the array's length.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;

/** A read-only collection over an array, its items in the array's order. */
public final class ArrayCollection extends AbstractCollection<String> {
    private final String[] values;

    /** The id names the variant; 0, the only one this app has, is the plain array. */
    public ArrayCollection(int id, String[] values) {
        // The array is kept, not copied, so later writes to it show through the collection.
        this.values = values;
    }

    @Override
    public Iterator<String> iterator() {
        return Arrays.asList(values).iterator();
    }

    @Override
    public int size() {
        return values.length;
    }
}
