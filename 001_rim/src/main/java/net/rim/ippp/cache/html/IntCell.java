package net.rim.ippp.cache.html;

/**
 * Holds a fixed value and an index that is -1 until setIndex is called.
 */
public final class IntCell {
    private int value;
    private int index;
    
    public IntCell(final int value) {
        this.value = value;
        this.index = -1;
    }
    
    public int getValue() {
        return this.value; 
    }
    
    public int getIndex() {
        return this.index; 
    }
    
    public void setIndex(final int index) {
        this.index = index;
    }
    
}
