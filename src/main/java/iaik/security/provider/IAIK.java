/*
 * Builds a JCA provider named IAIK whose constructor runs a toolkit integrity check and then fills
 * the provider's property table with algorithm names mapped to implementing classes, plus aliases
 * for those names. The static flag useOldMd5 is shared by construction and getMd5: registration
 * reads it once per constructed provider to choose which class backs MessageDigest.MD5, while
 * getMd5 reads it on every call and builds a digest directly. Callers install a fresh provider at
 * preference position 1 through addAsProvider, or take a lazily created shared object from
 * getInstance. setUseOldMd5 affects a provider only if it is called before that provider is
 * constructed.
 */
package iaik.security.provider;

import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.Version;

import iaik.security.md.Md5;
import iaik.security.md.Md5Old;
import iaik.utils.ExtendedProvider;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.Properties;

/**
 * The IAIK Security Provider.
 */

public final class IAIK extends ExtendedProvider {

  /**
   * The version of this security provider.
   */
  public static final double version = 2.61;

  /**
   * The name of this security provider. 
   */
  private static final String providerName 
    = "IAIK Security Provider v" + version;
  
  /**
   * Read by registerServices during each construction and by getMd5 on each call. It defaults to
   * false, so iaik.security.md.Md5 is the class chosen unless setUseOldMd5(true) runs first.
   */
  private static boolean useOldMd5 = false;
  
  /**
   * Cached by getInstance and null until its first call; addAsProvider never sets it, because it
   * constructs its own provider.
   */
  private static IAIK instance;
  
  /**
   * Creates the IAIK Security Provider.
   */
   public IAIK() {
     // Passes the short name IAIK, the numeric version and the info string; with version 2.61 the
     // info string reads "IAIK Security Provider v2.61".
     super("IAIK", version, providerName);
     
     if(Version.JAVA_15_API_AVAILABLE) {
     }
     // The integrity check runs before any service is registered, so the property table is filled
     // only after this call returns normally.
     Initializer.checkToolkitIntegrity();
     registerServices();
   }
   
