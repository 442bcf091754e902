package net.rim.ippp.cache.html;

import java.util.Vector;

import net.rim.ippp.intcollections.IntList;

/**
 * The stack of open elements. Each record keeps an element code, a key and a stream position;
 * records are numbered from 0 in the order they are opened and stay readable once closed.
 */
public final class TextBuffer {

    private final IntList codes = new IntList();
    private final IntList positions = new IntList();
    private final Vector<Object> keys = new Vector<Object>();
    /** Indexes of the open records, innermost on top. */
    private final net.rim.ippp.intcollections.IntStack open =
            new net.rim.ippp.intcollections.IntStack();

    /**
     * Opens a record for an element written at position.
     */
    public void insertRecord(final int code, final Object key, final int position) {
        this.open.push(this.codes.size());
        this.codes.add(code);
        this.positions.add(position);
        this.keys.addElement(key);
    }

    /**
     * Closes the innermost open record of this code and every record opened after it, and
     * returns their indexes, innermost first; null when no record of this code is open.
     */
    public int[] findRecords(final int code) {
        int depth = 0;
        while (depth < this.open.size()
                && this.codes.get(this.open.get(this.open.size() - 1 - depth)) != code) {
            depth++;
        }
        if (depth == this.open.size()) {
            return null;
        }
        int[] indexes = new int[depth + 1];
        for (int i = 0; i <= depth; i++) {
            indexes[i] = this.open.pop();
        }
        return indexes;
    }

    /**
     * Returns the position of a record, or -1 when the index is unknown or key is non-null
     * and differs from the record's key.
     */
    public int recordPosition(final int index, final Object key) {
        if (index < 0 || index >= this.positions.size()
                || (key != null && !key.equals(this.keys.elementAt(index)))) {
            return -1;
        }
        return this.positions.get(index);
    }

    /**
     * Forgets all records.
     */
    public void clear() {
        this.codes.clear();
        this.positions.clear();
        this.keys.removeAllElements();
        this.open.clear();
    }
}
