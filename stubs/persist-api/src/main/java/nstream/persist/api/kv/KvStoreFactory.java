package nstream.persist.api.kv;

import nstream.persist.api.PersistenceException;

import swim.concurrent.Stage;
import swim.structure.Value;

/**
 * Stand-in for the host platform's key-value store service, found through ServiceLoader.
 */
public interface KvStoreFactory {

  String getName();

  KvStoreApi openKvStore(String storeName, Value parameters, Stage stage)
      throws PersistenceException;

}
