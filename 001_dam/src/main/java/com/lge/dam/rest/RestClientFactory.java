package com.lge.dam.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lge.dam.auth.AuthManager;
import com.lge.dam.auth.ServiceCredentials;
import com.lge.dam.auth.impl.BearerAccessToken;

import java.io.IOException;
import java.net.URI;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Builds a RestClient whose one HTTP client is shared with its auth manager.
 */
public class RestClientFactory {
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * The JSON's accessToken field is sent as "Bearer <accessToken>".
	 */
	public static RestClient createWithLocalToken(String host, String json) throws IOException {
		final BearerAccessToken token = mapper.readValue(json, BearerAccessToken.class);
		return new RestClient(URI.create(host), HttpClients.createSystem(), new AuthManager(token));
	}

	/**
	 * The JSON's integration section is exchanged for a bearer token on first use.
	 */
	public static RestClient createWithServiceCredentials(String host, String json) throws IOException {
		final ServiceCredentials credentials = mapper.readValue(json, ServiceCredentials.class);
		final CloseableHttpClient httpClient = HttpClients.createSystem();
		return new RestClient(URI.create(host), httpClient, new AuthManager(httpClient, credentials));
	}
}
