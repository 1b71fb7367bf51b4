package nstream.persist.api.kv;

import nstream.persist.api.PersistenceException;

/**
 * Stand-in for the host platform's write batch: changes take effect in order and all at once on
 * commit; closing without a commit discards them.
 */
public interface Batch extends AutoCloseable {

  void putValue(long id, ValueConsumer value) throws PersistenceException;

  void putMapEntry(long id, ValueConsumer key, ValueConsumer value) throws PersistenceException;

  void removeMapEntry(long id, ValueConsumer key) throws PersistenceException;

  void clearMap(long id) throws PersistenceException;

  void commit() throws PersistenceException;

  @Override
  void close();

}
