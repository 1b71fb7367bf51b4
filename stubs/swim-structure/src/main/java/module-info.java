/**
 * Stand-in for the host platform's structure module: values, forms, codec buffers and immutable
 * collections, with only the members that the adapter and the example call.
 */
module swim.structure {
  exports swim.codec;
  exports swim.collections;
  exports swim.structure;
  exports swim.util;
}
