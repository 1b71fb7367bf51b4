/*
 * These tests drive the adapter the way a host does and check persistence by reopening: a test
 * writes lanes through one PersistenceApi, closes it, then opens the same directory again and
 * reads what was restored. Each test gets its own temporary directory and a fresh started
 * ThreadStage, which the open helper passes to the factory. A store is reopened only after the
 * previous handle has been closed, except in readFromCopy, which reads a copy of the files while
 * the original stays open.
 */
package nstream.persist.kv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Stream;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.PersistenceFactory;
import nstream.persist.api.cache.MapBackingStore;
import nstream.persist.api.cache.NodePersistenceApi;
import nstream.persist.api.cache.PersistenceApi;
import nstream.persist.api.cache.ValueBackingStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import swim.api.store.StoreException;
import swim.concurrent.ThreadStage;
import swim.recon.Recon;
import swim.structure.Num;
import swim.structure.Text;
import swim.structure.Value;

/**
 * One test a job, through the adapter as the host joins it: ServiceLoader, the factory, the
 * RocksDB store stand-in in a temporary directory, and a running stage. A job that hangs, such
 * as a restore whose buffers never grow, fails on the timeout.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class KvAdapterTest {

  /**
   * JUnit supplies a fresh directory for each test; the store lives in dir/db and the copies made
   * by readFromCopy live in dir/copyN.
   */
  @TempDir
  Path dir;

  /**
   * Replaced before each test; the close-flush test stops it itself and then calls startStage
   * again, which assigns a new running stage that stopStage later stops.
   */
  private ThreadStage stage;

  @BeforeEach
  void startStage() {
    stage = new ThreadStage();
    stage.start();
  }

  @AfterEach
  void stopStage() throws InterruptedException {
    stage.stop();
  }

  /**
   * The extra slots are appended after the parameters record, so a non-empty argument must start
   * with a comma; for example ", implName: rocksdb" gives "parameters: {path: …}, implName:
   * rocksdb".
   */
  private PersistenceApi open(Path path, String slots) throws PersistenceException {
    // The tests run inside the adapter's module, which does not itself use this service.
    KvAdapterTest.class.getModule().addUses(PersistenceFactory.class);
    // orElseThrow fails the test with NoSuchElementException when no provider reports that name.
    final PersistenceFactory factory = ServiceLoader.load(PersistenceFactory.class).stream()
        .map(ServiceLoader.Provider::get)
        .filter(candidate -> "KeyValueAdapter".equals(candidate.getName()))
        .findFirst().orElseThrow();
    final String config = "parameters: {path: " + Text.from(path.toString()) + "}" + slots;
    return factory.openPersistenceStore("test", Recon.parse(config), stage);
  }

  /**
   * Every call in a test resolves to the same dir/db, so a later open sees what an earlier, closed
   * one wrote.
   */
  private PersistenceApi open(String slots) throws PersistenceException {
    return open(dir.resolve("db"), slots);
  }

  /**
   * Collects keys in the cursor's order, which for this ordered store is ascending key order.
   */
  private static List<Value> keys(MapBackingStore map) {
    final List<Value> keys = new ArrayList<>();
    map.iterator().forEachRemaining(entry -> keys.add(entry.getKey()));
    return keys;
  }

  @Test
  void opensStoreByNameOrByDefaultAndRefusesBadConfigs() throws Exception {
    // An explicit rocksdb name and an absent implName must both open a store.
    open(", implName: rocksdb").close();
    open("").close();
    // An unknown implementation name is refused.
    assertThrows(PersistenceException.class, () -> open(", implName: other"));
    // A minimum commit interval above the maximum is refused with this exact message.
    final PersistenceException invalid = assertThrows(PersistenceException.class,
        () -> open(", minCommitInterval: 500, maxCommitInterval: 100"));
    assertEquals("Invalid key-value configuration.", invalid.getMessage());
  }

  @Test
  void configFormMoldsCastsAndDefaults() {
    final KvAdapterConfig config =
        new KvAdapterConfig(10, 20, 30, 40, 50, "rocksdb", Recon.parse("path: \"p\""));
    // Molding and then casting must give back an equal config.
    assertEquals(config, KvAdapterConfig.FORM.cast(KvAdapterConfig.FORM.mold(config)));
    final KvAdapterConfig noMaximum = new KvAdapterConfig(10, -1, 30, 40, 50, null, null);
    final Value molded = KvAdapterConfig.FORM.mold(noMaximum).toValue();
    // A maximum of -1 means there is none, so it is left out of the molded record, and casting the
    // record without that slot restores -1.
    assertFalse(molded.containsKey("maxCommitInterval"));
    assertEquals(noMaximum, KvAdapterConfig.FORM.cast(molded));
    // Zero, negative and non-numeric slots fall back to the defaults shown, and a zero maximum
    // interval becomes -1.
    assertEquals(new KvAdapterConfig(60000, -1, 4194304, 10000, 1048576, null, null),
        KvAdapterConfig.FORM.cast(Recon.parse(
            "minCommitInterval: 0, maxCommitInterval: 0, minCommitSize: -5, maxBatchSize: x")));
  }

  @Test
  void valueLaneIsRestored() throws Exception {
    PersistenceApi api = open("");
    // A lane that was never set reads as extant.
    assertEquals(Value.extant(), api.forNode("/n").openValueStore("never").get());
    api.forNode("/n").openValueStore("v").set(Text.from("one"));
    api.close();
    api = open("");
    assertEquals(Text.from("one"), api.forNode("/n").openValueStore("v").get());
    // The same lane name on another node gets its own storage.
    assertEquals(Value.extant(), api.forNode("/other").openValueStore("v").get());
    api.close();
  }

  @Test
  void mapLaneIsRestoredAndNavigable() throws Exception {
    PersistenceApi api = open("");
    // This entry is written in the first session and must be gone after the clear in the second.
    api.forNode("/n").openMapStore("m").put(Text.from("gone"), Num.from(0));
    api.close();
    api = open("");
    MapBackingStore map = api.forNode("/n").openMapStore("m");
    map.clear();
    for (int i = 0; i < 6; i += 1) {
      map.put(Num.from(i), Text.from("v" + i));
    }
    api.close();
    api = open("");
    map = api.forNode("/n").openMapStore("m");
    // Keys 0 to 5 survive the restart; remove(3) leaves 0,1,2,4,5, dropPrefix(1) leaves 1,2,4,5,
    // and takePrefix(3) leaves 1,2,4 before key 9 is added.
    assertEquals(6, map.size());
    map.remove(Num.from(3));
    map.dropPrefix(1);
    map.takePrefix(3);
    // A long value exercises restoring a large entry; if the restore cannot read it, the test
    // hangs and fails on the class timeout.
    final Text large = Text.from("x".repeat(3000));
    map.put(Num.from(9), large);
    api.close();

    api = open("");
    map = api.forNode("/n").openMapStore("m");
    assertEquals(List.of(Num.from(1), Num.from(2), Num.from(4), Num.from(9)), keys(map));
    assertEquals(large, map.get(Num.from(9)));
    assertEquals(Num.from(1), map.firstKey());
    assertEquals(large, map.lastValue());
    assertEquals(Num.from(4), map.nextKey(Num.from(2)));
    // Key 3 was removed, so its next key is the following present key, 4.
    assertEquals(Num.from(4), map.nextKey(Num.from(3)));
    assertEquals(Text.from("v2"), map.previousValue(Num.from(4)));
    // There is no entry after the last key.
    assertNull(map.nextEntry(Num.from(9)));
    api.close();
  }

  /**
   * Copies the open store's files, the lock aside, and reads the value lane from the copy.
   */
  private Value readFromCopy(int attempt) throws Exception {
    // Each attempt copies into its own directory because Files.copy fails when the target file
    // already exists.
    final Path copy = dir.resolve("copy" + attempt);
    Files.createDirectories(copy);
    try (Stream<Path> files = Files.list(dir.resolve("db"))) {
      for (final Path file : (Iterable<Path>) files::iterator) {
        if (!"LOCK".equals(file.getFileName().toString())) {
          Files.copy(file, copy.resolve(file.getFileName()));
        }
      }
    } catch (IOException ex) {
      // A failed listing or copy returns null, and the caller's loop tries again on its next
      // attempt.
      return null;
    }
    // Opening the copy goes through the normal restore path, so it sees only what has been
    // committed to disk.
    final PersistenceApi api = open(copy, "");
    try {
      return api.forNode("/n").openValueStore("v").get();
    } finally {
      api.close();
    }
  }

  @Test
  void commitTaskCommitsWhileTheStoreStaysOpen() throws Exception {
    // The 1 ms interval and 1-byte minimum let the commit task fire at its first chance; the sleep
    // lets that interval pass before the write.
    final PersistenceApi api = open(", minCommitInterval: 1, minCommitSize: 1");
    final ValueBackingStore value = api.forNode("/n").openValueStore("v");
    Thread.sleep(5);
    value.set(Text.from("early"));
    Value committed = null;
    // This waits up to 100 attempts of about 50 ms each; it can pass only through a commit made
    // while the store is still open.
    for (int attempt = 0; attempt < 100 && !Text.from("early").equals(committed); attempt += 1) {
      Thread.sleep(50);
      committed = readFromCopy(attempt);
    }
    assertEquals(Text.from("early"), committed);
    api.close();
  }

  @Test
  void closeFlushesEvenAfterTheStageStopsAndRefusesLaterWrites() throws Exception {
    PersistenceApi api = open("");
    final ValueBackingStore value = api.forNode("/n").openValueStore("v");
    final MapBackingStore map = api.forNode("/n").openMapStore("m");
    value.set(Text.from("pending"));
    map.put(Text.from("k"), Text.from("pending"));
    // The stage is stopped before close, so the final flush must not depend on the stage.
    stage.stop();
    api.close();
    assertThrows(StoreException.class, () -> value.set(Text.from("late")));
    assertThrows(StoreException.class, () -> map.put(Text.from("k"), Text.from("late")));

    // open needs a running stage, so a new one is started.
    startStage();
    api = open("");
    assertEquals(Text.from("pending"), api.forNode("/n").openValueStore("v").get());
    assertEquals(Text.from("pending"), api.forNode("/n").openMapStore("m").get(Text.from("k")));

    // A shutdown log that can't be written doesn't stop the final flush.
    final Path log = Path.of("/tmp/shutdown.log");
    // A directory takes the log's path, so writing a file there fails; the deleteIfExists call
    // first lets createDirectory succeed when the path is left over from an earlier run.
    Files.deleteIfExists(log);
    Files.createDirectory(log);
    try {
      api.forNode("/n").openValueStore("v").set(Text.from("unlogged"));
      api.close();
    } finally {
      // The directory is removed even if close throws, so later runs are not affected.
      Files.delete(log);
    }
    api = open("");
    assertEquals(Text.from("unlogged"), api.forNode("/n").openValueStore("v").get());
    api.close();
  }

  @Test
  void transientLanesAreReadableButNotRestored() throws Exception {
    PersistenceApi api = open("");
    NodePersistenceApi node = api.forNode("/n");
    final ValueBackingStore value = node.openValueStore("v");
    final MapBackingStore map = node.openMapStore("m");
    // Transient lanes keep their data in memory only.
    value.setIsTransient(true);
    map.setIsTransient(true);
    value.set(Text.from("memory"));
    map.put(Text.from("k"), Text.from("memory"));
    assertEquals(Text.from("memory"), value.get());
    assertEquals(Text.from("memory"), map.get(Text.from("k")));
    api.close();

    api = open("");
    node = api.forNode("/n");
    // After reopening, nothing was restored: the value reads as extant and the map is empty.
    assertEquals(Value.extant(), node.openValueStore("v").get());
    assertEquals(0, node.openMapStore("m").size());
    api.close();
  }

}
