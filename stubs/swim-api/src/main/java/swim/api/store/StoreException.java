package swim.api.store;

/**
 * Stand-in for the host platform's unchecked store failure.
 */
public class StoreException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public StoreException(Throwable cause) {
    super(cause);
  }

}
