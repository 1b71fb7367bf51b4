package nstream.persist.api.kv;

import java.util.OptionalInt;

/**
 * Stand-in for the host platform's outcome of reading one map entry.
 */
public final class IterationStatus {

  private static final IterationStatus SUCCESS =
      new IterationStatus(IoResult.Success, false, OptionalInt.empty(), false, OptionalInt.empty());

  private final IoResult result;
  private final boolean keyOverflowed;
  private final OptionalInt keyRequired;
  private final boolean valueOverflowed;
  private final OptionalInt valueRequired;

  public IterationStatus(IoResult result, boolean keyOverflowed, OptionalInt keyRequired,
                         boolean valueOverflowed, OptionalInt valueRequired) {
    this.result = result;
    this.keyOverflowed = keyOverflowed;
    this.keyRequired = keyRequired;
    this.valueOverflowed = valueOverflowed;
    this.valueRequired = valueRequired;
  }

  public static IterationStatus success() {
    return SUCCESS;
  }

  public IoResult getResult() {
    return result;
  }

  public boolean keyOverflowed() {
    return keyOverflowed;
  }

  public boolean valueOverflowed() {
    return valueOverflowed;
  }

  public OptionalInt getKeyRequired() {
    return keyRequired;
  }

  public OptionalInt getValueRequired() {
    return valueRequired;
  }

}
