/*
 * Keeps a static registry that maps integer key-type codes to shared SymmetricKeyType instances,
 * each bundling a mechanism identifier, an algorithm name, a default length, the accepted lengths
 * in bytes and a value-length flag. A static block fills the registry with the built-in instances
 * when the class loads, and registerSymmetricKeyType can add to it or replace entries later.
 * getInstance looks a code up in that map and throws when the code is missing. supportsLength lets
 * callers check a requested key length against an instance's accepted lengths.
 */
package com.solrator.toolkit.pkcs11;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class describes a symmetrical key type.
 */
public class SymmetricKeyType
{
  // simplistic class to support symmetric cryptographic algorithms
  public static final int CKK_DES3 = 0x00000015;
  public static final int CKK_AES = 0x0000001f;
  public static final int CKK_SHA_1_HMAC = 0x00000028;
  public static final int CKK_SHA224_HMAC = 0x0000002e;
  public static final int CKK_SHA256_HMAC = 0x0000002b;
  public static final int CKK_SHA384_HMAC = 0x0000002c;
  public static final int CKK_SHA512_HMAC = 0x0000002d;
  
  // 3-Key Triple-DES (DESede) type
  public static final SymmetricKeyType DES3 = new SymmetricKeyType(
      CKK_DES3
      , 0x00000131
      , "DESede"
      , 24 // in bytes.
      , new int[] {24}
      , false);

  /**
   * AES accepts three lengths, and its default of 32 is the largest of them.
   */
  public static final SymmetricKeyType AES = new SymmetricKeyType(
      CKK_AES
      , 0x00001080
      , "AES"
      , 32 // in bytes.
      , new int[] {16, 24, 32}
      , true);

  public static final SymmetricKeyType SHA1_HMAC_NCIPHER = new SymmetricKeyType(
      CKK_SHA_1_HMAC
      , 0xde436975L
      , "HMACSHA1NC"
      , 20 // in bytes.
      , new int[] {20}
      , true);

  public static final SymmetricKeyType SHA224_HMAC_NCIPHER = new SymmetricKeyType(
      CKK_SHA224_HMAC
      , 0xde436996L
      , "HMACSHA224NC"
      , 28 // in bytes.
      , new int[] {28}
      , true);

  public static final SymmetricKeyType SHA256_HMAC_NCIPHER = new SymmetricKeyType(
      CKK_SHA256_HMAC
      , 0xde436997L
      , "HMACSHA256NC"
      , 32 // in bytes.
      , new int[] {32}
      , true);

  public static final SymmetricKeyType SHA384_HMAC_NCIPHER = new SymmetricKeyType(
      CKK_SHA384_HMAC
      , 0xde436998L
      , "HMACSHA384NC"
      , 48 // in bytes.
      , new int[] {48}
      , true);

  public static final SymmetricKeyType SHA512_HMAC_NCIPHER = new SymmetricKeyType(
      CKK_SHA512_HMAC
      , 0xde436999L
      , "HMACSHA512NC"
      , 64 // in bytes.
      , new int[] {64}
      , true);

  /**
   * Mapping from CKK_* constants to the corresponding instance stored in the registeredTypes's values.
   */
  private static Map<Integer, SymmetricKeyType> registeredTypes = new HashMap<Integer, SymmetricKeyType>();

  static {
    // Register the built-in types.
    registeredTypes.put( CKK_DES3, DES3 );
    // This static block must stay after the map and the instances it registers, because static
    // initializers run in text order.
    registeredTypes.put( CKK_AES, AES );
    registeredTypes.put( CKK_SHA_1_HMAC, SHA1_HMAC_NCIPHER );
    registeredTypes.put( CKK_SHA224_HMAC, SHA224_HMAC_NCIPHER );
    registeredTypes.put( CKK_SHA256_HMAC, SHA256_HMAC_NCIPHER );
    registeredTypes.put( CKK_SHA384_HMAC, SHA384_HMAC_NCIPHER );
    registeredTypes.put( CKK_SHA512_HMAC, SHA512_HMAC_NCIPHER );
  }

  /**
   * The key type is an integer defined by a constant in the PKCS#11 spec.
   */
  private int keyType;

  private long mechanismId; // PKCS#11 mechanism identifier
  private String algorithm;
  private int defaultLength;
  private int[] validLengths; // in bytes.
  private boolean valueLenAttribute;

  /**
   * The validLengths array is stored as given, so later changes to it by the caller change what
   * supportsLength accepts.
   */
  public SymmetricKeyType( int keyType, long mechanismId, String algorithm, int defaultLength, int[] validLengths, boolean valueLenAttribute )
  {
    this.keyType = keyType;
    this.mechanismId = mechanismId;
    this.algorithm = algorithm;
    this.defaultLength = defaultLength;
    this.validLengths = validLengths;
    this.valueLenAttribute = valueLenAttribute;
  }

  public static SymmetricKeyType getInstance( int keyType )
  {
    try {
      // The int key is boxed to an Integer for the lookup; any code not in the map falls through
      // to the exception below.
      if( registeredTypes.containsKey( keyType ) ) {
        return registeredTypes.get( keyType );
      }
    } catch( IllegalArgumentException iae ) {
      throw (iae);
    }
    // For example, getInstance(0x99) reports "found: 0x99" followed by one bracketed "[algorithm
    // (0xcode)]" entry for each registered type.
    throw new IllegalArgumentException( "The key type is not supported; found: 0x" + Integer.toHexString( keyType ) + ", supported: " + describeRegisteredTypes() );
  }

  static String describeRegisteredTypes()
  {
    StringBuffer buff = new StringBuffer();
    // HashMap iteration order is not fixed, so the listed types may appear in any order.
    for( Iterator<Map.Entry<Integer, SymmetricKeyType>> i = registeredTypes.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry<Integer, SymmetricKeyType> entry = i.next();
      buff.append( "[" + entry.getValue().getAlgorithm() + " (0x" + Integer.toHexString( entry.getKey() ) + ")]" );
    }
    return buff.toString();
  }

  public static Map<Integer, SymmetricKeyType> getRegisteredSymmetricKeyTypes()
  {
    // This returns the live registry rather than a copy, so changes made through it affect
    // getInstance.
    return registeredTypes;
  }

  public static void registerSymmetricKeyType( int ckk, SymmetricKeyType symKeyType )
  {
    try {
      // A null type is ignored; a code that is already registered, including a built-in one, is
      // overwritten.
      if( symKeyType != null ) {
        registeredTypes.put( ckk, symKeyType );
      }
    } catch( IllegalArgumentException iae ) {
      throw (iae);
    }
  }

  int getKeyType()
  {
    return keyType;
  }

  /**
   * The PKCS#11 mechanism identifier for this kind of key.
   */
  long getMechanismId()
  {
    return mechanismId;
  }

  boolean supportsLength( int length )
  {
    try {
      // Only an exact match counts: for AES, 24 returns true but 20 returns false, and a null
      // array throws NullPointerException.
      for( int i = 0; i < validLengths.length; ++i ) {
        if( validLengths[ i ] == length ) {
          return true;
        }
      }
    } catch( IllegalArgumentException iae ) {
      throw (iae);
    }
    return false;
  }

  public int getDefaultLength()
  {
    return defaultLength;
  }

  public String getAlgorithm()
  {
    return algorithm;
  }

  /**
   * The flag is false only for DES3 among the built-in types.
   */
  public boolean hasValueLenAttribute()
  {
    return valueLenAttribute;
  }

}// SymmetricKeyType
