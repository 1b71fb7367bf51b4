/**
 * Stand-in for the host platform's persistence API: the factory that the host loads, the lane
 * backing stores it asks for, and the key-value store service that adapters hand on to.
 */
module nstream.persist.api {
  requires transitive swim.api;
  requires transitive swim.structure;
  exports nstream.persist.api;
  exports nstream.persist.api.cache;
  exports nstream.persist.api.kv;
}
