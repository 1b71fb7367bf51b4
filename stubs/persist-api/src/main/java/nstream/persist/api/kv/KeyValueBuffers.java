package nstream.persist.api.kv;

import java.nio.ByteBuffer;

/**
 * Stand-in for the host platform's pair of buffers that a map entry is read into. Growing a buffer
 * replaces it with a larger empty one.
 */
public final class KeyValueBuffers {

  /**
   * Bytes added by a growth that names no size.
   */
  private static final int GROWTH_STEP = 1024;

  private ByteBuffer key;
  private ByteBuffer value;

  public KeyValueBuffers(ByteBuffer key, ByteBuffer value) {
    this.key = key;
    this.value = value;
  }

  public ByteBuffer getKeyBuffer() {
    return key;
  }

  public ByteBuffer getValueBuffer() {
    return value;
  }

  public void growKey(int size) {
    key = ByteBuffer.allocate(Math.max(size, key.capacity()));
  }

  public void growKey() {
    growKey(key.capacity() + GROWTH_STEP);
  }

  public void growValue(int size) {
    value = ByteBuffer.allocate(Math.max(size, value.capacity()));
  }

  public void growValue() {
    growValue(value.capacity() + GROWTH_STEP);
  }

}
