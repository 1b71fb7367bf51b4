package nstream.persist.api.kv;

import nstream.persist.api.PersistenceException;

/**
 * Stand-in for the host platform's iterator over a map lane's stored entries.
 */
public interface MapIterator extends AutoCloseable {

  boolean hasCurrent();

  /**
   * Clears both buffers, writes the current key and value, and flips them for reading; when one
   * does not fit, reports which, and the size it needs where that is known.
   */
  IterationStatus current(KeyValueBuffers buffers) throws PersistenceException;

  void advance() throws PersistenceException;

  @Override
  void close();

}
