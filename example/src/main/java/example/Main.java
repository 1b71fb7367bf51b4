package example;

import java.util.Arrays;
import java.util.ServiceLoader;
import java.util.StringJoiner;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.PersistenceFactory;
import nstream.persist.api.cache.MapBackingStore;
import nstream.persist.api.cache.NodePersistenceApi;
import nstream.persist.api.cache.PersistenceApi;
import nstream.persist.api.cache.ValueBackingStore;

import swim.concurrent.ThreadStage;
import swim.recon.Recon;
import swim.structure.Text;

/**
 * Does the host's part: finds the factory named KeyValueAdapter, opens a store in the given
 * directory on a started stage, and for one node restores a value lane and a map lane, sets the
 * value and puts the key=value pairs given, prints both lanes before and after, and closes.
 * The system property {@code kv.config} adds Recon slots to the config.
 */
public final class Main {

  private Main() {}

  public static void main(String[] args) throws Exception {
    // Only the arguments after the value must hold '='; the value itself may, and a directory
    // alone passes.
    if (args.length == 0 || !Arrays.stream(args).skip(2).allMatch(arg -> arg.contains("="))) {
      System.err.println("Usage: <directory> [value] [key=value ...]");
      System.exit(2);
    }
    final String extra = System.getProperty("kv.config", "");
    final String config = "implName: rocksdb, parameters: {path: " + Text.from(args[0]) + "}"
        + (extra.isEmpty() ? "" : ", " + extra);
    // Throws NoSuchElementException when no provider is named KeyValueAdapter, before the stage
    // starts, so nothing needs stopping.
    final PersistenceFactory factory = ServiceLoader.load(PersistenceFactory.class).stream()
        .map(ServiceLoader.Provider::get)
        .filter(candidate -> "KeyValueAdapter".equals(candidate.getName()))
        .findFirst().orElseThrow();
    // Started before the store opens, since the factory is handed the stage.
    final ThreadStage stage = new ThreadStage();
    stage.start();
    int status = 0;
    try {
      final PersistenceApi api = factory.openPersistenceStore("example", Recon.parse(config), stage);
      final NodePersistenceApi node = api.forNode("/example");
      final ValueBackingStore value = node.openValueStore("value");
      final MapBackingStore map = node.openMapStore("map");
      print("restored", value, map);
      if (args.length > 1) {
        value.set(Text.from(args[1]));
      }
      for (int i = 2; i < args.length; i += 1) {
        // Never -1 here, by the usage check; splitting at the first '=' lets a value hold more, as
        // "a=b=c" gives a and b=c.
        final int split = args[i].indexOf('=');
        map.put(Text.from(args[i].substring(0, split)), Text.from(args[i].substring(split + 1)));
      }
      print("updated", value, map);
      api.close();
    } catch (PersistenceException ex) {
      System.err.println(ex.getMessage());
      status = 1;
    } finally {
      stage.stop();
    }
    // 0 on success, 1 on a PersistenceException; 2 is the usage error.
    System.exit(status);
  }

  private static void print(String when, ValueBackingStore value, MapBackingStore map) {
    final StringJoiner entries = new StringJoiner(", ", "{", "}");
    map.iterator().forEachRemaining(entry -> entries.add(entry.getKey() + ": " + entry.getValue()));
    System.out.println(when + ": value = " + value.get() + ", map = " + entries);
  }

}