   /**
    * Entries follow the JCA provider convention: a key Type.Name maps an algorithm name to the
    * class implementing it, and a key Alg.Alias.Type.Other maps another name, including dotted
    * numeric identifiers, to a name registered under the same type. Alias targets must match
    * registered names exactly, because lookup goes through the alias to that name.
    */
   private void registerServices() {
     // MessageDigest types
     
     puta("MessageDigest.MD2", "iaik.security.md.Md2");
     // only one of the two MD5 implementations is registered, depending on useOldMd5
     putc("MessageDigest.MD5", "iaik.security.md.Md5Old", useOldMd5);
     // The flag is read here at construction time, so changing it later does not change which MD5
     // class this provider object offers.
     putc("MessageDigest.MD5", "iaik.security.md.Md5", !useOldMd5);

     // SHA, SHA1 and the dotted identifier all resolve through their aliases to SHA-1, which maps
     // to iaik.security.md.SHA.
     puta("MessageDigest.SHA-1"        , "iaik.security.md.SHA");
     puta("Alg.Alias.MessageDigest.SHA", "SHA-1");
     puta("Alg.Alias.MessageDigest.1.3.14.3.2.18", "SHA-1");
     puta("Alg.Alias.MessageDigest.SHA1","SHA-1");

     // KeyPairGenerator types
     
     puta("KeyPairGenerator.DH"                        , "iaik.security.dh.DHKeyPairGenerator");
     puta("Alg.Alias.KeyPairGenerator.DiffieHellman"   , "DH");
     
     puta("KeyPairGenerator.ESDH"                      , "iaik.security.dh.ESDHKeyPairGenerator");
     puta("Alg.Alias.KeyPairGenerator.ESDiffieHellman" , "ESDH");
 
     puta("KeyPairGenerator.DSA", "iaik.security.dsa.DSAKeyPairGenerator");
     puta("Alg.Alias.KeyPairGenerator.1.3.14.3.2.12"   , "DSA");
     puta("Alg.Alias.KeyPairGenerator.1.2.840.10040.4.1", "DSA");

     // Cipher types
     
     puta("Cipher.DES"                    , "iaik.security.cipher.DES");
     puta("Cipher.DESede"                 , "iaik.security.cipher.TripleDES");
     puta("Alg.Alias.Cipher.3DES"         , "DESede");
     puta("Alg.Alias.Cipher.TripleDES"    , "DESede");
     
     puta("Cipher.IDEA"                   , "iaik.security.cipher.IDEA");
      
     puta("Cipher.CAST128"                , "iaik.security.cipher.CAST128");
     puta("Alg.Alias.Cipher.CAST5"        , "CAST128");
     puta("Alg.Alias.Cipher.CAST"         , "CAST128");

     puta("Cipher.RC2"                    , "iaik.security.cipher.RC2");
     puta("Cipher.RC4"                    , "iaik.security.cipher.RC4");

     // AES is only an alias here, so Cipher lookups for AES reach the Rijndael class. Rijndael-256
     // is a separate class with no alias.
     puta("Cipher.Rijndael"               , "iaik.security.cipher.Rijndael");
     puta("Alg.Alias.Cipher.AES"          , "Rijndael");
     puta("Cipher.Rijndael-256"           , "iaik.security.cipher.Rijndael256");

     puta("Cipher.PbeWithMD5AndDES_CBC"        , "iaik.security.cipher.PbeWithMD5AndDES_CBC");
     puta("Alg.Alias.Cipher.PBEWithMD5AndDES"  , "PbeWithMD5AndDES_CBC");
     puta("Cipher.PbeWithSHAAnd3_KeyTripleDES_CBC", "iaik.security.cipher.PbeWithSHAAnd3_KeyTripleDES_CBC");
     puta("Cipher.PbeWithSHAAnd40BitRC2_CBC"      , "iaik.security.cipher.PbeWithSHAAnd40BitRC2_CBC");
     
     puta("Cipher.DESedeWrapDESede"       , "iaik.security.cipher.TripleDESKeyWrap");
     puta("Alg.Alias.Cipher.3DESWrap3DES" , "DESedeWrapDESede");
     puta("Alg.Alias.Cipher.TripleDESWrapTripleDES", "DESedeWrapDESede");
     
     puta("Cipher.RC2WrapRC2"             , "iaik.security.cipher.RC2KeyWrap");

     puta("Cipher.IDEAWrapIDEA"           , "iaik.security.cipher.IDEAKeyWrap");
     puta("Alg.Alias.Cipher.IdeaWrapIdea" , "IDEAWrapIDEA");
    
     puta("Cipher.CAST128WrapCAST128"     , "iaik.security.cipher.CAST128KeyWrap");
     puta("Alg.Alias.Cipher.CAST5WrapCAST5", "CAST128WrapCAST128");
     puta("Alg.Alias.Cipher.CASTWrapCAST" , "CAST128WrapCAST128");
       
     // KeyGenerator types
     
     puta("KeyGenerator.DES"            , "iaik.security.cipher.DESKeyGenerator");
     puta("KeyGenerator.DESede"         ,"iaik.security.cipher.TripleDESKeyGenerator");
     puta("Alg.Alias.KeyGenerator.3DES" , "DESede");

     puta("KeyGenerator.IDEA"           , "iaik.security.cipher.IDEAKeyGenerator");

     puta("KeyGenerator.CAST128"        , "iaik.security.cipher.CAST128KeyGenerator");
     puta("Alg.Alias.KeyGenerator.CAST5", "CAST128");
     puta("Alg.Alias.KeyGenerator.CAST" , "CAST128");

     puta("KeyGenerator.RC2"            , "iaik.security.cipher.RC2KeyGenerator");

     puta("KeyGenerator.RC4"            , "iaik.security.cipher.RC4KeyGenerator");
     
     // Unlike the Cipher table, AES has its own key generator class rather than an alias, while
     // Rijndael and Rijndael-256 share RijndaelKeyGenerator.
     puta("KeyGenerator.AES"            , "iaik.security.cipher.AESKeyGenerator");
     puta("KeyGenerator.Rijndael"       , "iaik.security.cipher.RijndaelKeyGenerator");
     puta("KeyGenerator.Rijndael-256"   , "iaik.security.cipher.RijndaelKeyGenerator");

     puta("KeyGenerator.PKCS#12"        , "iaik.pkcs.pkcs12.SecretKeyGenerator");
     puta("KeyGenerator.PKCS#12-IV"     , "iaik.pkcs.pkcs12.IvGenerator");
     puta("KeyGenerator.PKCS#12-MAC"    , "iaik.pkcs.pkcs12.MacKeyGenerator");
     puta("KeyGenerator.PBKDF2"         , "iaik.pkcs.pkcs5.PBKDF2");
     puta("KeyGenerator.PBKDF2WithParameter", "iaik.pkcs.pkcs5.PBKDF2WithParameter");
       

     // KeyFactory types

     puta("KeyFactory.DSA"                 , "iaik.security.dsa.DSAKeyFactory");
     puta("Alg.Alias.KeyFactory.1.3.14.3.2.12"   , "DSA");
     puta("Alg.Alias.KeyFactory.1.2.840.10040.4.1", "DSA");

      puta("KeyFactory.DH"                , "iaik.security.dh.DHKeyFactory");
     puta("Alg.Alias.KeyFactory.DiffieHellman", "DH");

     puta("KeyFactory.ESDH"              , "iaik.security.dh.ESDHKeyFactory");
     puta("Alg.Alias.KeyFactory.ESDiffieHellman", "ESDH");
       
     // SecretKeyFactory types

     puta("SecretKeyFactory.DES"          , "iaik.security.cipher.GeneralKeyFactory");
     puta("SecretKeyFactory.DESede"       , "iaik.security.cipher.GeneralKeyFactory");
     puta("Alg.Alias.SecretKeyFactory.3DES", "DESede");

     puta("SecretKeyFactory.IDEA"         , "iaik.security.cipher.GeneralKeyFactory");
     puta("SecretKeyFactory.CAST128"      , "iaik.security.cipher.GeneralKeyFactory");
     puta("Alg.Alias.SecretKeyFactory.CAST5"  , "CAST128");
     puta("Alg.Alias.SecretKeyFactory.CAST" , "CAST128");

     puta("SecretKeyFactory.RC2"          , "iaik.security.cipher.GeneralKeyFactory");
     puta("SecretKeyFactory.RC4"          , "iaik.security.cipher.GeneralKeyFactory");
     puta("SecretKeyFactory.Rijndael"     , "iaik.security.cipher.GeneralKeyFactory");
     puta("Alg.Alias.SecretKeyFactory.AES", "Rijndael");
     puta("SecretKeyFactory.Rijndael-256" , "iaik.security.cipher.GeneralKeyFactory");
       
     puta("SecretKeyFactory.PBE"          , "iaik.pkcs.pkcs5.KeyFactory");
      puta("Alg.Alias.SecretKeyFactory.PKCS#5", "PBE");
     puta("SecretKeyFactory.PKCS#12"      , "iaik.pkcs.pkcs12.KeyFactory");

     // KeyStore type
     puta( "KeyStore.KeyStore"    , "iaik.security.keystore.IAIKKeyStore"        );
     // Lets callers request the keystore by the name IAIKKeyStore as well as by the registered
     // name KeyStore.
     puta( "Alg.Alias.KeyStore.IAIKKeyStore", "KeyStore");

     // KeyAgreement type
     puta( "KeyAgreement.DH"             , "iaik.security.dh.DHKeyAgreement"     );
     puta( "Alg.Alias.KeyAgreement.DiffieHellman", "DH"  );
     puta( "KeyAgreement.ESDH"           , "iaik.security.dh.ESDHKeyAgreement"     );
     puta( "Alg.Alias.KeyAgreement.ESDiffieHellman", "ESDH"  );

     // AlgorithmParameterGenerator types
     puta( "AlgorithmParameterGenerator.DH", "iaik.security.dh.DHParameterGenerator");
      puta( "Alg.Alias.AlgorithmParameterGenerator.DiffieHellman", "DH" );

     puta( "AlgorithmParameterGenerator.PBE", "iaik.security.pbe.PBEParameterGenerator");

     puta( "AlgorithmParameterGenerator.ESDH", "iaik.security.dh.ESDHParameterGenerator");
      puta( "Alg.Alias.AlgorithmParameterGenerator.ESDiffieHellman", "ESDH" );

     //AlgorithmParameters types
     puta( "AlgorithmParameters.DH", "iaik.security.dh.DHParameters" );
     puta( "Alg.Alias.AlgorithmParameters.DiffieHellman", "DH" );

     puta( "AlgorithmParameters.ESDH", "iaik.security.dh.ESDHParameters" );
     puta( "Alg.Alias.AlgorithmParameters.ESDiffieHellman", "ESDH" );
     puta( "AlgorithmParameters.ESDHKEK","iaik.security.dh.ESDHKEKParameters");

     puta("AlgorithmParameters.IV", "iaik.security.cipher.IvParameters");
     puta("Alg.Alias.AlgorithmParameters.iv" , "IV");
     puta("AlgorithmParameters.PBE", "iaik.security.pbe.PBEParameters");

     // DES, DESede, Rijndael and Rijndael-256 parameters all use IvParameters, the same class
     // registered under IV, whereas IDEA, CAST128 and RC2 have their own parameter classes.
     puta("AlgorithmParameters.DES"                     , "iaik.security.cipher.IvParameters");

     puta("AlgorithmParameters.DESede"                  , "iaik.security.cipher.IvParameters");
      puta("Alg.Alias.AlgorithmParameters.3DES"          , "DESede");
     puta("Alg.Alias.AlgorithmParameters.TripleDES", "DESede");

     puta("AlgorithmParameters.IDEA"                    , "com.solrator.toolkit.security.provider.IDEAParameters");

     puta("AlgorithmParameters.CAST128"                 , "iaik.security.cipher.CAST128Parameters");
     puta("Alg.Alias.AlgorithmParameters.CAST5", "CAST128");
     puta("Alg.Alias.AlgorithmParameters.CAST", "CAST128");

     puta("AlgorithmParameters.RC2"              , "iaik.security.cipher.RC2Parameters");

     puta("AlgorithmParameters.Rijndael"              , "iaik.security.cipher.IvParameters");
     puta("Alg.Alias.AlgorithmParameters.AES"         , "Rijndael");

     puta("AlgorithmParameters.Rijndael-256"              , "iaik.security.cipher.IvParameters");

     puta("Alg.Alias.AlgorithmParameters.RC2KeyWrap", "RC2Wrap");

     puta( "AlgorithmParameters.RC2Wrap"   , "iaik.security.cipher.RC2WrapParameters");
     puta( "Alg.Alias.AlgorithmParameters.RC2KeyWrap" , "RC2Wrap" );
     puta( "Alg.Alias.AlgorithmParameters.RC2WrapRC2" , "RC2Wrap" );

     // Each of CAST, CAST5 and CAST128 combined with the suffix Wrap, KeyWrap, or Wrap followed by
     // the same prefix resolves to this one CAST128Wrap entry.
     puta( "AlgorithmParameters.CAST128Wrap"   , "iaik.security.cipher.CAST128WrapParameters");
     puta( "Alg.Alias.AlgorithmParameters.CAST128KeyWrap" , "CAST128Wrap" );
     puta( "Alg.Alias.AlgorithmParameters.CAST128WrapCAST128" , "CAST128Wrap" );
      puta( "Alg.Alias.AlgorithmParameters.CASTWrap" , "CAST128Wrap" );
      puta( "Alg.Alias.AlgorithmParameters.CASTKeyWrap" , "CAST128Wrap" );
      puta( "Alg.Alias.AlgorithmParameters.CASTWrapCAST" , "CAST128Wrap" );
      puta( "Alg.Alias.AlgorithmParameters.CAST5Wrap" , "CAST128Wrap" );
      puta( "Alg.Alias.AlgorithmParameters.CAST5KeyWrap" , "CAST128Wrap" );
      puta( "Alg.Alias.AlgorithmParameters.CAST5WrapCAST5" , "CAST128Wrap" );

     // Mac types
     puta( "Mac.HMAC/MD5", "com.solrator.toolkit.security.crypto.mac.Md5HMac" );
     // The Hmac-style names are aliases, so HmacMD5 and HmacSHA1 reach the HMAC/MD5 and HMAC/SHA
     // entries.
     puta( "Alg.Alias.Mac.HmacMD5", "HMAC/MD5" );
     puta( "Mac.HMAC/SHA", "com.solrator.toolkit.security.crypto.mac.Sha1HMac" );
     puta( "Alg.Alias.Mac.HmacSHA1", "HMAC/SHA" );

     // CertificateFactory type
    
     puta( "CertificateFactory.X.509", "iaik.x509.CertificateFactory");  
     // Qualified is registered as a second certificate factory type alongside X.509, each backed
     // by its own class.
     puta( "CertificateFactory.Qualified", "iaik.x509.qualified.QualifiedCertificateFactory");
   }
  
