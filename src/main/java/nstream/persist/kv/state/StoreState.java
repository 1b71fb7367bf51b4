/*
 * Tracks the value and map states opened on a store, keyed by id, and collects their pending
 * changes along with a running estimate of how many bytes the next commit will write. Value and
 * map states call back into valueUpdated, mapKeyUpdated and mapCleared. Each of these adjusts
 * commitSize and asks the commit predicate whether the registered CommitTrigger should fire. The
 * commit task drains the pending changes through takePending, or through takeFinal on the last
 * pass, and gets back a BatchAssembler. After takeFinal the dirty-value map is null, so later
 * value updates and drains throw. shutdown hands a latch to the trigger and waits for it, logging
 * each step.
 */
package nstream.persist.kv.state;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import nstream.persist.api.PersistenceException;
import nstream.persist.kv.commit.CommitPredicate;
import nstream.persist.kv.task.CommitTrigger;

import swim.collections.BTree;
import swim.collections.HashTrieMap;
import swim.structure.Value;

/**
 * Representation of the current state of a data store.
 * This class manages the consumer of write events from value state and
 * map state consumers on the data store.
 */
public class StoreState {

  /**
   * The raw Class cast is needed because Java has no class literal for a parameterized type; every
   * updater below follows the same copy-on-write compare-and-set pattern on its volatile field.
   */
  private static final
  AtomicReferenceFieldUpdater<StoreState, HashTrieMap<Long, ValueState>>
      VALUE_STATES = AtomicReferenceFieldUpdater.newUpdater(StoreState.class,
                                                            (Class) HashTrieMap.class,
                                                            "valueStates");
  private static final
  AtomicReferenceFieldUpdater<StoreState, HashTrieMap<Long, MapState>> MAP_STATES
      = AtomicReferenceFieldUpdater.newUpdater(StoreState.class,
                                               (Class) HashTrieMap.class,
                                               "mapStates");

  private static final
  AtomicReferenceFieldUpdater<StoreState, HashTrieMap<Long, Long>> DIRTY_VALUES
      = AtomicReferenceFieldUpdater.newUpdater(StoreState.class,
                                               (Class) HashTrieMap.class,
                                               "dirtyValues");

  private static final AtomicLongFieldUpdater<StoreState>
      COMMIT_SIZE = AtomicLongFieldUpdater.newUpdater(StoreState.class, "commitSize");


  private volatile
  HashTrieMap<Long, ValueState> valueStates = HashTrieMap.empty();

  private volatile
  HashTrieMap<Long, MapState> mapStates = HashTrieMap.empty();

  /**
   * Maps each value id to the size of its latest pending write, so repeated writes to one id
   * replace its count instead of adding to it; null once takeFinal has run.
   */
  private volatile
  HashTrieMap<Long, Long> dirtyValues = HashTrieMap.empty();

  /**
   * Bookkeeping for map changes; each update or clear returns the change it makes to the commit
   * size.
   */
  private final MapChangesets dirtyMaps;

  /**
   * Null until setTaskRef is called and again after shutdown; checkCommit does nothing while it is
   * null.
   */
  private volatile CommitTrigger taskRef;

  private final CommitPredicate commitPred;

  /**
   * Grows as changes are recorded and shrinks by the sizes taken in each takePending call.
   */
  private volatile long commitSize;

  public StoreState(CommitPredicate commitPred) {
    this.dirtyMaps = new MapChangesets();
    this.taskRef = null;
    this.commitPred = Objects.requireNonNull(commitPred);
    this.commitSize = 0L;
  }

  public void setTaskRef(CommitTrigger taskRef) {
    this.taskRef = taskRef;
  }

  /**
   * If a state for the id already exists it is returned and the one built above is discarded, so
   * the first opener's initial value wins; the compare-and-set retries if another thread changed
   * the map in between.
   */
  public ValueState openValueState(long id, Value value) {
    final ValueState state = new ValueState(this, id, value);
    HashTrieMap<Long, ValueState> oldMap;
    HashTrieMap<Long, ValueState> newMap;
    do {
      oldMap = VALUE_STATES.get(this);
      final ValueState existing = oldMap.get(id);
      if (existing != null) {
        return existing;
      } else {
        newMap = oldMap.updated(id, state);
      }
    } while (!VALUE_STATES.compareAndSet(this, oldMap, newMap));
    return state;
  }

  public MapState openMapState(long id, BTree<Value, Value> contents) {
    final MapState state = new MapState(this, id, contents);
    HashTrieMap<Long, MapState> oldMap;
    HashTrieMap<Long, MapState> newMap;
    do {
      oldMap = MAP_STATES.get(this);
      final MapState existing = oldMap.get(id);
      if (existing != null) {
        return existing;
      } else {
        newMap = oldMap.updated(id, state);
      }
    } while (!MAP_STATES.compareAndSet(this, oldMap, newMap));
    return state;
  }

