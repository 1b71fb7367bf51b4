package swim.structure;

import swim.util.Builder;

/**
 * Stand-in for the host platform's structure value: absent, extant, number, text or record.
 */
public abstract class Value extends Item {

  Value() {}

  public static Value absent() {
    return Atom.ABSENT;
  }

  public static Value extant() {
    return Atom.EXTANT;
  }

  /**
   * Returns a builder whose bind gives a record of the added items.
   */
  public static Builder<Item, Value> builder() {
    return new Record.RecordBuilder();
  }

  /**
   * Returns the value of the first slot with this key, or absent.
   */
  public Value get(String key) {
    return absent();
  }

  public boolean containsKey(String key) {
    return false;
  }

  public long longValue(long defaultValue) {
    return defaultValue;
  }

  public String stringValue(String defaultValue) {
    return defaultValue;
  }

  /**
   * Values are immutable, so committing returns the value itself.
   */
  public Value commit() {
    return this;
  }

  @Override
  public Value toValue() {
    return this;
  }

}
