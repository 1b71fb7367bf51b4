/*
 * Lets a store be switched into transient mode and queried for it.
 */
package nstream.persist.kv.state;

public interface BackingStore {

  boolean isTransient();

  void setIsTransient(boolean transientFlag);

}
