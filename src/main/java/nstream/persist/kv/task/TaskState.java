/*
 * Commit task lifecycle: running, draining final changes, then stopped.
 */
package nstream.persist.kv.task;

enum TaskState {
  Running,
  Stopping,
  Stopped;
}
