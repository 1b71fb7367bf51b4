/*
 * Immutable snapshot of a map lane, made of its ordered contents, a tombstone set of removed keys,
 * and an epoch counter raised by each clear. Every operation returns a new snapshot, or this same
 * instance when nothing changes, which MapState uses to skip reporting.
 */
package nstream.persist.kv.state;

import java.util.ArrayList;

import swim.collections.BTree;
import swim.collections.HashTrieSet;
import swim.structure.Value;

class MapStateInner {

  private final long epoch;
  private final BTree<Value, Value> contents;
  /**
   * A key stays tombstoned until it is written again, and removing a tombstoned key is a no-op.
   */
  private final HashTrieSet<Value> tombstones;


  private MapStateInner(long epoch,
                       BTree<Value, Value> contents,
                       HashTrieSet<Value> tombstones) {
    this.epoch = epoch;
    this.contents = contents;
    this.tombstones = tombstones;
  }

  MapStateInner(BTree<Value, Value> contents) {
    this.epoch = 0L;
    this.contents = contents;
    this.tombstones = HashTrieSet.empty();
  }

  public MapStateInner updated(Value key, Value value) {
    final BTree<Value, Value> newContents = contents.updated(key, value);
    final HashTrieSet<Value> newTombstones = tombstones.removed(key);
    if (newContents == contents && newTombstones == tombstones) {
      return this;
    } else {
      return new MapStateInner(epoch, newContents, newTombstones);
    }
  }

  public MapStateInner removed(Value key) {
    if (tombstones.contains(key)) {
      return this;
    } else {
      final BTree<Value, Value> newContents = contents.removed(key);
      final HashTrieSet<Value> newTombstones = tombstones.added(key);
      return new MapStateInner(epoch, newContents, newTombstones);
    }
  }

  /**
   * With size 5 and n 2, drop(2) gives the last 3 entries, which are tombstoned and listed, and
   * take(2) keeps the first 2.
   */
  public MapStateInner taken(int n, ArrayList<Value> removedKeys) {
    int size = contents.size();
    if (n >= size) {
      return this;
    } else {
      BTree<Value, Value> removed = contents.drop(n);
      BTree<Value, Value> newContents = contents.take(n);
      HashTrieSet<Value> newTombstones = tombstones.added(removed.keySet());
      removedKeys.addAll(removed.keySet());
      return new MapStateInner(epoch, newContents, newTombstones);
    }
  }

  public MapStateInner dropped(int n, ArrayList<Value> removedKeys) {
    // Any n above 0 builds a new snapshot, even if nothing is removed.
    if (n == 0) {
      return this;
    } else {
      BTree<Value, Value> removed = contents.take(n);
      BTree<Value, Value> newContents = contents.drop(n);
      HashTrieSet<Value> newTombstones = tombstones.added(removed.keySet());
      removedKeys.addAll(removed.keySet());
      return new MapStateInner(epoch, newContents, newTombstones);
    }
  }

  public MapStateInner cleared() {
    // The raised epoch makes MapChangeset ignore changes stamped with the old one, and tombstones
    // start empty.
    return new MapStateInner(epoch + 1L, BTree.empty(), HashTrieSet.empty());
  }

  public BTree<Value, Value> getMap() {
    return contents;
  }

  public long getEpoch() {
    return this.epoch;
  }

}
