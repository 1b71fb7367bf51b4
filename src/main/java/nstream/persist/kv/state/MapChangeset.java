/*
 * Immutable record of the keys of one map lane changed since the last consume, with a running byte
 * size used for commit decisions. Each operation returns a new instance, or this one when nothing
 * changes, so MapChangesets can swap it by compare-and-set. An epoch makes operations issued
 * before a clear drop out.
 */
package nstream.persist.kv.state;

import java.util.Collection;
import java.util.Objects;

import swim.collections.HashTrieMap;
import swim.recon.Recon;
import swim.structure.Value;

public final class MapChangeset {

  private final long currentEpoch;
  private final boolean cleared;
  private final long totalSize;
  /**
   * Maps each changed key to the last value size recorded for it; removals are recorded with size
   * 0.
   */
  private final HashTrieMap<Value, Long> keys;

  private MapChangeset(long currentEpoch,
                       boolean cleared,
                       HashTrieMap<Value, Long> keys,
                       long totalSize) {
    this.currentEpoch = currentEpoch;
    this.cleared = cleared;
    this.keys = keys;
    this.totalSize = totalSize;
  }

  public MapChangeset(long currentEpoch) {
    this.currentEpoch = currentEpoch;
    this.cleared = false;
    this.keys = HashTrieMap.empty();
    this.totalSize = 0L;
  }

  public MapChangeset added(long epoch, Value key, long valueSize) {
    if (epoch < currentEpoch) {
      return this; // This operation has been superseded by a clear and is no longer relevant
    } else {
      final long delta;
      final Long oldSize = keys.get(key);
      if (oldSize == null) {
        // A new key counts its own Recon size plus the value size; key size 5 and value size 20
        // adds 25, and a later update of that key to size 30 adds only 10.
        delta = Recon.sizeOf(key) + valueSize;
      } else if (valueSize == oldSize) {
        // Returning the same instance gives a delta of zero in MapChangesets.
        return this;
      } else {
        delta = valueSize - oldSize;
      }
      return new MapChangeset(currentEpoch,
                              cleared,
                              keys.updated(key, valueSize),
                              totalSize + delta);
    }
  }

  public MapChangeset cleared(long epoch) {
    if (epoch < currentEpoch) {
      return this; // This operation has been superseded by a clear and is no longer relevant
    } else {
      // A clear drops all recorded keys and sizes and adopts the clear's epoch, so later adds
      // carrying an older epoch are ignored.
      return new MapChangeset(epoch, true, HashTrieMap.empty(), 0L);
    }
  }

  public boolean isCleared() {
    return this.cleared;
  }

  public Collection<Value> keys() {
    return keys.keySet();
  }

  public long getCommitSize() {
    return totalSize;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    MapChangeset that = (MapChangeset) o;
    return currentEpoch == that.currentEpoch && cleared == that.cleared &&
        totalSize == that.totalSize && Objects.equals(keys, that.keys);
  }

  @Override
  public int hashCode() {
    return Objects.hash(currentEpoch, cleared, totalSize, keys);
  }

}
