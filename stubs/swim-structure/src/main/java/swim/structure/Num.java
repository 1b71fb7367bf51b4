/*
 * Holds only a long in this stub, unlike the platform's Num, which also holds floating-point
 * numbers.
 */
package swim.structure;

/**
 * Stand-in for the host platform's number value, holding a whole number.
 */
public final class Num extends Value {

  private final long value;

  private Num(long value) {
    this.value = value;
  }

  public static Num from(long value) {
    return new Num(value);
  }

  @Override
  public long longValue(long defaultValue) {
    return value;
  }

  @Override
  int rank() {
    return 2;
  }

  @Override
  int compareSame(Item other) {
    return Long.compare(value, ((Num) other).value);
  }

  @Override
  public int hashCode() {
    return Long.hashCode(value);
  }

  @Override
  public String toString() {
    return Long.toString(value);
  }

}
