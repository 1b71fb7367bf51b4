/**
 * Declares a module that finds key-value store factories through the service loader and provides
 * its adapter as a persistence factory.
 */
module nstream.persist.kv {
    requires java.logging;
    requires transitive swim.api;
    requires transitive swim.structure;
    requires swim.recon;
    requires nstream.persist.api;

    uses nstream.persist.api.kv.KvStoreFactory;

    provides nstream.persist.api.PersistenceFactory with nstream.persist.kv.KvAdapterFactory;

}
