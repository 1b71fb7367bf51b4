/*
 * Decides whether pending writes should be committed, from the time since the last granted commit
 * and the number of pending bytes. The timestamp lastCommitted is shared by all callers and
 * advanced by compare-and-set, so among concurrent callers that read the same previous timestamp
 * only one gets true. Times are milliseconds from the supplied Clock.
 */
package nstream.persist.kv.commit;

import java.time.Clock;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.logging.Logger;

/**
 * Commits after maxCommitInterval regardless of size, or after minCommitInterval once pending
 * bytes reach minCommitSize; a maxCommitInterval of zero or less disables the forced timeout.
 */
public final class TimeoutCommit implements CommitPredicate {

  private static final Logger LOG = Logger.getLogger(TimeoutCommit.class.getName());

  private static final AtomicLongFieldUpdater<TimeoutCommit> LAST_COMMITTED =
      AtomicLongFieldUpdater.newUpdater(TimeoutCommit.class, "lastCommitted");

  private final Clock clock;
  private final long minCommitInterval;
  private final long maxCommitInterval;
  private final long minCommitSize;
  private volatile long lastCommitted;

  public TimeoutCommit(Clock clock,
                       long minCommitInterval,
                       long maxCommitInterval,
                       long minCommitSize) {
    this.clock = clock;
    this.minCommitInterval = minCommitInterval;
    // Only checked when the forced timeout is enabled; for example min 1000 with max 1000 is
    // rejected, while max 0 is accepted with any min.
    if (maxCommitInterval > 0 && maxCommitInterval <= minCommitInterval) {
      throw new IllegalArgumentException("Maximum commit interval must exceed minimum " +
          "commit interval.");
    }
    this.maxCommitInterval = maxCommitInterval;
    this.minCommitSize = minCommitSize;
    // The first window is measured from construction time.
    lastCommitted = clock.millis();
  }

  @Override
  public boolean triggerCommit(long commitSizeBytes) {
    final long prev = LAST_COMMITTED.get(this);
    final long now = clock.millis();
    final long offset = now - prev;
    if ((maxCommitInterval > 0 && offset >= maxCommitInterval)
        || (offset >= minCommitInterval && commitSizeBytes >= minCommitSize)) {
      // A caller that loses the race returns false rather than retrying, since the winner has
      // already started a new window.
      final boolean result = LAST_COMMITTED.compareAndSet(this, prev, now);
      if (result) {
        LOG.info("Triggering commit.");
      }
      return result;
    }
    return false;
  }

}
