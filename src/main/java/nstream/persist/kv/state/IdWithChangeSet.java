/*
 * Pairs a map lane id with its pending changeset for the dirty queue.
 */
package nstream.persist.kv.state;

class IdWithChangeSet {

  public final long laneId;
  public final MapChangeset changeset;

  IdWithChangeSet(long laneId, MapChangeset changeset) {
    this.laneId = laneId;
    this.changeset = changeset;
  }
}
