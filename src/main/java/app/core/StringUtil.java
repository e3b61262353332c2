package app.core;

/**
 * Placeholder for the program's hidden string table: the table and its decoder are not part of
 * this code, so lookup gives a marker made from the id instead of the real text.
 */
public final class StringUtil {
  public static String lookup(final int id) {
    // Never null: id 2 gives [string 2].
    return "[string " + id + "]";
  }
}
