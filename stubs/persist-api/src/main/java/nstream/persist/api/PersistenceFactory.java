package nstream.persist.api;

import nstream.persist.api.cache.PersistenceApi;

import swim.concurrent.Stage;
import swim.structure.Value;

/**
 * Stand-in for the host platform's persistence service, which the host finds by name through
 * ServiceLoader.
 */
public interface PersistenceFactory {

  String getName();

  PersistenceApi openPersistenceStore(String storeName, Value config, Stage stage)
      throws PersistenceException;

}
