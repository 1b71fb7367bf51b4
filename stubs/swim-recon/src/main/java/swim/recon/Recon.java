package swim.recon;

import java.nio.charset.StandardCharsets;

import swim.codec.Parser;
import swim.codec.Writer;
import swim.structure.Item;
import swim.structure.Value;

/**
 * Stand-in for the host platform's Recon codec. The text of a value is its {@code toString}, in
 * UTF-8: records {@code {a:1,b:"x"}}, quoted strings, whole numbers, {@code extant}, and no text
 * for absent.
 */
public final class Recon {

  private static final ReconParser<Item, Value> PARSER = input -> BlockParser.parse(input.readAll());

  private static final ReconWriter<Item, Value> WRITER =
      (output, value) -> Writer.of(output.write(bytes(value)));

  private Recon() {}

  public static ReconParser<Item, Value> structureParser() {
    return PARSER;
  }

  public static ReconWriter<Item, Value> structureWriter() {
    return WRITER;
  }

  private static byte[] bytes(Value value) {
    return value.toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Returns the number of bytes that the writer produces for the value.
   */
  public static int sizeOf(Value value) {
    return bytes(value).length;
  }

  /**
   * Parses a block of Recon text, such as a configuration.
   *
   * @throws IllegalArgumentException when the text is not a complete block.
   */
  public static Value parse(String text) {
    final Parser<Value> parser = BlockParser.parse(text);
    if (!parser.isDone()) {
      throw new IllegalArgumentException("Not a complete Recon block: " + text);
    }
    return parser.bind();
  }

}
