/**
 * Stand-in for the host platform's API module: the store exception, and stages that run tasks.
 */
module swim.api {
  exports swim.api.store;
  exports swim.concurrent;
}
