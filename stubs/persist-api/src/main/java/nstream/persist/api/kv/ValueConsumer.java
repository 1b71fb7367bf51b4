package nstream.persist.api.kv;

import java.nio.ByteBuffer;

/**
 * Stand-in for the host platform's serializer of one value into a buffer.
 */
@FunctionalInterface
public interface ValueConsumer {

  /**
   * Writes the value into the buffer, or reports BufferOverflow when it does not fit.
   */
  IoResult accept(ByteBuffer buffer);

}
