package swim.structure;

/**
 * Stand-in for the host platform's slot: a keyed item of a record.
 */
public final class Slot extends Item {

  private final String key;
  private final Value value;

  private Slot(String key, Value value) {
    this.key = key;
    this.value = value;
  }

  public static Slot of(String key, Value value) {
    return new Slot(key, value);
  }

  public static Slot of(String key, long value) {
    return new Slot(key, Num.from(value));
  }

  public static Slot of(String key, String value) {
    return new Slot(key, Text.from(value));
  }

  /**
   * Gives a String key, unlike the platform slot, whose key is a Value.
   */
  String key() {
    return key;
  }

  @Override
  public Value toValue() {
    return value;
  }

  @Override
  int rank() {
    return 5;
  }

  @Override
  int compareSame(Item other) {
    final Slot that = (Slot) other;
    final int order = key.compareTo(that.key);
    return order != 0 ? order : value.compareTo(that.value);
  }

  @Override
  public int hashCode() {
    return 31 * key.hashCode() + value.hashCode();
  }

  /**
   * Writes the key bare when it is an identifier other than a keyword, else quoted.
   */
  @Override
  public String toString() {
    final boolean bare = key.matches("[A-Za-z_][A-Za-z0-9_]*") && !"extant".equals(key);
    return (bare ? key : Text.quote(key)) + ':' + value;
  }

}
