package nstream.persist.api.cache;

import swim.structure.Value;

/**
 * Stand-in for the host platform's store behind a value lane.
 */
public interface ValueBackingStore {

  Value get();

  /**
   * Returns the previous value.
   */
  Value set(Value value);

  void close();

  boolean isTransient();

  void setIsTransient(boolean transientFlag);

}
