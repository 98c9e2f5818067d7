package com.lge.dam;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lge.dam.rest.RestClient;
import com.lge.dam.rest.RestClientFactory;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import stubs.DamServer;
import stubs.TokenExchange;

class SampleTest {

	@Test
	void mainCreatesEveryFolderOfTheTreeAndAgainOnASecondWalk() throws Exception {
		final Path root = Files.createTempDirectory("tree");
		Files.createDirectories(root.resolve("my sub/deeper"));
		// A file is written into each directory, but only the folders are checked below.
		for (String file : new String[] { "a.jpg", "my sub/b.jpg", "my sub/deeper/c.jpg", "z.jpg" }) {
			Files.write(root.resolve(file), new byte[1]);
		}
		final TokenExchange ims = new TokenExchange(8443, 3600000);
		final DamServer dam = new DamServer(0, 4, "/channel/wcms/uk/mig_test");
		try {
			// dam.host is set before main runs. The client is only used to read back what main
			// made.
			System.setProperty("dam.host", "http://localhost:" + dam.getPort() + "/");
			final RestClient client = RestClientFactory.createWithLocalToken(System.getProperty("dam.host"), "{\"accessToken\":\"test\"}");
			Sample.main(new String[] { root.toString() });
			assertTrue(client.retrieve("/channel/wcms/uk/mig_test/my_sub").contains("\"jcr:title\":\"my sub\""));
			// deeper is created inside my_sub, following the local nesting.
			assertTrue(client.retrieve("/channel/wcms/uk/mig_test/my_sub/deeper").contains("folder"));

			// the second walk passes the folders that exist and makes the one that is new
			Files.createDirectories(root.resolve("my sub/deeper/new"));
			Sample.main(new String[] { root.toString() });
			assertTrue(client.retrieve("/channel/wcms/uk/mig_test/my_sub/deeper/new").contains("folder"));
		} finally {
			ims.stop();
			dam.stop();
		}
	}
}
