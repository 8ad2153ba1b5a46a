/*
 * Checked exception that Blob throws for out-of-range reads, writes or lengths.
 */
package com.elrilix.evidianauthenticator.crypto;

public class BlobException extends Exception {

	private static final long serialVersionUID = -3604143873129131013L;

	public BlobException() {
		super();
	}
}
