package com.lge.dam.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.HttpResponseException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.DamServer;

class RestClientTest {
	static DamServer dam;
	static String host;

	@BeforeAll
	static void start() throws Exception {
		dam = new DamServer(0, 4, "/channel/wcms/uk/mig_test");
		host = "http://localhost:" + dam.getPort() + "/";
	}

	@AfterAll
	static void stop() {
		dam.stop();
	}

	@Test
	void uploadInPartsThenRetrieveAndDownload() throws Exception {
		final RestClient client = RestClientFactory.createWithLocalToken(host, "{\"accessToken\":\"test\"}");
		// more bytes than the server's ten upload URIs take in parts of the minimum size
		final byte[] bytes = "forty-four bytes, more than ten 4-byte parts".getBytes(StandardCharsets.UTF_8);
		final File src = File.createTempFile("src", ".jpg");
		src.deleteOnExit();
		Files.write(src.toPath(), bytes);

		// The name a:b c.jpg is stored as a_b c.jpg: the colon is replaced and the space is kept.
		// The folder path here ends in a slash.
		client.upload(src, "/channel/wcms/uk/mig_test/", "a:b c.jpg");
		assertTrue(client.retrieve("/channel/wcms/uk/mig_test/a_b c.jpg").contains("\"size\":44"));
		try (InputStream in = client.download("/channel/wcms/uk/mig_test/a_b c.jpg")) {
			assertArrayEquals(bytes, IOUtils.toByteArray(in));
		}
		final HttpResponseException missing = assertThrows(HttpResponseException.class, () -> client.retrieve("/channel/wcms/uk/none"));
		assertEquals(404, missing.getStatusCode());
		assertEquals("File not found or not accesible", missing.getReasonPhrase());
		// each failed download gives its connection back, so more of them than the pool holds go on
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			for (int i = 0; i < 6; i++) {
				assertEquals(404, assertThrows(HttpResponseException.class, () -> client.download("/channel/wcms/uk/none.jpg")).getStatusCode());
			}
		});
	}

	@Test
	void createFolderReportsAMissingParentAndAFailedAuthentication() throws Exception {
		final RestClient client = RestClientFactory.createWithLocalToken(host, "{\"accessToken\":\"test\"}");
		final HttpResponseException noParent = assertThrows(HttpResponseException.class, () -> client.createFolder("/channel/none", "f", "f"));
		assertEquals("Parent folder not found or not accesible", noParent.getReasonPhrase());

		// With an empty accessToken the request must fail with 401 and the authentication reason.
		// A parent error is ruled out because /channel does exist.
		final RestClient noToken = RestClientFactory.createWithLocalToken(host, "{\"accessToken\":\"\"}");
		final HttpResponseException denied = assertThrows(HttpResponseException.class, () -> noToken.createFolder("/channel", "f", "f"));
		assertEquals(401, denied.getStatusCode());
		assertEquals("Authentication failed", denied.getReasonPhrase());
	}
}
