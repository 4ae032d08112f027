// Replaces xUtils 2 DbException: a failed database call.
package com.lidroid.xutils.exception;

public class DbException extends Exception {
	/**
	 * Only the cause constructor; xUtils 2's also takes messages.
	 */
	public DbException(Throwable cause) {
		super(cause);
	}
}
