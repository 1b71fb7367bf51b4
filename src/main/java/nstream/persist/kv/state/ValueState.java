/*
 * Holds one stored value in an atomically swapped wrapper. Each write that is not transient
 * reports the Recon-encoded size of the new value to the owning StoreState, so the write counts
 * toward the next commit.
 */
package nstream.persist.kv.state;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.cache.ValueBackingStore;

import swim.api.store.StoreException;
import swim.recon.Recon;
import swim.structure.Value;

public final class ValueState extends StateBase implements ValueBackingStore {

  private static final
  AtomicReferenceFieldUpdater<ValueState, FlaggedValue>
      VALUE = AtomicReferenceFieldUpdater.newUpdater(ValueState.class,
                                                     FlaggedValue.class, "value");

  private final long id;

  private final StoreState owner;

  private volatile FlaggedValue value;

  public ValueState(StoreState owner, long id, Value value) {
    this.owner = owner;
    this.id = id;
    VALUE.set(this, new FlaggedValue(value));
  }

  @Override
  public Value get() {
    return VALUE.get(this).value;
  }

  @Override
  public Value set(Value newValue) {
    // A null value is stored as extant, so get never returns null for a written value.
    newValue = Objects.requireNonNullElseGet(newValue, Value::extant);
    final FlaggedValue prev = VALUE.getAndSet(this, new FlaggedValue(newValue));
    if (!isTransient()) {
      try {
        // When the owner is already closed the new value has been swapped in but not recorded, and
        // the checked failure surfaces as an unchecked StoreException.
        owner.valueUpdated(id, Recon.sizeOf(newValue));
      } catch (PersistenceException ex) {
        throw new StoreException(ex);
      }
    }
    return prev.value;
  }

  @Override
  public void close() {
    // nop
  }

  Value consume() {
    return VALUE.get(this).consume();
  }
}
