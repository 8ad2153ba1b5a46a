/*
 * Stateless checked exception; only the implicit no-argument constructor exists.
 */
package com.elrilix.evidianauthenticator.exception;

public class NoDataException extends Exception
{
	private static final long serialVersionUID = -2187297831449307929L;
}
