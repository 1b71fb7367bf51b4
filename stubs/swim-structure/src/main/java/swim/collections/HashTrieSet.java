package swim.collections;

import java.util.Collection;

/**
 * Stand-in for the host platform's immutable hash trie set, kept as the keys of a HashTrieMap.
 */
public final class HashTrieSet<V> {

  private static final HashTrieSet<Object> EMPTY = new HashTrieSet<>(HashTrieMap.empty());

  private final HashTrieMap<V, Boolean> members;

  private HashTrieSet(HashTrieMap<V, Boolean> members) {
    this.members = members;
  }

  @SuppressWarnings("unchecked")
  public static <V> HashTrieSet<V> empty() {
    return (HashTrieSet<V>) EMPTY;
  }

  public HashTrieSet<V> added(V value) {
    return new HashTrieSet<>(members.updated(value, Boolean.TRUE));
  }

  public HashTrieSet<V> added(Collection<? extends V> values) {
    HashTrieSet<V> set = this;
    for (final V value : values) {
      set = set.added(value);
    }
    return set;
  }

  /**
   * Returns this set when the value is not a member.
   */
  public HashTrieSet<V> removed(Object value) {
    final HashTrieMap<V, Boolean> newMembers = members.removed(value);
    return newMembers == members ? this : new HashTrieSet<>(newMembers);
  }

  public boolean contains(Object value) {
    return members.containsKey(value);
  }

}
