package net.rim.ippp.cache.html;

/**
 * Holds a fixed value and an element code that is -1 until setElement is called.
 */
public final class IntCell {
    private int value;
    private int element;
    
    public IntCell(final int value) {
        this.value = value;
        this.element = -1;
    }
    
    public int getValue() {
        return this.value; 
    }
    
    public int getElement() {
        return this.element; 
    }
    
    public void setElement(final int element) {
        this.element = element;
    }
    
}
