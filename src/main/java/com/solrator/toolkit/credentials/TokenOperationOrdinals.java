/*
 * Maps CredentialWriterType ordinals to codes: TOKEN_INITIALIZER is 1, TOKEN_WRITER is 2 and every
 * other type is 0.
 */
package com.solrator.toolkit.credentials;

class TokenOperationOrdinals {

    static final int ordinals[] = new int[CredentialWriterType.values().length];

    static {
       ordinals[CredentialWriterType.TOKEN_INITIALIZER.ordinal()]=1;
    }


    static{
       ordinals[CredentialWriterType.TOKEN_WRITER.ordinal()]=2;
    }
}
