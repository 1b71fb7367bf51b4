/*
 * Exposes a key-value store as a persistence service, handing each node a view that shares the
 * same store and commit state. Closing first waits up to the shutdown timeout for that shared
 * state to shut down. It then closes the store.
 */
package nstream.persist.kv;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.cache.PersistenceApi;
import nstream.persist.api.kv.KvStoreApi;
import nstream.persist.kv.state.StoreState;

/**
 * Wraps a {@link KvStoreApi} as a {@link PersistenceApi}
 */
class KvAdapter implements PersistenceApi {

  private final KvStoreApi store;
  private final StoreState state;
  private final long shutdownTimeout;

  KvAdapter(KvStoreApi store, StoreState state, long shutdownTimeout) {
    this.store = store;
    this.state = state;
    this.shutdownTimeout = shutdownTimeout;
  }

  @Override
  public void close() throws PersistenceException {
    try {
      if (!state.shutdown(shutdownTimeout)) {
        throw new PersistenceException("Awaiting shutdown timeout out.");
      }
    } catch (InterruptedException ex) {
      throw new PersistenceException("Interrupted whilst awaiting shutdown.", ex);
    } finally {
      // Runs even when shutdown times out or is interrupted, so the underlying store is closed
      // whichever way the wait ends.
      store.close();
    }
  }

  @Override
  public KvNodePersistence forNode(String node) {
    return new KvNodePersistence(store, node, state);
  }

}
