/*
 * Stateless checked exception, thrown with no message or extra data.
 */
package com.elrilix.evidianauthenticator.exception;

public class NotEnrolledException extends Exception
{
	private static final long serialVersionUID = 7161396402680136342L;
}
