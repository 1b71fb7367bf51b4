/*
 * Tracks a MapChangeset per map lane id for concurrent writers and hands the accumulated sets to a
 * committer. The shared field holds an immutable map from lane id to AtomicReference. Writers
 * compare-and-set either the outer map, for a new lane, or that lane's reference, and update and
 * clear return the change in commit size. consume swaps in an empty map and detaches the old
 * references; close swaps in null, and a null map makes update and clear throw
 * PersistenceException.
 */
package nstream.persist.kv.state;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.function.UnaryOperator;

import nstream.persist.api.PersistenceException;

import swim.collections.HashTrieMap;
import swim.structure.Value;

public class MapChangesets {

  private static final AtomicReferenceFieldUpdater<MapChangesets,
      HashTrieMap<Long, AtomicReference<MapChangeset>>> CHANGESETS =
          AtomicReferenceFieldUpdater.newUpdater(MapChangesets.class, (Class) HashTrieMap.class,
                                                 "changesets");

  private volatile HashTrieMap<Long, AtomicReference<MapChangeset>> changesets =
      HashTrieMap.empty();

  /**
   * Applies op in a compare-and-set loop on one lane's reference and returns the size delta;
   * Long.MIN_VALUE signals that consume or close detached the reference, telling the caller to
   * retry against the current map.
   */
  private static long withChangeset(AtomicReference<MapChangeset> changeset,
                                    UnaryOperator<MapChangeset> op) {
    MapChangeset oldChangeset, newChangeset;
    do {
      oldChangeset = changeset.get();
      if (oldChangeset == null) {
        return Long.MIN_VALUE;
      } else {
        newChangeset = op.apply(oldChangeset);
      }
    } while (!changeset.compareAndSet(oldChangeset, newChangeset));
    return newChangeset.getCommitSize() - oldChangeset.getCommitSize();
  }

  private static long updateChangeset(AtomicReference<MapChangeset> changeset,
                                      long epoch,
                                      Value key,
                                      long valueSize) {
    return withChangeset(changeset, oldChangeSet -> oldChangeSet.added(epoch, key, valueSize));
  }

  private static long clearChangeset(AtomicReference<MapChangeset> changeset, long epoch) {
    return withChangeset(changeset, oldChangeSet -> oldChangeSet.cleared(epoch));
  }

  /**
   * Nulling each reference as it is collected means a writer reaching it afterwards sees null and
   * retries on the new map, so each change lands either in the returned set or in the next one.
   */
  private static HashMap<Long, MapChangeset>
  toMap(HashTrieMap<Long, AtomicReference<MapChangeset>> oldChangesets) throws PersistenceException {
    if (oldChangesets == null) {
      throw new PersistenceException("Already closed.");
    } else {
      HashMap<Long, MapChangeset> consumed = new HashMap<>(oldChangesets.size());
      for (Map.Entry<Long, AtomicReference<MapChangeset>> entry : oldChangesets.entrySet()) {
        consumed.put(entry.getKey(), entry.getValue().getAndSet(null));
      }
      return consumed;
    }
  }

  public HashMap<Long, MapChangeset> consume() throws PersistenceException {
    final HashTrieMap<Long, AtomicReference<MapChangeset>> oldChangesets =
        CHANGESETS.getAndSet(this, HashTrieMap.empty());
    return toMap(oldChangesets);
  }

  public HashMap<Long, MapChangeset> close() throws PersistenceException {
    final HashTrieMap<Long, AtomicReference<MapChangeset>> oldChangesets =
        CHANGESETS.getAndSet(this, null);
    return toMap(oldChangesets);
  }

  /**
   * Returns the change in pending commit size for lane id; for a lane with no changeset yet, this
   * is the new changeset's full size.
   */
  public long update(long id, long epoch, Value key, long valueSize) throws PersistenceException {
    boolean done;
    long delta;
    do {
      final HashTrieMap<Long, AtomicReference<MapChangeset>> oldChangesets = CHANGESETS.get(this);
      if (oldChangesets == null) {
        throw new PersistenceException("Already closed.");
      } else {
        final AtomicReference<MapChangeset> changeset = oldChangesets.get(id);
        if (changeset == null) {
          MapChangeset newChangeset = new MapChangeset(epoch).added(epoch, key, valueSize);
          final HashTrieMap<Long, AtomicReference<MapChangeset>> newChangesets =
              oldChangesets.updated(id, new AtomicReference<>(newChangeset));
          // A failed swap means another writer replaced the map; the loop rereads it and may then
          // find this lane's reference.
          done = CHANGESETS.compareAndSet(this, oldChangesets, newChangesets);
          delta = newChangeset.getCommitSize();
        } else {
          delta = updateChangeset(changeset, epoch, key, valueSize);
          // MIN_VALUE means the reference was detached mid-update, so the loop starts over with
          // the fresh map.
          done = delta != Long.MIN_VALUE;
        }
      }
    } while (!done);
    return delta;
  }

  public long clear(long id, long epoch) throws PersistenceException {
    boolean done;
    long delta;
    do {
      final HashTrieMap<Long, AtomicReference<MapChangeset>> oldChangesets = CHANGESETS.get(this);
      if (oldChangesets == null) {
        throw new PersistenceException("Already closed.");
      } else {
        final AtomicReference<MapChangeset> changeset = oldChangesets.get(id);
        if (changeset == null) {
          // A first operation that is a clear records a cleared changeset of size 0, so the batch
          // still clears the stored map.
          MapChangeset newChangeset = new MapChangeset(epoch).cleared(epoch);
          final HashTrieMap<Long, AtomicReference<MapChangeset>> newChangesets =
              oldChangesets.updated(id, new AtomicReference<>(newChangeset));
          done = CHANGESETS.compareAndSet(this, oldChangesets, newChangesets);
          delta = newChangeset.getCommitSize();
        } else {
          delta = clearChangeset(changeset, epoch);
          done = delta != Long.MIN_VALUE;
        }
      }
    } while (!done);
    return delta;
  }

}
