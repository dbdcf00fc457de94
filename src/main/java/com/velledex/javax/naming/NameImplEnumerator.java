package com.velledex.javax.naming;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Enumerates vector elements from count up to, but not including, limit. For example, count 2 and
 * limit 5 yields indices 2, 3, 4.
 */
final class NameImplEnumerator implements Enumeration {

    // The Vector to enumerate.
    Vector vector; 
    
    // count - index of the next element to return
    int count;
    
    // limit - index at which enumeration stops (exclusive)
    int limit; 

    /**
     * @param vector
     * @param count
     * @param limit
     */
    NameImplEnumerator(Vector vector, int count, int limit) {
        super();
        this.vector = vector;
        this.count = count;
        this.limit = limit;
    }

    /**
     * @return <code>true</code> if <code>count</code> has not yet reached
     * <code>limit</code>, <code>false</code> otherwise.
     */
    public boolean hasMoreElements() {
        return this.count < this.limit;
    }

    /**
     * @return the next element of the vector.
     * @throws NoSuchElementException if <code>hasMoreElements()</code>
     * returns <code>false</code>.
     */
    public Object nextElement() {
        // Bounds are checked against limit, not the vector size, so if the vector shrinks,
        // elementAt throws instead.
        if(this.count >= this.limit) {
            throw new NoSuchElementException("NameImplEnumerator");
        }
        return this.vector.elementAt(this.count++);
    }

}
