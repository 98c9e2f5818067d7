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
import org.junit.jupiter.api.Test;

import stubs.DamServer;

/** 003's own RestClient and CloudUploader. */
class RestClientTest {

	@Test
	void uploadALargeFileThenRetrieveAndDownloadItAndMissingOnes() throws Exception {
		final DamServer dam = new DamServer(0, 4, "/content/lge");
		try {
			final RestClient client = RestClientFactory.createWithLocalToken("http://localhost:" + dam.getPort() + "/", "{\"accessToken\":\"test\"}");
			// more bytes than the server's ten upload URIs take in parts of the minimum size
			final byte[] bytes = "forty-four bytes, more than ten 4-byte parts".getBytes(StandardCharsets.UTF_8);
			final File src = File.createTempFile("src", ".jpg");
			src.deleteOnExit();
			Files.write(src.toPath(), bytes);

			client.upload(src, "/content/lge", "a b.jpg");
			assertTrue(client.retrieve("/content/lge/a b.jpg").contains("\"size\":44"));
			try (InputStream in = client.download("/content/lge/a b.jpg")) {
				assertArrayEquals(bytes, IOUtils.toByteArray(in));
			}
			// each failed download gives its connection back, so more of them than the pool holds go on
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
				for (int i = 0; i < 6; i++) {
					assertEquals(404, assertThrows(HttpResponseException.class, () -> client.download("/content/lge/none.jpg")).getStatusCode());
				}
			});
		} finally {
			dam.stop();
		}
	}
}
