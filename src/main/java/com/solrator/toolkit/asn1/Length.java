package com.solrator.toolkit.asn1;

import java.util.HashMap;

/**
 * Length instances are shared through a cache, so they must not be changed after create. Only the
 * first 1000 distinct keys are cached; later ones are made fresh each time.
 */
class Length
{
  private static int CACHE_SIZE=1000;
  private static HashMap cache=new HashMap(CACHE_SIZE);
  private long value;
  private int octets;

  static Length create(long value,int octets)
  {
    String key;
    Length length;

    // Get the cached length constructed with these parameters
    key="" + value + "," + octets;
    length=(Length)cache.get(key);

    if (length==null)
    {
      length=new Length(value,octets);

      // Cache the length if the size of the cache is not exceeded
      if (cache.size()<CACHE_SIZE)
        cache.put(key,length);
    }
    return length;
  }

  private Length(long value,int octets)
  {
    super();
    this.value=value;
    this.octets=octets;
  }

  long getValue()
  {
    return value;
  }

  int getOctets()
  {
    return octets;
  }

  /**
   * Indefinite means the single octet 0x80 as it was read from the input.
   */
  boolean isIndefinite()
  {
    return (octets==1)&&(value==0x80);
  }

  byte[] toBytes()
  {
    int n;
    byte[] bytes;
    long l;
    int b;

    // Allocate the array of bytes for the length octets
    n=computeOctets();
    bytes=new byte[n];

    // If the short form is to be used
    if (n==1)
      bytes[0]=(byte)(0x00ffffffffffffffL&value);
    else // Long form
    {
      // Set the length octet
      bytes[0]=(byte)(0x80|(n-1));

      // Start from the value, filling the length octets from the least significant end
      l=value;

      // Populate the length octets
      for (int i=n-1;i>=1;--i)
      {
        b=(int)(l&0xffL);
        bytes[i]=(byte)b;
        l>>>=8;
      }
    }
    return bytes;
  }

  /**
   * For values of 0x80 and above, the count includes the 0x8n lead octet. For example, 0x1234
   * gives 3.
   */
  int computeOctets()
  {
    long l;
    int n;

    // If the number of octets has already been computed
    if (octets>0)
      return octets;

    // If the length is indefinite or fits in the short form
    if (isIndefinite()||value<0x80)
    {
      octets=1;
      return octets;
    }

    // There is a specified value so calculate the number of octets to represent this value
    n=1;

    l=value;
    for (;l>0;++n)
      l>>=8;
    return n;
  }

  public String toString()
  {
    return new String(""+value);
  }
}
