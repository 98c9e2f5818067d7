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

/** 004's own RestClient. */
class RestClientTest {

	@Test
	void uploadThenRetrieveAndDownloadItAndMissingOnes() throws Exception {
		final DamServer dam = new DamServer(0, 4, "/channel/wcms/uk/mig_test");
		try {
			final RestClient client = RestClientFactory.createWithLocalToken("http://localhost:" + dam.getPort() + "/", "{\"accessToken\":\"test\"}");
			final byte[] bytes = "ten bytes!".getBytes(StandardCharsets.UTF_8);
			final File src = File.createTempFile("src", ".jpg");
			src.deleteOnExit();
			Files.write(src.toPath(), bytes);

			// The folder path has no trailing slash, and the space in a b.jpg survives in the
			// stored name.
			client.upload(src, "/channel/wcms/uk/mig_test", "a b.jpg");
			assertTrue(client.retrieve("/channel/wcms/uk/mig_test/a b.jpg").contains("\"size\":10"));
			try (InputStream in = client.download("/channel/wcms/uk/mig_test/a b.jpg")) {
				assertArrayEquals(bytes, IOUtils.toByteArray(in));
			}
			// each failed download gives its connection back, so more of them than the pool holds go on
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
				for (int i = 0; i < 6; i++) {
					assertEquals(404, assertThrows(HttpResponseException.class, () -> client.download("/channel/wcms/uk/mig_test/none.jpg")).getStatusCode());
				}
			});
		} finally {
			dam.stop();
		}
	}
}
