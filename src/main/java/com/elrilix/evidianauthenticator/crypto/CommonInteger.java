/*
 * Mutable int holder whose public field callers read and write directly.
 */
package com.elrilix.evidianauthenticator.crypto;

public class CommonInteger {
	public int mInteger = 0;

	public CommonInteger(final int theInteger) {
		this.mInteger = theInteger;
	}
}
