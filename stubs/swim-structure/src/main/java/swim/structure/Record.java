package swim.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import swim.util.Builder;

/**
 * Part of the structure stand-in: a record of slots and values, written as {@code {a:1,"x"}}.
 */
final class Record extends Value {

  private final List<Item> items;

  private Record(List<Item> items) {
    this.items = items;
  }

  /**
   * Returns the first slot with this key, or null.
   */
  private Item slot(String key) {
    for (final Item item : items) {
      if (item instanceof Slot && ((Slot) item).key().equals(key)) {
        return item;
      }
    }
    return null;
  }

  @Override
  public Value get(String key) {
    final Item slot = slot(key);
    return slot == null ? absent() : slot.toValue();
  }

  @Override
  public boolean containsKey(String key) {
    return slot(key) != null;
  }

  @Override
  int rank() {
    return 4;
  }

  @Override
  int compareSame(Item other) {
    final List<Item> those = ((Record) other).items;
    for (int i = 0; i < items.size() && i < those.size(); i += 1) {
      final int order = items.get(i).compareTo(those.get(i));
      if (order != 0) {
        return order;
      }
    }
    return Integer.compare(items.size(), those.size());
  }

  @Override
  public int hashCode() {
    return items.hashCode();
  }

  @Override
  public String toString() {
    return items.stream().map(Item::toString).collect(Collectors.joining(",", "{", "}"));
  }

  /**
   * Collects items into a record; an absent value adds nothing, as it would write no text.
   */
  static final class RecordBuilder implements Builder<Item, Value> {

    private final List<Item> items = new ArrayList<>();

    @Override
    public boolean add(Item item) {
      return item != Atom.ABSENT && items.add(item);
    }

    @Override
    public Value bind() {
      return new Record(List.copyOf(items));
    }

  }

}
