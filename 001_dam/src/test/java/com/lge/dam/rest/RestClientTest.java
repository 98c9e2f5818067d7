package com.lge.dam.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
		final byte[] bytes = "ten bytes!".getBytes(StandardCharsets.UTF_8);
		final File src = File.createTempFile("src", ".jpg");
		src.deleteOnExit();
		Files.write(src.toPath(), bytes);

		client.upload(src, "/channel/wcms/uk/mig_test/", "a:b.jpg");
		assertTrue(client.retrieve("/channel/wcms/uk/mig_test/a_b.jpg").contains("\"size\":10"));
		try (InputStream in = client.download("/channel/wcms/uk/mig_test/a_b.jpg")) {
			assertArrayEquals(bytes, IOUtils.toByteArray(in));
		}
		final HttpResponseException missing = assertThrows(HttpResponseException.class, () -> client.retrieve("/channel/wcms/uk/none"));
		assertEquals(404, missing.getStatusCode());
		assertEquals("File not found or not accesible", missing.getReasonPhrase());
	}

	@Test
	void createFolderReportsAMissingParentAndAFailedAuthentication() throws Exception {
		final RestClient client = RestClientFactory.createWithLocalToken(host, "{\"accessToken\":\"test\"}");
		final HttpResponseException noParent = assertThrows(HttpResponseException.class, () -> client.createFolder("/channel/none", "f", "f"));
		assertEquals("Parent folder not found or not accesible", noParent.getReasonPhrase());

		final RestClient noToken = RestClientFactory.createWithLocalToken(host, "{\"accessToken\":\"\"}");
		final HttpResponseException denied = assertThrows(HttpResponseException.class, () -> noToken.createFolder("/channel", "f", "f"));
		assertEquals(401, denied.getStatusCode());
		assertEquals("Authentication failed", denied.getReasonPhrase());
	}
}
