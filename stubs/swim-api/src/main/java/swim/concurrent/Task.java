package swim.concurrent;

/**
 * Stand-in for the host platform's task: work that a stage runs when it is cued.
 */
public interface Task {

  void runTask();

  /**
   * True when a run may block its thread.
   */
  boolean taskWillBlock();

  void taskDidCancel();

}
