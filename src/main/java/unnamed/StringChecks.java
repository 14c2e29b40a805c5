/*
 * Checks whether a string is blank, counting null as blank.
 */
package unnamed;

public final class StringChecks {
    private StringChecks() {
    }

    /** Returns true when the text is null, empty or whitespace only. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
