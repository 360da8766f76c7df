/*
 * Base for chained modes that hold an IV and a working chain value, both sized to the engine's
 * block size. init loads or randomly generates the IV and then copies it into chainState, which
 * subclasses update block by block.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.exceptions.EntrustLogicError;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

abstract class IvBlockMechanism extends BlockMechanism {
    IvParameterSpec ivSpec;
    byte[] iv;
    byte[] chainState;

    IvBlockMechanism(BlockCipher blockCipher) {
        super(blockCipher);
        this.iv = new byte[blockCipher.getBlockSize()];
        this.chainState = new byte[this.iv.length];
    }

    @Override
    final void init(AlgorithmParameterSpec spec, boolean generateIV) {
        // An explicit spec is used whenever one is given or IV generation is not requested.
        // Exactly block-size bytes are copied from its IV, so a shorter IV makes System.arraycopy
        // throw.
        if (!generateIV || spec != null) {
            try {
                this.ivSpec = (IvParameterSpec) spec;
            } catch (ClassCastException e) {
                throw new EntrustLogicError(e);
            }
            System.arraycopy(this.ivSpec.getIV(), 0, this.iv, 0, this.iv.length);
        } else {
            // No parameters supplied: generate a random IV; the spec is built lazily on request
            this.engine.getRandom().nextBytes(this.iv);
            this.ivSpec = null;
        }
        copyIvToChain();
    }

    @Override
    final void copyIvToChain() {
        System.arraycopy(this.iv, 0, this.chainState, 0, this.chainState.length);
    }

    /**
     * Returns the internal array itself, so changes made by the caller alter the IV that
     * copyIvToChain restores.
     */
    @Override
    final byte[] getIv() {
        return this.iv;
    }

    @Override
    final AlgorithmParameterSpec getParameterSpec() {
        if (this.ivSpec == null) {
            this.ivSpec = new IvParameterSpec(this.iv.clone());
        }
        return this.ivSpec;
    }

    @Override
    final boolean isChained() {
        return true;
    }

    @Override
    final boolean usesIv() {
        return true;
    }
}
