/*
 * Holds validated adapter settings: commit interval and size thresholds, shutdown timeout, batch
 * size, and an optional store implementation name with its parameters. The constructor rejects
 * non-positive values and a positive maximum interval below the minimum. Any negative maximum is
 * normalised to -1, which the getter reports as empty. Instances are read and written through the
 * attached form and compare by value.
 */
package nstream.persist.kv;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

import swim.structure.Form;
import swim.structure.Kind;
import swim.structure.Value;

class KvAdapterConfig {

  private final long minCommitInterval;
  private final long maxCommitInterval;
  private final long minCommitSize;

  private final long shutdownTimeout;

  private final long maxBatchSize;

  private final String implName;
  private final Value parameters;

  KvAdapterConfig(long minCommitInterval, long maxCommitInterval,
                  long minCommitSize, long shutdownTimeout, long maxBatchSize,
                  String implName, Value parameters) {
    // Checks run in order, so only the first broken rule is reported; for example, a minimum
    // interval of 0 together with a minimum size of 0 gives the interval message.
    if (minCommitInterval <= 0) {
      throw new IllegalArgumentException("Minimum commit interval must be positive.");
    } else if (maxCommitInterval > 0 && maxCommitInterval < minCommitInterval) {
      throw new IllegalArgumentException(
          "Minimum commit interval cannot be larger than maximum commit interval.");
    } else if (minCommitSize <= 0) {
      throw new IllegalArgumentException("Minimum commit size must be positive.");
    } else if (shutdownTimeout <= 0) {
      throw new IllegalArgumentException("Shutdown timeout must be positive.");
    } else if (maxBatchSize <= 0) {
      throw new IllegalArgumentException("Maximum batch size must be positive.");
    }
    this.minCommitInterval = minCommitInterval;
    // A negative maximum commit interval means there is no maximum.
    if (maxCommitInterval < 0) {
      this.maxCommitInterval = -1;
    } else {
      this.maxCommitInterval = maxCommitInterval;
    }
    this.minCommitSize = minCommitSize;
    this.shutdownTimeout = shutdownTimeout;
    this.maxBatchSize = maxBatchSize;
    this.implName = implName;
    this.parameters = parameters;
  }

  public long getMinCommitInterval() {
    return minCommitInterval;
  }

  /**
   * Empty exactly when the stored value is -1, the value every negative input was normalised to.
   */
  public OptionalLong getMaxCommitInterval() {
    if (maxCommitInterval < 0) {
      return OptionalLong.empty();
    } else {
      return OptionalLong.of(maxCommitInterval);
    }
  }

  public long getMinCommitSize() {
    return minCommitSize;
  }

  public long getShutdownTimeout() {
    return shutdownTimeout;
  }

  public long getMaxBatchSize() {
    return maxBatchSize;
  }

  /**
   * A null name or null parameters are allowed and surface as empty optionals.
   */
  public Optional<String> getImplName() {
    return Optional.ofNullable(implName);
  }

  public Optional<Value> getParameters() {
    return Optional.ofNullable(parameters);
  }

  /**
   * Form used to read configuration values into this class; its cast returns null instead of
   * throwing on invalid input.
   */
  @Kind
  public static final Form<KvAdapterConfig> FORM = new KvAdapterConfigForm();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (o == null || getClass() != o.getClass()) {
      return false;
    } else {
      KvAdapterConfig that = (KvAdapterConfig) o;
      // All seven fields take part, matching hashCode below, so configs built from equal values
      // are equal.
      return minCommitInterval == that.minCommitInterval &&
          maxCommitInterval == that.maxCommitInterval &&
          minCommitSize == that.minCommitSize &&
          shutdownTimeout == that.shutdownTimeout &&
          maxBatchSize == that.maxBatchSize &&
          Objects.equals(implName, that.implName) &&
          Objects.equals(parameters, that.parameters);
    }
  }

  @Override
  public int hashCode() {
    return Objects.hash(minCommitInterval, maxCommitInterval, minCommitSize,
        shutdownTimeout, maxBatchSize, implName, parameters);
  }

}
