package swim.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host platform's stage implementation: runs cued tasks on a pool of daemon
 * threads between start and stop. It binds only AbstractTask instances.
 */
public final class ThreadStage implements Stage {

  private volatile ExecutorService executor;

  public void start() {
    executor = Executors.newCachedThreadPool(run -> {
      final Thread thread = new Thread(run, "stage");
      thread.setDaemon(true);
      return thread;
    });
  }

  /**
   * Lets the runs already started finish, and refuses further cues.
   */
  public void stop() throws InterruptedException {
    final ExecutorService executor = this.executor;
    if (executor != null) {
      executor.shutdown();
      executor.awaitTermination(10, TimeUnit.SECONDS);
    }
  }

  @Override
  public void task(Task task) {
    ((AbstractTask) task).stage = this;
  }

  void execute(Runnable run) {
    final ExecutorService executor = this.executor;
    if (executor == null) {
      throw new RejectedExecutionException("The stage has not started.");
    }
    executor.execute(run);
  }

}
