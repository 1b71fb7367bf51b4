package swim.util;

/**
 * Stand-in for the host platform's builder: collects items and binds them into a result.
 */
public interface Builder<I, O> {

  boolean add(I item);

  O bind();

}
