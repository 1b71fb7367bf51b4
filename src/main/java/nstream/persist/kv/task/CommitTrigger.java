/*
 * Callback through which store state cues commits and requests a latched shutdown.
 */
package nstream.persist.kv.task;

import java.util.concurrent.CountDownLatch;

public interface CommitTrigger {

  void trigger();

  boolean shutdown(CountDownLatch latch);
}
