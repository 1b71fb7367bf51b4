package nstream.persist.api.kv;

import java.nio.ByteBuffer;

import nstream.persist.api.PersistenceException;

/**
 * Stand-in for the host platform's open key-value store.
 */
public interface KvStoreApi {

  /**
   * Returns the lane's id: the same for the same node and lane, also after a restart.
   */
  long laneId(String node, String lane) throws PersistenceException;

  /**
   * Returns the lane's stored value ready to read, or null when it has none; the buffer may be
   * null.
   */
  ByteBuffer getValue(long id, ByteBuffer buffer) throws PersistenceException;

  /**
   * Iterates the entries of one map lane.
   */
  MapIterator getMap(long id) throws PersistenceException;

  Batch createBatch();

  void close();

}
