/*
 * Builds a key-value backed persistence service from a configuration value. It parses the
 * settings, builds a commit predicate from the interval and size thresholds, then opens a store
 * found through the service loader. It then creates shared state and a commit task over that
 * store, schedules the task on the given stage and links it back to the state. The returned
 * adapter later shuts that state down and closes the store.
 */
package nstream.persist.kv;

import java.time.Clock;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.stream.Stream;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.PersistenceFactory;
import nstream.persist.api.cache.PersistenceApi;
import nstream.persist.api.kv.KvStoreApi;
import nstream.persist.api.kv.KvStoreFactory;
import nstream.persist.kv.commit.TimeoutCommit;
import nstream.persist.kv.state.StoreState;
import nstream.persist.kv.task.DbCommitTask;

import swim.concurrent.Stage;
import swim.structure.Value;

/**
 * {@link PersistenceFactory} implementation that adapts a {@link KvStoreFactory} implementation.
 */
public final class KvAdapterFactory implements PersistenceFactory {

  private static final String IMPL_NAME = "KeyValueAdapter";

  @Override
  public String getName() {
    return IMPL_NAME;
  }

  /**
   * Null from the form covers both an unreadable definition and rejected settings, and both become
   * the same exception.
   */
  private static KvAdapterConfig loadConfig(Value def) throws PersistenceException {
    final KvAdapterConfig config = KvAdapterConfig.FORM.cast(def);
    if (config == null) {
      throw new PersistenceException("Invalid key-value configuration.");
    }
    return config;
  }

  private static KvStoreApi loadStore(String storeName, KvAdapterConfig config, Stage stage) throws PersistenceException {
    final ServiceLoader<KvStoreFactory> loader = ServiceLoader.load(KvStoreFactory.class);
    // Providers are instantiated as the stream is consumed; the stream can be traversed only once,
    // which the single findFirst below respects.
    final Stream<KvStoreFactory> services = loader.stream().map(ServiceLoader.Provider::get);
    // Use the named implementation if one is configured, otherwise the first available one.
    final Optional<KvStoreFactory> selected =
        config.getImplName().map(name -> services.filter(s -> Objects.equals(s.getName(), name)))
              .or(() -> Optional.of(services)).flatMap(Stream::findFirst);
    if (selected.isPresent()) {
      final KvStoreFactory service = selected.get();
      // Missing parameters are passed on as an absent value rather than null.
      return service.openKvStore(storeName, config.getParameters().orElseGet(Value::absent), stage);
    } else {
      throw new PersistenceException(
          String.format("No suitable implementation of the %s service is available.",
              KvStoreFactory.class.getName()));
    }
  }

  @Override
  public PersistenceApi openPersistenceStore(String storeName, Value def,
                                             Stage stage) throws PersistenceException {
    final KvAdapterConfig config = loadConfig(def);
    // The -1 fallback carries the no-maximum case through to the commit predicate.
    final TimeoutCommit commitPred =
        new TimeoutCommit(Clock.systemUTC(),
            config.getMinCommitInterval(), config.getMaxCommitInterval().orElse(-1),
            config.getMinCommitSize());
    // Opened after the config is parsed, so invalid settings fail before any store is touched, and
    // before the task exists, so a failed lookup leaves no task scheduled.
    final KvStoreApi store = loadStore(storeName, config, stage);
    final StoreState state = new StoreState(commitPred);
    final DbCommitTask task = new DbCommitTask(store, state, config.getMaxBatchSize());
    // The task is scheduled on the stage before the state is given its reference to it.
    stage.task(task);
    state.setTaskRef(task);
    return new KvAdapter(store, state, config.getShutdownTimeout());
  }


}
