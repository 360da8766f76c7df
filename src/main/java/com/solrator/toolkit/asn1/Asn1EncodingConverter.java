package com.solrator.toolkit.asn1;

import iaik.asn1.CodingException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * Converts a BER encoding whose lengths may be indefinite into one where every length is definite,
 * copying tags and primitive contents unchanged.
 */
public class Asn1EncodingConverter
{
  private InputStream input;
  private OutputStream output;

  /**
   * The input file is read twice: once to build the tag/length tree, then again from the start to
   * copy contents octets.
   */
  public static void convertEncoding(String inFileName,String outFileName) throws CodingException,IOException
  {
    File inFile, outFile;

    // Check that the file names are okay
    inFile=new File(inFileName);
    outFile=new File(outFileName);
    // Writing to the input file would truncate it before the second read, so the two paths are
    // compared in canonical form and without regard to case.
    if (inFile.getCanonicalPath().equalsIgnoreCase(outFile.getCanonicalPath()))
      throw new IOException("inFileName and outFileName must refer to different files");

    // Convert the ASN.1
    Asn1EncodingConverter converter=new Asn1EncodingConverter();
    try
    {
      // This input stream will be used to read the tags and lengths
      InputStream in;
      in=new BufferedInputStream(new FileInputStream(inFile));

      // Read the entire tree of tags and lengths
      TlvNode node;
      node=converter.readTree(in);
      // The tree stream is closed here because convert later replaces the input field with the
      // content stream, and only that one is closed in the finally block.
      in.close();

      // This output stream will be used to write the new ASN.1
      OutputStream out;
      out=new BufferedOutputStream(new FileOutputStream(outFile),100000);

      // This input stream will be used to read the contents octets
      InputStream content;
      content=new BufferedInputStream(new FileInputStream(inFile),100000);

      // Convert the ASN.1 encoding and write it to disk
      converter.convert(node,content,out);
      out.flush();
    }
    finally
    {
      converter.closeStreams();
    }
  }

  /**
   * The encoding and content streams must both deliver the same bytes from the start; all three
   * streams are closed on exit, even when the conversion fails.
   */
  public static void convertEncoding(InputStream encoding,InputStream content,OutputStream output) throws CodingException,IOException
  {
    Asn1EncodingConverter converter=new Asn1EncodingConverter();
    try
    {
      TlvNode node;
      node=converter.readTree(encoding);
      converter.convert(node,content,output);
    }
    finally
    {
      try{encoding.close();}catch(IOException ioe){}
      try{content.close();}catch(IOException ioe){}
      output.close();
    }
  }

  private Asn1EncodingConverter()
  {
    super();
  }

  private void closeStreams()
  {
    try{if (input!=null)input.close();}catch(IOException ioe){}
    try{if (output!=null)output.close();}catch(IOException ioe){}
  }

  /**
   * Only one top-level element is read, and anything after it is ignored. The stream is kept in
   * the input field because readTag, readLength and skipBytes read from there.
   */
  private TlvNode readTree(InputStream in) throws CodingException,IOException
  {
    TlvNode root;

    // Assign the private input stream object
    input=in;

    // Read the top level root tag
    Tag rootTag;
    rootTag=readTag();

    // Read the top level root length
    Length rootLength;
    rootLength=readLength();

    // Create a TlvNode for the top level root tag and length
    root=new TlvNode(rootTag,rootLength);

    // Read the rest of the tags and lengths in the Asn.1 encoding
    readChildren(root);

    return root;
  }

  /**
   * The length pass works on a copy, so the original tree still holds the old tag and length sizes
   * that are needed to skip input bytes.
   */
  private void convert(TlvNode root,InputStream in,OutputStream out) throws CodingException,IOException
  {
    TlvNode newRoot;

    // Assign the private input and output objects
    input=in;
    output=out;

    // Get a copy of the root node
    newRoot=root.copy();

    // Set the length values of the new nodes
    computeLengths(newRoot);

    // Write out the new tree
    writeNode(root,newRoot);
  }

