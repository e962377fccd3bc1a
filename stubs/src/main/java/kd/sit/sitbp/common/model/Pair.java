// Stand-in for the shared tax library's pair of two values.
package kd.sit.sitbp.common.model;

import java.io.Serializable;

public class Pair<K, V> implements Serializable {

    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
