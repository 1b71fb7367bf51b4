/*
 * Live in-memory contents of one persisted map lane, held as an immutable MapStateInner that is
 * swapped by compare-and-set so writers never lock. Each mutation retries until its swap wins.
 * Unless the store is flagged transient, it then reports the affected keys, value sizes and the
 * snapshot's epoch to the owning StoreState, so they join the next commit. Reads go straight to
 * the BTree of the current snapshot.
 */
package nstream.persist.kv.state;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.cache.MapBackingStore;

import swim.api.store.StoreException;
import swim.collections.BTree;
import swim.recon.Recon;
import swim.structure.Value;
import swim.util.OrderedMapCursor;

public class MapState extends StateBase implements MapBackingStore {

  private static final AtomicReferenceFieldUpdater<MapState, MapStateInner> CONTENTS =
      AtomicReferenceFieldUpdater.newUpdater(MapState.class, MapStateInner.class, "contents");

  private final long id;
  private final StoreState owner;
  /**
   * Replaced whole on each change and never altered in place.
   */
  private volatile MapStateInner contents;

  /**
   * Starts at epoch 0 with no tombstones.
   */
  public MapState(StoreState owner, long id, BTree<Value, Value> contents) {
    this.owner = owner;
    this.id = id;
    this.contents = new MapStateInner(contents);
  }

  @Override
  public Value put(Value key, Value newValue) {
    key = Objects.requireNonNull(key).commit();
    // A null value is stored as Value.extant(), and both key and value are committed before use.
    newValue = Objects.requireNonNullElseGet(newValue, Value::extant).commit();

    Value prev;
    MapStateInner oldInner, newInner;
    // prev is read from the same snapshot the swap replaces, so the returned previous value
    // belongs to the update that won.
    do {
      oldInner = CONTENTS.get(this);
      prev = oldInner.getMap().get(key);
      newInner = oldInner.updated(key, newValue);
    } while (!CONTENTS.compareAndSet(this, oldInner, newInner));

    // An identical snapshot means nothing changed, so nothing is reported.
    if (!isTransient() && newInner != oldInner) {
      try {
        // Sending the snapshot's epoch lets MapChangeset drop this change if a clear has overtaken
        // it.
        owner.mapKeyUpdated(id, newInner.getEpoch(), key, Recon.sizeOf(newValue));
      } catch (PersistenceException e) {
        // Persistence failures are rethrown wrapped in the unchecked StoreException.
        throw new StoreException(e);
      }
    }
    return prev;
  }

  @Override
  public Value remove(Object key) {
    // Only Value keys are committed and looked up.
    if (key instanceof Value) {
      final Value typedKey = ((Value) key).commit();

      Value prev;
      MapStateInner oldInner, newInner;
      do {
        oldInner = CONTENTS.get(this);
        prev = oldInner.getMap().get(typedKey);
        // An absent key returns before any swap or report.
        if (prev == null) {
          return null;
        } else {
          newInner = oldInner.removed(typedKey);
        }
      } while (!CONTENTS.compareAndSet(this, oldInner, newInner));

      if (!isTransient() && newInner != oldInner) {
        try {
          // A size of 0 records the removal; the batch writer then finds the key missing and
          // deletes it.
          owner.mapKeyUpdated(id, newInner.getEpoch(), typedKey, 0L);
        } catch (PersistenceException e) {
          throw new StoreException(e);
        }
      }

      return prev;
    } else {
      return null; // keys of any other type can never be present
    }
  }

  /**
   * Each clear moves to a new epoch and is reported whenever the store is not transient, even on
   * an empty map, which discards key changes pending from the older epoch.
   */
  public void clear() {
    MapStateInner oldInner, newInner;
    do {
      oldInner = CONTENTS.get(this);
      newInner = oldInner.cleared();
    } while (!CONTENTS.compareAndSet(this, oldInner, newInner));

    if (!isTransient()) {
      try {
        owner.mapCleared(id, newInner.getEpoch());
      } catch (PersistenceException e) {
        throw new StoreException(e);
      }
    }
  }

