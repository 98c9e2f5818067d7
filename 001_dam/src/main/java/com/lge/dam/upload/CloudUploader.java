/*
 * Uploads one file in three ordered requests. An initiate POST returns upload URIs, part-size
 * limits, a token and a completion URI; then one PUT sends a file part to each URI; then a
 * completion POST finishes the upload. upload runs them in that order because the later steps need
 * the CloudUploadInfo from the first. The HTTP client is shared with the RestClient that built
 * this object, so close ends both.
 */
package com.lge.dam.upload;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.lge.dam.auth.AuthManager;
import com.lge.dam.http.SimpleContent;
import com.lge.dam.http.SimpleContentHandler;
import com.lge.dam.rest.RestClient;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;

public class CloudUploader implements Closeable {
	private final URI host;
	private final AuthManager auth;
	private final CloseableHttpClient client;
	private final JsonMapper mapper;

	public CloudUploader(URI host, CloseableHttpClient httpClient, AuthManager auth) {
		this.host = host;
		this.client = httpClient;
		this.auth = auth;
		this.mapper = new JsonMapper();
	}

	public String upload(File src, String dirPath, String fileName) throws IOException, GeneralSecurityException{
		Objects.requireNonNull(src);
		// A null or blank fileName falls back to the local file's name.
		final String name = StringUtils.defaultIfBlank(fileName, src.getName());
		final CloudUploadInfo upinfo = makeInitiateRequest(src, dirPath, name);
		makePostRequest(src, upinfo.getUris(), upinfo);
		return makeCompleteRequest(upinfo);
	}

	private CloudUploadInfo makeInitiateRequest(File file, String dirPath, String fileName) throws IOException, GeneralSecurityException {
		final String path = StringUtils.stripStart(FilenameUtils.normalizeNoEndSeparator(dirPath, true), "/");
		// "/channel/wcms/uk/mig_test/abc" gives
		// content/dam/channel/wcms/uk/mig_test/abc.initiateUpload.json; the path is not
		// percent-encoded.
		final URI uri = host.resolve("content/dam/" + path + ".initiateUpload.json");

		// The server is told the sanitized name and the file's length in bytes.
		final HttpUriRequest request = RequestBuilder.post(uri).setCharset(StandardCharsets.UTF_8)
				.addHeader("Authorization", auth.getAuthorization())
				.addParameter("fileName", RestClient.getValidFileName(fileName))
				.addParameter("fileSize", String.valueOf(file.length())).build();
		
		
		System.out.println("=========================== DEBUG ===========================");
		System.out.println("fileName  ::::  "+ RestClient.getValidFileName(fileName));
		System.out.println("fileSize  ::::  "+ String.valueOf(file.length()));
		System.out.println("dirPath  ::::  "+ dirPath);
		System.out.println("fileName  ::::  "+ fileName);
		System.out.println("=========================== DEBUG ===========================");

		final SimpleContent content = client.execute(request, new SimpleContentHandler());
		final int statusCode = content.getStatusCode();
		// Every 4xx is reported as an authentication failure.
		switch (statusCode / 100 * 100) {
			case 200:
				break;
			case 400:
				throw new HttpResponseException(statusCode, "Authentication failed");
			case 500:
				throw new HttpResponseException(statusCode, "INTERNAL SERVER ERROR");
			default:
				throw new HttpResponseException(statusCode, "Unknown error");
		}

		final String body = content.asString(StandardCharsets.UTF_8);
		final JsonNode tree = mapper.readTree(body);
		// at() yields a missing node rather than null, so folderPath is the only field checked.
		// Absent text fields read as "" and absent sizes as 0. Absent uploadURIs give an empty
		// list, and then no part is sent before the completion request.
		final JsonNode folderPath = tree.at("/folderPath");
		if (folderPath.isMissingNode()) {
			throw new HttpResponseException(statusCode, "INTERNAL SERVER ERROR");
		}
		final String uploadName = tree.at("/files/0/fileName").asText();
		final List<String> uris = StreamSupport.stream(tree.at("/files/0/uploadURIs").spliterator(), false)
				.map(JsonNode::asText).collect(Collectors.toList());
		final String mimeType = tree.at("/files/0/mimeType").asText();
		final long minPartSize = tree.at("/files/0/minPartSize").asLong(0L);
		final long maxPartSize = tree.at("/files/0/maxPartSize").asLong(0L);
		final String uploadToken = tree.at("/files/0/uploadToken").asText();
		final String tempURI = tree.at("/completeURI").asText();
		final URI completeURI = (hasAuthority(tempURI) && StringUtils.startsWith(tempURI, "https://"))
								? URI.create(tempURI) : host.resolve(tempURI);

		return new CloudUploadInfo(folderPath.asText(), uploadName, mimeType, uris, minPartSize, maxPartSize, uploadToken, completeURI);
	}
	
