package com.lge.dam;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lge.dam.rest.RestClient;
import com.lge.dam.rest.RestClientFactory;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.DamServer;
import stubs.TokenExchange;

class SampleTest {
	static TokenExchange ims;
	static DamServer dam;
	static RestClient client;

	@BeforeAll
	static void start() throws Exception {
		ims = new TokenExchange(8443, 3600000);
		dam = new DamServer(0, 4, "/channel/wcms/uk/mig_test");
		System.setProperty("dam.host", "http://localhost:" + dam.getPort() + "/");
		client = RestClientFactory.createWithLocalToken(System.getProperty("dam.host"), "{\"accessToken\":\"test\"}");
	}

	@AfterAll
	static void stop() {
		ims.stop();
		dam.stop();
	}

	@Test
	void mainCreatesFolderFf() throws Exception {
		// main takes no arguments here and must leave a folder named ff under mig_test.
		Sample.main(new String[0]);
		assertTrue(client.retrieve("/channel/wcms/uk/mig_test/ff").contains("\"type\":\"folder\""));
	}

	@Test
	void getFileCreatesAFolderForEverySubdirectory() throws Exception {
		final Path root = Files.createTempDirectory("tree");
		Files.createDirectories(root.resolve("my sub/deeper"));
		Files.write(root.resolve("a.jpg"), new byte[1]);
		// getFile gets no base-path argument here. Each subdirectory becomes a folder directly
		// under mig_test, named after its own directory, so my sub/deeper gives the siblings
		// my_sub and deeper, and my_sub keeps "my sub" as its title.
		Sample.getFile(root.toString(), client);
		assertTrue(client.retrieve("/channel/wcms/uk/mig_test/my_sub").contains("\"jcr:title\":\"my sub\""));
		assertTrue(client.retrieve("/channel/wcms/uk/mig_test/deeper").contains("\"type\":\"folder\""));
	}
}
