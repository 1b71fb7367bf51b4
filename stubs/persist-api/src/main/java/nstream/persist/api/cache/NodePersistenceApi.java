package nstream.persist.api.cache;

import nstream.persist.api.PersistenceException;

/**
 * Stand-in for the host platform's per-node persistence: opens a node's lane stores.
 */
public interface NodePersistenceApi {

  ValueBackingStore openValueStore(String lane) throws PersistenceException;

  MapBackingStore openMapStore(String lane) throws PersistenceException;

}
