package net.rim.ippp.intcollections;

/**
 * An indexed integer collection.  Like {@link java.util.ArrayList} but for primitive ints.
 * <p>
 * This class is not {@link java.lang.Cloneable}.
 */
public class IntList
{

    private static final int DEFAULT_CAPACITY = 10;
    private int[] elements;
    private int count;


    public IntList()
    {
        this( DEFAULT_CAPACITY );
    }

    public IntList( int initialCapacity )
    {
        elements = new int[initialCapacity];
        count = 0;
    }


    public int size()
    {
        return count;
    }

    /**
     * Trims the backing array to size.
     * Should be called when no further changes will be made.
     */
    public void trimToSize()
    {
        int[] new_elements = new int[count];
        System.arraycopy( elements, 0, new_elements, 0, count );
        // The array is now exactly full, so the next insert grows it.
        this.elements = new_elements;
    }


    public void add( int value )
    {
        insert( value, count );
    }

    public void set( int value, int index )
    {
        elements[index] = value;
    }

    public int get( int index )
    {
        return elements[index];
    }

    /**
     * Returns the internal array of elements.
     * Not all slots in the array are necessarily used by the list.
     * The valid slots are from index 0 to {@link #size()}-1.
     * Items can be accessed through it without making a method call.
     */
    public int[] getBackingArray()
    {
        return elements;
    }
    
    /**
     * Inserts a new value so it ends up at a specified index.
     * Exception: ArrayIndexOutOfBoundsException is unchecked.
     */
    public void insert( int value, int index )
    {
        // Grow the backing array if it is full.
        if ( count == elements.length ) {
            // Capacity doubles, e.g. 10 to 20; the max with 1 covers a zero-length array from
            // capacity 0 or trimming an empty list.
            int[] new_elements = new int[Math.max( count*2, 1 )];
            System.arraycopy( elements, 0, new_elements, 0, count );
            elements = new_elements;
        }
        if ( index < count ) {
            // Shifts the tail right one slot to open the gap. arraycopy copes with the overlapping
            // ranges. Appending at count needs no shift.
            System.arraycopy( elements, index, elements, index+1, count-index );
        }
        elements[index] = value;
        count++;
    }

    /**
     * Removes the value occurring at a specified index.
     * Exception: ArrayIndexOutOfBoundsException is unchecked.
     */
    public void removeAt( int index )
    {
        int count_minus_1 = count - 1;
        if ( index < count_minus_1 ) {
            // Shifts the tail left over the removed slot. Removing the last element needs no copy;
            // the old value stays past count.
            System.arraycopy( elements, index+1, elements, index, count_minus_1 - index );
        }
        count--;
    }
    

    public boolean isEmpty()
    {
        return count == 0;
    }

    public int indexOf( int value )
    {
        return indexOfFrom( value, 0 );
    }

    public int indexOfFrom( int value, int start_index )
    {
        for ( int i = start_index; i < count; i++ ) {
            if ( elements[i] == value ) return i;
        }
        return -1;
    }

    public int lastIndexOf( int value )
    {
        // On an empty list the start is -1, so the loop never runs and -1 is returned.
        return lastIndexOfFrom( value, count - 1 );
    }

    public int lastIndexOfFrom( int value, int start_index )
    {
        for ( int i = start_index; i >= 0; i-- ) {
            if ( elements[i] == value ) return i;
        }
        return -1;
    }
    
    public void clear()
    {
        // Only the count is reset. The capacity and the old values in the backing array stay.
        this.count = 0;
    }
}
