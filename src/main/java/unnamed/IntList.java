/*
 * A growable list of primitive ints backed by an array, where count marks how many leading slots
 * are in use. add and insert call grow when the array is full. removeAt and clear zero the slots
 * they free, so every slot at index count or above holds 0. Indexed methods check bounds against
 * count, not against the array length.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class IntList {
    private int[] elements;
    private int count;
    /**
     * A value of zero or less makes grow double the array instead of adding a fixed step.
     */
    private int growBy;

    public int first() {
        if (this.count == 0) throw new NoSuchElementException();
        return this.elements[0];
    }
    /**
     * Returns the first matching index, or -1 when the value is absent or the list is empty.
     */
    public int indexOf(int value) {
        int index = -1;
        for (int i = 0; i < this.count; ++i) {
            if (value == this.elements[i]) {
                index = i;
                break;
            }
        }
        return index;
    }

    public IntList() {
        this(10);
    }
    public IntList(int i) {
        this(i, 0);
    }
    public IntList(int capacity, int growBy) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: " + capacity);
        } else {
            this.elements = new int[capacity];
            this.growBy = growBy;
        }
    }

    public void removeAt(int n) {
        if (n >= this.count) throw new ArrayIndexOutOfBoundsException(n + " >= " + this.count);
        if (n < 0) throw new ArrayIndexOutOfBoundsException(n);
        // i is the number of elements after n; they shift left by one over the removed slot.
        int i = this.count - n - 1;
        if (i > 0) System.arraycopy(this.elements, n + 1, this.elements, n, i);
        --this.count;
        this.elements[this.count] = 0;
    }
    
    public int size() {
        return this.count;
    }
    public void clear() {
    	for (int i = 0; i < this.count; ++i) {
    		this.elements[i] = 0;
    	}

    	this.count = 0;
    }

    public void add(int value) {
        int neededSize = this.count + 1;
        if (neededSize > this.elements.length) {
            grow(neededSize);
        }
        this.elements[this.count++] = value;
    }
    private void grow(int neededSize) {
        int oldSize = this.elements.length;
        int[] old = this.elements;
        int newsize;
        if (this.growBy > 0) {
            newsize = oldSize + this.growBy;
        } else {
            // With growBy 0, capacity 10 becomes 20. With growBy 3 it becomes 13 instead.
            newsize = oldSize << 1;
        }
        // Needed when doubling a zero-capacity array: 0 << 1 is 0, which is raised to 1.
        if (newsize < neededSize) {
            newsize = neededSize;
        }
        this.elements = new int[newsize];
        System.arraycopy(old, 0, this.elements, 0, this.count);
    }

    public int get(int index) {
        if (index >= this.count) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + this.count);
        } else {
            try {
                return this.elements[index];
            } catch (java.lang.ArrayIndexOutOfBoundsException e) {
                throw new ArrayIndexOutOfBoundsException(index + " < 0");
            }
        }
    }

    /**
     * The value comes before the index, unlike get, and only the upper bound is checked here.
     */
    public void set(int value, int index) {
        if (index >= this.count) throw new ArrayIndexOutOfBoundsException(index + " >= " + this.count);
        this.elements[index] = value;
    }

    public int last() {
        if (this.count == 0) throw new NoSuchElementException();
        return this.elements[this.count - 1];
    }

    @Override
    public String toString() {
    	// t is the last used index. An empty list prints "[]" and the elements 3 and 7 print "[3,
    	// 7]".
    	int 		t = this.count - 1;
        StringBuffer out = new StringBuffer();
        out.append("[");
        for (int i = 0; i <= t; ++i) {
            out.append(this.elements[i]);
            if (i < t) {
                out.append(", ");
            }
        }
        return out.append("]").toString();
    }

    public void insert(int value, int index) {
        int neededSize = this.count + 1;
        // index may equal count, which appends. arraycopy handles the overlapping shift of the
        // tail right by one.
        if (index >= neededSize) {
            throw new ArrayIndexOutOfBoundsException(index + " > " + this.count);
        } else {
            if (neededSize > this.elements.length) {
                grow(neededSize);
            }
            System.arraycopy(this.elements, index, this.elements, index + 1, this.count - index);
            this.elements[index] = value;
            ++this.count;
        }
    }
}
