/*
 * Pairs a value lane id with the byte size it adds to a batch.
 */
package nstream.persist.kv.state;

class IdWithSize {

  public final long laneId;
  public final long size;

  IdWithSize(long laneId, long size) {
    this.laneId = laneId;
    this.size = size;
  }

}
