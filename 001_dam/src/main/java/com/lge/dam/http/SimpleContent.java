/*
 * Holds a response's status code and whole body bytes, and decodes the body only on request, in
 * UTF-8 for toString.
 */
package com.lge.dam.http;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The status code and body of one response, read in full.
 */
public class SimpleContent {
	private final int statusCode;
	/**
	 * SimpleContentHandler passes an empty array when the response has no entity.
	 */
	private final byte[] body;

	public SimpleContent(int statusCode, byte[] body) {
		this.statusCode = statusCode;
		this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String asString(Charset charset) {
		return new String(body, charset);
	}

	@Override
	public String toString() {
		return statusCode + " " + asString(StandardCharsets.UTF_8);
	}
}
