/*
 * Multi-value map built on LinkedHashMap. add appends to a key's list, creating the list on first
 * use, while set and setAll replace a key's list with a one-element list.
 */
package com.welvolor.modulelink.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map of lists, keys and values in insertion order.
 */
public class JDefaultMultiValueMap<K, V> extends LinkedHashMap<K, List<V>> implements JMultiValueMap<K, V> {
	private static final long serialVersionUID = 1L;

	@Override
	public V getFirst(K key) {
		List<V> values = get(key);
		// Gives null both for an absent key and for a key mapped to an empty list.
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	@Override
	public void add(K key, V value) {
		List<V> values = get(key);
		if (values == null) {
			values = new ArrayList<V>();
			put(key, values);
		}
		values.add(value);
	}

	@Override
	public void set(K key, V value) {
		List<V> values = new ArrayList<V>();
		values.add(value);
		put(key, values);
	}

	@Override
	public void setAll(Map<K, V> values) {
		for (Map.Entry<K, V> entry : values.entrySet()) {
			set(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public Map<K, V> toSingleValueMap() {
		Map<K, V> map = new LinkedHashMap<K, V>();
		for (Map.Entry<K, List<V>> entry : entrySet()) {
			// An empty list maps to null, and a key with several values keeps only its first, so
			// {a=[1,2]} becomes {a=1}.
			map.put(entry.getKey(), entry.getValue().isEmpty() ? null : entry.getValue().get(0));
		}
		return map;
	}
}
