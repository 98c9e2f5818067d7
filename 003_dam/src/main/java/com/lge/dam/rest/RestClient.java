/*
 * Sends asset requests to one host: reading JSON metadata, creating a folder, and streaming a
 * file's original rendition, with uploads handed to a CloudUploader built on the same HTTP client
 * and auth. Each request takes a fresh Authorization header from the AuthManager. Status codes are
 * grouped by hundreds and turned into HttpResponseException messages. Closing closes the shared
 * HTTP client, which ends the uploader's use of it as well.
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
import org.apache.http.HttpEntity;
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
    /**
     * Shares httpClient and auth with this client, so closing either object closes the same
     * connection pool.
     */
    private CloudUploader uploader;

    public RestClient(URI host, CloseableHttpClient httpClient, AuthManager auth) {
        this.host = host;
        this.httpClient = httpClient;
        this.auth = auth;
        this.uploader = new CloudUploader(host, httpClient, auth);
    }

    public String retrieve(String path) throws IOException, GeneralSecurityException {
        // The leading "/" is stripped so resolve appends to the host's path instead of replacing
        // it, e.g. "/content/lge/a/" -> "api/assets/content/lge/a.json". Each segment is
        // percent-encoded, so a name with a space or '%' makes a valid URI.
        String p = StringUtils.stripStart(FilenameUtils.normalizeNoEndSeparator(path, true), "/");
        URI uri = host.resolve("api/assets" + URLEncodedUtils.formatSegments(p.split("/")) + ".json");

        HttpUriRequest request = RequestBuilder
                .get(uri)
                .addHeader("Authorization", auth.getAuthorization())
                .build();
        // The handler turns the response into a SimpleContent holding the status code and body,
        // which is read below.
        SimpleContent content = httpClient.execute(request, new SimpleContentHandler());
        int status = content.getStatusCode();
        // Integer division drops the last two digits: 404 -> 400, 204 -> 200, and 302 -> 300,
        // which reaches the "Unknown error" branch.
        int group = (status/100)*100;
        switch(group) {
            case 200:
                break;
            case 400:
                switch (status) {
                    case HttpStatus.SC_NOT_FOUND:
                        throw new HttpResponseException(status, "File not found or not accesible");
                    default:
                        // Every 4xx status except 404, such as 400 or 409, is reported as an
                        // authentication failure.
                        throw new HttpResponseException(status, "Authentication failed");
                }
            case 500:
                throw new HttpResponseException(status, "INTERNAL SERVER ERROR");
            default:
                throw new HttpResponseException(status,"Unknown error");
        }
        return content.asString(StandardCharsets.UTF_8);
    }

    public String createFolder(String dirPath, String name, String title) throws GeneralSecurityException, IOException {
        Objects.requireNonNull(dirPath);    // directory rpath before created directory
        Objects.requireNonNull(name);    
        String folderTitle = StringUtils.defaultIfBlank(title, name);
        String normalized = StringUtils.stripStart(FilenameUtils.normalizeNoEndSeparator(dirPath, true), "/");
        URI uri = host.resolve("api/assets/" + normalized + "/*");
        HttpUriRequest request = RequestBuilder
                .post(uri)
                .addHeader("Authorization", auth.getAuthorization())
                .addParameter("name", name)
                .addParameter("jcr:title", folderTitle)
                .setCharset(StandardCharsets.UTF_8)
                .build();
        SimpleContent content = httpClient.execute(request, new SimpleContentHandler());
        
        System.out.println("#!@#!@#!@#!@#!@#!@#@!#");
        System.out.println( content.asString(StandardCharsets.UTF_8) );
        System.out.println("#!@#!@#!@#!@#!@#!@#@!#");
        
        int status = content.getStatusCode();
        int group = (status/100)*100;
        switch(group) {
            case 200:
                break;
            case 400:
                switch (status) {
                    case HttpStatus.SC_NOT_FOUND:
                        throw new HttpResponseException(status, "Parent folder not found or not accesible");
                    // 409 means a folder of that name already exists; this counts as success, and
                    // the body is returned as for 2xx.
                    case HttpStatus.SC_CONFLICT:
                        System.out.println("===========================createFolder=====================================");	
                        System.out.println("normalized :: "+normalized);
                        System.out.println("name :: "+name);
                        System.out.println("title :: "+title);
                        System.out.println("============================createFolder====================================");	
                        System.out.println("Duplicated resource: file or folder aleady exists with same name");
                        break;
                    default:
                        throw new HttpResponseException(status, "Authentication failed");
                }
                // Needed so the 409 case leaves the outer switch instead of falling into the 500
                // branch.
                break;
            case 500:
                throw new HttpResponseException(status, "INTERNAL SERVER ERROR");
            default:
                throw new HttpResponseException(status,"Unknown error");
        }
        return content.asString(StandardCharsets.UTF_8);
    }

    /**
     * GETs the original rendition and returns the live response stream, which the caller must
     * close to release the connection.
     */
    public InputStream download(String path) throws GeneralSecurityException, IOException {
        String normalized = StringUtils.stripStart(FilenameUtils.normalizeNoEndSeparator(path, true), "/");
        URI uri = host.resolve("api/assets" + URLEncodedUtils.formatSegments(normalized.split("/")) + "/renditions/original");
        HttpUriRequest request = RequestBuilder
                .get(uri)
                .addHeader("Authorization", auth.getAuthorization())
                .build();
        HttpResponse response = httpClient.execute(request);
        int status = response.getStatusLine().getStatusCode();
        int group = (status/100)*100;
        if (group != 200) {
            // An error body is read to its end, so the connection goes back to the pool.
            EntityUtils.consume(response.getEntity());
        }

        switch(group) {
            case 200:
                break;
            case 400:
                switch (status) {
                    case HttpStatus.SC_NOT_FOUND:
                        throw new HttpResponseException(status, "File not found or not accesible");
                    default:
                        throw new HttpResponseException(status, "Authentication failed");
                }
            // The inner switch always throws, so the 400 case never falls through to here.
            case 500:
                throw new HttpResponseException(status, "INTERNAL SERVER ERROR");
            default:
                throw new HttpResponseException(status,"Unknown error");
        }
        HttpEntity entity = response.getEntity();
        return entity.getContent();
    }

    /**
     * A null or blank fileName makes the uploader use src's own file name.
     */
    public String upload(File src, String dirPath, final String fileName) throws GeneralSecurityException, IOException {
        return uploader.upload(src, dirPath, fileName);
    }

    public String upload(File src, String dirPath) throws GeneralSecurityException, IOException {
        return uploader.upload(src, dirPath, null);
    }

    /**
     * Sanitizes each non-empty segment and prefixes it with "/": "a b//c.d/" gives "/a_b/c_d", and
     * "" gives "".
     */
    private String toValidPath(String path) {
        StringTokenizer tokenizer = new StringTokenizer(path, "/");
        StringBuilder builder = new StringBuilder();
        while (tokenizer.hasMoreTokens()) {
            builder.append('/');
            builder.append(getValidFolderName(tokenizer.nextToken()));
        }
        return builder.toString();
    }

    @Override
    public void close() throws IOException {
        httpClient.close();
    }
    
    /**
     * Applied Folder Naming Rule
     */
    public static String getValidFolderName(String folderName) {
    	// Replaces each backslash, % # { } / ^ ; + : * ? . | &, tab, [, ] and space with "_". A
    	// null name throws NullPointerException.
    	folderName = folderName.replaceAll("[\\\\%#{}/^;+:*?.|&\\t\\[\\] ]", "_");
    	return folderName;
    }
    
    /**
     * Applied File Naming Rule
     */
    public static String getValidFileName(String fileName) {
    	// Looser than the folder rule: dots and spaces are kept, so "a b:c.jpg" becomes "a
    	// b_c.jpg".
    	fileName = fileName.replaceAll("[*/:\\[\\]\\\\|#%{}?&]", "_");
    	return fileName;
    }
}
