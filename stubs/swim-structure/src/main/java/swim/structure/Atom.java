package swim.structure;

/**
 * Part of the structure stand-in: the absent and extant values; absent is written as no text at all.
 */
final class Atom extends Value {

  static final Atom ABSENT = new Atom(0, "");
  static final Atom EXTANT = new Atom(1, "extant");

  private final int rank;
  private final String text;

  private Atom(int rank, String text) {
    this.rank = rank;
    this.text = text;
  }

  @Override
  int rank() {
    return rank;
  }

  @Override
  int compareSame(Item other) {
    return 0;
  }

  @Override
  public int hashCode() {
    return rank;
  }

  @Override
  public String toString() {
    return text;
  }

}
