/*
 * Holds a duplicate-free collection of non-null objects of one class in a Vector, in insertion
 * order, with duplicates decided by equals. union, intersect and substract each clone this Set to
 * keep its content class, swap in a fresh Vector and fill it through addElement, so their results
 * follow the same rules. The synchronized operations lock only this Set; the argument set's Vector
 * is read without taking its lock.
 */
package com.solrator.toolkit;

import java.util.Enumeration;
import java.util.Vector;

public class Set implements java.lang.Cloneable {
    
    /**
     * Fixed at construction; every stored element is an instance of this class.
     */
    protected Class m_class = null;
    /**
     * Backing storage: never holds null or two elements that are equal by equals.
     */
    protected Vector m_set  = new Vector();
        
    public Set(Class aClass) throws NullPointerException {
        
        if (aClass == null) {
	    throw new NullPointerException();
	}
	m_class = aClass;
    }
    
    public Class getContentClass() {
        
        return m_class;
    }
    
    /**
     * Linear scan, so each add costs O(n); on a duplicate the set is left unchanged, e.g. with "a"
     * stored, adding new String("a") returns false.
     */
    public final synchronized boolean addElement(Object element) 
    throws ClassCastException, NullPointerException {
        
        //check params
        if (element == null) {
	    throw new NullPointerException();
	}
	if (!(m_class.isInstance(element))) {
	    throw new ClassCastException();
	}
	// iterate throught set, return false if such a value already
	// exists
	Enumeration enumeration = m_set.elements();
	while (enumeration.hasMoreElements()) {
	    if (enumeration.nextElement().equals(element)) {
		return false;
	    }
	}
	//value not found add it, return true
	m_set.addElement(element);
	return true;
    }
    
    /**
     * Unlike addElement, an element of the wrong class returns false instead of throwing; the
     * stored instance equal to the argument is the one removed.
     */
    public final synchronized boolean removeElement(Object element) 
    throws NullPointerException {
        
        //check params
        if (element == null) {
	    throw new NullPointerException();
	}
	//if element differs from M_CLASS, return false
	if (m_class.isInstance(element) == false) {
	    return false;
	}
	//iterate through set
	Enumeration enumeration = m_set.elements();
	while (enumeration.hasMoreElements()) {
	    Object o = enumeration.nextElement();
	    if (o.equals(element)) {
		m_set.removeElement(o);
		return true;
	    }
	}
	//no such element in set, return false
	return false;
    }

    
    public final void removeAll() {
        
        m_set.removeAllElements();
    }

    /**
     * A snapshot: later adds or removes do not change the returned array.
     */
    public final synchronized Object[] getElements() {
        
        Object[] allElements = new Object[m_set.size()];
	m_set.copyInto(allElements);
	return allElements;
    }

    /**
     * Enumerates the live backing Vector rather than a copy.
     */
    public final Enumeration elements() {
        
        return m_set.elements();
    }

    public final int size() {
        
        return m_set.size();
    }

    public final synchronized Set union(Set set) 
    throws ClassCastException, NullPointerException {
        
        //check params
        if (set == null)
	    throw new NullPointerException();
	// The other set's content class must be this class or a subclass, so each of its elements
	// passes addElement's class check; Set(Object).union(Set(String)) works, the reverse throws
	// ClassCastException.
	if (!m_class.isAssignableFrom(set.m_class))
	    throw new ClassCastException();

	//everything fine, do clone and add elements
	Set result = null;
	try {
	    result = (Set) this.clone();
	} 
	catch (CloneNotSupportedException e) {
	    throw new NullPointerException("clone not supported!");
	}
	// Object.clone is shallow, so the clone would share this set's Vector; replacing it keeps the
	// additions below from changing this set.
	result.m_set = new Vector();
	Enumeration enumeration = m_set.elements();
	while (enumeration.hasMoreElements()) {
	    // Duplicates are dropped by addElement, so {a,b} union {b,c} gives {a,b,c}, with b at its
	    // position from this set.
	    result.addElement(enumeration.nextElement());
	}
	enumeration = set.m_set.elements();
	while (enumeration.hasMoreElements()) {
	    result.addElement(enumeration.nextElement());
	}
	return result;
    }
    
    /**
     * No class check is needed because only this set's own elements are added; cost is O(n*m),
     * e.g. {a,b,c} intersect {b,d} gives {b}.
     */
    public final synchronized Set intersect(Set set) 
    throws NullPointerException
     {
        
        if (set == null)
	    throw new NullPointerException();
	Set result = null;
	try {
	    result = (Set) this.clone();
	} catch (CloneNotSupportedException e) {
	    throw new NullPointerException("clone not supported!");
	}
	result.m_set = new Vector();
	Enumeration myEnum = m_set.elements();
	while (myEnum.hasMoreElements()) {
	    Object next = myEnum.nextElement();
	    Enumeration setEnum = set.m_set.elements();
	    while (setEnum.hasMoreElements()) {
		if (next.equals(setEnum.nextElement())) {
		    result.addElement(next);
		    break;
		}
	    }
	}
	return result;
    }
    
    /**
     * Keeps this set's elements that equal none in the argument, in this set's order: {a,b,c}
     * substract {b,d} gives {a,c}.
     */
    public final synchronized Set substract(Set set) 
    throws NullPointerException
     {
        if (set == null)
	    throw new NullPointerException();
	Set result = null;
	try {
	    result = (Set) this.clone();
	} catch (CloneNotSupportedException e) {
	    throw new NullPointerException("clone not supported!");
	}
	result.m_set = new Vector();
	Enumeration myEnum = m_set.elements();
	while (myEnum.hasMoreElements()) {
	    boolean flag = true;
	    Object next = myEnum.nextElement();
	    Enumeration setEnum = set.m_set.elements();
	    while (setEnum.hasMoreElements()) {
		if (next.equals(setEnum.nextElement())) {
		    flag = false;
		    break;
		}
	    }
	    if (flag)
		result.addElement(next);
	}
	return result;
    }
    
    /**
     * Delegates entirely to the selector; a null selector raises NullPointerException.
     */
    public final synchronized Set apply(Selector selector)
    throws ClassCastException, NullPointerException {
        
        return selector.applyTo(this);
    }
}
