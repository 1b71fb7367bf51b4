package swim.concurrent;

/**
 * Stand-in for the host platform's stage: runs the tasks bound to it on its own threads.
 */
public interface Stage {

  /**
   * Binds the task to this stage, so that cueing the task runs it here.
   */
  void task(Task task);

}
