/*
 * Checks the AuthManager through RestClients. Service credentials are exchanged once and again
 * after a pause, an expired local token fails when it is used, and a user name with a password
 * gives a Basic header.
 */
package com.lge.dam.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lge.dam.rest.RestClient;
import com.lge.dam.rest.RestClientFactory;

import javax.security.auth.login.CredentialExpiredException;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import stubs.DamServer;
import stubs.TokenExchange;

class AuthManagerTest {

	@Test
	void serviceCredentialsExchangeOnceAndAgainWhenTheTokenIsNoLongerValid() throws Exception {
		final TokenExchange ims = new TokenExchange(0, 2000);
		final DamServer dam = new DamServer(0, 4, "/a");
		try {
			final String credentials = IOUtils.toString(getClass().getResource("lg_dev_service_token.json"), "UTF-8")
					.replace("localhost:8443", "localhost:" + ims.getPort());
			final RestClient client = RestClientFactory.createWithServiceCredentials("http://localhost:" + dam.getPort() + "/", credentials);
			// The folder creation and the retrieval reuse one token, so only one exchange is
			// counted.
			client.createFolder("/a", "b", null);
			client.retrieve("/a/b");
			assertEquals(1, ims.getExchanges());
			Thread.sleep(2100);
			client.retrieve("/a/b");
			assertEquals(2, ims.getExchanges());
		} finally {
			ims.stop();
			dam.stop();
		}
	}

	@Test
	void anExpiredLocalTokenIsRefusedOnUse() throws Exception {
		final String json = "{\"accessToken\":\"" + TokenExchange.accessToken("dev", 1000, 1000) + "\"}";
		// The host is never contacted: the expected CredentialExpiredException must come from the
		// token check before any request is sent.
		final RestClient client = RestClientFactory.createWithLocalToken("http://localhost:1/", json);
		assertThrows(CredentialExpiredException.class, () -> client.retrieve("/a"));
	}

	@Test
	void userAndPasswordGiveBasic() throws Exception {
		assertEquals("Basic dXNlcjpwdw==", new AuthManager("user", "pw").getAuthorization());
	}
}
