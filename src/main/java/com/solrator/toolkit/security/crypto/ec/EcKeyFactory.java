/*
 * Implements the JCA KeyFactorySpi for elliptic-curve keys. It turns key specs into this package's
 * EcPublicKey and EcPrivateKey objects, turns keys back into the four standard spec types, and
 * rebuilds other EC keys as local ones. Raw specs carry a point W or scalar S with curve
 * parameters, which are wrapped in EcParameterSpecWithName. Encoded specs and keys hand their
 * X.509 or PKCS#8 bytes to the EcPublicKey or EcPrivateKey byte constructors for parsing. Generic
 * keys are accepted when their algorithm is EC or ECDSA in any case and their format suits the key
 * kind. The class holds no fields, so its methods share no state and need no call order.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.provider.ECDSAPrivateKey;
import com.solrator.toolkit.security.provider.ECDSAPublicKey;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * KeyFactory for EC asymmetric keys.
 * <p>
 * Convert keys and key specification for EC keys.
 * </p>
 * <p>
 * {@link #engineGeneratePublic(java.security.spec.KeySpec)} and
 * {@link #engineGeneratePrivate(java.security.spec.KeySpec)} creates key objects from the key specification
 * </p>
 * <p>
 * {@link #engineGetKeySpec(java.security.Key, Class)} are used to return underlying key material from a key
 * </p>
 * <p>
 * {@link #engineTranslateKey(java.security.Key)} is used to convert a key (such as a generic
 * java.security.PublicKey or java.security.PrivateKey) to an implementation of this JCA provider.
 * </p>
 */
public class EcKeyFactory extends KeyFactorySpi
{

    /**
     * Spec types are tried in a fixed order: raw ECPublicKeySpec, then X.509 encoded bytes, then a
     * spec that is also a provider ECDSAPublicKey; the first match wins.
     */
    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException
    {
        if (keySpec instanceof ECPublicKeySpec)
        {
            ECPublicKeySpec spec = (ECPublicKeySpec) keySpec;
            // This constructor sits outside any try, so it throws no checked InvalidKeyException;
            // the point W is passed as given and only the curve parameters are wrapped.
            return new EcPublicKey(spec.getW(), new EcParameterSpecWithName(spec.getParams()));
        }
        if (keySpec instanceof X509EncodedKeySpec)
        {
            X509EncodedKeySpec spec = (X509EncodedKeySpec) keySpec;
            try
            {
                // Parsing of the encoded bytes happens in the EcPublicKey constructor; its
                // InvalidKeyException is rewrapped because this method may only throw
                // InvalidKeySpecException.
                return new EcPublicKey(spec.getEncoded());
            }
            catch (InvalidKeyException e)
            {
                throw new InvalidKeySpecException("Invalid EC public key specification", e);
            }
        }
        if (keySpec instanceof ECDSAPublicKey)
        {
            ECDSAPublicKey spec = (ECDSAPublicKey) keySpec;
            try
            {
                // The object is used only through its getEncoded() bytes, which go through the
                // same parser as an X.509 spec.
                return new EcPublicKey(spec.getEncoded());
            }
            catch (InvalidKeyException e)
            {
                throw new InvalidKeySpecException("Invalid EC public key specification", e);
            }
        }
        // A null spec fails every instanceof test and then throws NullPointerException at
        // keySpec.getClass() instead of InvalidKeySpecException.
        throw new InvalidKeySpecException(
            "Unsupported EC public key specification; supported: ['" + ECPublicKeySpec.class.getName() +
                "', '" + X509EncodedKeySpec.class.getName() + "']" +
                ", found: '" + keySpec.getClass().getName() + "'");
    }

