package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;

import javax.crypto.SecretKey;

/**
This interface defines the operations that all KeyWrapAlgorithm
implementations must provide.
<p>Use KeyWrapAlgorithmFactory to obtain a new instance of a
class implementing this interface.
</p>
*/
public interface KeyWrapAlgorithm extends EncryptionAlgorithm {

  /**
  Sets the KeyWrapAlgorithm's secret key for use with this EncryptionAlgorithm.
  @param key is the SecretKey to be used by this KeyWrapAlgorithm.
  @exception EncryptionAlgorithmException Thrown if the SecretKey is incompatible with
  this KeyWrapAlgorithm.
  */
  void setSecretKey(SecretKey key) throws EncryptionAlgorithmException;

}
