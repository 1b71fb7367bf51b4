package nstream.persist.api.kv;

/**
 * Stand-in for the host platform's result of a buffer operation.
 */
public enum IoResult {
  Success,
  BufferOverflow;
}
