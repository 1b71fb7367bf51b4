package swim.concurrent;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the host platform's task base. Cueing schedules one run on the bound stage; a cue
 * made during a run makes it run once more afterwards, and runs never overlap.
 */
public abstract class AbstractTask implements Task {

  private static final int IDLE = 0;
  private static final int CUED = 1;
  private static final int RUNNING = 2;
  private static final int RUNNING_CUED = 3;
  private static final int CANCELLED = 4;

  private final AtomicInteger status = new AtomicInteger(IDLE);

  volatile ThreadStage stage;

  /**
   * Returns false when a run is already cued and not yet started, or the task is cancelled.
   *
   * @throws IllegalStateException when the task is unbound or its stage is not running.
   */
  public boolean cue() {
    while (true) {
      final int current = status.get();
      if (current == CUED || current == RUNNING_CUED || current == CANCELLED) {
        return false;
      }
      final int next = current == IDLE ? CUED : RUNNING_CUED;
      if (status.compareAndSet(current, next)) {
        if (next == CUED && !schedule()) {
          throw new IllegalStateException("The task's stage is not running.");
        }
        return true;
      }
    }
  }

  private boolean schedule() {
    final ThreadStage stage = this.stage;
    try {
      if (stage != null) {
        stage.execute(this::run);
        return true;
      }
    } catch (RejectedExecutionException ex) {
      // The stage has stopped.
    }
    status.compareAndSet(CUED, IDLE);
    return false;
  }

  private void run() {
    if (status.compareAndSet(CUED, RUNNING)) {
      try {
        runTask();
      } finally {
        if (status.compareAndSet(RUNNING_CUED, CUED)) {
          schedule();
        } else {
          status.compareAndSet(RUNNING, IDLE);
        }
      }
    }
  }

  /**
   * Stops further runs and calls taskDidCancel; returns false when already cancelled.
   */
  public boolean cancel() {
    if (status.getAndSet(CANCELLED) == CANCELLED) {
      return false;
    }
    taskDidCancel();
    return true;
  }

  @Override
  public boolean taskWillBlock() {
    return false;
  }

  @Override
  public void taskDidCancel() {
  }

}
