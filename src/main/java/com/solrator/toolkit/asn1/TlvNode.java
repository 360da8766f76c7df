package com.solrator.toolkit.asn1;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A node in the tag/length tree. count is how many identical primitive siblings this one node
 * stands for, so long runs are stored only once.
 */
class TlvNode
{
  private Tag tag;
  private Length length;
  private List children;
  private int count;

  TlvNode(Tag t,Length l)
  {
    super();
    tag=t;
    length=l;
    count=1;
  }

  Tag getTag()
  {
    return tag;
  }

  Length getLength()
  {
    return length;
  }

  int getCount()
  {
    return count;
  }

  void setLength(Length l)
  {
    length=l;
  }

  /**
   * A primitive child is folded into the previous sibling when both have the same Tag and Length.
   * Since both come from caches, == finds equal values for as long as they are held in the cache.
   */
  void addChild(TlvNode child)
  {
    TlvNode tempChild;

    // If not created yet then construct the list
    if (children==null)
      children=new LinkedList();

    // If this is the first one then just add it
    if (children.size()==0)
      children.add(child);
    else
    {
      // Don't just keep increasing counters of constructed child nodes (such as SET, SEQUENCE values)
      tempChild=(TlvNode)children.get(children.size()-1);

      if (child.getTag().isConstructed())
        children.add(child);
      else
      {
        // If the tag matches this it might be one that we are compressing
        if (tempChild.getTag()==child.getTag())
        {
          // If this could be one that we can compress then increment the counter
          if (tempChild.getLength()==child.getLength())
            tempChild.count++;
          else
            children.add(child);
        }
        else
          children.add(child);
      }
    }
  }

  Iterator childIterator()
  {
    // The iterator hands back a folded node count times, so callers see every original element.
    return new NodeIterator(children);
  }

  long encodedLength()
  {
    Iterator iterator;
    long length;

    // Add up the TLV bytes for this element
    length=tag.computeOctets()+this.length.computeOctets();

    // If this element contains sub elements then add all the element's values
    if (tag.isConstructed())
    {
      // For each child node compute the encoded length
      for (iterator=childIterator();iterator.hasNext();)
        length+=((TlvNode)iterator.next()).encodedLength();
    }
    else // Add in the primitive value
      length+=this.length.getValue();

    return length;
  }

  TlvNode copy()
  {
    TlvNode node;

    // Create a new Length object
    Length length;
    // Each copy gets its own Length because setLength in computeLengths replaces a node's length,
    // and copies must not share state with the original tree.
    length=Length.create(this.length.getValue(),this.length.getOctets());

    // Create the node
    node=new TlvNode(tag,length);
    node.count=count;

    // If this element contains sub elements then copy those
    if (children!=null)
    {
      // For each child node copy then add to the list
      for (Iterator iterator=children.iterator();iterator.hasNext();)
        node.addChild(((TlvNode)iterator.next()).copy());
    }
    return node;
  }

  @Override
  public String toString()
  {
    StringBuffer buffer;

    buffer=new StringBuffer();
    appendTo(buffer,0,4096);
    return buffer.toString();
  }

  private void appendTo(StringBuffer buffer,int level,int size)
  {
    Iterator iterator;

    // Indent the output
    for (int i=0;i<level;i++)
      buffer.append("  ");

    // If the tag is constructed
    if (tag.isConstructed())
      buffer.append("C ");
    else
      buffer.append("P ");

    // Display the tag and length values
    buffer.append("Tag="+tag);
    if (length.isIndefinite())
      buffer.append(" Length=NDEF\r\n");
    else
      buffer.append(" Length="+length.getValue()+"\r\n");

    // Display any child nodes
    for (iterator=childIterator();iterator.hasNext();)
    {
      ((TlvNode)iterator.next()).appendTo(buffer,level+1,size);

      if (buffer.length()>=size)
      {
        buffer.append("More data not shown\r\n");
        break;
      }
    }
  }
}
