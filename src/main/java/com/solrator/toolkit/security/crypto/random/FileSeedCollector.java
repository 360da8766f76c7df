/*
 * Reads up to the first 64 bytes of a file as seed material, opening it in a privileged action and
 * recording exception text as chunks instead of failing.
 */
package com.solrator.toolkit.security.crypto.random;

import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;

/**
 * A class which reads up to 64 bytes of seed data from a file.
 */
class FileSeedCollector
	extends SeedSource
{
	private String path;

	FileSeedCollector(String path)
	{
		this.path = path;
	}

	public void run()
	{
		FileInputStream stream = null;
		try
		{
			File file = new File(this.path);
			stream = AccessController.doPrivileged(new FileStreamAction(this, file));
		}
		catch (PrivilegedActionException e)
		{
			this.addString(e.toString());
			return;
		}
		// Null means the file is missing or unreadable; nothing is added.
		if (stream != null)
		{
			int offset = 0;
			byte[] chunk = new byte[64];
			try
			{
				while (stream.available() != -1 && offset < 64)
				{
					int read = stream.read(chunk, offset, 64 - offset);
					if (read < 0)
					{
						break;
					}
					offset += read;
				}
			}
			catch (Exception e)
			{
				this.addString(e.toString());
			}
			finally
			{
				if (offset != 0)
				{
					// Credits four times the bytes read, so reading 64 bytes adds 256; the whole
					// 64-byte array is added, zero tail included.
					this.addChunk(chunk, offset * 4);
				}
				try
				{
					stream.close();
				}
				catch (Exception e)
				{
					this.addString(e.toString());
				}
			}
		}
	}
}
