package com.solrator.toolkit.cms;

import iaik.cms.CMSException;

/*
 * Used when the caller is not a recipient of the data being decrypted.
 */
public class NotARecipientException extends CMSException {

	public NotARecipientException(String s) {
		super(s);
	}

}
