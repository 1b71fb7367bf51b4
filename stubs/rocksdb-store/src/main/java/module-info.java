/**
 * Stand-in for the host platform's key-value stores: a store that hands on to RocksDB, provided
 * to the adapter through ServiceLoader.
 */
module kv.rocksdb {
  requires nstream.persist.api;
  requires rocksdbjni;
  provides nstream.persist.api.kv.KvStoreFactory with kv.rocksdb.RocksDbStoreFactory;
}
