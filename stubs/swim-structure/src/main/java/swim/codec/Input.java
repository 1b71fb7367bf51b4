package swim.codec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the host platform's input: the bytes of a buffer from position to limit.
 */
public final class Input {

  private final ByteBuffer buffer;

  Input(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  /**
   * Decodes the remaining bytes as UTF-8 text and consumes them.
   */
  public String readAll() {
    return StandardCharsets.UTF_8.decode(buffer).toString();
  }

}
