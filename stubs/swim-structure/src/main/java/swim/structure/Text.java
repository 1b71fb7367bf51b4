package swim.structure;

/**
 * Stand-in for the host platform's text value; written as a quoted string.
 */
public final class Text extends Value {

  private final String value;

  private Text(String value) {
    this.value = value;
  }

  public static Text from(String value) {
    return new Text(value);
  }

  /**
   * Text holding a whole number gives that number.
   */
  @Override
  public long longValue(long defaultValue) {
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }

  @Override
  public String stringValue(String defaultValue) {
    return value;
  }

  @Override
  int rank() {
    return 3;
  }

  @Override
  int compareSame(Item other) {
    return value.compareTo(((Text) other).value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  /**
   * Quotes the string, escaping quotes and backslashes with a backslash.
   */
  static String quote(String value) {
    return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
  }

  @Override
  public String toString() {
    return quote(value);
  }

}