  /**
   * Installs the IAIK provider as the first JCA provider.
   * The toolkit integrity is checked when the provider is constructed.
   */
  public static void addAsProvider() {
    // Delegates with verbose false, so nothing is printed.
    addAsProvider(false);
  }
  
  public static IAIK getInstance() {
    // The first call constructs the provider, running the integrity check and registration with
    // the current useOldMd5 value. Later calls return that same object even if the flag has
    // changed since. This method does not install the object in the security provider list.
    if(instance==null) {
      instance = new IAIK();
    }
    return instance;
  }

  /**
   * Installs the IAIK provider as the first JCA provider.
   * The toolkit integrity is checked when the provider is constructed.
   * @param verbose Output system information.
   */
  public static void addAsProvider(boolean verbose) {

    // Position 1 is the highest preference, so JCA lookups that name no provider try IAIK first.
    // Each call builds a new provider; if one named IAIK is already installed, insertProviderAt
    // returns -1 without adding it, and that result is not checked here.
    Security.insertProviderAt(new IAIK(), 1);

    if (verbose) {
      System.out.println("adding Provider IAIK...\n");
  
      // A property that is not set prints as the text null, because string concatenation converts
      // a null value that way.
      Properties properties = System.getProperties();
  
      System.out.println("Java version number: "
        + properties.get("java.version"));
      System.out.println("Java compiler: "
        + properties.get("java.compiler"));
      System.out.println("Java vendor-specific string: "
        + properties.get("java.vendor"));
      System.out.println("Java vendor URL: "
        + properties.get("java.vendor.url"));
      System.out.println("Java installation directory: "
        + properties.get("java.home"));
      System.out.println("Java class format version number: "
        + properties.get("java.class.version"));
      System.out.println("Java class path: "
        + properties.get("java.class.path"));
      System.out.println("Operating system name: "
        + properties.get("os.name"));
      System.out.println("Operating system architecture: "
        + properties.get("os.arch"));
      System.out.println("Operating system version: "
        + properties.get("os.version"));
      System.out.println();
  
      System.out.println("Installed security providers providers:\n");
  
      Provider providers[] = Security.getProviders();
      // Positions are printed from 1 to match the numbering used by insertProviderAt, so a
      // successful insertion above shows IAIK as Provider 1.
      for (int i = 0; i < providers.length; i++) {
        Provider provider = providers[i];
        System.out.println("Provider " + (i + 1) + ": " + provider.getName()
          + "  version: " + provider.getVersion());
      }
    }
  }
  
