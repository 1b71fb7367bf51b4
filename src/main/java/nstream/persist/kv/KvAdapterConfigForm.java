/*
 * Converts between structured values and adapter configuration. Writing emits one slot per setting
 * and leaves out the maximum interval, implementation name and parameters when they are absent.
 * Reading takes each numeric setting from its named slot and falls back to a default when the slot
 * is missing or not positive. If the value cannot be read or the resulting settings are rejected,
 * reading returns null rather than throwing.
 */
package nstream.persist.kv;

import swim.structure.Form;
import swim.structure.Item;
import swim.structure.Slot;
import swim.structure.Value;
import swim.util.Builder;

final class KvAdapterConfigForm extends Form<KvAdapterConfig> {

  private static final String MIN_COMMIT_INTERVAL_FIELD = "minCommitInterval";
  private static final String MAX_COMMIT_INTERVAL_FIELD = "maxCommitInterval";
  private static final String MIN_COMMIT_SIZE_FIELD = "minCommitSize";
  private static final String SHUTDOWN_TIMEOUT_FIELD = "shutdownTimeout";
  private static final String MAX_BATCH_SIZE_FIELD = "maxBatchSize";
  private static final String IMPL_NAME_FIELD = "implName";
  private static final String PARAMS_FIELD = "parameters";

  /**
   * The defaults are 60000 and 10000 milliseconds for the interval and timeout, 4 MiB for the
   * commit size and 1 MiB for the batch size.
   */
  private static final long DEFAULT_MIN_COMMIT_INTERVAL = 60000;
  private static final long DEFAULT_MIN_COMMIT_SIZE = 4 * 1024 * 1024;
  private static final long DEFAULT_MAX_BATCH_SIZE = 1024 * 1024;
  private static final long DEFAULT_SHUTDOWN_TIMEOUT = 10000;

  @Override
  public Class<?> type() {
    return KvAdapterConfig.class;
  }

  @Override
  public Item mold(KvAdapterConfig config) {
    final Builder<Item, Value> builder = Value.builder();
    builder.add(Slot.of(MIN_COMMIT_INTERVAL_FIELD, config.getMinCommitInterval()));
    config.getMaxCommitInterval().ifPresent(
        interval -> builder.add(Slot.of(MAX_COMMIT_INTERVAL_FIELD, interval)));
    builder.add(Slot.of(MIN_COMMIT_SIZE_FIELD, config.getMinCommitSize()));
    builder.add(Slot.of(SHUTDOWN_TIMEOUT_FIELD, config.getShutdownTimeout()));
    builder.add(Slot.of(MAX_BATCH_SIZE_FIELD, config.getMaxBatchSize()));
    config.getImplName()
          .ifPresent(name -> builder.add(Slot.of(IMPL_NAME_FIELD, name)));
    config.getParameters()
          .ifPresent(params -> builder.add(Slot.of(PARAMS_FIELD, params)));
    return builder.bind();
  }

  /**
   * Missing slots yield the default through longValue, and zero or negative numbers are replaced
   * as well; for example, a minCommitSize of 0 becomes 4194304.
   */
  private static long posLongParam(Value value, String name, long defaultValue) {
    long param = value.get(name).longValue(defaultValue);
    return param > 0 ? param : defaultValue;
  }

  @Override
  public KvAdapterConfig cast(Item item) {
    try {
      final Value value = item.toValue();
      long minCommitInterval = posLongParam(value, MIN_COMMIT_INTERVAL_FIELD, DEFAULT_MIN_COMMIT_INTERVAL);
      // A default of -1 means no maximum, so a missing or non-positive maximum leaves the commit
      // interval unbounded.
      long maxCommitInterval = posLongParam(value, MAX_COMMIT_INTERVAL_FIELD, -1);
      long minCommitSize = posLongParam(value, MIN_COMMIT_SIZE_FIELD, DEFAULT_MIN_COMMIT_SIZE);
      long shutdownTimeout = posLongParam(value, SHUTDOWN_TIMEOUT_FIELD, DEFAULT_SHUTDOWN_TIMEOUT);
      long maxBatchSize = posLongParam(value, MAX_BATCH_SIZE_FIELD, DEFAULT_MAX_BATCH_SIZE);
      final Value parameters;
      // Parameters are set only when the key is present, so a config without them keeps null and
      // reports an empty optional.
      if (value.containsKey(PARAMS_FIELD)) {
        parameters = value.get(PARAMS_FIELD);
      } else {
        parameters = null;
      }
      // A missing name reads as null, which the factory treats as a request to use the first
      // available store.
      final String implName = value.get(IMPL_NAME_FIELD).stringValue(null);
      return new KvAdapterConfig(minCommitInterval, maxCommitInterval, minCommitSize, shutdownTimeout,
          maxBatchSize, implName, parameters);
    } catch (UnsupportedOperationException | IllegalArgumentException ex) {
      return null;
    }
  }

}