  /**
   * Records only the latest size per id and adds just the difference to commitSize: if the id
   * already has 28 recorded and the new entry is 38, commitSize grows by 10.
   */
  void valueUpdated(long id, long size)
      throws PersistenceException {
    // Adds the size of the id key, e.g. a 20-byte value counts as 28.
    size += StoreConstants.ID_KEY_SIZE;
    HashTrieMap<Long, Long> oldMap;
    HashTrieMap<Long, Long> newMap;
    long oldSize;
    do {
      oldMap = DIRTY_VALUES.get(this);
      // A null map means takeFinal has already drained the store for the last time.
      if (oldMap == null) {
        throw new PersistenceException("The store has been closed.");
      }
      oldSize = oldMap.getOrDefault(id, 0L);
      newMap = oldMap.updated(id, size);
    } while (!DIRTY_VALUES.compareAndSet(this, oldMap, newMap));
    // The size difference is applied only after the compare-and-set succeeds, so it is taken from
    // the snapshot that was actually replaced.
    COMMIT_SIZE.addAndGet(this, size - oldSize);
    if (newMap != oldMap) {
      checkCommit();
    }
  }

  void mapKeyUpdated(long id, long epoch, Value key, long valueSize)
      throws PersistenceException {
    // MapChangesets works out the delta for this key within the given epoch, and that delta is
    // added to the running total.
    long commitDelta = dirtyMaps.update(id, epoch, key, valueSize);
    COMMIT_SIZE.addAndGet(this, commitDelta);
    checkCommit();
  }

  void mapCleared(long id, long epoch) throws PersistenceException {
    long commitDelta = dirtyMaps.clear(id, epoch);
    COMMIT_SIZE.addAndGet(this, commitDelta);
    checkCommit();
  }

  /**
   * Swaps the dirty-value map for an empty one, or for null when closing, so writes made after the
   * swap belong to the next batch. The swap happens in the same step as the read. The sizes taken
   * are subtracted from commitSize: with commitSize 100, values sized 28 and 38 and one map
   * changeset sized 20, the delta is -86, and 14 remains for changes recorded concurrently.
   */
  private BatchAssembler takePending(boolean close) throws PersistenceException {
    HashTrieMap<Long, Long> valRepl = close ? null : HashTrieMap.empty();
    HashTrieMap<Long, Long> values = DIRTY_VALUES.getAndSet(this, valRepl);
    if (values == null) {
      throw new PersistenceException("Already closed.");
    }
    // Snapshots of all registered states are passed on with the changed ids.
    HashTrieMap<Long, ValueState> valueStores = VALUE_STATES.get(this);

    HashMap<Long, MapChangeset> maps = close ? dirtyMaps.close() : dirtyMaps.consume();
    HashTrieMap<Long, MapState> mapStores = MAP_STATES.get(this);

    ArrayDeque<IdWithSize> changedValues = new ArrayDeque<>();
    ArrayDeque<IdWithChangeSet> changedMaps = new ArrayDeque<>();

    long delta = 0;
    for (Map.Entry<Long, Long> entry: values.entrySet()) {
      Long key = entry.getKey();
      Long size = entry.getValue();
      delta -= size;
      changedValues.add(new IdWithSize(key, size));
    }

    for (Map.Entry<Long, MapChangeset> entry: maps.entrySet()) {
      Long id = entry.getKey();
      MapChangeset changeset = entry.getValue();
      delta -= changeset.getCommitSize();
      changedMaps.add(new IdWithChangeSet(id, changeset));
    }

    COMMIT_SIZE.addAndGet(this, delta);
    return new BatchAssembler(valueStores, mapStores, changedValues, changedMaps);
  }

  public BatchAssembler takePending() throws PersistenceException {
    return takePending(false);
  }

  public BatchAssembler takeFinal() throws PersistenceException {
    return takePending(true);
  }


  /**
   * The trigger is read once into a local, so shutdown clearing taskRef between the null check and
   * the call cannot lead to a null dereference.
   */
  private void checkCommit() {
    final CommitTrigger trigger = taskRef;
    if (trigger != null) {
      final long commitSize = COMMIT_SIZE.get(this);
      if (commitPred.triggerCommit(commitSize)) {
        trigger.trigger();
      }
    }
  }

  /**
   * A log that can't be opened is dropped, so the final commit still runs.
   */
  private static OutputStream openLog(File file) {
    try {
      return new FileOutputStream(file);
    } catch (IOException e) {
      return OutputStream.nullOutputStream();
    }
  }

  /**
   * Returns true at once when no trigger is registered or when the trigger rejects the latch.
   * Otherwise it waits up to timeoutMillis for the latch and returns false on timeout. The log is
   * opened through openLog, so an unwritable file only silences the messages. IOException can
   * arise only from closing the log and is wrapped unchecked.
   */
  public boolean shutdown(long timeoutMillis) throws InterruptedException {
    File file = new File("/tmp/shutdown.log");
    try (OutputStream os = openLog(file)) {
      try (PrintWriter writer = new PrintWriter(os)) {
        writer.println("Shutting down state.");

        if (taskRef == null) {
          writer.println("No task ref.");
          return true;
        } else {
          writer.println("Registering latch.");
          try {
            final CountDownLatch latch = new CountDownLatch(1);
            if (taskRef.shutdown(latch)) {
              writer.println("Awaiting latch.");
              final boolean result;
              try {
                // Cleared before waiting, so updates arriving during shutdown no longer cue the
                // task.
                taskRef = null;
                result = latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
                writer.println("Got result: " + result);
                return result;
              } catch (Throwable t) {
                writer.println("Awaiting latch failed.");
                t.printStackTrace(writer);
                // Interruption while waiting is logged and then rethrown to the caller.
                throw t;
              }
            } else {
              writer.println("Latch rejected.");
              taskRef = null;
              return true;
            }
          } catch (Throwable t) {
            writer.println("Registering latch failed.");
            t.printStackTrace(writer);
            throw t;
          }
        }
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
