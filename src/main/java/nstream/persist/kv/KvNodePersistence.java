/*
 * Opens lane backing stores for one node on top of a shared key-value store. The store maps each
 * lane to a numeric id; the lane's Recon-encoded contents are then read, parsed and handed to the
 * shared state. That state returns the backing store the lane uses from then on. Map lanes are
 * read entry by entry through an iterator into a sorted tree, while value lanes read a single
 * buffer. Closing a node view does nothing.
 */
package nstream.persist.kv;

import java.nio.ByteBuffer;
import java.util.TreeMap;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.cache.MapBackingStore;
import nstream.persist.api.cache.NodePersistenceApi;
import nstream.persist.api.cache.ValueBackingStore;
import nstream.persist.api.kv.IoResult;
import nstream.persist.api.kv.IterationStatus;
import nstream.persist.api.kv.KeyValueBuffers;
import nstream.persist.api.kv.KvStoreApi;
import nstream.persist.api.kv.MapIterator;
import nstream.persist.kv.state.StoreState;

import swim.codec.Binary;
import swim.codec.Parser;
import swim.collections.BTree;
import swim.recon.Recon;
import swim.recon.ReconParser;
import swim.structure.Item;
import swim.structure.Value;

/**
 * Node specific open bindings for a key-value store adapter.
 */
class KvNodePersistence implements NodePersistenceApi, AutoCloseable {

  private final String node;
  private final KvStoreApi store;
  private final StoreState state;

  KvNodePersistence(KvStoreApi store, String node, StoreState state) {
    this.store = store;
    this.node = node;
    this.state = state;
  }

  /**
   * Parses {@code buffer} into a value using {@code parser}.
   */
  private static Value parseFrom(ReconParser<Item, Value> parser, ByteBuffer buffer) {
    // Incomplete or unparseable input yields extant rather than an error, so a damaged entry loads
    // as extant.
    Parser<Value> after = parser.parseBlock(Binary.inputBuffer(buffer));
    if (after.isDone()) {
      return after.bind();
    } else {
      return Value.extant();
    }
  }

  private static BTree<Value, Value> initMap(MapIterator it) throws PersistenceException {
    final ReconParser<Item, Value> parser = Recon.structureParser();
    final TreeMap<Value, Value> builder = new TreeMap<>();
    // Buffers start with zero capacity and are grown only when a read reports overflow.
    final KeyValueBuffers buffers =
        new KeyValueBuffers(ByteBuffer.allocate(0), ByteBuffer.allocate(0));
    while (it.hasCurrent()) {
      IterationStatus status = null;
      // Retries the current entry until it fits: each overflowed buffer grows to the size the
      // iterator reports, or by its own default growth when no size is given.
      do {
        if (status != null) {
          if (status.keyOverflowed()) {
            status.getKeyRequired()
                  .ifPresentOrElse(buffers::growKey, buffers::growKey);
          }
          if (status.valueOverflowed()) {
            status.getValueRequired()
                  .ifPresentOrElse(buffers::growValue, buffers::growValue);
          }
        }
        status = it.current(buffers);
      } while (status.getResult() == IoResult.BufferOverflow);
      // Parsing happens only after a successful read, and one parser is reused for every entry.
      final Value key = parseFrom(parser, buffers.getKeyBuffer());
      final Value value = parseFrom(parser, buffers.getValueBuffer());
      // If two stored keys parse to equal values, the later entry replaces the earlier one.
      builder.put(key, value);
      it.advance();
    }
    // The TreeMap hands its entries over in key order.
    return BTree.from(builder);
  }

  @Override
  public ValueBackingStore openValueStore(String lane) throws PersistenceException {
    final long id = store.laneId(node, lane);
    // Null means the lane has no stored value, which loads as extant.
    ByteBuffer valueBuffer = store.getValue(id, null);
    final Value value;
    if (valueBuffer == null) {
      value = Value.extant();
    } else {
      final Parser<Value> parser = Recon.structureParser().parseBlock(Binary.inputBuffer(valueBuffer));
      if (parser.isDone()) {
        value = parser.bind();
      } else {
        value = Value.extant();
      }
    }
    return state.openValueState(id, value);
  }

  @Override
  public MapBackingStore openMapStore(String lane) throws PersistenceException {
    final long id = store.laneId(node, lane);
    final BTree<Value, Value> contents;
    // The iterator is closed even when reading or parsing an entry throws.
    try (final MapIterator iterator = store.getMap(id)) {
      contents = initMap(iterator);
    }
    return state.openMapState(id, contents);
  }

  @Override
  public void close() {

  }
}
