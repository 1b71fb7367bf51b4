/*
 * Turns a Recon value into a ValueConsumer that writes it into a buffer supplied later and reports
 * whether it fit.
 */
package nstream.persist.kv.state;

import nstream.persist.api.kv.IoResult;
import nstream.persist.api.kv.ValueConsumer;

import swim.codec.Binary;
import swim.codec.Writer;
import swim.recon.Recon;
import swim.structure.Value;

final class Ser {

  private Ser() {}

  static ValueConsumer writeValue(Value value) {
    // Null is rejected when the consumer is built rather than when it runs.
    if (value == null) {
      throw new NullPointerException("The value to serialize must not be null.");
    } else {
      return buffer -> {
        final Writer<?, ?> out =
            Recon.structureWriter().writeValue(Binary.outputBuffer(buffer), value);
        // A writer that has not finished means the buffer ran out of room.
        if (out.isDone()) {
          return IoResult.Success;
        } else {
          return IoResult.BufferOverflow;
        }
      };
    }
  }
}