  /**
   * Lengths are worked out bottom-up: children are done before the parent adds up their encoded
   * sizes. A parent whose length was definite is still recomputed when a child was indefinite or
   * recomputed, because the child's size may change.
   */
  private void computeLengths(TlvNode root)
  {
    boolean found;
    Iterator iterator;
    TlvNode child;
    long length;
    Length childLength;

    // Check that this node is constructed and has one or more children that have indefinite length
    found=false;
    for (iterator=root.childIterator();iterator.hasNext();)
    {
      // Get the next child node
      child=(TlvNode)iterator.next();

      // See if this node has indefinite length
      found|=child.getLength().isIndefinite();

      // Process the child nodes
      childLength=child.getLength();
      computeLengths(child);
      found|=childLength!=child.getLength();
    }
    // If this node is indefinite or has at least one child with indefinite or recomputed length then compute the length of this node
    if (root.getLength().isIndefinite()||found)
    {
      // Compute the length of this node
      length=0;
      for (iterator=root.childIterator();iterator.hasNext();)
      {
        // Get the next child node
        child=(TlvNode)iterator.next();

        // Update the length of this node
        length+=child.encodedLength();
      }
      // Set the length value of the node
      root.setLength(Length.create(length,0));
    }
  }

  /**
   * The old and new trees have the same shape, so both iterators move in step. The old node drives
   * how many input bytes are skipped, and the new node drives what is written.
   */
  private void writeNode(TlvNode oldNode,TlvNode newNode) throws CodingException,IOException
  {
    Tag tag, newTag;
    Iterator oldIterator;
    Iterator newIterator;
    Length length, newLength;

    // Get the tag and length of the existing node
    tag=oldNode.getTag();
    length=oldNode.getLength();

    // Skip the bytes for the tag and length in the incoming stream
    skipBytes(tag.getOctets()+length.getOctets());

    // Get the tag and length of the new node
    newTag=newNode.getTag();
    newLength=newNode.getLength();

    // Write out the tag and length to the new ASN.1 file
    output.write(newTag.toBytes());
    output.write(newLength.toBytes());

    // If the tag is constructed then process the sub nodes
    if (newTag.isConstructed())
    {
      // Get the iterators for the sub nodes
      oldIterator=oldNode.childIterator();
      newIterator=newNode.childIterator();

      // For each node in the new tree write it out
      while (newIterator.hasNext())
      {
        // Write out the next node
        writeNode((TlvNode)oldIterator.next(),(TlvNode)newIterator.next());
      }
      // If the old node had a length of 0x80 then there will be two bytes at the end that should be skipped
      try
      {
        // An indefinite element ends with two 00 octets in the input; these have no place in a
        // definite-length output and are skipped.
        if (length.isIndefinite())
          skipBytes(2);
      }
      catch (CodingException ce)
      {
        throw ce;
      }
    }
    else // Primitive so copy the data
    {
      copyBytes(newLength.getValue());
    }
  }

  /**
   * This reads and discards exactly count bytes, never reading past them. If the stream ends early
   * it throws a CodingException, so a truncated input is not taken as valid.
   */
  private void skipBytes(long count) throws IOException,CodingException
  {
    long bytesRead;
    byte[] buffer;
    int bytesToRead;
    int bytes;

    // If no data to skip then return
    if (count==0)
      return;

    // Skip the data
    bytesRead=0;
    buffer=new byte[1024];
    bytesToRead=buffer.length;

    if (count<buffer.length)
      bytesToRead=(int)count;

    bytes=input.read(buffer,0,bytesToRead);

    try
    {
      for (;bytes>=0&&bytesRead<count;)
      {
        bytesRead+=bytes;
        if (bytesRead==count)
          break;

        if (count-bytesRead<buffer.length)
          bytesToRead=(int)(count-bytesRead);

        bytes=input.read(buffer,0,bytesToRead);
      }
      // Check that the bytes to be skipped were all read
      if (bytesRead<count)
        throw new CodingException("End of data reached before required number of bytes skipped");
    }
    catch (IOException ioe)
    {
      throw ioe;
    }
  }

  /**
   * This copies exactly count contents bytes from input to output, with the same rule for an early
   * end of stream as skipBytes.
   */
  private void copyBytes(long count) throws CodingException,IOException
  {
    long bytesRead;
    byte[] buffer;
    int bytesToRead;
    int bytes;

    // If no data to copy then return
    if (count==0)
      return;

    // Copy the data
    bytesRead=0;
    buffer=new byte[4096];
    bytesToRead=buffer.length;

    if (count<buffer.length)
      bytesToRead=(int)count;

    bytes=input.read(buffer,0,bytesToRead);

    try
    {
      for (;bytes>=0&&bytesRead<count;)
      {
        output.write(buffer,0,bytes);
        bytesRead+=bytes;

        if (count-bytesRead<buffer.length)
          bytesToRead=(int)(count-bytesRead);

        bytes=input.read(buffer,0,bytesToRead);
      }
      // Check that the expected number of bytes were read
      if (bytesRead<count)
        throw new CodingException("End of data reached before required number of bytes copied");
    }
    catch (CodingException ce)
    {
      throw ce;
    }
  }

