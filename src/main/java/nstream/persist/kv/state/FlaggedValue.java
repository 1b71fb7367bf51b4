/*
 * Wraps a value so that it can be taken at most once, even across threads.
 */
package nstream.persist.kv.state;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import swim.structure.Value;

final class FlaggedValue {

  private static final AtomicIntegerFieldUpdater<FlaggedValue> FLAGGED =
      AtomicIntegerFieldUpdater.newUpdater(FlaggedValue.class, "flagged");

  final Value value;
  private volatile int flagged;

  FlaggedValue(Value value) {
    this.value = value;
    this.flagged = 0;
  }

  Value consume() {
    // Only the first caller flips the flag from 0 to 1 and gets the value; every later call
    // returns null.
    if (FLAGGED.compareAndSet(this, 0, 1)) {
      return value;
    } else {
      return null;
    }
  }

}
