package com.lge.dam.http;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Hands back status and body for every status; the callers switch on the status themselves.
 */
public class SimpleContentHandler implements ResponseHandler<SimpleContent> {

	@Override
	public SimpleContent handleResponse(HttpResponse response) throws IOException {
		final HttpEntity entity = response.getEntity();
		final byte[] body = (entity == null) ? new byte[0] : EntityUtils.toByteArray(entity);
		return new SimpleContent(response.getStatusLine().getStatusCode(), body);
	}
}
