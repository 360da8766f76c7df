package com.solrator.toolkit.security.crypto.random;

import java.io.File;
import java.io.FileInputStream;
import java.security.PrivilegedExceptionAction;

/**
 * The caller runs this through AccessController.doPrivileged, so the existence check, read check
 * and open use this code's own permissions.
 */
class FileStreamAction implements PrivilegedExceptionAction<FileInputStream>
{
	final File file;
	final FileSeedCollector collector;

	FileStreamAction(FileSeedCollector collector,File file)
	{
		this.collector = collector;
		this.file = file;
	}

	//return a FileInputStream on the file in question
	//or null if file does not exist or cannot be read
	public FileInputStream run() throws Exception
	{
		// A missing or unreadable file gives null rather than an exception. The caller then adds
		// nothing.
		if (file.exists())
		{
			if (file.canRead())
			{
				return new FileInputStream(file);
			}
		}
		return null;
	}
}
