package com.velledex.javax.naming;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * Ordered sequence of string components addressed by position. The add methods return a Name so
 * calls can be chained.
 */
public interface Name extends Serializable, Cloneable, Comparable {

    /**
     * Constant for <code>Name.serialVersionUID</code>. 
     */
    public static final long serialVersionUID = -3617482732056931635L;

    /**
     * Adds a component to the end of this name.
     * 
     * @param comp
     * @return
     * @throws InvalidNameException
     */
    public Name add(String comp) throws InvalidNameException;

    /**
     * Adds a component at a position.
     * 
     * @param posn
     * @param comp
     * @return
     * @throws InvalidNameException
     */
    public Name add(int posn, String comp) throws InvalidNameException;

    /**
     * Adds the components of another name to the end of this name.
     * 
     * @param suffix
     * @return
     * @throws InvalidNameException
     */
    public Name addAll(Name suffix) throws InvalidNameException;

    /**
     * Adds the components of another name at <code>posn</code>.
     * 
     * @param posn
     * @param n
     * @return
     * @throws InvalidNameException
     */
    public Name addAll(int posn, Name n) throws InvalidNameException;

    public Object clone();

    /**
     * Takes Object because it implements the raw Comparable interface.
     */
    public int compareTo(Object obj);

    public boolean endsWith(Name n);

    public String get(int posn);

    /**
     * Returns all components of this name as an enumeration.
     * 
     * @return
     */
    public Enumeration getAll();

    /**
     * getPrefix and getSuffix split the name at posn; together they cover every component.
     */
    public Name getPrefix(int posn);

    public Name getSuffix(int posn);

    public boolean isEmpty();

    /**
     * Removes the component at <code>posn</code> from this name.
     * 
     * @param posn
     */
    public Object remove(int posn);

    public int size();

    public boolean startsWith(Name n);

}
