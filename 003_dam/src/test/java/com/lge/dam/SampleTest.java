package com.lge.dam;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lge.dam.rest.RestClientFactory;

import org.junit.jupiter.api.Test;

import stubs.DamServer;
import stubs.TokenExchange;

class SampleTest {

	@Test
	void mainCreatesTheFolderUnderContentLge() throws Exception {
		final TokenExchange ims = new TokenExchange(8443, 3600000);
		final DamServer dam = new DamServer(0, 4, "/content/lge");
		try {
			System.setProperty("dam.host", "http://localhost:" + dam.getPort() + "/");
			Sample.main(new String[] { "My Photos.v2" });
			assertTrue(RestClientFactory.createWithLocalToken(System.getProperty("dam.host"), "{\"accessToken\":\"test\"}")
					.retrieve("/content/lge/My_Photos_v2").contains("\"jcr:title\":\"My Photos.v2\""));
		} finally {
			ims.stop();
			dam.stop();
		}
	}
}
