/*
 * Hands out array elements one per call in index order from 0 up to a size bound; past that bound,
 * nextElement throws NoSuchElementException.
 */
package iaik.utils;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class is a simple implementation of a enumeration of an array.
 */
public class ArrayEnumeration implements Enumeration {


  public ArrayEnumeration(Object[] obj) {
    elements = obj;
    size = elements.length;
    position = 0;
  }

  /**
   * Only the first s entries are enumerated, e.g. s = 2 over a five-element array yields indices 0
   * and 1.
   */
  public ArrayEnumeration(Object[] obj, int s) {
    elements = obj;
    size = s;
    position = 0;
  }

  
  public boolean hasMoreElements() {
    try {
      return (position < size);
    } catch (NoSuchElementException nseEx) {
      throw nseEx;
    } // try
  } // hasMoreElements

  
  public synchronized Object nextElement() {
    try {
      if (position < size) {
        // Returns the current slot and advances position for the next call.
        return elements[ position++ ];
      }
    } catch (NoSuchElementException nseEx) {
      throw nseEx;
    } // try
    throw new NoSuchElementException("ArrayEnumeration");
  } // nextElement


  private Object[] elements;
  private int size;
  private int position;
  
} // ArrayEnumeration