  /**
   * Keeps the first n entries in key order and removes the rest; n at or above the size changes
   * nothing.
   */
  public void takePrefix(int n) {
    ArrayList<Value> removed = new ArrayList<>(n);
    MapStateInner oldInner, newInner;
    do {
      // Emptied on each attempt because a failed swap may already have filled it.
      removed.clear();
      oldInner = CONTENTS.get(this);
      newInner = oldInner.taken(n, removed);
    } while (!CONTENTS.compareAndSet(this, oldInner, newInner));

    if (!isTransient()) {
      try {
        for (Value key : removed) {
          // Each removed key is reported as a removal with size 0.
          owner.mapKeyUpdated(id, newInner.getEpoch(), key, 0L);
        }
      } catch (PersistenceException e) {
        throw new StoreException(e);
      }
    }
  }

  /**
   * Removes the first n entries in key order; n of 0 changes nothing.
   */
  public void dropPrefix(int n) {
    ArrayList<Value> removed = new ArrayList<>(n);
    MapStateInner oldInner, newInner;
    do {
      removed.clear();
      oldInner = CONTENTS.get(this);
      newInner = oldInner.dropped(n, removed);
    } while (!CONTENTS.compareAndSet(this, oldInner, newInner));

    if (!isTransient()) {
      try {
        for (Value key : removed) {
          owner.mapKeyUpdated(id, newInner.getEpoch(), key, 0L);
        }
      } catch (PersistenceException e) {
        throw new StoreException(e);
      }
    }
  }

  /**
   * Each read takes a fresh snapshot, so consecutive reads may see different states.
   */
  public boolean isEmpty() {
    return CONTENTS.get(this).getMap().isEmpty();
  }

  public int size() {
    return CONTENTS.get(this).getMap().size();
  }

  public boolean containsKey(Object key) {
    return CONTENTS.get(this).getMap().containsKey(key);
  }

  public boolean containsValue(Object value) {
    return CONTENTS.get(this).getMap().containsValue(value);
  }

  public int indexOf(Object key) {
    return CONTENTS.get(this).getMap().indexOf(key);
  }

  @Override
  public Value get(Object key) {
    return CONTENTS.get(this).getMap().get(key);
  }

  public Map.Entry<Value, Value> getEntry(Object key) {
    return CONTENTS.get(this).getMap().getEntry(key);
  }

  public Map.Entry<Value, Value> getIndex(int index) {
    return CONTENTS.get(this).getMap().getIndex(index);
  }

  public Map.Entry<Value, Value> firstEntry() {
    return CONTENTS.get(this).getMap().firstEntry();
  }

  @Override
  public Value firstKey() {
    return CONTENTS.get(this).getMap().firstKey();
  }

  @Override
  public Value firstValue() {
    return CONTENTS.get(this).getMap().firstValue();
  }

  public Map.Entry<Value, Value> lastEntry() {
    return CONTENTS.get(this).getMap().lastEntry();
  }

  @Override
  public Value lastKey() {
    return CONTENTS.get(this).getMap().lastKey();
  }

  @Override
  public Value lastValue() {
    return CONTENTS.get(this).getMap().lastValue();
  }

  @Override
  public Map.Entry<Value, Value> nextEntry(Value key) {
    return CONTENTS.get(this).getMap().nextEntry(key);
  }

  @Override
  public Value nextKey(Value key) {
    return CONTENTS.get(this).getMap().nextKey(key);
  }

  @Override
  public Value nextValue(Value key) {
    return CONTENTS.get(this).getMap().nextValue(key);
  }

  @Override
  public Map.Entry<Value, Value> previousEntry(Value key) {
    return CONTENTS.get(this).getMap().previousEntry(key);
  }

  @Override
  public Value previousKey(Value key) {
    return CONTENTS.get(this).getMap().previousKey(key);
  }

  @Override
  public Value previousValue(Value key) {
    return CONTENTS.get(this).getMap().previousValue(key);
  }

  @Override
  public OrderedMapCursor<Value, Value> iterator() {
    return CONTENTS.get(this).getMap().iterator();
  }

  public Comparator<? super Value> comparator() {
    return CONTENTS.get(this).getMap().comparator();
  }

  @Override
  public BTree<Value, Value> snapshot() {
    return CONTENTS.get(this).getMap();
  }

  public void close() {

  }
}