  /**
   * A 00 00 pair is taken as end-of-contents and returns null. A 00 followed by any other byte is
   * rejected.
   */
  private Tag readTag() throws CodingException,IOException
  {
    int tag, b;

    // Read the first byte of the tag
    b=input.read();
    try
    {
      // If the end-of-contents octets were found then return null
      if (b==0)
      {
        b=input.read();
        if (b!=0)
          throw new CodingException("Unknown tag encoding encountered");
        return null;
      }
      // If then end of stream then throw an exception
      if (b==-1)
        throw new CodingException("Reached end of stream before finished reading tag");
    }
    catch (CodingException ce)
    {
      throw ce;
    }

    // Store the tag value
    tag=b;

    // Number of octets in the encoded tag
    int n=1;

    // If this is a long tag format which has a tag number greater than 30
    if ((b & 0x1f)==0x1f)
    {
      // For each byte of the encoded tag
      for (;;)
      {
        // Move the tag bytes up
        tag<<=8;

        // Read the next byte
        b=input.read();
        // If at the end of the stream then throw an exception
        if (b==-1)
          throw new CodingException("Reached end of stream before finished reading tag");

        // Append the new byte to the tag
        tag|=(b & 0xff);
        ++n;

        // If this tag byte indicates it is the last one then break
        if ((b & 0x80)==0)
          break;
      }
    }
    return Tag.create(tag,n);
  }

  private Length readLength() throws CodingException,IOException
  {
    int b;
    long length;

    b=input.read();
    try
    {
      // If at the end of the stream then throw an exception
      if (b==-1)
        throw new CodingException("End of stream reached while trying to read length");

      // If this is a short form length
      if (b<=0x80)
        return Length.create(b,1);
    }
    catch (CodingException ce)
    {
      throw ce;
    }
    length=0;

    int n=1;
    int numOctets;
    numOctets=b&0x7f;

    // Long form for length
    try
    {
      // If the length spans more than 8 bytes then throw exception
      if (numOctets>8)
        throw new CodingException("Encoded ASN.1 object is too large to handle");
    }
    catch (CodingException ce)
    {
      throw ce;
    }

    // Read the length
    for (;--numOctets>=0;)
    {
      b=input.read();

      try
      {
        // If we have reached the end of the stream then throw an exception
        if (b==-1)
          throw new CodingException("End of stream reached while trying to read length");
      }
      catch (CodingException ce)
      {
        throw ce;
      }

      // Append this byte to the length value
      length=(length<<8)|(b&0xff);
      n++;
    }
    return Length.create(length,n);
  }

  /**
   * Returns how many bytes this node's contents took up in the input, so a definite-length parent
   * knows when its children are done. For an indefinite node the two end-of-contents octets are
   * counted too.
   */
  private long readChildren(TlvNode node) throws CodingException,IOException
  {
    Tag tag;
    long numBytes;
    Length length;
    TlvNode child;

    numBytes=0;

    // If this node is constructed
    try
    {
      if (node.getTag().isConstructed())
      {
        // If the length is indefinite
        if (node.getLength().isIndefinite())
        {
          for (;;)
          {
            // Read the tag
            tag=readTag();
            // If at the end of the list of components then return
            if (tag==null)
              return numBytes+2; // Include the two end-of-contents octets for this indefinite length constructed type

            // Read the length of this tag
            length=readLength();

            // Create a new node for this tag
            child=new TlvNode(tag,length);

            // Read the rest of the bytes until the end of this tag
            numBytes+=(length.getOctets()+tag.getOctets());
            numBytes+=readChildren(child);
            node.addChild(child);
          }
        }
        // Have a constructed value with specified length
        for (;numBytes<node.getLength().getValue();)
        {
          // Read the tag for this node
          tag=readTag();
          try
          {
            // If the tag is 0x00 then there is a mismatch in the encoding so throw an exception
            if (tag==null)
              throw new CodingException("Unexpected terminating 0x00 0x00 octets found in stream");
          }
          catch (CodingException ce)
          {
            throw ce;
          }

          // Read the length for this node
          length=readLength();

          // Add this node
          child=new TlvNode(tag,length);
          numBytes+=(tag.getOctets()+length.getOctets());
          numBytes+=readChildren(child);
          node.addChild(child);
        }
      }
      else // Primitive value, skip the specified length
      {
        skipBytes(node.getLength().getValue());
        numBytes+=node.getLength().getValue();
      }
    }
    catch (CodingException ce)
    {
      throw ce;
    }
    return numBytes;
  }
}
