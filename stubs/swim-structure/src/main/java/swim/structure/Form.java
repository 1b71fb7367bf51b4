package swim.structure;

/**
 * Stand-in for the host platform's form: converts between a type and structure items.
 */
public abstract class Form<T> {

  public abstract Class<?> type();

  public abstract Item mold(T object);

  public abstract T cast(Item item);

}
