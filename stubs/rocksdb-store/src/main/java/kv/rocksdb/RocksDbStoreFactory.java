package kv.rocksdb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.KvStoreApi;
import nstream.persist.api.kv.KvStoreFactory;

import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;

import swim.concurrent.Stage;
import swim.structure.Value;

/**
 * Stand-in for the host platform's key-value store factories: opens, or creates, a RocksDB
 * database at the directory that the {@code path} parameter names. A config selects it with
 * {@code implName: rocksdb}.
 */
public final class RocksDbStoreFactory implements KvStoreFactory {

  @Override
  public String getName() {
    return "rocksdb";
  }

  @Override
  public KvStoreApi openKvStore(String storeName, Value parameters, Stage stage)
      throws PersistenceException {
    final String path = parameters.get("path").stringValue(null);
    if (path == null) {
      throw new PersistenceException("The parameters of store " + storeName + " have no path.");
    }
    RocksDB.loadLibrary();
    final Options options = new Options().setCreateIfMissing(true);
    try {
      Files.createDirectories(Path.of(path));
      return new RocksDbStore(RocksDB.open(options, path), options);
    } catch (IOException | RocksDBException ex) {
      options.close();
      throw new PersistenceException("Cannot open store " + storeName + " at " + path + ".", ex);
    }
  }

}
