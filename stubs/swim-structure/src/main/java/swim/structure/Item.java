package swim.structure;

/**
 * Stand-in for the host platform's structure item: a slot or a value. Items are totally ordered,
 * first by kind and then by content, and are equal when that order finds no difference.
 */
public abstract class Item implements Comparable<Item> {

  Item() {}

  public abstract Value toValue();

  /**
   * Position of this item's kind in the order.
   */
  abstract int rank();

  /**
   * Compares this item with one of the same rank.
   */
  abstract int compareSame(Item other);

  @Override
  public final int compareTo(Item other) {
    final int order = Integer.compare(rank(), other.rank());
    return order != 0 ? order : compareSame(other);
  }

  @Override
  public final boolean equals(Object other) {
    return other instanceof Item && compareTo((Item) other) == 0;
  }

  @Override
  public abstract int hashCode();

  /**
   * Returns the item's Recon text.
   */
  @Override
  public abstract String toString();

}