    /**
     * Mirrors engineGeneratePublic for private keys, trying scalar S, then PKCS#8 bytes, then a
     * provider ECDSAPrivateKey.
     */
    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException
    {
        if (keySpec instanceof ECPrivateKeySpec)
        {
            ECPrivateKeySpec spec = (ECPrivateKeySpec) keySpec;
            return new EcPrivateKey(spec.getS(), new EcParameterSpecWithName(spec.getParams()));
        }
        if (keySpec instanceof PKCS8EncodedKeySpec)
        {
            PKCS8EncodedKeySpec spec = (PKCS8EncodedKeySpec) keySpec;
            try
            {
                // A malformed PKCS#8 encoding makes the EcPrivateKey constructor fail, and the
                // failure becomes InvalidKeySpecException with the parse error as cause.
                return new EcPrivateKey(spec.getEncoded());
            }
            catch (InvalidKeyException e)
            {
                throw new InvalidKeySpecException("Invalid EC private key specification", e);
            }
        }
        if (keySpec instanceof ECDSAPrivateKey)
        {
            ECDSAPrivateKey spec = (ECDSAPrivateKey) keySpec;
            try
            {
                return new EcPrivateKey(spec.getEncoded());
            }
            catch (InvalidKeyException e)
            {
                throw new InvalidKeySpecException("Invalid EC private key specification", e);
            }
        }
        throw new InvalidKeySpecException(
            "Unsupported EC private key specification; supported: ['" + ECPrivateKeySpec.class.getName() +
                "', '" + PKCS8EncodedKeySpec.class.getName() + "']" +
                ", found: '" + keySpec.getClass().getName() + "'");
    }

