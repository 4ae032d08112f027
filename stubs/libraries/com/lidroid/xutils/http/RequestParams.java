// Replaces xUtils 2 RequestParams: query and body parameters in the order added.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds no headers, unlike xUtils 2's RequestParams with its addHeader; entries keep their order
 * and duplicates.
 */
public class RequestParams {
	private final List<Map.Entry<String, Object>> query = new ArrayList<Map.Entry<String, Object>>();
	private final List<Map.Entry<String, Object>> body = new ArrayList<Map.Entry<String, Object>>();

	public void addQueryStringParameter(String name, String value) {
		query.add(new SimpleEntry<String, Object>(name, value));
	}

	public void addBodyParameter(String name, String value) {
		body.add(new SimpleEntry<String, Object>(name, value));
	}

	/** A file makes the body multipart/form-data. */
	public void addBodyParameter(String name, File file) {
		body.add(new SimpleEntry<String, Object>(name, file));
	}

	public List<Map.Entry<String, Object>> getQueryStringParams() {
		return query;
	}

	public List<Map.Entry<String, Object>> getBodyParams() {
		return body;
	}
}
