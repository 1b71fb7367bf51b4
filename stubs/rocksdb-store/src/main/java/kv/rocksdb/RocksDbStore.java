package kv.rocksdb;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.OptionalInt;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.Batch;
import nstream.persist.api.kv.IoResult;
import nstream.persist.api.kv.IterationStatus;
import nstream.persist.api.kv.KeyValueBuffers;
import nstream.persist.api.kv.KvStoreApi;
import nstream.persist.api.kv.MapIterator;
import nstream.persist.api.kv.ValueConsumer;

import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;

/**
 * Part of the key-value store stand-in: a store in one RocksDB database. Keys start with a kind byte: {@code L} + node length +
 * node + lane maps a lane to its id, {@code N} holds the next id, {@code V} + id holds a value
 * lane's value, and {@code M} + id + key holds a map lane's entry. Ids are 8 bytes, big-endian.
 */
final class RocksDbStore implements KvStoreApi {

  private static final byte LANE = 'L';
  private static final byte[] NEXT_ID_KEY = {'N'};
  private static final byte VALUE = 'V';
  private static final byte MAP = 'M';
  private static final byte[] NONE = new byte[0];

  /**
   * The size of the first buffer handed to a ValueConsumer; it doubles until the value fits.
   */
  private static final int BUFFER_SIZE = 256;

  private final RocksDB db;
  private final Options options;

  RocksDbStore(RocksDB db, Options options) {
    this.db = db;
    this.options = options;
  }

  private static byte[] key(byte kind, long id, byte[] suffix) {
    return ByteBuffer.allocate(9 + suffix.length).put(kind).putLong(id).put(suffix).array();
  }

  private static byte[] idBytes(long id) {
    return ByteBuffer.allocate(8).putLong(id).array();
  }

  @Override
  public synchronized long laneId(String node, String lane) throws PersistenceException {
    final byte[] nodeBytes = node.getBytes(StandardCharsets.UTF_8);
    final byte[] laneBytes = lane.getBytes(StandardCharsets.UTF_8);
    final byte[] laneKey = ByteBuffer.allocate(5 + nodeBytes.length + laneBytes.length)
        .put(LANE).putInt(nodeBytes.length).put(nodeBytes).put(laneBytes).array();
    try {
      final byte[] found = db.get(laneKey);
      if (found != null) {
        return ByteBuffer.wrap(found).getLong();
      }
      final byte[] next = db.get(NEXT_ID_KEY);
      final long id = next == null ? 1L : ByteBuffer.wrap(next).getLong();
      try (WriteBatch batch = new WriteBatch(); WriteOptions writeOptions = new WriteOptions()) {
        batch.put(laneKey, idBytes(id));
        batch.put(NEXT_ID_KEY, idBytes(id + 1));
        db.write(writeOptions, batch);
      }
      return id;
    } catch (RocksDBException ex) {
      throw new PersistenceException("Cannot assign an id to lane " + lane + " of " + node + ".", ex);
    }
  }

  /**
   * Returns a new buffer over the stored bytes; the buffer passed in is not used.
   */
  @Override
  public ByteBuffer getValue(long id, ByteBuffer buffer) throws PersistenceException {
    try {
      final byte[] bytes = db.get(key(VALUE, id, NONE));
      return bytes == null ? null : ByteBuffer.wrap(bytes);
    } catch (RocksDBException ex) {
      throw new PersistenceException("Cannot read value " + id + ".", ex);
    }
  }

  @Override
  public MapIterator getMap(long id) {
    final byte[] prefix = key(MAP, id, NONE);
    final RocksIterator iterator = db.newIterator();
    iterator.seek(prefix);
    return new MapIterator() {
      @Override
      public boolean hasCurrent() {
        if (!iterator.isValid()) {
          return false;
        }
        final byte[] key = iterator.key();
        return key.length >= prefix.length
            && Arrays.equals(key, 0, prefix.length, prefix, 0, prefix.length);
      }

      @Override
      public IterationStatus current(KeyValueBuffers buffers) {
        final byte[] whole = iterator.key();
        final byte[] key = Arrays.copyOfRange(whole, prefix.length, whole.length);
        final byte[] value = iterator.value();
        final ByteBuffer keyBuffer = buffers.getKeyBuffer().clear();
        final ByteBuffer valueBuffer = buffers.getValueBuffer().clear();
        final boolean keyOverflowed = key.length > keyBuffer.capacity();
        final boolean valueOverflowed = value.length > valueBuffer.capacity();
        if (keyOverflowed || valueOverflowed) {
          return new IterationStatus(IoResult.BufferOverflow,
              keyOverflowed, OptionalInt.of(key.length), valueOverflowed, OptionalInt.of(value.length));
        }
        keyBuffer.put(key).flip();
        valueBuffer.put(value).flip();
        return IterationStatus.success();
      }

      @Override
      public void advance() {
        iterator.next();
      }

      @Override
      public void close() {
        iterator.close();
      }
    };
  }

  /**
   * Runs the consumer on larger and larger buffers until the value fits, and returns its bytes.
   */
  private static byte[] bytes(ValueConsumer consumer) {
    for (int size = BUFFER_SIZE; ; size *= 2) {
      final ByteBuffer buffer = ByteBuffer.allocate(size);
      if (consumer.accept(buffer) == IoResult.Success) {
        return Arrays.copyOf(buffer.array(), buffer.position());
      }
    }
  }

  /**
   * Wraps a RocksDB write batch, which applies its changes in order and all at once.
   */
  @Override
  public Batch createBatch() {
    final WriteBatch batch = new WriteBatch();
    return new Batch() {
      @Override
      public void putValue(long id, ValueConsumer value) throws PersistenceException {
        try {
          batch.put(key(VALUE, id, NONE), bytes(value));
        } catch (RocksDBException ex) {
          throw new PersistenceException("Cannot add value " + id + " to a batch.", ex);
        }
      }

      @Override
      public void putMapEntry(long id, ValueConsumer key, ValueConsumer value)
          throws PersistenceException {
        try {
          batch.put(key(MAP, id, bytes(key)), bytes(value));
        } catch (RocksDBException ex) {
          throw new PersistenceException("Cannot add an entry of map " + id + " to a batch.", ex);
        }
      }

      @Override
      public void removeMapEntry(long id, ValueConsumer key) throws PersistenceException {
        try {
          batch.delete(key(MAP, id, bytes(key)));
        } catch (RocksDBException ex) {
          throw new PersistenceException("Cannot add a removal from map " + id + " to a batch.", ex);
        }
      }

      @Override
      public void clearMap(long id) throws PersistenceException {
        try {
          batch.deleteRange(key(MAP, id, NONE), key(MAP, id + 1, NONE));
        } catch (RocksDBException ex) {
          throw new PersistenceException("Cannot add a clear of map " + id + " to a batch.", ex);
        }
      }

      @Override
      public void commit() throws PersistenceException {
        try (WriteOptions writeOptions = new WriteOptions()) {
          db.write(writeOptions, batch);
        } catch (RocksDBException ex) {
          throw new PersistenceException("Cannot commit a batch.", ex);
        }
      }

      @Override
      public void close() {
        batch.close();
      }
    };
  }

  @Override
  public void close() {
    db.close();
    options.close();
  }

}
