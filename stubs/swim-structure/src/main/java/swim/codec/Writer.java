package swim.codec;

/**
 * Stand-in for the host platform's writer: done when the whole value was written.
 */
public final class Writer<I, O> {

  private final boolean done;

  private Writer(boolean done) {
    this.done = done;
  }

  /**
   * Unlike the platform's writer, a writer that is not done here cannot resume.
   */
  public static <I, O> Writer<I, O> of(boolean done) {
    return new Writer<>(done);
  }

  public boolean isDone() {
    return done;
  }

}
