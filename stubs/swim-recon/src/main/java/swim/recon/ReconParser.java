package swim.recon;

import swim.codec.Input;
import swim.codec.Parser;

/**
 * Stand-in for the host platform's Recon parser.
 */
public interface ReconParser<I, V> {

  /**
   * Parses the whole input as a block: done with its value when the input holds a complete block,
   * not done otherwise.
   */
  Parser<V> parseBlock(Input input);

}
