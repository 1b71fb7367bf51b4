/*
 * Holds the transient flag, updated atomically, which subclasses check to skip reporting changes
 * for persistence.
 */
package nstream.persist.kv.state;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public abstract class StateBase implements BackingStore {

  private static final int TRANSIENT = 1;

  private static final AtomicIntegerFieldUpdater<StateBase> FLAGS =
      AtomicIntegerFieldUpdater.newUpdater(StateBase.class, "flags");

  /**
   * Bit field; only the TRANSIENT bit is used.
   */
  private volatile int flags = 0;

  @Override
  public boolean isTransient() {
    return (FLAGS.get(this) & TRANSIENT) != 0;
  }

  @Override
  public void setIsTransient(boolean flag) {
    // accumulateAndGet applies the change atomically, so concurrent calls cannot lose an update.
    final int mask = flag ? TRANSIENT : ~TRANSIENT;
    // Set the bit with OR, clear it with AND against the inverted mask.
    FLAGS.accumulateAndGet(this, mask, flag ? (f, m) -> f | m : (f, m) -> f & m);
  }

}
