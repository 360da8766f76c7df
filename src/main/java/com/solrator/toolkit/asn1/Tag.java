package com.solrator.toolkit.asn1;

import java.util.HashMap;

/**
 * The value holds the tag's raw identifier octets, with the first octet as the most significant
 * non-zero byte.
 */
class Tag
{
  private static int CACHE_SIZE=1000;
  private static HashMap cache=new HashMap(CACHE_SIZE);
  private int value;
  private int octets;
  private static final char[] HEX_DIGITS={'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

  static Tag create(int value,int octets)
  {
    String key;
    Tag tag;

    // Get the cached tag constructed with these parameters
    key="" + value + "," + octets;
    tag=(Tag)cache.get(key);

    if (tag==null)
    {
      tag=new Tag(value,octets);

      // Cache the tag if the size of the cache is not exceeded
      if (cache.size()<CACHE_SIZE)
        cache.put(key,tag);
    }
    return tag;
  }

  private Tag(int value,int octets)
  {
    super();
    this.value=value;
    this.octets=octets;
  }

  int getValue()
  {
    return value;
  }

  int getOctets()
  {
    return octets;
  }

  /**
   * The constructed bit (0x20) is in the first identifier octet, which is the highest non-zero
   * byte of the value.
   */
  boolean isConstructed()
  {
    int tmp;

    // Look at the first octet of the tag
    tmp=value;
    for (;((tmp&0xffffff00)!=0);)
    {
      tmp>>>=8;
    }
    return ((tmp&0x20)==0x20);
  }

  byte[] toBytes()
  {
    int n;
    byte[] bytes;
    int i,tmp;

    // Allocate the array of bytes for the tag octets
    n=computeOctets();
    bytes=new byte[n];

    // Shift the value until its most significant byte is non-zero
    for (tmp=value;((tmp&0xff000000)==0)&&(tmp!=0);tmp<<=8)
      ;

    // Store the encoded bytes, most significant byte first
    for (i=0;i<n;++i)
    {
      bytes[i]=(byte)((tmp&0xff000000L)>>>24);
      tmp<<=8;
    }
    return bytes;
  }

  int computeOctets()
  {
    int tmp, n;

    // If the number of octets has already been computed
    if (octets>0)
      return octets;

    if (value<=0xff)
    {
      octets=1;
      return octets;
    }

    // There is a specified value so calculate the number of octets to represent this value
    n=1;

    tmp=value>>>8;
    for (;tmp!=0;)
    {
      tmp>>>=8;
      ++n;
    }
    return n;
  }

  public String toString()
  {
    return toHex(value);
  }

  private static String toHex(int value)
  {
    int tmp;
    StringBuffer buffer;

    buffer=new StringBuffer(8);

    // Shift the value until its most significant byte is non-zero
    for (tmp=value;((tmp&0xff000000)==0)&&(tmp!=0);)
    {
      tmp<<=8;
    }

    // Write out the hex value
    for (;tmp!=0;)
    {
      buffer.append(HEX_DIGITS[(tmp&0xf0000000)>>>28]);
      buffer.append(HEX_DIGITS[(tmp&0x0f000000)>>>24]);
      tmp<<=8;
    }

    // Add in two leading zeros if none have been added yet
    if (buffer.length()==0)
    {
      buffer.append('0');
      buffer.append('0');
    }
    return buffer.toString();
  }
}
