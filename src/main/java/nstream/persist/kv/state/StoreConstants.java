/*
 * Holds a size constant for the state package and cannot be instantiated.
 */
package nstream.persist.kv.state;

final class StoreConstants {

  static final long ID_KEY_SIZE = 8L;

  private StoreConstants() {}

}
