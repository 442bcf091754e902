package net.rim.ippp.intcollections;

/**
 * An indexed integer stack.  Like {@link java.util.Stack} but for primitive ints.
 * <p>
 * This class is not {@link java.lang.Cloneable}.
 */
public class IntStack
extends IntList
{

    public IntStack()
    {
        super();
    }

    public IntStack( int initialCapacity )
    {
        super( initialCapacity );
    }

    /**
     * Pushes a new value onto the top of the stack.
     */
    public int push( int value )
    {
        add( value );
        return value;
    }
    
    /**
     * Removes a value off the top of the stack.
     * Exception: ArrayIndexOutOfBoundsException is unchecked.
     */
    public int pop()
    {
        // On an empty stack this index is -1, so get throws ArrayIndexOutOfBoundsException before
        // anything is removed.
        int size = size() - 1;
        int value = get( size );
        removeAt( size );
        return value;
    }

    /**
     * Returns the integer on the top of the stack.
     */
    public int peek()
    {
        // Throws ArrayIndexOutOfBoundsException on an empty stack, like pop.
        return get( size() - 1 );
    }
    
    /**
     * Returns the depth of the given item in the stack.
     * The top of the stack has depth 1;  the next one down has depth 2; etc.
     * If the given item is not in the stack, returns -1.
     */
    public int depthOf( int value )
    {
        int i = lastIndexOf( value );
        // lastIndexOf finds the topmost copy, so duplicates report the shallowest depth. Example:
        // size 5, value at index 3 gives depth 2.
        return i >= 0 ? size() - i : -1;
    }
}
