/**
 * Does the host's part: loads the key-value adapter through ServiceLoader and uses one node's
 * lanes.
 */
module example {
  requires nstream.persist.api;
  requires swim.recon;
  // Lets ServiceLoader find PersistenceFactory providers from this named module.
  uses nstream.persist.api.PersistenceFactory;
}
