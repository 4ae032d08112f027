// Replaces xUtils 2 ResponseInfo: the answer's body.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
	/**
	 * Only the body; xUtils 2's also reports the status code.
	 */
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
