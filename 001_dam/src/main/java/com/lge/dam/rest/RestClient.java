/*
 * Calls the asset server's HTTP API for one host: it reads an asset's JSON, creates a folder,
 * streams an original rendition, and uploads through a CloudUploader that shares this object's
 * HTTP client and auth manager. Each request carries the Authorization value from AuthManager.
 * Each method maps the response's status class either to a result or to an HttpResponseException.
 * The static name helpers replace each listed character with one underscore.
 */
package com.lge.dam.rest;

import com.lge.dam.auth.AuthManager;
import com.lge.dam.http.SimpleContent;
import com.lge.dam.http.SimpleContentHandler;
import com.lge.dam.upload.CloudUploader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Objects;
import java.util.StringTokenizer;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class RestClient implements Closeable {
	private URI host;
	private CloseableHttpClient httpClient;
	private AuthManager auth;
	private CloudUploader uploader;

	public RestClient(URI host, CloseableHttpClient httpClient, AuthManager auth) {
		this.host = host;
		this.httpClient = httpClient;
		this.auth = auth;
		uploader = new CloudUploader(host, httpClient, auth);
	}

	public String retrieve(String path) throws IOException, GeneralSecurityException {
		// Normalizing with Unix separators collapses doubled slashes, resolves "." and "..", and
		// drops a trailing slash; stripping leading slashes keeps resolve relative to host, e.g.
		// "/content//dam/a.jpg/" becomes "content/dam/a.jpg", requested as
		// api/assets/content/dam/a.jpg.json.
		final String normalized = StringUtils.stripStart(FilenameUtils.normalizeNoEndSeparator(path, true), "/");
		// resolve keeps host's path only up to its last '/', so host must end with a slash or its
		// last segment is replaced.
		// Each segment is percent-encoded, so a name with a space or '%' makes a valid URI.
		final URI uri = host.resolve("api/assets" + URLEncodedUtils.formatSegments(normalized.split("/")) + ".json");

		final HttpUriRequest request = RequestBuilder.get(uri).addHeader("Authorization", auth.getAuthorization()).build();
		final SimpleContent content = httpClient.execute(request, new SimpleContentHandler());

		final int statusCode = content.getStatusCode();
		// Dividing and then multiplying by 100 keeps only the status class, so 404 becomes 400; a
		// 2xx returns the body, any 4xx other than 404 is reported as an authentication failure,
		// and 1xx or 3xx fall to the default.
		switch (statusCode / 100 * 100) {
			case 200:
				return content.asString(StandardCharsets.UTF_8);
			case 400:
				switch (statusCode) {
					case HttpStatus.SC_NOT_FOUND:
						throw new HttpResponseException(statusCode, "File not found or not accesible");
					default:
						throw new HttpResponseException(statusCode, "Authentication failed");
				}
			case 500:
				throw new HttpResponseException(statusCode, "INTERNAL SERVER ERROR");
			default:
				throw new HttpResponseException(statusCode, "Unknown error");
		}
	}

	public String createFolder(String dirPath, String name, String title) throws GeneralSecurityException, IOException {
		Objects.requireNonNull(dirPath);
		Objects.requireNonNull(name);
		// A null or blank title falls back to name.
		final String folderTitle = StringUtils.defaultIfBlank(title, name);
		final String normalized = StringUtils.stripStart(FilenameUtils.normalizeNoEndSeparator(dirPath, true), "/");
		final URI uri = host.resolve("api/assets/" + normalized+ "/*");


		System.out.println("================================================================");
		System.out.println("normalized :: "+ normalized);
		System.out.println("name :: "+ name);
		System.out.println("title :: "+ title);
		System.out.println("dirPath :: "+ dirPath);
		System.out.println("================================================================");


		// The name and title go as UTF-8 form fields of the POST body, so a non-ASCII title keeps
		// its characters.
		final HttpUriRequest request = RequestBuilder.post(uri).addHeader("Authorization", auth.getAuthorization())
				.addParameter("name", name).addParameter("jcr:title", folderTitle).setCharset(StandardCharsets.UTF_8).build();
		
		final SimpleContent content = httpClient.execute(request, new SimpleContentHandler());

		final int statusCode = content.getStatusCode();
		switch (statusCode / 100 * 100) {
			case 200:
				break;
			case 400:
				switch (statusCode) {
					case HttpStatus.SC_NOT_FOUND:
						throw new HttpResponseException(statusCode, "Parent folder not found or not accesible");
					// A 409 means the name is taken; it is only logged, so creating an existing
					// folder returns the response body instead of throwing, and reruns over the
					// same tree continue.
					case HttpStatus.SC_CONFLICT:
						System.out.println("================================================================");
						System.out.println("normalized :: "+ normalized);
						System.out.println("name :: "+ name);
						System.out.println("title :: "+ title);
						System.out.println("Duplicated resource: file or folder aleady exists with same name");
						System.out.println("================================================================");
						break;
					default:
						throw new HttpResponseException(statusCode, "Authentication failed");
				}
				// Without this break a 409 would fall through into the 500 case and throw.
				break;
			case 500:
				throw new HttpResponseException(statusCode, "INTERNAL SERVER ERROR");
			default:
				throw new HttpResponseException(statusCode, "Unknown error");
		}

		return content.asString(StandardCharsets.UTF_8);
	}

	public InputStream download(String path) throws GeneralSecurityException, IOException {
		final String normalized = StringUtils.stripStart(FilenameUtils.normalizeNoEndSeparator(path, true), "/");
		final URI uri = host.resolve("api/assets" + URLEncodedUtils.formatSegments(normalized.split("/")) + "/renditions/original");
		final HttpUriRequest request = RequestBuilder.get(uri).addHeader("Authorization", auth.getAuthorization()).build();

		// No response handler is used here, so the caller owns the returned stream and must close
		// it to release the connection. An error body is read here, which releases it at once.
		final HttpResponse response = httpClient.execute(request);
		final int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode / 100 * 100 != 200) {
			EntityUtils.consume(response.getEntity());
		}
		switch (statusCode / 100 * 100) {
			case 200:
				return response.getEntity().getContent();
			case 400:
				switch (statusCode) {
					case HttpStatus.SC_NOT_FOUND:
						throw new HttpResponseException(statusCode, "File not found or not accesible");
					default:
						throw new HttpResponseException(statusCode, "Authentication failed");
				}
			case 500:
				throw new HttpResponseException(statusCode, "INTERNAL SERVER ERROR");
			default:
				throw new HttpResponseException(statusCode, "Unknown error");
		}
	}

	public String upload(File src, String dirPath, String fileName) throws GeneralSecurityException, IOException {

		return uploader.upload(src, dirPath, fileName);
	}

	public String upload(File src, String dirPath) throws GeneralSecurityException, IOException {

		// Passing null lets the uploader fall back to the file's own name.
		return uploader.upload(src, dirPath, null);
		
	}

	/**
	 * StringTokenizer skips empty tokens, so repeated or trailing slashes vanish and each segment
	 * is sanitized: "a//b c/" gives "/a/b_c", and an empty path gives "".
	 */
	private String toValidPath(String path) {
		final StringTokenizer tokenizer = new StringTokenizer(path, "/");
		final StringBuilder builder = new StringBuilder();
		while (tokenizer.hasMoreTokens()) {
			builder.append('/').append(getValidFolderName(tokenizer.nextToken()));
		}
		return builder.toString();
	}

	@Override
	public void close() throws IOException {
		// This also closes the client the uploader holds, so neither can send requests afterwards.
		httpClient.close();
	}

	public static String getValidFolderName(String name) {
		// Each backslash, %, #, {, }, /, ^, ;, +, :, *, ?, ., |, &, tab, bracket or space becomes
		// one underscore, so the length is kept: "v1.0 final" gives "v1_0_final". A null name
		// throws NullPointerException.
		name = name.replaceAll("[\\\\%#{}/^;+:*?.|&\\t\\[\\] ]", "_");
		return name;
	}

	public static String getValidFileName(String name) {
		// This set leaves '.', space, ^, ; and + alone, so an extension survives: "a:b?.jpg" gives
		// "a_b_.jpg".
		name = name.replaceAll("[*/:\\[\\]\\\\|#%{}?&]", "_");
		return name;
	}
}
