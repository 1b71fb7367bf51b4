/*
 * Single-method test of whether a given number of pending bytes should trigger a commit.
 */
package nstream.persist.kv.commit;

@FunctionalInterface
public interface CommitPredicate {

  boolean triggerCommit(long commitSizeBytes);

}