  /**
   * Sets if we should use iaik.security.md.Md5Old instead of iaik.security.md.Md5. 
   * @param useOldMd5 If set to <code>true</code> we expect that messages have been signed using 
   * iaik.security.md.Md5Old, otherwise iaik.security.md.Md5 is expected. 
   */
  public static void setUseOldMd5(boolean useOldMd5) {
    // Only sets the static flag. Providers already constructed keep the MD5 class chosen when they
    // were built, so call this before addAsProvider or the first getInstance.
    IAIK.useOldMd5 = useOldMd5;
  }

  /**
   * Returns if we use the old MD5 implementation.
   * @return <code>true</code> if we use the old MD5 implementation (iaik.security.md.Md5Old), otherwise
   * we use the MD5 implementation iaik.security.md.Md5.
   */
  public static boolean getUseOldMd5() {
    return useOldMd5;
  }

  /**
   * Returns the IAIK MD5 implementation. 
   * @return If {@link #setUseOldMd5(boolean)} was called with <code>true</code>
   * the old IAIK MD5 implementation (iaik.security.md.Md5Old) is returned, 
   * otherwise the MD5 implementation iaik.security.md.Md5 is returned.
   */
  public static MessageDigest getMd5() {
    // Reads the flag on each call and constructs the digest directly, so the result does not
    // depend on which providers are installed or on their order.
    if(useOldMd5) {
      return new Md5Old();
    }
    return new Md5();
  }

}
