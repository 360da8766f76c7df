/*
 * Walks a list of TlvNode children and returns each node as many times as its getCount(), so a
 * list holding A (count 3) then B (count 1) yields A, A, A, B; this expands the runs of identical
 * primitive children that TlvNode.addChild merges. The constructor prefetches the first node into
 * current, and index counts how often current has been returned.
 */
package com.solrator.toolkit.asn1;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

class NodeIterator implements Iterator
{
  private List nodes;
  private Iterator iterator;
  private TlvNode current;
  private int index;

  NodeIterator(List children)
  {
    super();
    nodes=children;
    if (nodes!=null)
    {
      try
      {
        iterator=nodes.iterator();
        // index stays 0 here, so the first next() returns this node without advancing the list
        // iterator.
        if (iterator.hasNext())
          current=(TlvNode)iterator.next();
      }
      catch (UnsupportedOperationException uoe)
      {
        throw uoe;
      }
    }
  }

  public boolean hasNext()
  {
    try
    {
      // A null list (a node with no children) iterates as empty.
      if (nodes==null)
        return false;
    }
    catch(UnsupportedOperationException uoe)
    {
      throw uoe;
    }

    try
    {
      // Check the counter of the current node
      if ((current!=null)&&(index<current.getCount()))
        return true;
    }
    catch (UnsupportedOperationException uoe)
    {
      throw uoe;
    }

    return iterator.hasNext();
  }

  public Object next() throws NoSuchElementException
  {
    TlvNode nextNode=null;

    try
    {
      if (nodes==null)
        return null;
    }catch(NoSuchElementException ioe)
    {
      throw ioe;
    }


    // Get the next object, assume next() will be called after hasNext()
    try
    {
      // Check the counter of the current node
      if ((current!=null)&&(index<current.getCount()))
      {
        ++index;
        return current;
      }
    }catch(NoSuchElementException ioe)
    {
        throw ioe;
    }

    // Runs when current has been returned count times; the new node counts as returned once, so
    // index starts at 1.
    nextNode=(TlvNode)iterator.next();
    current=nextNode;
    index=1;
    return nextNode;
  }

  public void remove() throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException();
  }
}
