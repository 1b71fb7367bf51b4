package swim.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Stand-in for the host platform's immutable hash trie map. Each branch splits on four bits of the
 * key's hash; a leaf holds the entries whose keys share one whole hash. Changes copy only the path
 * to the changed leaf and return a new map.
 */
public final class HashTrieMap<K, V> extends AbstractMap<K, V> {

  private static final HashTrieMap<Object, Object> EMPTY = new HashTrieMap<>(null, 0);

  /**
   * Null, a Leaf, or an Object[16] branch.
   */
  private final Object root;
  private final int size;

  private HashTrieMap(Object root, int size) {
    this.root = root;
    this.size = size;
  }

  private static final class Leaf {

    final int hash;
    final List<Entry<?, ?>> entries;

    Leaf(int hash, List<Entry<?, ?>> entries) {
      this.hash = hash;
      this.entries = entries;
    }

  }

  @SuppressWarnings("unchecked")
  public static <K, V> HashTrieMap<K, V> empty() {
    return (HashTrieMap<K, V>) EMPTY;
  }

  private Entry<?, ?> find(Object key) {
    final int hash = Objects.hashCode(key);
    Object node = root;
    for (int shift = 0; node instanceof Object[]; shift += 4) {
      node = ((Object[]) node)[(hash >>> shift) & 15];
    }
    if (node instanceof Leaf && ((Leaf) node).hash == hash) {
      for (final Entry<?, ?> entry : ((Leaf) node).entries) {
        if (Objects.equals(entry.getKey(), key)) {
          return entry;
        }
      }
    }
    return null;
  }

  @Override
  @SuppressWarnings("unchecked")
  public V get(Object key) {
    final Entry<?, ?> entry = find(key);
    return entry == null ? null : (V) entry.getValue();
  }

  @Override
  public boolean containsKey(Object key) {
    return find(key) != null;
  }

  @Override
  public int size() {
    return size;
  }

  /**
   * Always returns a new map.
   */
  public HashTrieMap<K, V> updated(K key, V value) {
    final Entry<K, V> entry = new SimpleImmutableEntry<>(key, value);
    final int newSize = containsKey(key) ? size : size + 1;
    return new HashTrieMap<>(insert(root, Objects.hashCode(key), entry, 0), newSize);
  }

  private static Object insert(Object node, int hash, Entry<?, ?> entry, int shift) {
    if (node == null) {
      return new Leaf(hash, List.of(entry));
    } else if (node instanceof Leaf) {
      final Leaf leaf = (Leaf) node;
      if (leaf.hash == hash) {
        final List<Entry<?, ?>> entries = new ArrayList<>(leaf.entries);
        entries.removeIf(e -> Objects.equals(e.getKey(), entry.getKey()));
        entries.add(entry);
        return new Leaf(hash, entries);
      }
      final Object[] branch = new Object[16];
      branch[(leaf.hash >>> shift) & 15] = leaf;
      return insert(branch, hash, entry, shift);
    } else {
      final Object[] branch = ((Object[]) node).clone();
      final int index = (hash >>> shift) & 15;
      branch[index] = insert(branch[index], hash, entry, shift + 4);
      return branch;
    }
  }

  /**
   * Returns this map when the key is missing.
   */
  public HashTrieMap<K, V> removed(Object key) {
    if (!containsKey(key)) {
      return this;
    }
    return new HashTrieMap<>(delete(root, Objects.hashCode(key), key, 0), size - 1);
  }

  private static Object delete(Object node, int hash, Object key, int shift) {
    if (node instanceof Leaf) {
      final List<Entry<?, ?>> entries = new ArrayList<>(((Leaf) node).entries);
      entries.removeIf(e -> Objects.equals(e.getKey(), key));
      return entries.isEmpty() ? null : new Leaf(hash, entries);
    }
    final Object[] branch = ((Object[]) node).clone();
    final int index = (hash >>> shift) & 15;
    branch[index] = delete(branch[index], hash, key, shift + 4);
    return branch;
  }

  private static void collect(Object node, List<Entry<?, ?>> into) {
    if (node instanceof Leaf) {
      into.addAll(((Leaf) node).entries);
    } else if (node != null) {
      for (final Object child : (Object[]) node) {
        collect(child, into);
      }
    }
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Set<Entry<K, V>> entrySet() {
    final List<Entry<?, ?>> entries = new ArrayList<>(size);
    collect(root, entries);
    return new AbstractSet<>() {
      @Override
      public Iterator<Entry<K, V>> iterator() {
        return (Iterator) Collections.unmodifiableList(entries).iterator();
      }

      @Override
      public int size() {
        return entries.size();
      }
    };
  }

}
