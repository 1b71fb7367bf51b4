package nstream.persist.api;

/**
 * Stand-in for the host platform's checked persistence failure.
 */
public class PersistenceException extends Exception {

  private static final long serialVersionUID = 1L;

  public PersistenceException(String message) {
    super(message);
  }

  public PersistenceException(String message, Throwable cause) {
    super(message, cause);
  }

}
