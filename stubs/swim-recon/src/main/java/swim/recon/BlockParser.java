package swim.recon;

import java.util.ArrayList;
import java.util.List;

import swim.codec.Parser;
import swim.structure.Item;
import swim.structure.Num;
import swim.structure.Slot;
import swim.structure.Text;
import swim.structure.Value;

/**
 * Part of the Recon stand-in: recursive descent over Recon text. A block is items separated by commas: none gives absent, one
 * value gives that value, anything else a record. An item is a value or {@code key: value}; a
 * value is a record in braces, a quoted string, a whole number, or an identifier, which is text
 * except for {@code extant}.
 */
final class BlockParser {

  private final String text;
  private int index;

  private BlockParser(String text) {
    this.text = text;
  }

  static Parser<Value> parse(String text) {
    try {
      final BlockParser parser = new BlockParser(text);
      final List<Item> items = parser.items(-1);
      if (items.isEmpty()) {
        return Parser.done(Value.absent());
      } else if (items.size() == 1 && items.get(0) instanceof Value) {
        return Parser.done((Value) items.get(0));
      }
      return Parser.done(record(items));
    } catch (IllegalArgumentException ex) {
      return Parser.notDone();
    }
  }

  private static Value record(List<Item> items) {
    final var builder = Value.builder();
    items.forEach(builder::add);
    return builder.bind();
  }

  /**
   * Returns the next character after any whitespace, or -1 at the end of the text.
   */
  private int peek() {
    while (index < text.length() && Character.isWhitespace(text.charAt(index))) {
      index += 1;
    }
    return index < text.length() ? text.charAt(index) : -1;
  }

  private void expect(int c) {
    if (peek() != c) {
      throw new IllegalArgumentException("Expected " + (char) c + " at " + index);
    }
    index += 1;
  }

  /**
   * Parses items up to the closing character, which is -1 for the end of the text.
   */
  private List<Item> items(int close) {
    final List<Item> items = new ArrayList<>();
    if (peek() != close) {
      items.add(item());
      // Only commas separate items here, while Recon also takes semicolons and newlines.
      while (peek() == ',') {
        index += 1;
        items.add(item());
      }
    }
    expect(close);
    return items;
  }

  private Item item() {
    final Value value = value();
    if (peek() != ':') {
      return value;
    }
    index += 1;
    final String key = value.stringValue(null);
    if (key == null) {
      throw new IllegalArgumentException("A slot key must be text.");
    }
    final int next = peek();
    return Slot.of(key, next == ',' || next == '}' || next == -1 ? Value.absent() : value());
  }

  private Value value() {
    final int c = peek();
    if (c == '{') {
      index += 1;
      return record(items('}'));
    } else if (c == '"') {
      return Text.from(string());
    } else if (c == '-' || Character.isDigit(c)) {
      // Recon also reads decimals such as 1.5, which fail to parse here.
      return Num.from(Long.parseLong(token(index + 1)));
    } else if (c == '_' || Character.isLetter(c)) {
      final String word = token(index);
      return "extant".equals(word) ? Value.extant() : Text.from(word);
    }
    // Recon attributes such as @tag fail to parse here.
    throw new IllegalArgumentException("No value at " + index);
  }

  /**
   * Consumes a token from the current index: the character there, such as a sign, when the start
   * index is past it, then letters, digits and underscores.
   */
  private String token(int start) {
    int end = start;
    while (end < text.length()
        && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) {
      end += 1;
    }
    final String token = text.substring(index, end);
    index = end;
    return token;
  }

  private String string() {
    final StringBuilder string = new StringBuilder();
    index += 1;
    while (true) {
      if (index >= text.length()) {
        throw new IllegalArgumentException("Unterminated string.");
      }
      char c = text.charAt(index++);
      if (c == '"') {
        return string.toString();
      } else if (c == '\\') {
        if (index >= text.length()) {
          throw new IllegalArgumentException("Unterminated string.");
        }
        c = text.charAt(index++);
      }
      string.append(c);
    }
  }

}
