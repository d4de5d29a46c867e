/*
 * Presents an iterator, collection or array as an Enumeration; a null source, or the no-argument
 * constructor, gives an enumeration with no elements.
 */
package com.welvolor.modulelink.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * 将集合转换为枚举
 *
 * @param <T> 元素类型
 */
public class JEnumeration<T> implements Enumeration<T> {
    private final Iterator<T> iterator;

    public JEnumeration() {
        iterator = null;
    }

    public JEnumeration(Iterator<T> iterator) {
        this.iterator = iterator;
    }

    public JEnumeration(Collection<T> collection) {
        this.iterator = collection == null ? null : collection.iterator();
    }

    public JEnumeration(T[] arr) {
        // Arrays.asList is a view backed by the array, so later changes to the array show up while
        // enumerating.
        this.iterator = arr == null ? null : Arrays.asList(arr).iterator();
    }

    @Override
    public boolean hasMoreElements() {
        return iterator != null && iterator.hasNext();
    }

    /**
     * Call only after hasMoreElements returns true, since the iterator may be null.
     */
    @Override
    public T nextElement() {
        return iterator.next();
    }
}
