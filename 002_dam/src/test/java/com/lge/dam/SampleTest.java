package com.lge.dam;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lge.dam.rest.RestClientFactory;

import org.junit.jupiter.api.Test;

import stubs.DamServer;
import stubs.TokenExchange;

class SampleTest {

	@Test
	void mainCreatesFolderFf() throws Exception {
		final TokenExchange ims = new TokenExchange(8443, 3600000);
		final DamServer dam = new DamServer(0, 4, "/channel/wcms/uk/mig_test");
		try {
			System.setProperty("dam.host", "http://localhost:" + dam.getPort() + "/");
			Sample.main(new String[0]);
			assertTrue(RestClientFactory.createWithLocalToken(System.getProperty("dam.host"), "{\"accessToken\":\"test\"}")
					.retrieve("/channel/wcms/uk/mig_test/ff").contains("\"type\":\"folder\""));
		} finally {
			ims.stop();
			dam.stop();
		}
	}
}
