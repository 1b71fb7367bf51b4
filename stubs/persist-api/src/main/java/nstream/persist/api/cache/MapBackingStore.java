package nstream.persist.api.cache;

import java.util.Map;

import swim.collections.BTree;
import swim.structure.Value;
import swim.util.OrderedMapCursor;

/**
 * Stand-in for the host platform's store behind a map lane, ordered by key.
 */
public interface MapBackingStore {

  /**
   * Returns the previous value, or null.
   */
  Value put(Value key, Value value);

  Value remove(Object key);

  Value get(Object key);

  void clear();

  /**
   * Keeps the first n entries.
   */
  void takePrefix(int n);

  /**
   * Removes the first n entries.
   */
  void dropPrefix(int n);

  int size();

  Value firstKey();

  Value firstValue();

  Value lastKey();

  Value lastValue();

  Map.Entry<Value, Value> nextEntry(Value key);

  Value nextKey(Value key);

  Value nextValue(Value key);

  Map.Entry<Value, Value> previousEntry(Value key);

  Value previousKey(Value key);

  Value previousValue(Value key);

  OrderedMapCursor<Value, Value> iterator();

  BTree<Value, Value> snapshot();

  void close();

  boolean isTransient();

  void setIsTransient(boolean transientFlag);

}
