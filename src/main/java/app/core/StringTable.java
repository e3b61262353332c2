package app.core;

/**
 * Ids of the hidden strings that DnsMessage prints in its verbose output.
 */
public final class StringTable {
  /**
   * lookup makes each id a marker, so SEPARATOR shows as [string 0].
   */
  public static final int SEPARATOR = 0;
  public static final int OFFSET_LABEL = 1;
  public static final int RECORD_LABEL = 2;
}
