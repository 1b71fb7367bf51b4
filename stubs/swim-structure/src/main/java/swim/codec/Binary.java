package swim.codec;

import java.nio.ByteBuffer;

/**
 * Stand-in for the host platform's binary codec: inputs and outputs over byte buffers.
 */
public final class Binary {

  private Binary() {}

  public static Input inputBuffer(ByteBuffer buffer) {
    return new Input(buffer);
  }

  public static Output outputBuffer(ByteBuffer buffer) {
    return new Output(buffer);
  }

}
