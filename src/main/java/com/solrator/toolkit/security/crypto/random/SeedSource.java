/*
 * Collects byte chunks from a seed-gathering task, then feeds them into a digest or joins them
 * into one array; every access locks the chunk list, so a running collector and a reader can
 * overlap.
 */
package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.util.ByteArray;

import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

abstract class SeedSource
	implements Runnable
{
	private List<byte[]> chunks = new LinkedList<byte[]>();
	private int totalLength;

	void addChunk(byte[] chunk, int extra)
	{
		synchronized (this.chunks)
		{
			this.chunks.add(chunk);
			// Only the extra credit counts toward totalLength; the chunk's own size is not added,
			// and addString adds none.
			this.totalLength += extra;
		}
	}

	void addString(String string)
	{
		synchronized (this.chunks)
		{
			if (string != null)
			{
				this.chunks.add(string.getBytes());
			}
		}
	}

	int feedDigest(MessageDigest digest)
	{
		synchronized (this.chunks)
		{
			Iterator<byte[]> i = this.chunks.iterator();
			byte[] chunk;
			while (i.hasNext())
			{
				if ((chunk = i.next()) != null)
				{
					SeedGenerator.updateDigest(digest, chunk);
				}
			}
			// Returns the credited length, not the number of bytes digested.
			return this.totalLength;
		}
	}

	byte[] concatenate()
	{
		ByteArray working = new ByteArray();
		synchronized (this.chunks)
		{
			Iterator<byte[]> i = this.chunks.iterator();
			byte[] chunk;
			while (i.hasNext())
			{
				if ((chunk = i.next()) != null)
				{
					working.append(chunk);
				}
			}
			return working.getArray();
		}
	}
}
