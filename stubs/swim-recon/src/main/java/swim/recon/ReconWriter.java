package swim.recon;

import swim.codec.Output;
import swim.codec.Writer;

/**
 * Stand-in for the host platform's Recon writer.
 */
public interface ReconWriter<I, V> {

  /**
   * Writes the value's text; the writer is done only when the whole text fit in the output.
   */
  Writer<?, ?> writeValue(Output output, V value);

}
