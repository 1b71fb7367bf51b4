package swim.collections;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import swim.util.OrderedMapCursor;

/**
 * Stand-in for the host platform's immutable B-tree: a map sorted by the keys' natural order,
 * held in sorted arrays that each change copies. Every change returns a new tree.
 */
public final class BTree<K, V> {

  private static final BTree<Object, Object> EMPTY = new BTree<>(new Object[0], new Object[0]);

  private final Object[] keys;
  private final Object[] values;

  private BTree(Object[] keys, Object[] values) {
    this.keys = keys;
    this.values = values;
  }

  @SuppressWarnings("unchecked")
  public static <K, V> BTree<K, V> empty() {
    return (BTree<K, V>) EMPTY;
  }

  public static <K, V> BTree<K, V> from(Map<? extends K, ? extends V> map) {
    final TreeMap<Object, Object> sorted = new TreeMap<>(map);
    return new BTree<>(sorted.keySet().toArray(), sorted.values().toArray());
  }

  /**
   * Returns the key's index, or (-(insertion point) - 1) when the key is missing.
   */
  private int search(Object key) {
    return Arrays.binarySearch(keys, key);
  }

  /**
   * Returns this tree when the key already maps to an equal value.
   */
  public BTree<K, V> updated(K key, V value) {
    final int index = search(key);
    if (index >= 0) {
      if (Objects.equals(values[index], value)) {
        return this;
      }
      final Object[] newValues = values.clone();
      newValues[index] = value;
      return new BTree<>(keys, newValues);
    }
    final int at = -index - 1;
    return new BTree<>(inserted(keys, at, key), inserted(values, at, value));
  }

  private static Object[] inserted(Object[] array, int at, Object element) {
    final Object[] copy = new Object[array.length + 1];
    System.arraycopy(array, 0, copy, 0, at);
    copy[at] = element;
    System.arraycopy(array, at, copy, at + 1, array.length - at);
    return copy;
  }

  public BTree<K, V> removed(Object key) {
    final int index = search(key);
    if (index < 0) {
      return this;
    }
    return new BTree<>(without(keys, index), without(values, index));
  }

  private static Object[] without(Object[] array, int index) {
    final Object[] copy = new Object[array.length - 1];
    System.arraycopy(array, 0, copy, 0, index);
    System.arraycopy(array, index + 1, copy, index, copy.length - index);
    return copy;
  }

  /**
   * Keeps the first n entries.
   */
  public BTree<K, V> take(int n) {
    final int end = Math.max(0, Math.min(n, keys.length));
    return new BTree<>(Arrays.copyOf(keys, end), Arrays.copyOf(values, end));
  }

  /**
   * Removes the first n entries.
   */
  public BTree<K, V> drop(int n) {
    final int start = Math.max(0, Math.min(n, keys.length));
    return new BTree<>(Arrays.copyOfRange(keys, start, keys.length),
                       Arrays.copyOfRange(values, start, values.length));
  }

  /**
   * Returns the keys in order.
   */
  @SuppressWarnings("unchecked")
  public Set<K> keySet() {
    return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList((K[]) keys)));
  }

  public int size() {
    return keys.length;
  }

  public boolean isEmpty() {
    return keys.length == 0;
  }

  @SuppressWarnings("unchecked")
  public V get(Object key) {
    final int index = search(key);
    return index >= 0 ? (V) values[index] : null;
  }

  public boolean containsKey(Object key) {
    return search(key) >= 0;
  }

  public boolean containsValue(Object value) {
    return Arrays.asList(values).contains(value);
  }

  /**
   * Returns the key's index, or a negative number when the key is missing.
   */
  public int indexOf(Object key) {
    return search(key);
  }

  public Map.Entry<K, V> getEntry(Object key) {
    return getIndex(search(key));
  }

  /**
   * Returns the entry at this index, or null when there is none.
   */
  @SuppressWarnings("unchecked")
  public Map.Entry<K, V> getIndex(int index) {
    if (index < 0 || index >= keys.length) {
      return null;
    }
    return Map.entry((K) keys[index], (V) values[index]);
  }

  private static <T> T keyOf(Map.Entry<T, ?> entry) {
    return entry == null ? null : entry.getKey();
  }

  private static <T> T valueOf(Map.Entry<?, T> entry) {
    return entry == null ? null : entry.getValue();
  }

  public Map.Entry<K, V> firstEntry() {
    return getIndex(0);
  }

  public K firstKey() {
    return keyOf(firstEntry());
  }

  public V firstValue() {
    return valueOf(firstEntry());
  }

  public Map.Entry<K, V> lastEntry() {
    return getIndex(keys.length - 1);
  }

  public K lastKey() {
    return keyOf(lastEntry());
  }

  public V lastValue() {
    return valueOf(lastEntry());
  }

  /**
   * Returns the entry with the least key above the given one, or null.
   */
  public Map.Entry<K, V> nextEntry(K key) {
    final int index = search(key);
    return getIndex(index >= 0 ? index + 1 : -index - 1);
  }

  public K nextKey(K key) {
    return keyOf(nextEntry(key));
  }

  public V nextValue(K key) {
    return valueOf(nextEntry(key));
  }

  /**
   * Returns the entry with the greatest key below the given one, or null.
   */
  public Map.Entry<K, V> previousEntry(K key) {
    final int index = search(key);
    return getIndex(index >= 0 ? index - 1 : -index - 2);
  }

  public K previousKey(K key) {
    return keyOf(previousEntry(key));
  }

  public V previousValue(K key) {
    return valueOf(previousEntry(key));
  }

  public OrderedMapCursor<K, V> iterator() {
    return new OrderedMapCursor<>() {
      private int index;

      @Override
      public boolean hasNext() {
        return index < keys.length;
      }

      @Override
      public Map.Entry<K, V> next() {
        final Map.Entry<K, V> entry = getIndex(index);
        if (entry == null) {
          throw new NoSuchElementException();
        }
        index += 1;
        return entry;
      }
    };
  }

  /**
   * Returns null: keys are in their natural order.
   */
  public Comparator<? super K> comparator() {
    return null;
  }

}
