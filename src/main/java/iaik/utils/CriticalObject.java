package iaik.utils;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.provider.Entrust;

import iaik.security.cipher.SecretKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class keeps critical data (e.g. passwords) in memory
 * only as a ciphertext. The cipher type is determined by {@link #cipher}
 * and defaults to "IDEA/CBC/PKCS5Padding"
 */
public class CriticalObject implements Serializable {

        private static final boolean debug = false;

        /**
         * The cipher used to store data.
         * MUST be given as a padded CBC algorithm with keysize <= 192 bits
         * and IV <= 8 bytes
         * Default value is "IDEA/CBC/PKCS5Padding"
         */
        public static String cipher = "IDEA/CBC/PKCS5Padding";
        /**
         * cipher and m_provider are read at every encrypt and getObject. Changing either after an
         * instance was created makes getObject on that instance fail.
         */
        public static String m_provider = "IAIK"; 

        /**
         * Both fields are serialized with the instance, so an internally keyed one can still be
         * opened after deserialization. secret stays null for the constructors taking pw.
         */
        byte[] encryptedData;
        byte[] secret;

        /**
         * Create a CriticalObject from the given parameter.
         * The parameter must be Serializable
         * @param o The object to store
         */
        public CriticalObject(Object o) throws IOException {
                // cleanUp defaults to true here, so o needs a public no-arg destroyCriticalData(),
                // or construction throws IOException.
                this(o, true);
        }

        /**
         * Create a CriticalObject from the given parameter.
         * The parameter must be Serializable
         * @param o The object to store
         * @param cleanUp is true, the object will be cleared through its
         * destroyCriticalData method.
         */
        public CriticalObject(Object o, boolean cleanUp) throws IOException {
                // These 20 random bytes are the key material later used by getObject().
                secret = new byte[20];
                Entrust.getDefaultSecureRandomInstance().nextBytes(secret);
                encrypt(o, secret, cleanUp);
        }

        /**
         * Create a CriticalObject from the given parameter.
         * The parameter must be Serializable
         * @param o The object to store
         * @param pw the password to use as key material
         */
        public CriticalObject(Object o, byte pw[]) throws IOException {
                // cleanUp is true here as well. pw is not changed by encryption, but getObject(pw)
                // zeroes it.
                encrypt(o, pw, true);
        }

        /**
         * Create a CriticalObject from the given parameter.
         * The parameter must be Serializable
         * @param o The object to store
         * @param pw the password to use as key material
         * @param cleanUp is true, the object will be cleared through its
         * destroyCriticalData method.
         */
        public CriticalObject(Object o, byte pw[], boolean cleanUp) throws IOException {
                encrypt(o, pw, cleanUp);
        }

        private int getKeyLength() throws IOException {
                // Matched by prefix of cipher, so "IDEA/CBC/PKCS5Padding" gives 16. "DES" is also
                // a prefix of "DESede", hence the exclusion below. Every length fits the 36-byte
                // key built in encrypt.
                if( cipher.startsWith("IDEA") ) {
                        return 16;
                }
                if( cipher.startsWith("DES") && !cipher.startsWith("DESede") )
                        return 8;

                if( cipher.startsWith("DESede") || cipher.startsWith("3DES") )
                        return 24;

                if( cipher.startsWith("RC2") )
                        return 16;

                if( cipher.startsWith("RC4") )
                        return 16;

                throw new IOException("Unknown algorithm: " + cipher);
        }

        private void encrypt(Object o, byte pw[], boolean cleanUp) throws IOException {
                try {
                        byte b[] = serialize(o);
                        MessageDigest md5 = AlgorithmID.MessageDigestAlgs.md5.
                                                getMessageDigestInstance();
                        MessageDigest sha = AlgorithmID.MessageDigestAlgs.id_sha1.
                                                getMessageDigestInstance();
                        byte[] md5Digest = md5.digest(pw);
                        // Key material is SHA-1(pw) (20 bytes) followed by MD5(pw) (16 bytes), and
                        // the cipher takes the first getKeyLength bytes. Example: DESede uses all
                        // 20 SHA-1 bytes plus 4 MD5 bytes.
                        byte[] key = new byte[36];
                        CryptoUtils.copyBlock(sha.digest(pw), 0, key, 0, 20);
                        CryptoUtils.copyBlock(md5Digest, 0, key, 20, 16);
                        Cipher c = Cipher.getInstance(cipher, m_provider);

                        SecretKey sk = new SecretKey(key, 0, getKeyLength(),
                                                                                baseAlgorithm(cipher));
                        // The IV is the first 8 bytes of MD5(pw), so getObject rebuilds it from pw
                        // alone and no IV is stored.
                        c.init(Cipher.ENCRYPT_MODE, sk, new IvParameterSpec(md5Digest, 0, 8));

                        // Serialization and encryption finish before destroyCriticalData runs, so
                        // o's data is captured before it is cleared.
                        encryptedData = c.doFinal(b);
                        CryptoUtils.zeroBlock(b);
                        CryptoUtils.zeroBlock(md5Digest);
                        sk.destroyCriticalData();
                        if( cleanUp ) {
                                try {
                                                // A null o serializes without error, but
                                                // o.getClass() then throws NullPointerException. Any
                                                // failure here comes after encryptedData is already
                                                // set.
                                                Class cls = o.getClass();
                                                Method m =
                                                        cls.getMethod("destroyCriticalData", (Class[])null);
                                                m.invoke( o, (Object[])null );
                                } catch( IllegalAccessException ex ) {
                                        throw new IOException( ex.toString() );
                                } catch( NoSuchMethodException ex ) {
                                        throw new IOException( ex.toString() );
                                } catch( InvocationTargetException ex ) {
                                        throw new IOException( ex.toString() );
                                }
                        }
                } catch( NoSuchAlgorithmException ex ) {
                        // Every failure surfaces as IOException carrying only the message text.
                        throw new IOException( ex.toString() );
                } catch( InvalidKeyException ex ) {
                        throw new IOException( ex.toString() );
                } catch( GeneralSecurityException ex ) {
                        throw new IOException( ex.toString() );
                }
        }

        private static final String baseAlgorithm(String c) {
                String algorithm = c;
                // Example: "IDEA/CBC/PKCS5Padding" gives "IDEA". A name without '/' is returned
                // whole.
                int i = c.indexOf('/');
                if( i > -1 )
                        algorithm = c.substring(0, i);
                return algorithm;
        }

        /**
         * Extracts the contained Object from the CriticalObject.
         * After the call to this method the CriticalObject MUST NOT be used!
         * @param pw the key material
         */
        public Object getObject( byte pw[] ) throws IOException {
                try {
                        MessageDigest md5 = AlgorithmID.MessageDigestAlgs.md5.
                                                getMessageDigestInstance();
                        MessageDigest sha = AlgorithmID.MessageDigestAlgs.id_sha1.
                                                getMessageDigestInstance();
                        byte[] md5Digest = md5.digest(pw);
                        byte[] key = new byte[36];
                        CryptoUtils.copyBlock(sha.digest(pw), 0, key, 0, 20);
                        CryptoUtils.copyBlock(md5Digest, 0, key, 20, 16);
                        // This derivation must stay in step with encrypt, using the same pw,
                        // cipher and provider.
                        SecretKey sk = new SecretKey(key, 0, getKeyLength(), baseAlgorithm(cipher));
                        Cipher c = Cipher.getInstance(cipher, m_provider);

                        c.init( Cipher.DECRYPT_MODE, sk, new IvParameterSpec(md5Digest, 0, 8) );

                        byte[] decrypted2 = c.doFinal(encryptedData);
                        // deserialize returns null on ClassNotFoundException, so a null result is
                        // not reported as an error.
                        Object result = deserialize( decrypted2 );
                        CryptoUtils.zeroBlock(decrypted2);
                        CryptoUtils.zeroBlock(md5Digest);
                        // pw is zeroed in place, and only when decryption succeeds. For
                        // getObject() this is the stored secret, so a second call derives its key
                        // from zeros and does not return the stored object.
                        CryptoUtils.zeroBlock(pw);
                        sk.destroyCriticalData();
                        return result;
                } catch( NoSuchAlgorithmException ex ) {
                        throw new IOException( ex.toString() );
                } catch( InvalidKeyException ex ) {
                        throw new IOException( ex.toString() );
                } catch( GeneralSecurityException ex ) {
                        throw new IOException( ex.toString() );
                }
        }

        /**
         * Extracts the contained Object from the CriticalObject.
         * This only works if the KeyMaterial had been generated
         * internally and <b>not</b> if CriticalObject was created
         * with the CriticalObject(Object o, byte pw[]) construcotr!
         * After the call to this method the CriticalObject MUST NOT be used!
         */
        public Object getObject() throws IOException {
                // secret is null when a pw constructor was used.
                return this.getObject(secret);
        }

        /**
         * ClassNotFoundException yields null. Other read failures propagate as IOException.
         */
        protected static Object deserialize(byte[] b) throws IOException {
                try {
                ObjectInputStream ois
                        = new ObjectInputStream(new ByteArrayInputStream(b));
                Object o = ois.readObject();
                ois.close();
                return o;
                }
                catch( ClassNotFoundException e ) {
                        return null;
                }
        }

        /**
         * o must be Serializable along with everything it references, else
         * NotSerializableException. The caller zeroes the returned plaintext.
         */
        protected static byte[] serialize(Object o) throws IOException {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(o);
                oos.flush();
                oos.close();
                return baos.toByteArray();
        }

        /** 
         * Utility method to securely destroy byte[]s
         * containing confidential data.
         * @param data Data to be destroyed
         */
        public static void destroy( byte[] data ) {
                // null is ignored. Contents are overwritten in place and the length is unchanged.
                // The other primitive overloads behave the same way.
                if( data == null )
                        return;
                for( int i = 0, len = data.length; i < len; i++ ) {
                        data[i] = 0;
                }
        }


        /** 
         * Utility method to securely destroy int[]s
         * containing confidential data.
         * @param data Data to be destroyed
         */
        public static void destroy( int[] data ) {
                if( data == null )
                        return;
                for( int i = 0, len = data.length; i < len; i++ ) {
                        data[i] = 0;
                }
        }


        /** 
         * Utility method to securely destroy long[]s
         * containing confidential data.
         * @param data Data to be destroyed
         */
        public static void destroy( long[] data ) {
                if( data == null )
                        return;
                for( int i = 0, len = data.length; i < len; i++ ) {
                        data[i] = 0;
                }
        }


        /** 
         * Utility method to securely destroy float[]s
         * containing confidential data.
         * @param data Data to be destroyed
         */
        public static void destroy( float[] data ) {
                if( data == null )
                        return;
                for( int i = 0, len = data.length; i < len; i++ ) {
                        data[i] = 0;
                }
        }


        /** 
         * Utility method to securely destroy double[]s
         * containing confidential data.
         * @param data Data to be destroyed
         */
        public static void destroy( double[] data ) {
                if( data == null )
                        return;
                for( int i = 0, len = data.length; i < len; i++ ) {
                        data[i] = 0;
                }
        }


        /** 
         * Utility method to securely destroy boolean[]s
         * containing confidential data.
         * @param data Data to be destroyed
         */
        public static void destroy( boolean[] data ) {
                if( data == null )
                        return;
                for( int i = 0, len = data.length; i < len; i++ ) {
                        data[i] = false;
                }
        }


        /**
         * Utility method to securely destroy Objects
         * containing CriticalData.
         * @param data Data to be destroyed
         */
        public static void destroy( Object[] data ) {
                if( data == null )
                        return;
                // Overloads are chosen at compile time, so each element goes to destroy(Object).
                // An element that is itself an array or collection is only unlinked, not cleared.
                for( int i = 0, len = data.length; i < len; i++ ) {
                        destroy(data[i]);
                        data[i] = null;
                }
        }


        /** 
         * Utility method to securely destroy Objects
         * containing CriticalData.
         * @param data Data to be destroyed, must have a public destroyCriticalData() method
         */
        public static void destroy( Object data ) {
                if( data == null )
                        return;
                // getMethod finds only public methods. Anything thrown, including by
                // destroyCriticalData itself, is swallowed, so objects without the method are left
                // as they are.
                try {
                        Class cls = data.getClass();
                        Method m = cls.getMethod("destroyCriticalData", (Class[])null );
                        m.invoke( data, (Object[])null );
                } catch( Exception ex ) {
                        // Object may not contain destroyCriticalData
                        ;
                }
        }

        /**
         * Utility method to securely destroy Object previously contained in Vector.
         * @param data Vector containing Objects to be destroyed
         */
        public static void destroy( Vector data ) {
                if( data == null )
                        return;
                // The slot is nulled before its element is destroyed, and each element goes to
                // destroy(Object). setSize(0) and trimToSize() then drop the backing array.
                for( int i = 0; i < data.size(); i++ ) {
                        Object o = data.elementAt(i);
                        data.setElementAt( null, i );
                        destroy(o);
                }
                data.setSize(0);
                data.trimToSize();
        }

        /**
         * Utility method to securely destroy Objects previously contained in a Hashtable.
         * @param data Hashtable containing Objects to be destroyed
         */
        public static void destroy( Hashtable data ) {
                if( data == null )
                        return;
                Enumeration en = data.keys();
                // Key and value both go through destroy(Object). clear() afterwards drops anything
                // the loop left.
                while( en.hasMoreElements() ) {
                        Object key = en.nextElement();
                        Object value = data.remove(key);
                        destroy(key);
                        destroy(value);
                }
                data.clear();
        }

        /**
         * Utility method to securely destroy Objects previously contained in an Enumeration.
         * @param data Enumeration containing Objects to be destroyed
         */
        public static void destroy( Enumeration data ) {
                if( data == null )
                        return;
                // Consumes the enumeration, while the collection behind it keeps its entries.
                while( data.hasMoreElements() )
                        destroy(data.nextElement());
        }

}
