/*
 * Uploads a file in three steps that upload runs in order. An initiate POST sends the name and
 * size and gets back upload URIs, part-size limits, a token, a MIME type and a complete URI. The
 * file's bytes are then PUT in parts, one part per URI in list order. A complete POST with the
 * token, file name and MIME type finishes the upload. CloudUploadInfo carries the initiate
 * response to the later steps, and the HTTP client is shared with the RestClient that builds this
 * object.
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

    public String upload(File src, String dirPath, String fileName) throws IOException, GeneralSecurityException {
        Objects.requireNonNull(src);
        // A null or blank fileName falls back to the source file's name.
        fileName = StringUtils.defaultIfBlank(fileName, src.getName());
         
        final CloudUploadInfo upinfo = makeInitiateRequest(src, dirPath, fileName);
        makePostRequest(src, upinfo.getUris(), upinfo);
        return makeCompleteRequest(upinfo);
    }

    private CloudUploadInfo makeInitiateRequest(File file, String dirPath, String fileName) throws IOException, GeneralSecurityException {
        String p = StringUtils.stripStart(FilenameUtils.normalizeNoEndSeparator(dirPath, true), "/");
        // E.g. dirPath "/lge/new/" gives "content/dam/lge/new.initiateUpload.json"; the segments
        // are not percent-encoded.
        URI uri = host.resolve("content/dam/" + p + ".initiateUpload.json");
        HttpUriRequest request = RequestBuilder
                .post(uri)
                .setCharset(StandardCharsets.UTF_8)
                .addHeader("Authorization", auth.getAuthorization())
                .addParameter("fileName", RestClient.getValidFileName(fileName))
                .addParameter("fileSize", String.valueOf(file.length()))
                .build();
        SimpleContent content = client.execute(request, new SimpleContentHandler());
        int status = content.getStatusCode();
        int group = (status/100)*100;
        switch(group) {
            case 200:
                break;
            // Any 4xx status is reported as an authentication failure after printing the response.
            case 400:
            	System.out.println(content);
            	throw new HttpResponseException(status, "Authentication failed");
            case 500:
                throw new HttpResponseException(status, "INTERNAL SERVER ERROR");
            default:
                throw new HttpResponseException(status,"Unknown error");
        }
        String body = content.asString(StandardCharsets.UTF_8);
        JsonNode tree = mapper.readTree(body);
        JsonNode dirNode =  tree.at("/folderPath");
        // A 2xx reply without folderPath is still treated as a server error.
        if (dirNode.isMissingNode()) {
            throw new HttpResponseException(status, "INTERNAL SERVER ERROR");
        }
        // Only the first entry of "files" is read; a missing text field becomes "" and a missing
        // part size becomes 0.
        String _fileName = tree.at("/files/0/fileName").asText();
        List<String> uris = StreamSupport
                .stream(tree.at("/files/0/uploadURIs").spliterator(), false)
                .map(uri_object -> uri_object.asText())
                .collect(Collectors.toList());
        String mimeType = tree.at("/files/0/mimeType").asText();
        long minPartSize = tree.at("/files/0/minPartSize").asLong(0);
        long maxPartSize = tree.at("/files/0/maxPartSize").asLong(0);
        String uploadToken = tree.at("/files/0/uploadToken").asText();
        String tempURI = tree.at("/completeURI").asText();
        URI completeURI = hasAuthority(tempURI)
                && StringUtils.startsWith(tempURI, "https://")
                ? URI.create(tempURI)
                : host.resolve(tempURI);
        return new CloudUploadInfo(dirNode.asText(), _fileName, mimeType,
                uris, minPartSize, maxPartSize, uploadToken, completeURI);
    }

    /**
     * Each URI gets at most one part, read in file order; when the file ends first, the remaining
     * URIs get nothing.
     */
    private void makePostRequest(File src, List<String> uris, CloudUploadInfo upinfo) throws IOException {
        try (FileChannel channel = new FileInputStream(src).getChannel()) {
            final int partSize = getSuggestPartSize(upinfo, src.length());
            // A single buffer of partSize bytes is reused for every part.
            ByteBuffer buffer = ByteBuffer.allocate(partSize);
            byte[] bytes;
            int reading = -1;
            for (String uri : uris) {
                buffer.clear();
                reading = tryRead(channel, buffer);
                if (reading < 0) {
                    break;
                }
                buffer.flip();
                // A full read sends the buffer's backing array with no copy, which is safe because
                // the PUT finishes before the next read overwrites it. A short read copies just
                // the bytes read; e.g. 25 MB parts of a 30 MB file send 25 MB, then a 5 MB copy.
                if (reading == partSize) {
                    bytes = getByteArray(buffer);
                } else {
                    bytes = new byte[reading];
                    buffer.get(bytes);
                }

                tryPostRequest(uri, bytes);
            }
        }
    }

    private String makeCompleteRequest(CloudUploadInfo upinfo) throws GeneralSecurityException, IOException {
        HttpUriRequest request = RequestBuilder
                .post(upinfo.getCompleteURI())
                .setCharset(StandardCharsets.UTF_8)
                .addHeader("Authorization", auth.getAuthorization())
                .addParameter("uploadToken", upinfo.getUploadToken())
                .addParameter("fileName", upinfo.getFileName())
                .addParameter("mimeType", upinfo.getMimeType())
                .build();

        SimpleContent content = client.execute(request, new SimpleContentHandler());
        int status = content.getStatusCode();
        int group = (status/100)*100;
        switch (group) {
            case 200:
                break;
            default:
                // Any non-2xx status fails here with no status in the message.
                throw new IOException("Complete request failed.");
        }
        return content.asString(StandardCharsets.UTF_8);
    }

    private int getSuggestPartSize(CloudUploadInfo info, long fileSize) throws OutOfMemoryError {
        long freeMemory = Runtime.getRuntime().freeMemory();
        if (freeMemory < info.getMinPartSize()) {
        }
        // The file is split over the upload URIs in parts of at least minPartSize, capped by
        // maxPartSize and free memory. E.g. min 5 MB, max 100 MB, 200 MB free and a 50 MB file
        // with two URIs -> 25 MB; with 2 MB free -> 2 MB.
        int uriCount = Math.max(1, info.getUris().size());
        // The floor of 1 URI avoids division by zero, and (fileSize + uriCount - 1) / uriCount
        // rounds up: 10 bytes over 3 URIs gives 4.
        return (int) Math.min( Math.min(info.getMaxPartSize(), freeMemory), Math.max(info.getMinPartSize(), (fileSize + uriCount - 1) / uriCount));
    }

    /**
     * Makes up to 5 read attempts and returns the byte count, or -1 at end of file. Clearing
     * before each attempt discards anything a failed read left behind.
     */
    private int tryRead(FileChannel src, ByteBuffer buffer) throws IOException {
        int tries = 5;
        do {
            tries--;
            try {
                buffer.clear();
                return src.read(buffer);
            } catch (IOException e) {
                if (tries <= 0) {
                    throw new IOException("Reading a binary failed");
                }
            }
        } while (tries > 0);
        throw new IOException("Reading a binary failed");
    }

    /**
     * Sends up to 5 PUTs without an Authorization header, retrying at once on any non-2xx status.
     * An exception thrown by execute is not retried and propagates.
     */
    private void tryPostRequest(String uri, byte[] bytes) throws IOException {
        int tries = 5;
        do {
            tries--;
            HttpUriRequest request = RequestBuilder
                    .put(uri)
                    .setEntity(new ByteArrayEntity(bytes))
                    .build();
            SimpleContent content = client.execute(request, new SimpleContentHandler());
            int status = content.getStatusCode();
            if (status >= 200 && status < 300) {
                return;
            }
        } while (tries > 0);
        throw new IOException("Uploading a binary failed");
    }

    /**
     * Buffers from ByteBuffer.allocate have a backing array, so the first branch returns it whole;
     * otherwise capacity bytes are copied from the current position.
     */
    private byte[] getByteArray(ByteBuffer bb) {
        if (bb.hasArray()) {
            return bb.array();
        }
        byte[] bytes = new byte[bb.capacity()];
        bb.get(bytes);
        return bytes;
    }

    private boolean hasAuthority(String url) {
        try {
            URI uri = new URI(url);
            return StringUtils.contains(uri.getHost(), ".");
        } catch (URISyntaxException e) {
            return false;
        }
    }

    @Override
    public void close() throws IOException {
        // This closes the client shared with the owning RestClient, so that client cannot send
        // requests afterward.
        client.close();
    }
}
