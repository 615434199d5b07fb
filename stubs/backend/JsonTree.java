// Stands in for the realtime database's storage: one JSON tree, kept the way that database keeps it.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Maps, strings, numbers and booleans; lists are kept as index-keyed maps; nulls and empty maps vanish. */
final class JsonTree {

    private Map<String, Object> mRoot = new LinkedHashMap<>();

    static List<String> keys(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** True when one path lies under (or at) the other. */
    static boolean related(String a, String b) {
        List<String> ka = keys(a), kb = keys(b);
        int n = Math.min(ka.size(), kb.size());
        return ka.subList(0, n).equals(kb.subList(0, n));
    }

    /** The stored node itself (not a copy), or null. */
    Object raw(String path) {
        Object node = mRoot;
        for (String key : keys(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** A copy of the node as the database answers it: index-keyed maps become lists. */
    Object get(String path) {
        return export(raw(path));
    }

    @SuppressWarnings("unchecked")
    void set(String path, Object value) {
        List<String> keys = keys(path);
        Object v = normalize(value);
        if (keys.isEmpty()) {
            // A root value that is not a map, such as a bare string or number, clears the whole
            // tree here, while the database itself can keep a primitive at its root.
            mRoot = v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
        } else {
            put(mRoot, keys, 0, v);
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean put(Map<String, Object> node, List<String> keys, int i, Object v) {
        String key = keys.get(i);
        if (i == keys.size() - 1) {
            if (v == null) {
                node.remove(key);
            } else {
                node.put(key, v);
            }
        } else {
            Object child = node.get(key);
            Map<String, Object> map = child instanceof Map ? (Map<String, Object>) child : new LinkedHashMap<>();
            if (put(map, keys, i + 1, v)) {
                node.remove(key);
            } else {
                node.put(key, map);
            }
        }
        return node.isEmpty();
    }

    static Object normalize(Object v) {
        if (v instanceof List) {
            Map<String, Object> map = new LinkedHashMap<>();
            List<?> list = (List<?>) v;
            for (int i = 0; i < list.size(); i++) {
                map.put(String.valueOf(i), list.get(i));
            }
            v = map;
        }
        if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null) {
                    // Keys are stored unchecked, while the database refuses keys that contain ".",
                    // "$", "#", "[", "]" or "/".
                    map.put(String.valueOf(e.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        return v;
    }

    static Object export(Object v) {
        if (!(v instanceof Map)) {
            return v;
        }
        Map<?, ?> map = (Map<?, ?>) v;
        int max = -1;
        for (Object key : map.keySet()) {
            String k = (String) key;
            if (!k.matches("0|[1-9][0-9]{0,8}")) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, Integer.parseInt(k));
        }
        if (!map.isEmpty() && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                list.add(export(map.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            copy.put((String) e.getKey(), export(e.getValue()));
        }
        return copy;
    }
}
