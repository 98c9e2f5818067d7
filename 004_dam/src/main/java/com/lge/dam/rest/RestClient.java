/*
 * Wraps an HTTP assets API at a base host with methods to read asset JSON, create folders,
 * download originals and upload files. Every request carries an Authorization header from
 * AuthManager. Each status code is mapped by its hundreds class: 2xx returns the body or stream,
 * and other codes raise HttpResponseException. createFolder is the one exception, treating a
 * conflict as a result. Uploads go to CloudUploader, built on the same host, HTTP client and auth.
 * close shuts that shared client for both.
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
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class RestClient implements Closeable {

    /**
     * Request paths are resolved against this URI, so it must end with '/' for "api/assets" to be
     * appended rather than replace its last segment.
     */
    private URI host;
    private CloseableHttpClient httpClient;
    private AuthManager auth;
    private CloudUploader uploader;

    public RestClient(URI host, CloseableHttpClient httpClient, AuthManager auth) {
        this.host = host;
        this.httpClient = httpClient;
        this.auth = auth;
        // The uploader shares the connection pool and credentials, so closing this client also
        // stops uploads.
        this.uploader = new CloudUploader(host, httpClient, auth);
    }

    public String retrieve(String path) throws IOException, GeneralSecurityException {
        // Uses forward slashes, drops any trailing separator and strips leading slashes, so the
        // path resolves under the host's own path. For example, "/content/a/" becomes "content/a".
        // Each segment is percent-encoded, so a name with a space or '%' makes a valid URI.
        path = StringUtils.stripStart(FilenameUtils.normalizeNoEndSeparator(path, true), "/");
        // formatSegments encodes each segment and puts '/' before it, so "content/a b" resolves to
        // "api/assets/content/a%20b.json".
        URI requestUri = host.resolve("api/assets" + URLEncodedUtils.formatSegments(path.split("/")) + ".json");
        HttpUriRequest request
                = RequestBuilder.get(requestUri)
                        .addHeader(HttpHeaders.AUTHORIZATION, auth.getAuthorization())
                        .build();
        SimpleContent content = httpClient.execute(request, new SimpleContentHandler());
        int sc = content.getStatusCode();

        // Integer division drops the last two digits, so 404 maps to 400 and 201 to 200.
        switch (sc / 100 * 100) {
            case 200:
                return content.asString(StandardCharsets.UTF_8);

            case 400:
                switch (sc) {
                    case HttpStatus.SC_NOT_FOUND:
                        throw new HttpResponseException(sc, "File not found or not accesible");
                    default:
                        // Any other 4xx, including 400 and 403, is reported as an authentication
                        // failure.
                        throw new HttpResponseException(sc, "Authentication failed");
                }

            case 500:
                throw new HttpResponseException(sc, "INTERNAL SERVER ERROR");
            default:
                throw new HttpResponseException(sc, "Unknown error");
        }
    }

    public String createFolder(String dirPath, String name, String title) throws GeneralSecurityException, IOException {
        Objects.requireNonNull(dirPath);
        Objects.requireNonNull(name);
        // A blank or null title falls back to the folder name.
        title = StringUtils.defaultIfBlank(title, name);
        dirPath = StringUtils.stripStart(FilenameUtils.normalizeNoEndSeparator(dirPath, true), "/");
        URI requestUri = host.resolve("api/assets/" + dirPath + "/*");

        // With no entity set, the POST sends name and jcr:title as a UTF-8 form-encoded body.
        HttpUriRequest request
                = RequestBuilder.post(requestUri)
                        .addHeader(HttpHeaders.AUTHORIZATION, auth.getAuthorization())
                        .addParameter("name", name)
                        .addParameter("jcr:title", title)
                        .setCharset(StandardCharsets.UTF_8)
                        .build();

        SimpleContent content = httpClient.execute(request, new SimpleContentHandler());
        int sc = content.getStatusCode();

        switch (sc / 100 * 100) {
            case 200:
                return content.asString(StandardCharsets.UTF_8);

            case 400:
                switch (sc) {
                    // A conflict is only printed here, and its body returned as for a success.
                    case HttpStatus.SC_CONFLICT:
                        System.out.println("Duplicated resource: file or folder aleady exists with same name");
                        return content.asString(StandardCharsets.UTF_8);

                    case HttpStatus.SC_NOT_FOUND:
                        throw new HttpResponseException(sc, "Parent folder not found or not accesible");
                }

                // Every 4xx other than 404 and 409 falls through to here.
                throw new HttpResponseException(sc, "Authentication failed");

            case 500:
                throw new HttpResponseException(sc, "INTERNAL SERVER ERROR");
            default:
                throw new HttpResponseException(sc, "Unknown error");
        }
    }

    public InputStream download(String path) throws GeneralSecurityException, IOException {
        path = StringUtils.stripStart(FilenameUtils.normalizeNoEndSeparator(path, true), "/");
        URI requestUri = host.resolve("api/assets" + URLEncodedUtils.formatSegments(path.split("/")) + "/renditions/original");
        HttpUriRequest request
                = RequestBuilder.get(requestUri)
                        .addHeader(HttpHeaders.AUTHORIZATION, auth.getAuthorization())
                        .build();

        // No response handler is used, so the entity stays open and the caller must close the
        // returned stream to release the connection.
        HttpResponse response = httpClient.execute(request);
        int sc = response.getStatusLine().getStatusCode();
        if (sc / 100 * 100 != 200) {
            // An error body is read to its end, so the connection goes back to the pool.
            EntityUtils.consume(response.getEntity());
        }

        switch (sc / 100 * 100) {
            case 200:
                // The stream reads the original rendition directly from the live response.
                return response.getEntity().getContent();

            case 400:
                switch (sc) {
                    case HttpStatus.SC_NOT_FOUND:
                        throw new HttpResponseException(sc, "File not found or not accesible");
                    default:
                        throw new HttpResponseException(sc, "Authentication failed");
                }

            case 500:
                throw new HttpResponseException(sc, "INTERNAL SERVER ERROR");
            default:
                throw new HttpResponseException(sc, "Unknown error");
        }
    }

    public String upload(File src, String dirPath, String fileName) throws GeneralSecurityException, IOException {
        return uploader.upload(src, dirPath, fileName);
    }

    public String upload(File src, String dirPath) throws GeneralSecurityException, IOException {
        return uploader.upload(src, dirPath, null);
    }

    /**
     * Joins sanitized segments, each with a leading '/', so "a b/c.d" becomes "/a_b/c_d".
     * StringTokenizer skips empty segments, so "//a" gives "/a" and "" gives "".
     */
    private String toValidPath(String path) {
        StringTokenizer tokens = new StringTokenizer(path, "/");
        StringBuilder buffer = new StringBuilder();

        while (tokens.hasMoreTokens()) {
            buffer.append('/');
            buffer.append(getValidFolderName(tokens.nextToken()));
        }

        return buffer.toString();
    }

    @Override
    public void close() throws IOException {
        httpClient.close();
    }

    public static String getValidFolderName(String name) {
        // Backslash, %, #, braces, '/', ^, ;, +, :, *, ?, '.', |, &, tab, square brackets and
        // space each become '_', so "v1.2 final" becomes "v1_2_final".
        name = name.replaceAll("[\\\\%#{}/^;+:*?.|&\\t\\[\\] ]", "_");
        return name;
    }

    public static String getValidFileName(String name) {
        // This set keeps dots and spaces, so "a b.jpg" is unchanged while "a:b?.jpg" becomes
        // "a_b_.jpg".
        name = name.replaceAll("[*/:\\[\\]\\\\|#%{}?&]", "_");
        return name;
    }
}
