/*
 * Declares a map from each key to a list of values; the refresh scheduler uses add to collect
 * versions under each module name.
 */
package com.welvolor.modulelink.util;

import java.util.List;
import java.util.Map;

public interface JMultiValueMap<K, V> extends Map<K, List<V>> {

	V getFirst(K key);

	void add(K key, V value);

	void set(K key, V value);

	void setAll(Map<K, V> values);

	Map<K, V> toSingleValueMap();

}
