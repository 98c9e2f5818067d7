package com.lge.dam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lge.dam.rest.RestClient;
import com.lge.dam.rest.RestClientFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.IOUtils;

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
		// Port 0 lets the server pick a free port. 4 is its minimum part size in bytes. The folder
		// is created together with its parents.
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
	void mainCreatesTheFolderAndCarriesOnWhenItExists() throws Exception {
		Sample.main(new String[] { "My Photos.v2" });
		assertTrue(client.retrieve("/channel/wcms/uk/mig_test/My_Photos_v2").contains("\"jcr:title\":\"My Photos.v2\""));

		// On the second run the folder already exists, and the server answers 409. The test
		// captures standard output to find the message printed for that case, and restores the
		// stream in finally even if main throws.
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Sample.main(new String[] { "My Photos.v2" });
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Duplicated resource"));
	}

	@Test
	void getFileUploadsEveryFileIntoTheFolderOfItsDirectory() throws Exception {
		final Path root = Files.createTempDirectory("tree");
		Files.createDirectories(root.resolve("my sub/deeper"));
		// Pairs of local path and expected remote path. A file lands in a folder named after its
		// own directory, directly under the base folder, so my sub/deeper/c.jpg ends up at
		// deeper/c.jpg.
		final String[][] localAndRemote = { { "a.jpg", "a.jpg" }, { "my sub/b.jpg", "my_sub/b.jpg" },
				{ "my sub/deeper/c.jpg", "deeper/c.jpg" }, { "z.jpg", "z.jpg" } };
		for (String[] file : localAndRemote) {
			// Each file holds its own local path as its content, which the download check compares
			// against.
			Files.write(root.resolve(file[0]), file[0].getBytes(StandardCharsets.UTF_8));
		}
		Sample.getFile(root.toString(), client, "");

		final String base = "/channel/wcms/uk/mig_test/";
		assertTrue(client.retrieve(base + "my_sub").contains("\"jcr:title\":\"my sub\""));
		for (String[] file : localAndRemote) {
			try (InputStream in = client.download(base + file[1])) {
				assertEquals(file[0], IOUtils.toString(in, StandardCharsets.UTF_8));
			}
		}
	}
}
