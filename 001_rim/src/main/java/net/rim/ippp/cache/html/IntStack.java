package net.rim.ippp.cache.html;

/**
 * Wraps the int stack so that peek on an empty stack returns -1 instead of failing. A pushed -1
 * looks the same.
 */
public final class IntStack {

    private net.rim.ippp.intcollections.IntStack values;
    
    public IntStack() {
        values = new net.rim.ippp.intcollections.IntStack();
    }
    
    public int peek() {
        if (this.values.size() > 0) {
            return this.values.peek();
        } else {
            return -1;
        }
    }
    
    /**
     * Removes the top value, so that the next peek sees the one below it.
     */
    public void pop() {
        this.values.pop();
    }
    
    public void push(final int value) {
        this.values.push(value); 
    }
    
    
}
