package swim.codec;

import java.nio.ByteBuffer;

/**
 * Stand-in for the host platform's output: writes into a byte buffer.
 */
public final class Output {

  private final ByteBuffer buffer;

  Output(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  /**
   * Writes all the bytes and returns true when they fit; otherwise writes none and returns false.
   */
  public boolean write(byte[] bytes) {
    if (bytes.length > buffer.remaining()) {
      return false;
    }
    buffer.put(bytes);
    return true;
  }

}
