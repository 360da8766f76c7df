/*
 * Lists the roles input data can take: authenticated-only, plaintext or ciphertext, or none.
 */
package com.solrator.toolkit.security.crypto.cipher;

enum DataRole
{
	AdditionalAuthenticatedData,
	PlaintextOrCipherText,
	None;
}
