package com.solrator.toolkit.archive;

import java.io.ByteArrayOutputStream;

/**
 * Subclass of ByteArrayOutputStream that exposes the internal buffer,
 * owned by a FileBackedOutputStream.
 */
class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
	final FileBackedOutputStream owner;

	ExposedByteArrayOutputStream(FileBackedOutputStream owner, int bufferSize) {
		super(bufferSize);
		this.owner = owner;
	}

	/**
	 * Returns the live internal array, not a copy; only the first size() bytes hold written data.
	 */
	byte[] getBuffer() {
		return buf;
	}
}
