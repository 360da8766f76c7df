/*
 * Lists the three credential operations: create, recover, or auto-detect.
 */
package com.solrator.toolkit.credentials;

enum CredentialAction
{
     CREATE, RECOVER, AUTO_DETECT;
}
