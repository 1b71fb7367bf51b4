/*
 * Drains the queued dirty value lanes, then the dirty map changesets, into a Batch in queue order.
 * It stops once the next entry would push the running size past a limit. The queues and store maps
 * come from the constructor, and entries left in the queues are picked up by the next prepareBatch
 * call.
 */
package nstream.persist.kv.state;

import java.util.ArrayDeque;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.Batch;

import swim.collections.HashTrieMap;
import swim.structure.Value;

public class BatchAssembler {

  private final HashTrieMap<Long, ValueState> valueStores;
  private final HashTrieMap<Long, MapState> mapStores;
  private final ArrayDeque<IdWithSize> dirtyValues;
  private final ArrayDeque<IdWithChangeSet> dirtyMaps;

  BatchAssembler(HashTrieMap<Long, ValueState> valueStores,
                 HashTrieMap<Long, MapState> mapStores,
                 ArrayDeque<IdWithSize> dirtyValues,
                 ArrayDeque<IdWithChangeSet> dirtyMaps) {
    this.valueStores = valueStores;
    this.mapStores = mapStores;
    this.dirtyValues = dirtyValues;
    this.dirtyMaps = dirtyMaps;
  }

  /**
   * Return value indicates if entries were left out of the provided {@code Batch} to keep it
   * within the maximum size.
   */
  public boolean prepareBatch(Batch batch, long maxBatchSize) throws PersistenceException {
    long batchSize = 0L;
    IdWithSize entry;
    while ((entry = dirtyValues.poll()) != null) {
      // The batchSize > 0 test lets the first entry through even if it alone exceeds maxBatchSize,
      // so an oversized entry cannot stall the queue; with max 100, a first entry of 150 is
      // written, while entries of 60 then 50 stop after the 60.
      if (batchSize > 0 && (batchSize + entry.size > maxBatchSize)) {
        // Putting the entry back at the head keeps queue order for the next call.
        dirtyValues.addFirst(entry);
        return true;
      } else {
        final ValueState store = valueStores.get(entry.laneId);
        // A lane missing from the store map is dropped without counting its size.
        if (store != null) {
          batchSize += entry.size;
          final Value value = store.consume();
          // A null from consume writes nothing, but the entry's size has still been counted.
          if (value != null) {
            batch.putValue(entry.laneId, Ser.writeValue(value));
          }
        }
      }
    }
    IdWithChangeSet mapEntry;
    while ((mapEntry = dirtyMaps.poll()) != null) {
      final long laneId = mapEntry.laneId;
      final MapChangeset changeset = mapEntry.changeset;
      final long size = changeset.getCommitSize();

      if (batchSize > 0 && (batchSize + size > maxBatchSize)) {
        dirtyMaps.addFirst(mapEntry);
        return true;
      } else {
        final MapState store = mapStores.get(laneId);
        if (store != null) {
          batchSize += size;
          // The clear is written before the key changes so that keys recorded after the clear
          // survive it.
          if (changeset.isCleared()) {
            batch.clearMap(laneId);
          }
          for (Value key : changeset.keys()) {
            // Values are read from the live map at assembly time, so a key missing now, whether
            // removed or cut by a prefix operation, is written as a removal.
            Value value = store.get(key);
            if (value == null) {
              batch.removeMapEntry(laneId, Ser.writeValue(key));
            } else {
              batch.putMapEntry(laneId, Ser.writeValue(key), Ser.writeValue(value));
            }
          }
        }
      }
    }
    return false;
  }

}
