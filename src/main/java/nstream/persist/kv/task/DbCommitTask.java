/*
 * Writes store state to a key-value store in batches capped at maxBatchSize. It runs as a task
 * that CommitTrigger calls cue. Each run either resumes a partly written assembler or drains new
 * pending changes, commits one batch and cues itself again while data remains. A shutdown request
 * places a latch that a run picks up. That run drains the final changes, counts the latch down
 * after the last commit and stops the task. If the task can no longer be cued, complete does the
 * same work on the caller's thread.
 */
package nstream.persist.kv.task;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.Batch;
import nstream.persist.api.kv.KvStoreApi;
import nstream.persist.kv.state.BatchAssembler;
import nstream.persist.kv.state.StoreState;

import swim.api.store.StoreException;
import swim.concurrent.AbstractTask;

/**
 * Regular task for committing data to the underlying data store.
 */
public class DbCommitTask extends AbstractTask implements CommitTrigger {

  private static final
  AtomicReferenceFieldUpdater<DbCommitTask, CountDownLatch> SHUTDOWN_LATCH =
      AtomicReferenceFieldUpdater.newUpdater(DbCommitTask.class,
                                             CountDownLatch.class, "shutdownLatch");
  private static final
  AtomicIntegerFieldUpdater<DbCommitTask> TRIGGERED =
      AtomicIntegerFieldUpdater.newUpdater(DbCommitTask.class, "triggered");

  /** The general state of the database that needs to be persisted. */
  private final StoreState state;

  /** The underlying data store for the represented database. */
  private final KvStoreApi store;

  /** The maximum allowable batch size for the store. */
  private final long maxBatchSize;

  /**
   * Set to 1 when trigger finds cue returning false; checked after each commit so a trigger
   * arriving during a run causes another run.
   */
  private volatile int triggered;

  /** A volatile latch that is set when this task is to be shutdown. */
  private volatile CountDownLatch shutdownLatch;

  /** The current batch assembler if one has been previously created. */
  private BatchAssembler assembler;

  /** The shutdown latch that was present while the task is shutting down. */
  private CountDownLatch shuttingDown;

  private TaskState taskState = TaskState.Running;

  public DbCommitTask(KvStoreApi store, StoreState state, long maxBatchSize) {
    this.store = store;
    this.state = state;
    this.maxBatchSize = maxBatchSize;
    this.assembler = null;
    this.triggered = 0;
    this.shutdownLatch = null;
    this.shuttingDown = null;
  }

  /**
   * getAndSet ensures only one caller observes a given shutdown request; it then records the latch
   * and moves to Stopping.
   */
  private boolean checkShutdown() {
    final CountDownLatch latch = SHUTDOWN_LATCH.getAndSet(this, null);
    if (latch == null) {
      return false;
    } else {
      taskState = TaskState.Stopping;
      shuttingDown = latch;
      return true;
    }
  }

  @Override
  public void runTask() {
    // A stopped task ignores any further runs.
    if (taskState == TaskState.Stopped) {
      return;
    }
    try {
      final BatchAssembler current;
      if (assembler == null) {
        if (checkShutdown()) {
          current = state.takeFinal();
        } else {
          current = state.takePending();
        }
        // Cleared only when new changes are taken, since changes from earlier triggers are now
        // part of this assembler.
        TRIGGERED.set(this, 0);
      } else {
        current = assembler;
      }
      try (final Batch batch = store.createBatch()) {
        // Each run writes at most one batch; hasMore keeps the assembler for the next run.
        final boolean hasMore = current.prepareBatch(batch, maxBatchSize);
        boolean didStop = false;
        if (hasMore) {
          this.assembler = current;
          cue();
        } else if (taskState == TaskState.Stopping) {
          this.assembler = null;
          didStop = true;
        } else if (checkShutdown()) {
          this.assembler = state.takeFinal();
          cue();
        } else {
          this.assembler = null;
        }

        // Committed before the latch is counted down, so the waiting thread returns only after the
        // last data is written.
        batch.commit();
        if (didStop) {
          cancel();
          shuttingDown.countDown();
          shuttingDown = null;
          taskState = TaskState.Stopped;
        } else if (TRIGGERED.getAndSet(this, 0) != 0) {
          cue();
        }
      }
    } catch (PersistenceException ex) {
      throw new StoreException(ex);
    }
  }

  @Override
  public void trigger() {
    // If cue returns false, the flag is set first and cue retried, so the request is either run
    // now or seen after the current commit.
    if (!cue()) {
      TRIGGERED.set(this, 1);
      cue();
    }
  }

  /**
   * Drains on the caller's thread: it finishes any partly written assembler, then takes and writes
   * the final changes. The latch is released and the task marked stopped even when a write fails.
   */
  private void complete() {
    if (checkShutdown()) {
      try {
        BatchAssembler current = assembler;
        boolean takenFinal;
        if (current == null) {
          current = state.takeFinal();
          takenFinal = true;
        } else {
          takenFinal = false;
        }
        if (current != null) {
          boolean hasMore = true;
          while (hasMore) {
            try (Batch batch = store.createBatch()) {
              hasMore = current.prepareBatch(batch, maxBatchSize);
              if (!hasMore && !takenFinal) {
                current = state.takeFinal();
                takenFinal = true;
                hasMore = true;
              }
              batch.commit();
            }
          }
        }
      } catch (PersistenceException ex) {
        throw new StoreException(ex);
      } finally {
        shuttingDown.countDown();
        shuttingDown = null;
        taskState = TaskState.Stopped;
      }
    }
  }

  @Override
  public boolean shutdown(CountDownLatch latch) {
    if (latch != null) {
      // Only the first latch is accepted; a second request, or a null latch, returns false.
      boolean setLatch = SHUTDOWN_LATCH.compareAndSet(this, null, latch);
      if (setLatch) {
        try {
          trigger();
        } catch (IllegalStateException ex) {
          complete();
        }
      }
      return setLatch;
    } else {
      return false;
    }
  }

  @Override
  public boolean taskWillBlock() {
    return true;
  }

  /**
   * On cancellation, the rest of an unfinished assembler is written out in as many batches as it
   * needs.
   */
  @Override
  public void taskDidCancel() {
    if (assembler != null) {
      BatchAssembler current = assembler;
      assembler = null;
      try {
        boolean hasMore = false;
        do {
          try (Batch batch = store.createBatch()) {
            hasMore = current.prepareBatch(batch, maxBatchSize);
            batch.commit();
          }
        } while (hasMore);
      } catch (PersistenceException ex) {
        throw new StoreException(ex);
      }
    }
  }
}