	private void makePostRequest(File src, List<String> uris, CloudUploadInfo info) throws IOException {
		// Parts go out one per URI in list order; reading stops at end of file, so URIs beyond the
		// data get nothing.
		try (FileChannel channel = new FileInputStream(src).getChannel()) {
			final int partSize = getSuggestPartSize(info, src.length());
			final ByteBuffer buffer = ByteBuffer.allocate(partSize);
			int readSize = -1;
			for (String uri : uris) {
				buffer.clear();
				readSize = tryRead(channel, buffer);
				if (readSize < 0) {
					break;
				}
				buffer.flip();

				byte[] byteRef;
				// A full part is sent straight from the buffer's backing array, while a short last
				// part is copied into an array of exactly readSize bytes. With a 20 MB minimum, a
				// 30 MB file and two URIs give a 20 MB part and then a 10 MB copy.
				if (readSize == partSize) {
					byteRef = getByteArray(buffer);
				} else {
					byteRef = new byte[readSize];
					buffer.get(byteRef);
				}

				// The PUT finishes before the next read, which matters because a full part shares
				// its array with the buffer refilled next.
				tryPostRequest(uri, byteRef);
			}
		}
	}

	private String makeCompleteRequest(CloudUploadInfo info) throws GeneralSecurityException, IOException {
		// The completion names the file by the name the server returned, not the local one, and
		// sends back the upload token from the initiate step.
		final HttpUriRequest request = RequestBuilder.post(info.getCompleteURI()).setCharset(StandardCharsets.UTF_8)
				.addHeader("Authorization", auth.getAuthorization())
				.addParameter("uploadToken", info.getUploadToken())
				.addParameter("fileName", info.getFileName())
				.addParameter("mimeType", info.getMimeType()).build();

		final SimpleContent content = client.execute(request, new SimpleContentHandler());
		final int statusCode = content.getStatusCode();
		// Any non-2xx ends in an IOException that does not carry the status code.
		switch (statusCode / 100 * 100) {
			case 200:
				break;
			default:
				throw new IOException("Complete request failed.");
		}

		return content.asString(StandardCharsets.UTF_8);

	}

	/**
	 * Part size is what the file needs to fit the upload URIs, at least minPartSize, and at most
	 * maxPartSize and free heap, e.g. min 5 MB, max 100 MB, 1 GB free and a 50 MB file with two
	 * URIs give 25 MB. Fails before allocating when free heap is below minPartSize.
	 */
	private int getSuggestPartSize(CloudUploadInfo info, long fileSize) throws OutOfMemoryError {
		final long freeMemory = Runtime.getRuntime().freeMemory();
		if (freeMemory < info.getMinPartSize()) {
			throw new OutOfMemoryError();
		}
		// Counting at least one URI avoids division by zero when none were returned.
		final int uriCount = Math.max(1, info.getUris().size());
		final long usableSize = Math.min(info.getMaxPartSize(), freeMemory);
		// Adding uriCount - 1 rounds the division up, e.g. a 10-byte file over three URIs needs
		// 4-byte parts.
		return (int)Math.min(usableSize, Math.max(info.getMinPartSize(), (fileSize + uriCount - 1) / uriCount));
	}

	private int tryRead(FileChannel src, ByteBuffer buffer) throws IOException {
		int maxTry = 5;
		do {
			--maxTry;
			try {
				// Clearing before each of the five attempts resets any position a failed read
				// advanced; a -1 result at end of file tells makePostRequest to stop.
				buffer.clear();
				return src.read(buffer);
			} catch (IOException e) {
				// retry until attempts are used up
			}
		} while (maxTry > 0);

		throw new IOException("Reading a binary failed");
	}

	private void tryPostRequest(String uri, byte[] byteRef) throws IOException {
		int maxTry = 5;
		do {
			--maxTry;
			// The PUT carries no Authorization header; the upload URI is used as given.
			final HttpUriRequest request = RequestBuilder.put(uri).setEntity(new ByteArrayEntity(byteRef)).build();
			// An IOException from execute is not caught here, so only non-2xx statuses are
			// retried, up to five times in all.
			final SimpleContent content = client.execute(request, new SimpleContentHandler());
			final int statusCode = content.getStatusCode();
			if (statusCode >= 200 && statusCode < 300) {
				return;
			}
		} while (maxTry > 0);

		throw new IOException("Uploading a binary failed");
	}

	private byte[] getByteArray(ByteBuffer buffer) {
		if (buffer.hasArray()) {
			// For a heap buffer this returns the backing array itself, without copying.
			return buffer.array();
		}
		byte[] dst = new byte[buffer.capacity()];
		buffer.get(dst);
		return dst;
	}

	private boolean hasAuthority(String url) {
		try {
			final URI uri = new URI(url);
			// A relative reference has no host, and contains(null, ".") is false.
			return StringUtils.contains(uri.getHost(), ".");
		} catch (URISyntaxException e) {
			return false;
		}
	}

	@Override
	public void close() throws IOException {
		// Closing here also closes the RestClient's HTTP client.
		client.close();
	}
}
