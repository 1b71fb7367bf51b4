package nstream.persist.api.cache;

import nstream.persist.api.PersistenceException;

/**
 * Stand-in for the host platform's open persistence store.
 */
public interface PersistenceApi {

  NodePersistenceApi forNode(String node);

  /**
   * Flushes all pending changes and closes the store.
   */
  void close() throws PersistenceException;

}
