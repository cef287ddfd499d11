// Stand-in for the Android support library class android.support.v4.util.ArraySet, written for this project.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

/** A set kept in the framework's compact android.util.ArraySet (which is final, so it is held, not extended). */
public final class ArraySet<E> extends AbstractSet<E> {
    private final android.util.ArraySet<E> items = new android.util.ArraySet<>();

    public ArraySet() {
    }

    @Override
    public boolean add(E value) {
        return items.add(value);
    }

    @Override
    public boolean remove(Object value) {
        return items.remove(value);
    }

    @Override
    public boolean contains(Object value) {
        return items.contains(value);
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
