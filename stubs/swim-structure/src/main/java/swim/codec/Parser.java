package swim.codec;

/**
 * Stand-in for the host platform's parser: either done with a value or not done.
 */
public final class Parser<O> {

  private final O value;
  private final boolean done;

  private Parser(O value, boolean done) {
    this.value = value;
    this.done = done;
  }

  public static <O> Parser<O> done(O value) {
    return new Parser<>(value, true);
  }

  /**
   * A parser that stopped before a whole value, on incomplete or malformed input.
   */
  public static <O> Parser<O> notDone() {
    // Unlike the platform's parser, this one state serves both input that wants more and input in
    // error.
    return new Parser<>(null, false);
  }

  public boolean isDone() {
    return done;
  }

  public O bind() {
    if (!done) {
      throw new IllegalStateException("The input held no complete value.");
    }
    return value;
  }

}