    /**
     * Dispatches with isAssignableFrom, so a request matches a branch when it names that spec
     * class or any supertype of it. Branches run raw public, raw private, X.509, PKCS#8; for
     * example a request for KeySpec.class matches the first branch, so a private key passed with
     * it fails there for not being an EC public key.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException
    {
        if (keySpec.isAssignableFrom(ECPublicKeySpec.class))
        {
            try
            {
                final ECPublicKey ecPublicKey;
                // Any ECPublicKey is read directly whatever its provider; other public keys must
                // name EC or ECDSA in any case and report the format exactly "X.509", compared
                // case-sensitively here, before their encoding is parsed.
                if (key instanceof ECPublicKey)
                {
                    ecPublicKey = (ECPublicKey) key;
                }
                else if ((key instanceof PublicKey) &&
                    ("EC".equalsIgnoreCase(key.getAlgorithm()) || "ECDSA".equalsIgnoreCase(key.getAlgorithm())) &&
                    "X.509".equals(key.getFormat()))
                {
                    try
                    {
                        // The inner catch adds a message about the encoding, and the outer catch
                        // of this branch wraps it again as InvalidKeySpecException, giving a
                        // two-level cause chain.
                        ecPublicKey = new EcPublicKey(key.getEncoded());
                    }
                    catch (InvalidKeyException e)
                    {
                        throw new InvalidKeyException("Public key encoding does not represent a " +
                            "valid X.509 encoded EC private key", e);
                    }
                }
                else
                {
                    throw new InvalidKeyException(
                        "An EC private key is required (either a " + ECPublicKey.class.getName() +
                            ", or a " + PublicKey.class.getName() +
                            " with algorithm 'EC' and encoding format 'X.509'");
                }
                // The cast to T holds because this branch runs only when T is ECPublicKeySpec or a
                // supertype; the parameters come straight from the key without wrapping.
                return (T) new ECPublicKeySpec(ecPublicKey.getW(), ecPublicKey.getParams());
            }
            catch (InvalidKeyException e)
            {
                throw new InvalidKeySpecException("Unable to convert key to a " + ECPublicKeySpec.class.getName(), e);
            }
        }
        if (keySpec.isAssignableFrom(ECPrivateKeySpec.class))
        {
            try
            {
                final ECPrivateKey ecPrivateKey;
                // Same pattern as the public branch: an ECPrivateKey is read directly, otherwise
                // an EC or ECDSA PrivateKey whose format is exactly "PKCS#8" is parsed from its
                // bytes.
                if (key instanceof ECPrivateKey)
                {
                    ecPrivateKey = (ECPrivateKey) key;
                }
                else if ((key instanceof PrivateKey) &&
                    ("EC".equalsIgnoreCase(key.getAlgorithm()) || "ECDSA".equalsIgnoreCase(key.getAlgorithm())) &&
                    "PKCS#8".equals(key.getFormat()))
                {
                    try
                    {
                        ecPrivateKey = new EcPrivateKey(key.getEncoded());
                    }
                    catch (InvalidKeyException e)
                    {
                        throw new InvalidKeyException("Private key encoding does not represent a " +
                            "valid PKCS#8 encoded EC private key", e);
                    }
                }
                else
                {
                    throw new InvalidKeyException(
                        "An EC private key is required (either a " + ECPrivateKey.class.getName() +
                            ", or a " + PrivateKey.class.getName() +
                            " with algorithm 'EC' and encoding format 'PKCS#8'");
                }
                // Returns the private scalar S with the key's own parameters.
                return (T) new ECPrivateKeySpec(ecPrivateKey.getS(), ecPrivateKey.getParams());
            }
            catch (InvalidKeyException e)
            {
                throw new InvalidKeySpecException("Unable to convert key to a " + ECPrivateKeySpec.class.getName(), e);
            }
        }
        // Encoded spec requests copy the key's getEncoded() output without parsing it, so the
        // bytes are vetted only by key kind, algorithm name and format name, and the format is
        // compared ignoring case here.
        if (keySpec.isAssignableFrom(X509EncodedKeySpec.class))
        {
            try
            {
                if (key instanceof PublicKey)
                {
                    String algorithm = key.getAlgorithm();
                    if ("EC".equalsIgnoreCase(algorithm) ||
                        "ECDSA".equalsIgnoreCase(algorithm))
                    {
                        if ("X.509".equalsIgnoreCase(key.getFormat()))
                        {
                            // No re-encoding happens: the spec wraps exactly the bytes the key
                            // reports.
                            return (T) new X509EncodedKeySpec(key.getEncoded());
                        }
                        else
                        {
                            throw new InvalidKeyException("A key that supports encoding in 'X.509' format is required; " +
                                "An EC key is required (key algorithm must be 'EC')" +
                                "; found key with encoding format '" + key.getFormat() + "'");
                        }
                    }
                    else
                    {
                        throw new InvalidKeyException(
                            "An EC key is required (key algorithm must be 'EC')" +
                                "; found key algorithm '" + algorithm + "'");
                    }
                }
                else
                {
                    throw new InvalidKeyException(
                        "A public key is required (key must implement " + PublicKey.class.getName() +
                            "); found '" + key.getClass().getName() + "'");
                }
            }
            catch (InvalidKeyException e)
            {
                // Each InvalidKeyException raised in this branch, whether for wrong key kind,
                // algorithm or format, is converted here so callers see only
                // InvalidKeySpecException.
                throw new InvalidKeySpecException("When converting to a " + X509EncodedKeySpec.class.getName() +
                    ", an EC public key that supports encoding in X.509 format is required", e);
            }
        }
        // Private-key counterpart of the X.509 branch, requiring a PrivateKey named EC or ECDSA
        // whose format is PKCS#8 in any case.
        if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class))
        {
            try
            {
                if (key instanceof PrivateKey)
                {
                    String algorithm = key.getAlgorithm();
                    if ("EC".equalsIgnoreCase(algorithm) ||
                        "ECDSA".equalsIgnoreCase(algorithm))
                    {
                        if ("PKCS#8".equalsIgnoreCase(key.getFormat()))
                        {
                            return (T) new PKCS8EncodedKeySpec(key.getEncoded());
                        }
                        else
                        {
                            throw new InvalidKeyException("A key that supports encoding in 'PKCS#8' format is required; " +
                                "An EC key is required (key algorithm must be 'EC')" +
                                "; found key with encoding format '" + key.getFormat() + "'");
                        }
                    }
                    else
                    {
                        throw new InvalidKeyException(
                            "An EC key is required (key algorithm must be 'EC')" +
                                "; found key algorithm '" + algorithm + "'");
                    }
                }
                else
                {
                    throw new InvalidKeyException(
                        "A private key is required (key must implement " + PrivateKey.class.getName() +
                            "); found '" + key.getClass().getName() + "'");
                }
            }
            catch (InvalidKeyException e)
            {
                throw new InvalidKeySpecException("When converting to a " + PKCS8EncodedKeySpec.class.getName() +
                    ", an EC private key that supports encoding in PKCS#8 format is required", e);
            }
        }
        // Concatenating the requested Class and the listed Class objects uses their toString, so
        // each name appears with a class or interface prefix.
        throw new InvalidKeySpecException("The requested key specification '" + keySpec + "' is not supported; " +
            "supported key specification are: ['" +
            ECPublicKeySpec.class + "', '" + ECPrivateKeySpec.class +
            "', '" + X509EncodedKeySpec.class + "', '" + PKCS8EncodedKeySpec.class + "']");
    }


    /**
     * Each path that returns builds a new EcPublicKey or EcPrivateKey, even for a key already of
     * this package's types. EC interface keys are rebuilt from W or S plus wrapped parameters; any
     * other key must be an EC or ECDSA key whose encoding is then parsed.
     */
    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException
    {
        // This package's own types are checked first and rebuilt the same way as the ECPublicKey
        // and ECPrivateKey instances handled below, so the caller still receives a fresh object.
        if (key instanceof EcPublicKey)
        {
            ECPublicKey ecKey = (ECPublicKey) key;
            return new EcPublicKey(ecKey.getW(), new EcParameterSpecWithName(ecKey.getParams()));
        }
        if (key instanceof EcPrivateKey)
        {
            ECPrivateKey ecKey = (ECPrivateKey) key;
            return new EcPrivateKey(ecKey.getS(), new EcParameterSpecWithName(ecKey.getParams()));
        }
        if (key instanceof ECPublicKey)
        {
            ECPublicKey ecKey = (ECPublicKey) key;
            return new EcPublicKey(ecKey.getW(), new EcParameterSpecWithName(ecKey.getParams()));
        }
        if (key instanceof ECPrivateKey)
        {
            ECPrivateKey ecKey = (ECPrivateKey) key;
            return new EcPrivateKey(ecKey.getS(), new EcParameterSpecWithName(ecKey.getParams()));
        }

        // From here the key offers no EC interface, so only its algorithm name, kind and format
        // decide. For example an ECDSA PublicKey with format "x.509" passes, since format matching
        // ignores case, and its bytes go to the EcPublicKey parser, whose InvalidKeyException
        // propagates unchanged. A null key throws NullPointerException at this call.
        String algorithm = key.getAlgorithm();
        if ("EC".equalsIgnoreCase(algorithm) ||
            "ECDSA".equalsIgnoreCase(algorithm))
        {
            if (key instanceof PublicKey)
            {
                if ("X.509".equalsIgnoreCase(key.getFormat()))
                {
                    return new EcPublicKey(key.getEncoded());
                }
                else
                {
                    throw new InvalidKeyException("The key represent an EC public key but does not supported encoding in 'X.509' format (key must support 'X.509' encoding)" +
                        "; found key with encoding format '" + key.getFormat() + "'");
                }
            }
            else if (key instanceof PrivateKey)
            {
                if ("PKCS#8".equalsIgnoreCase(key.getFormat()))
                {
                    return new EcPrivateKey(key.getEncoded());
                }
                else
                {
                    throw new InvalidKeyException("The key represent an EC private key but does not supported encoding in 'PKCS#8' format (key must support 'PKCS#8' encoding)" +
                        "; found key with encoding format '" + key.getFormat() + "'");
                }
            }
            else
            {
                // Reached for an EC-named key that implements neither PublicKey nor PrivateKey,
                // such as a bare Key implementation.
                throw new InvalidKeyException("The key does not represent a public key or a private key" +
                    " (key must implement " + PublicKey.class.getName() + " or " + PrivateKey.class.getName() + ")" +
                    "; found '" + key.getClass().getName() + "'");
            }
        }
        else
        {
            // Keys with any other algorithm, such as RSA, end here, and the algorithm found is put
            // in the message.
            throw new InvalidKeyException("The key does not represent an EC key (key algorithm must be 'EC')" +
                "; found key algorithm '" + algorithm + "'");
        }

    }
}
