package com.lge.dam;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lge.dam.rest.RestClient;
import com.lge.dam.rest.RestClientFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import stubs.DamServer;
import stubs.TokenExchange;

class SampleTest {

	@Test
	void mainCreatesAFolderForEverySubdirectory() throws Exception {
		final Path root = Files.createTempDirectory("tree");
		Files.createDirectories(root.resolve("sub/deeper"));
		final TokenExchange ims = new TokenExchange(8443, 3600000);
		final DamServer dam = new DamServer(0, 4, "/channel/wcms/uk/mig_test");
		try {
			System.setProperty("dam.host", "http://localhost:" + dam.getPort() + "/");
			Sample.main(new String[] { root.toString() });
			final RestClient client = RestClientFactory.createWithLocalToken(System.getProperty("dam.host"), "{\"accessToken\":\"test\"}");
			assertTrue(client.retrieve("/channel/wcms/uk/mig_test/sub").contains("folder"));
			assertTrue(client.retrieve("/channel/wcms/uk/mig_test/sub/deeper").contains("folder"));
		} finally {
			ims.stop();
			dam.stop();
		}
	}
}
