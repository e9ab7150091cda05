/*
 * Read-only iterator over either an object array or a ReadOnlyList. The constructor picks the mode
 * and each method switches on it. Both modes advance one shared index from zero, and remove is
 * rejected in both.
 */
package kotlin.jvm.internal;

import collections.ReadOnlyList;
import markers.ReadOnlyMarker;

import java.util.Iterator;
import java.util.NoSuchElementException;

// a is 0 when c is an array and 1 when c is a read-only list; b is the next index.
public class a_2 implements Iterator, ReadOnlyMarker {
    public int b;
    public final int a;
    public final Object c;

    public a_2(ReadOnlyList list) {
        this.a = 1;
        this.c = list;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        switch (this.a) {
            case 0:
                return this.b < ((Object[]) this.c).length;
            default:
                return this.b < ((ReadOnlyList) this.c).getSize();
        }
    }

    @Override // java.util.Iterator
    public final Object next() {
        switch (this.a) {
            case 0:
                // The array path skips hasNext and relies on the bounds exception, then steps the
                // index back so a failed next leaves the iterator unchanged; on a 2-element array,
                // a third next throws NoSuchElementException and b stays 2.
                try {
                    Object[] array = (Object[]) this.c;
                    int index = this.b;
                    this.b = index + 1;
                    return array[index];
                } catch (ArrayIndexOutOfBoundsException e) {
                    this.b--;
                    throw new NoSuchElementException(e.getMessage());
                }
            default:
                // The list path checks hasNext first, so the index never passes getSize.
                if (hasNext()) {
                    ReadOnlyList list = (ReadOnlyList) this.c;
                    int index = this.b;
                    this.b = index + 1;
                    return list.get(index);
                }
                throw new NoSuchElementException();
        }
    }

    @Override // java.util.Iterator
    public final void remove() {
        switch (this.a) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }

    public a_2(Object[] array) {
        this.a = 0;
        l.f(array, "array");
        this.c = array;
    }
}
