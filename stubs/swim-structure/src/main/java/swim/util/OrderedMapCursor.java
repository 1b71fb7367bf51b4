package swim.util;

import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the host platform's ordered map cursor: iterates map entries in key order.
 */
public interface OrderedMapCursor<K, V> extends Iterator<Map.Entry<K, V>> {

}
