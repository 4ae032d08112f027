// Replaces xUtils 2 HttpException: a non-2xx answer or an I/O error.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	/**
	 * Holds no status code; xUtils 2's keeps one for getExceptionCode().
	 */
	public HttpException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
