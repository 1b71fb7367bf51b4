/*
 * These tests check the state-package rules directly, without a store or a stage. TimeoutCommit is
 * driven by a clock that the test moves by hand, MapChangeset is checked for its size counting and
 * for ordering against clears, and a BatchAssembler taken from a StoreState is drained into
 * batches that only record what was added.
 */
package nstream.persist.kv.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import nstream.persist.api.kv.Batch;
import nstream.persist.api.kv.ValueConsumer;
import nstream.persist.kv.commit.TimeoutCommit;

import org.junit.jupiter.api.Test;

import swim.collections.BTree;
import swim.recon.Recon;
import swim.structure.Num;
import swim.structure.Text;
import swim.structure.Value;

/**
 * The rules that the jobs rest on: when commits trigger, how changesets count, and how pending
 * changes are split into batches.
 */
class CommitRulesTest {

  /**
   * A clock that the test moves by hand.
   */
  private static final class ManualClock extends Clock {

    /**
     * Starts at zero; tests set it before each call that reads the time.
     */
    long millis;

    @Override
    public ZoneId getZone() {
      return ZoneOffset.UTC;
    }

    @Override
    public Clock withZone(ZoneId zone) {
      // The zone never matters here, only the instant.
      return this;
    }

    @Override
    public Instant instant() {
      return Instant.ofEpochMilli(millis);
    }

  }

  @Test
  void timeoutCommitTriggersOncePerInterval() {
    final ManualClock clock = new ManualClock();
    // The instance is built at time 0 with a 100 ms minimum and a 10-byte minimum size: at 99
    // nothing commits, at 100 a size of 9 is still too small, and 10 commits. Right after that
    // commit the interval starts again, and at 10,000 a size of 0 still does not trigger because
    // there is no maximum.
    final TimeoutCommit minimumOnly = new TimeoutCommit(clock, 100, -1, 10);
    clock.millis = 99;
    assertFalse(minimumOnly.triggerCommit(10));
    clock.millis = 100;
    assertFalse(minimumOnly.triggerCommit(9));
    assertTrue(minimumOnly.triggerCommit(10));
    assertFalse(minimumOnly.triggerCommit(10));
    clock.millis = 10_000;
    assertFalse(minimumOnly.triggerCommit(0));

    // Built at 10,000 with a 500 ms maximum, it commits at 10,500 even with a size of 0, and a
    // maximum equal to the minimum is refused.
    final TimeoutCommit withMaximum = new TimeoutCommit(clock, 100, 500, 10);
    clock.millis = 10_499;
    assertFalse(withMaximum.triggerCommit(0));
    clock.millis = 10_500;
    assertTrue(withMaximum.triggerCommit(0));
    assertFalse(withMaximum.triggerCommit(0));
    assertThrows(IllegalArgumentException.class, () -> new TimeoutCommit(clock, 100, 100, 10));
  }

  @Test
  void mapChangesetCountsSizesAndDropsUpdatesOlderThanAClear() {
    final Value key = Text.from("k");
    // Size is the key's Recon size plus the value size; adding the same key again replaces its
    // size, so 10 then 4 counts 4, and an unchanged size returns the same instance.
    MapChangeset changes = new MapChangeset(0).added(0, key, 10);
    assertEquals(Recon.sizeOf(key) + 10, changes.getCommitSize());
    changes = changes.added(0, key, 4);
    assertEquals(Recon.sizeOf(key) + 4, changes.getCommitSize());
    assertSame(changes, changes.added(0, key, 4));

    // Changes stamped before the clear's stamp of 1 are ignored, so the same instance comes back;
    // a change stamped 1 is kept.
    final MapChangeset cleared = changes.cleared(1);
    assertTrue(cleared.isCleared());
    assertEquals(0, cleared.getCommitSize());
    assertTrue(cleared.keys().isEmpty());
    assertSame(cleared, cleared.added(0, key, 7));
    assertSame(cleared, cleared.cleared(0));
    assertEquals(List.of(key), List.copyOf(cleared.added(1, key, 7).keys()));
  }

  /**
   * Records each change made to the batch as "kind id".
   */
  private static Batch recording(List<String> changes) {
    // commit and close do nothing, so only the order and kind of the changes are observed.
    return new Batch() {
      @Override
      public void putValue(long id, ValueConsumer value) {
        changes.add("value " + id);
      }

      @Override
      public void putMapEntry(long id, ValueConsumer key, ValueConsumer value) {
        changes.add("put " + id);
      }

      @Override
      public void removeMapEntry(long id, ValueConsumer key) {
        changes.add("remove " + id);
      }

      @Override
      public void clearMap(long id) {
        changes.add("clear " + id);
      }

      @Override
      public void commit() {
      }

      @Override
      public void close() {
      }
    };
  }

  @Test
  void batchAssemblerPutsValuesFirstAndKeepsBatchesWithinTheMaximum() throws Exception {
    // The predicate always answers false, so every change stays pending until takePending.
    final StoreState state = new StoreState(size -> false);
    state.openMapState(4, BTree.empty()).put(Text.from("k"), Text.from("v"));
    // Each value counts its text and 8 bytes for its id: 9, 110 and 9 bytes.
    state.openValueState(1, Value.extant()).set(Num.from(1));
    state.openValueState(2, Value.extant()).set(Text.from("x".repeat(100)));
    state.openValueState(3, Value.extant()).set(Num.from(3));
    final BatchAssembler assembler = state.takePending();

    final List<String> first = new ArrayList<>();
    // With a maximum of 20, value 1 (9 bytes) fits but adding value 2 (110) would not, so the
    // first batch holds value 1 alone. Value 2 still gets its own batch, so a single oversized
    // change is not refused. The third batch holds value 3 (9) and the map put, and false means
    // nothing is left; values come before map changes even though the map was opened first.
    assertTrue(assembler.prepareBatch(recording(first), 20));
    assertEquals(List.of("value 1"), first);
    final List<String> second = new ArrayList<>();
    assertTrue(assembler.prepareBatch(recording(second), 20));
    assertEquals(List.of("value 2"), second);
    final List<String> third = new ArrayList<>();
    assertFalse(assembler.prepareBatch(recording(third), 20));
    assertEquals(List.of("value 3", "put 4"), third);
  }

}
