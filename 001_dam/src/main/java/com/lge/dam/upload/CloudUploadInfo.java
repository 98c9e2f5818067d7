/*
 * Holds the answer to an initiate-upload request: the destination folder and file name, the MIME
 * type, the URIs that take the parts, the bounds on part size, and the token and URI that complete
 * the upload. All fields are final and there are no setters, so an instance is filled once in the
 * constructor and only read after that.
 */
package com.lge.dam.upload;

import java.net.URI;
import java.util.List;

/**
 * What the initiate request answers: where the parts go and how the upload is completed.
 */
public class CloudUploadInfo {
	private final String folderPath;
	private final String fileName;
	private final String mimeType;
	private final List<String> uris;
	private final long minPartSize;
	private final long maxPartSize;
	private final String uploadToken;
	private final URI completeURI;

	public CloudUploadInfo(String folderPath, String fileName, String mimeType, List<String> uris, long minPartSize,
			long maxPartSize, String uploadToken, URI completeURI) {
		this.folderPath = folderPath;
		this.fileName = fileName;
		this.mimeType = mimeType;
		// The list is stored as given, not copied, so later changes by its owner show through
		// getUris.
		this.uris = uris;
		this.minPartSize = minPartSize;
		this.maxPartSize = maxPartSize;
		this.uploadToken = uploadToken;
		this.completeURI = completeURI;
	}

	public String getFileName() {
		return fileName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public List<String> getUris() {
		return uris;
	}

	public long getMinPartSize() {
		return minPartSize;
	}

	public long getMaxPartSize() {
		return maxPartSize;
	}

	public String getUploadToken() {
		return uploadToken;
	}

	public URI getCompleteURI() {
		return completeURI;
	}
}
